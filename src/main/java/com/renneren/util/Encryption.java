/*
 * Encrypts a string into raw AES bytes and decrypts such bytes back into a string, both using the
 * same fixed key held in a static field. Each call builds a fresh cipher, so the two methods share
 * no state beyond that key. decrypt only undoes bytes that encrypt produced with the same key.
 */
package com.renneren.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    /**
     * The UTF-8 bytes of this string become the AES key, so their length must be 16, 24 or 32, or
     * cipher init throws.
     */
    static final String encryptionKey = "PLACEHOLDER_KEY_";

    public static byte[] encrypt(String toEncrypt) throws Exception {
        SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
        // ECB with PKCS5 padding fills the output to whole 16-byte blocks, so a 20-byte input
        // gives 32 bytes of cipher text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plainTextBytes = toEncrypt.getBytes("utf-8");
        byte[] cipherText = cipher.doFinal(plainTextBytes);

        return cipherText;
    }

    public static String decrypt(byte[] toDencrypt) throws Exception {
        SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
        Cipher decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        decipher.init(Cipher.DECRYPT_MODE, key);
        // doFinal strips the padding and throws if the input length is not a multiple of 16 or if
        // the padding does not check out, as with a different key.
        byte[] plainText = decipher.doFinal(toDencrypt);

        return new String(plainText, "UTF-8");
    }

    /**
     * Round-trips a sample JSON payload, printing the input, the encrypted result and the
     * decrypted text.
     */
    public static void main(String[] args) {
        String data = "{\"cardInfo\":{\"differed\":1,\"number\":\"370000000000002\",\"@Class\":\"com.renneren.user.ui.view.payment.CardInfo\",\"secureCode\":1234,\"expiration\":9977,\"type\":\"C\"},\"cardOwner\":{\"@Class\":\"com.renneren.entity.CardOwner\",\"creationTime\":0,\"address\":\"street 1\",\"city\":\"Sample City\",\"phone\":\"5550100000\",\"province\":\"Sample\",\"documentType\":\"CC\",\"firstName\":\"Test\",\"clientId\":12,\"lastModificationTime\":0,\"id\":0,\"locked\":false,\"lastName\":\"User\",\"emailAddress\":\"test.user@mail.example\",\"document\":\"0000000000\"}}\n";
        try {
            System.out.println(data);
            System.out.println(encrypt(data));
            System.out.println(decrypt(encrypt(data)));
        }catch (Exception e)
        {
            e.printStackTrace();
            e.printStackTrace();
        }
    }
}
