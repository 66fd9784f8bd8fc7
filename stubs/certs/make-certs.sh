#!/usr/bin/env bash
# Makes the project's own certificate authority and the stand-in server key + certificate (valid 2026-01-01 to
# 2046-01-01), and writes the two trust anchors the app reads into src/main/res/raw: internal.pem (the CA
# certificate) and agent_ca.p12 (a PKCS12 trust store holding the CA certificate; no password, no MAC).
# Needs openssl and JDK 17 keytool. Rerunning makes new keys: every stand-in server then needs the new files too.
set -euo pipefail
cd "$(dirname "$0")"
if [ "${1:-}" = panel ]; then
  # `make-certs.sh panel`: only the other panels' own key and self-signed certificate (panel.p12, alias "panel",
  # password "changeit"), which no CA vouches for: the app trusts it by the hash the cloud lists for the hub
  openssl req -x509 -newkey rsa:2048 -nodes -keyout panel.key.pem -out panel.crt.pem -days 7305 \
    -subj "/O=projectone local stand-ins/CN=panel" -addext "subjectAltName=DNS:localhost,IP:127.0.0.1"
  rm -f panel.p12
  openssl pkcs12 -export -inkey panel.key.pem -in panel.crt.pem -name panel -passout pass:changeit -out panel.p12
  exit
fi
RAW=../../src/main/res/raw
START=20260101000000Z END=20460101000000Z
W=$(mktemp -d); trap 'rm -rf "$W"' EXIT
touch $W/index.txt; echo 01 > $W/serial
cat > $W/ca.cnf <<CNF
[ca]
default_ca = local
[local]
database = $W/index.txt
serial = $W/serial
new_certs_dir = $W
default_md = sha256
policy = any
unique_subject = no
copy_extensions = none
[any]
organizationName = supplied
commonName = supplied
[ca_ext]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[server_ext]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature,keyEncipherment
extendedKeyUsage = serverAuth
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
subjectAltName = @san
[san]
DNS.1 = localhost
IP.1 = 127.0.0.1
IP.2 = ::1
CNF
n=2
for h in api.example staging-api.example api-integration.example integration.api.example staging.api.example \
  legacy-api.example app.example staging-app.example assets.example firmware-images.example \
  partner-service-production.example partner-service-staging.example \
  hub-api.service.example hub-api-staging.service.example concierge-production.service.example \
  concierge-staging.service.example geocoder.service.example geocoder-staging.service.example \
  geppetto.service.example geppetto-staging.service.example \
  taxonomer.company.example staging-taxonomer.company.example mobile-assets.company.example \
  www.fitbit.com api.fitbit.com \
  '*.service.example' '*.company.example' '*.api.example'; do echo "DNS.$n = $h" >> $W/ca.cnf; n=$((n+1)); done
SUBJ="/O=projectone local stand-ins"
# `make-certs.sh server`: only a new certificate for the existing server key, signed by the existing CA (for new
# host names; the trust anchors stay)
KEY="-newkey rsa:2048 -nodes -keyout server.key.pem"
if [ "${1:-}" = server ]; then KEY="-key server.key.pem"; else
# CA: self-signed
openssl req -new -newkey rsa:2048 -nodes -keyout ca.key.pem -out $W/ca.csr -subj "$SUBJ/CN=projectone stand-in CA"
openssl ca -batch -config $W/ca.cnf -selfsign -keyfile ca.key.pem -in $W/ca.csr -out $W/ca.crt \
  -startdate $START -enddate $END -extensions ca_ext -notext -rand_serial
openssl x509 -in $W/ca.crt -out ca.crt.pem
fi
# stand-in server: signed by the CA
openssl req -new $KEY -out $W/server.csr -subj "$SUBJ/CN=api.example"
openssl ca -batch -config $W/ca.cnf -cert ca.crt.pem -keyfile ca.key.pem -in $W/server.csr -out $W/server.crt \
  -startdate $START -enddate $END -extensions server_ext -notext -rand_serial
openssl x509 -in $W/server.crt -out server.crt.pem
cat server.crt.pem ca.crt.pem > server-fullchain.pem
# for Java servers: key + chain (server, CA) under alias "server", store password "changeit"
rm -f server.p12
openssl pkcs12 -export -inkey server.key.pem -in server.crt.pem -certfile ca.crt.pem -name server \
  -passout pass:changeit -out server.p12
if [ "${1:-}" = server ]; then openssl verify -CAfile ca.crt.pem server.crt.pem; exit; fi
# for the JVM's default trust (javax.net.ssl.trustStore in the tests' argLine): the CA, store password "changeit"
rm -f truststore.p12
keytool -importcert -noprompt -alias ca -file ca.crt.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
# the app's trust anchors
mkdir -p $RAW
cp ca.crt.pem $RAW/internal.pem
rm -f $RAW/agent_ca.p12
keytool -importcert -noprompt -alias ca -file ca.crt.pem -keystore $RAW/agent_ca.p12 -storetype PKCS12 \
  -storepass changeit -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE
openssl verify -CAfile ca.crt.pem server.crt.pem
