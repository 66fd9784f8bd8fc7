package com.ralrevik.android.wink.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Helper class that generates SHA256 hex digests of byte arrays.
public final class Sha256Hex
{
    protected final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // Build a SHA256 hex digest String from a given byte array.
    public static String sha256Hex (byte[] thebytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA256");
        digest.update(thebytes);
        byte[] messageDigest = digest.digest();
        char[] hexchars = new char[ messageDigest.length * 2 ];
        for ( int j = 0 ; j < messageDigest.length ; j++ ) {
            int v = messageDigest[j] & 0xFF;
            hexchars[j*2    ] = HEX_DIGITS[v >>>  4];
            hexchars[j*2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String( hexchars );
    }
}
