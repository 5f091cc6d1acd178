/*
 * Hashes strings with a MessageDigest into lowercase hex. It also builds a code by SHA-1 hashing
 * an underscore-joined string of a lowercased user name, a twice-hashed password, a timestamp and
 * a number.
 */
package com.valrivel.common.utils;

import com.obteria.macyandlarry.util.Md5Util;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SHAUtil {
	/**
	 * 摘要加密，未指定算法时使用md5
	 * 
	 * @param src
	 * @param algorithm
	 * @return
	 */
	public static String encrypt(String src, String algorithm){
		if (src == null || "".equals(src.trim())){
			throw new IllegalArgumentException("请输入要加密的内容");
		}
		if (algorithm == null || "".equals(algorithm.trim())){
			// Blank algorithm names fall back to md5; an unknown name is caught below and yields
			// null.
			algorithm = "md5";
		}
		String strDes = null;
		try	{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(src.getBytes("UTF8"));
			byte[] bt = md.digest();
			strDes = hex(bt);
		} catch (NoSuchAlgorithmException e){
			e.printStackTrace();
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return strDes;
	}
	public static String generateCode(String username, String password,
			String timestamp, long dartPubtime){
		String _pswd = encrypt(Md5Util.getMD5(password), "sha-1");
		// The user name is lowercased with the default locale, and the joined buffer ends with a
		// trailing underscore before it is hashed.
		String buffer = username.toLowerCase(Locale.getDefault()) + "_" + _pswd
				+ "_" + "2" + "_" + timestamp + "_" + dartPubtime + "_";
		return encrypt(buffer, "sha-1");
	}
	private static String hex(byte[] arr)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++)
		{
			// Masking and ORing 0x100 forces three hex digits, and the substring keeps the last
			// two, e.g. byte 0x0A gives 0x10A, "10a", "0a".
			sb.append(Integer.toHexString(arr[i] & 0xFF | 0x100).substring(1,
					3));
		}
		return sb.toString();
	}
}
