package com.ralrevik.android.wink.api;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import app.logging.Logger;

/**
 * Utility functions for DES encryption and decryption
 */

public final class DesCrypto {

    private static String theCharsetName = "UTF8";

    private static String theAlgorithmName = "DES";

    // Often you need this as
    // DES/<FeedbackMode>/<Padding>, e.g., DES/CBC/PKCS5Padding.
    private static String theTransformationName = "DES/CBC/PKCS5Padding";

    // Flags to be used when converting between Base64 strings and byte arrays
    private static int theBase64Flags = 0;

    /**
     * Attempts to encrypt the given message with the given secret key.
     *
     * @param key
     *            - the secret key; its UTF-8 bytes are used as the DES key
     * @param message
     *            - the message to encrypt
     *
     * @return An array of two Base64-encoded strings, the first being the encrypted message
     *         and the second the initialization vector. Returns null if either the key or
     *         message is null, or if there is an exception during encryption.
     */
    public static String[] encrypt(String key, String message) {
        if (key == null || message == null) {
            return null;
        }

        String[] messageAndIv = null;
        try {
            // Create a secret key
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(theCharsetName));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(theAlgorithmName);
            SecretKey desKey = keyFactory.generateSecret(keySpec);

            // Create the message cipher
            byte[] clearText = message.getBytes(theCharsetName);
            Cipher desCipher = Cipher.getInstance(theTransformationName);
            desCipher.init(Cipher.ENCRYPT_MODE, desKey);

            // Encrypt the message
            byte[] encryptedText = desCipher.doFinal(clearText);
            messageAndIv = new String[]{Base64.encodeToString(encryptedText, theBase64Flags), Base64.encodeToString(desCipher.getIV(), theBase64Flags)};
        } catch (Exception e) {
            Logger.logError(e, "during encryption");
        }

        return messageAndIv;
    }

    /**
     * Attempts to decrypt the given message using the given secret key.
     *
     * @param key
     *            - the secret key; its UTF-8 bytes are used as the DES key
     * @param message
     *            - A Base-64-encoded representation of the encrypted message
     * @param initializationVector
     *            - A Base-64-encoded representation of the initialization vector used with the
     *            Cypher Block Chaining (CBC) operating mode
     *
     * @return The message in plain text (decrypted) or null if the message or the key is null or
     *         if there is an exception during decryption.
     */
    public static String decrypt(String key, String message, String initializationVector) {
        String cleartext = null;

        if (key == null || message == null) {
            return null;
        }

        try {
            // Get the encrypted message
            byte[] encryptedText = Base64.decode(message, theBase64Flags);

            // Create the secret key and initialization vector using the secret key
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(theCharsetName));
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(initializationVector, theBase64Flags));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(theAlgorithmName);
            SecretKey desKey = keyFactory.generateSecret(keySpec);

            // Create the message cipher
            Cipher messageCipher = Cipher.getInstance(theTransformationName);
            messageCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);

            // Decrypt the encrypted message
            byte[] decryptedText = messageCipher.doFinal(encryptedText);
            cleartext = new String(decryptedText);
        } catch (Exception e) {
            Logger.logError(e, "during decryption");
        }
        return cleartext;
    }
}
