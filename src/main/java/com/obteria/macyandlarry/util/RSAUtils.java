/*
 * Builds an RSA public key from two decimal strings and encrypts UTF-8 text with it, returning the
 * ciphertext as hex. getPublicKey produces the key object that encryptByPublicKey then takes, so
 * it must be called first.
 */
package com.obteria.macyandlarry.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with a public key given as decimal modulus and exponent. Encryption is RSA/ECB/PKCS1Padding,
 * the result in lower-case hex.
 */
public class RSAUtils {

    /**
     * Both strings are parsed by BigInteger in base 10, so a non-numeric value throws
     * NumberFormatException before any key is made.
     */
    public static RSAPublicKey getPublicKey(String modulus, String exponent) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    public static String encryptByPublicKey(String data, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] out = cipher.doFinal(data.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : out) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so every byte gives
            // exactly two digits ("ff") and the hex is twice the ciphertext length.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
