/*
 * Encrypts a text message with 3DES under a text key and returns hex. Callers set the key and the
 * message, then call Vcom3DESChiper. The static helpers turn hex into bytes and bytes into Base64.
 */
package com.obteria.macyandlarry.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) with a text key of 24 bytes (shorter keys are padded with zero
 * bytes), encrypting the UTF-8 message into upper-case hex. The callers set isEncrypt 1.
 */
public class Des3Util {
    private String keyStr = "";
    private String message = "";
    private int isEncrypt = 1;

    public Des3Util() {
    }

    public Des3Util(int isEncrypt, String message) {
        this.isEncrypt = isEncrypt;
        this.message = message;
    }

    public void setKeyStr(String keyStr) {
        this.keyStr = keyStr;
    }

    public void setIsEncrypt(int isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * "" when the cipher fails.
     */
    public String Vcom3DESChiper() {
        try {
            byte[] key = new byte[24];
            byte[] raw = keyStr.getBytes("UTF-8");
            // Copies the UTF-8 key bytes into a fixed array of 24 bytes; a longer key keeps only
            // its first 24 bytes.
            System.arraycopy(raw, 0, key, 0, Math.min(raw.length, key.length));
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
            // PKCS5 padding rounds up to 8-byte blocks: a 5-byte message gives 8 bytes, or 16 hex
            // characters, and an 8-byte message gives 16 bytes, or 32.
            return encodeHex(cipher.doFinal(message.getBytes("UTF-8")));
        } catch (Exception e) {
            LogUtil.e(e);
            return "";
        }
    }

    public static byte[] decodeHex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Reads two hex digits per byte: "0AFF" gives {0x0A, (byte) 0xFF}. A trailing odd
            // character is ignored, and a non-hex pair throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String encodeData(byte[] data) {
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String encodeHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The mask keeps negative bytes to two digits: -1 prints "FF" rather than a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
