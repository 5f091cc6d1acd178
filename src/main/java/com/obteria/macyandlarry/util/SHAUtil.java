/*
 * Computes hex digests with MessageDigest and builds check codes by joining fields with
 * underscores and hashing them with SHA-1. encrypt is the shared step: it uses MD5 when the
 * algorithm name is blank, hashes the UTF-8 bytes and hex-encodes the digest through hex.
 * generateCode includes the SHA-1 of the password's MD5, while generateCode1 leaves the password
 * out.
 */
package com.obteria.macyandlarry.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * SHA单向加密算法工具类
 */
public class SHAUtil {

    /**
     * 采用SHA单向加密
     *
     * @param data         待加密的数据
     * @param encryptogram 密码分类：SHA、MD5等
     * @return 加密后的十六进制摘要
     */
    public static String encrypt(String data, String encryptogram) {
        // 数据为空，抛出异常
        if (data == null || "".equals(data.trim())) {
            // Input that is only whitespace also counts as blank and is rejected.
            throw new IllegalArgumentException("请输入要加密的内容");
        }
        // 密码类型为空，采用MD5加密
        if (encryptogram == null || "".equals(encryptogram.trim())) {
            encryptogram = "md5";
        }

        try {
            // An unknown algorithm name is caught below, and the method returns null.
            MessageDigest md = MessageDigest.getInstance(encryptogram);
            md.update(data.getBytes("UTF8"));
            byte s[] = md.digest();
            return hex(s);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 二进制转十六进制字符串
     */
    private static String hex(byte[] arr) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; ++i) {
            // OR with 0x100 always gives three hex digits, and the substring keeps the last two,
            // so small bytes keep their leading zero: 0x0A becomes 0x10A, "10a", then "0a";
            // masking first turns -1 into 0xFF, giving "1ff" and then "ff".
            sb.append(Integer.toHexString((arr[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * 验证码算法（包含密码摘要）
     * @param account
     * @param password
     * @param key
     * @param timestamp
     */
    public static String generateCode(String account, String password, String key, long timestamp) {

        // Lowercasing uses the device's default locale, so the same account can hash differently
        // on different locales.
        account = account.toLowerCase(Locale.getDefault());

        StringBuffer sb = new StringBuffer(account);
        String md5Password = Md5Util.getMD5(password);
        // If encrypt returns null, the text "null" is appended in its place.
        sb.append("_").append(encrypt(md5Password, "sha-1"));
        sb.append("_").append("2");


        sb.append("_").append(key);


        sb.append("_").append(timestamp);

        // The hashed input is account, password hash, "2", key and timestamp, each followed by an
        // underscore, including a trailing one.
        sb.append("_");
        return encrypt(sb.toString(), "sha-1");
    }


    /**
     * 验证码算法（不包含密码）
     */
    public static String generateCode1(String account, String password, String key, long timestamp) {
        // The password parameter is never read; the hashed input is account, "2", key and
        // timestamp, each followed by an underscore.
        account = account.toLowerCase(Locale.getDefault());

        StringBuffer sb = new StringBuffer(account);
        sb.append("_").append("2");


        sb.append("_").append(key);


        sb.append("_").append(timestamp);

        sb.append("_");
        return encrypt(sb.toString(), "sha-1");
    }


}
