/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex text.
 */
package com.obteria.macyandlarry.util;

import java.security.MessageDigest;

public class Md5Util {

    /**
     * @return 小写十六进制的 MD5 摘要（UTF-8）；null 返回空串
     */
    public static String getMD5(String source) {
        if (source == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // OR-ing in 0x100 forces three hex digits and substring(1) drops the first one. So
                // 0x0A becomes "0a", and the result stays at 32 characters.
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            // Failures are rethrown unchecked rather than returned as a value.
            throw new IllegalStateException(e);
        }
    }
}
