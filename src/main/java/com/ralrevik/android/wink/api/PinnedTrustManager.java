package com.ralrevik.android.wink.api;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.ralrevik.android.wink.api.local.LocalDeviceHandler;

/**
 * Trust manager that only accepts the bundled CA certificate, the pinned public key,
 * or a certificate whose hash matches a known local hub.
 */
public final class PinnedTrustManager implements X509TrustManager {

    private X509Certificate[] trustedCerts;
    private KeyStore keyStore;

    /**
     * Load the bundled CA certificate into a key store
     */
    public PinnedTrustManager() {
        trustedCerts = new X509Certificate[1];

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int resId = ApiEnvironment.getContext().getResources().getIdentifier("internal", "raw", ApiEnvironment
                    .getContext().getPackageName());
            trustedCerts[0] = (X509Certificate) cf.generateCertificate(ApiEnvironment.getContext().getResources()
                    .openRawResource(resId));
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null); //create a keystore instance so we can add our CA_CERTIFICATE
            keyStore.setCertificateEntry("ca", trustedCerts[0]); //give it an alias and the certificate
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
        }
    }

    /**
     * Check the certificate chain presented by the server against the bundled CA, the pinned public key
     * and the known local hubs
     *
     * @param certs    : Certificates chain presented by the server
     * @param authType : Authentication type (RSA/...)
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {

        if (certs == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(certs.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        boolean verified = false;
        //check for certificate pin
        {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                if (keyStore == null) {
                    throw new KeyStoreException("no key store");
                }
                trustManagerFactory.init(keyStore);

                for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        ((X509TrustManager) tm).checkServerTrusted(certs, authType);
                        return;
                    }
                }
            } catch (Exception e) {
                verified = false; //doesn't matter, this is just the wrong certificate, lets check if its a public key cert signed by the hub
            }
        }
        {
            //check for public key cert
            PublicKey pubkey = certs[0].getPublicKey();
            String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);

            if ("30820122300D06092A864886F70D01010105000382010F003082010A0282010100E9A3B814D4DD0A1D61DB001F5135637CAC306E78B35AF5C57A6CFF6D7FF5B7C7B738EF6FA41C4D7D4BA07D294A2A20A690D4981B31376A9BF1A05E58F53F7274D27F696F312805A0EB1FCAE1CA2B169559B0FC43129F2CA684728E92F12D314D0CCDF2EA2E29673D6F6C4C039BBF226C055FE407FB0272C29C3474CE3EBE5F21EAF02AFD937B61FB7A0BAE992A12CD1AC4C4EA069175D72B9F0F6CE54DD79075DA930BAA450EC287CDE868870D81ACC4A3FD4109FBFD3EFA8D60F532A0C03C23E80B25BE7EF362C79B33F2F9BBF1C3463F55E2416F296B613D21E1D9E45EE2F61FAB30F991BE25668E13B59043D214792421F1000EFBD28797E9C593D2A17DF50203010001".equalsIgnoreCase(encoded)) {
                verified = true;
            }
        }


        if (!verified) {
            // we got a self signed cert coming in, lets check if we have setup in our known bridges table
            try {
                String sha256sum = Sha256Hex.sha256Hex(certs[0].getEncoded());

                for (LocalDeviceHandler ldh : APIService.getInstance().localDeviceHandlers.values()) {
                    if (ldh instanceof LocalWinkHub) {
                        LocalWinkHub lwh = (LocalWinkHub) ldh;
                        if (lwh.mKeyHash != null && sha256sum.equalsIgnoreCase(lwh.mKeyHash.replace(":", ""))) {
                            verified = true;
                        }
                    }
                }
                if (!verified) {
                    throw new CertificateException("could not verify peer");
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException("could not verify peer");
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustedCerts;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] certs, final String authType)
            throws CertificateException {
    }
}
