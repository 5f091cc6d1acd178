/*
 * Static helpers for converting and checking strings: re-decoding, MD5 hex digests, URL encoding,
 * binary conversion, JSON-to-Bundle copying, width-based truncation, regex extraction, tolerant
 * number parsing and file-type detection from URLs. The helpers are independent of each other.
 * Most swallow exceptions and return an empty string, zero, -1 or a caller default instead.
 * Truncation relies on getByteLength and isDoubleByte, which count any char above 0xFF as two
 * units. parseFloat and parseLong fall back to parseDouble, and the parseInt overloads funnel into
 * parseInt(String, int).
 */
package com.valrivel.common.utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obteria.macyandlarry.util.LogUtil;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 字符串常用方法封装类<br>
 */
public class StringUtil {
	/**
	 * 本类主要进行字符串转换，加密
	 */

	/**
	 * 编码转换
	 * 
	 * @param str
	 * @param charsetName
	 *            编码方式
	 * @return
	 */
	public static String CodeConvert(String str, String charsetName) {
		byte[] u = null;
		String unicode = "";
		try {
			// getBytes uses the platform default charset, and the bytes are then decoded as
			// charsetName; an unknown charset leaves the empty string.
			u = str.getBytes();
			unicode = new String(u, charsetName);
		} catch (Exception e) {

		}

		return unicode;
	}

	/**
	 * md5加密 该算法 单向 无锁的，只有加密,而没有解密
	 * 
	 * @param source
	 * @return
	 */
	public static String MD5Encoding(String source) {
		String md5 = new String(source);
		String str = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(md5.getBytes());
			byte b[] = md.digest();
			int i;
			for (int j = 0; j < b.length; j++) {
				// Bytes are signed, so negatives are shifted into 0..255, and values below 16 get
				// a leading zero, giving 32 uppercase hex chars. For example, byte -1 becomes 255,
				// "FF", and byte 5 becomes "05".
				i = b[j];
				if (i < 0)
					i += 256;
				if (i < 16)
					str += "0";
				str += Integer.toString(i, 16).toUpperCase();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static String MD5Encoding(String source, String codeString) {
		String md5 = new String(source);
		String str = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			// Unlike the one-argument form, the text is encoded with codeString; an unsupported
			// name throws before the loop, so the empty string is returned.
			md.update(md5.getBytes(codeString));
			byte b[] = md.digest();
			int i;
			for (int j = 0; j < b.length; j++) {
				i = b[j];
				if (i < 0)
					i += 256;
				if (i < 16)
					str += "0";
				str += Integer.toString(i, 16).toUpperCase();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 转换成URLDECODE,将字符串从application/x-www-form-urlencoded MIME格式进行解码。
	 * 
	 * @param strCode
	 * @return
	 */
	public static String UrlDeCode(Object strCode) {
		if (strCode == null)
			return "";

		try {
			// The one-argument decode uses the platform default charset; malformed escapes throw
			// and give the empty string.
			String decodeStr = URLDecoder.decode(strCode.toString());
			return decodeStr;
		} catch (Exception e) {

		}

		return "";
	}

	public static String UrlEncode(Object strCode) {
		if (strCode == null)
			return "";

		try {
			// Encodes with the platform default charset, spaces becoming '+'.
			String decodeStr = URLEncoder.encode(strCode.toString());
			return decodeStr;
		} catch (Exception e) {

		}

		return "";
	}

	/**
	 * 二进制字符串转十进制
	 * 
	 * @param binarySource
	 * @return
	 */
	public static long binary2Decimal(String binarySource) {
		if (binarySource == null)
			return 0;
		char[] cr = binarySource.toCharArray();

		long d = 0;
		int power = 0;
		for (int i = binarySource.length() - 1; i >= 0; i--) {
			// Each char minus '0' is weighted by 2 to the power of its position from the right,
			// e.g. "101" gives 1 + 0 + 4 = 5. Chars other than 0 and 1 are not rejected and add
			// their offset from '0'.
			d += (cr[i] - 48) * Math.pow(2, power);
			power++;
		}

		return d;
	}

	/**
	 * 十进制转二进制
	 * 
	 * @param Decimal
	 * @return
	 */
	public static String decimal2Binary(int Decimal) {
		String binary = "";

		// Zero and negative input give the empty string, not "0".
		if (Decimal <= 0)
			return binary;

		while (Decimal > 0) {
			// Prepends each remainder, e.g. 6 gives remainders 0, 1, 1 and the string "110".
			binary = Decimal % 2 + binary;
			Decimal = Decimal / 2;
		}

		return binary;
	}

	public static Bundle fromJson(JSONObject json) {

		Bundle bundle = new Bundle();
		Iterator<String> iterator = json.keys();

		while (iterator.hasNext()) {

			String key = iterator.next();
			JSONArray jsonArray = json.optJSONArray(key);
			Double isNum = json.optDouble(key);
			String isStr = json.optString(key);

			// Branch order decides the stored type. Empty arrays become empty string arrays, and
			// arrays whose first element reads as a number become double arrays. Other arrays
			// become string arrays, numeric values become doubles, and the rest become strings.
			if (jsonArray != null && jsonArray.length() <= 0) {
				bundle.putStringArray(key, new String[0]);
			} else if (jsonArray != null
					&& !Double.isNaN(jsonArray.optDouble(0))) {
				// Only element 0 is tested, so later elements that do not read as numbers come out
				// as NaN.
				double[] doubles = new double[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					doubles[i] = jsonArray.optDouble(i);
				}
				bundle.putDoubleArray(key, doubles);
			} else if (jsonArray != null && jsonArray.optString(0) != null) {
				String[] strings = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					strings[i] = jsonArray.optString(i);
				}
				bundle.putStringArray(key, strings);
			} else if (!isNum.isNaN()) {
				bundle.putDouble(key, isNum);
			} else if (isStr != null) {
				bundle.putString(key, isStr);
			} else {
				LogUtil.e("fromJsonToBundle: unable to transform json to bundle "
						+ key);
			}

		}

		return bundle;
	}

	/**
	 * 用ascii码计算该字符串的长度 字符串所占字节数，双字节字符看成是两个字节
	 * 
	 * @param s
	 * @return
	 */
	private static int getByteLength(String s) {
		int valueLength = 0;
		for (int i = 0; i < s.length(); i++) {
			// Chars up to 0xFF count as one unit, all others as two, e.g. "a中" gives 3.
			int temp = s.charAt(i);
			if (temp >>> 8 == 0) {
				valueLength += 1;
			} else {
				valueLength += 2;
			}

		}
		return valueLength;
	}

	public static String getIpByDomain(String domain) {
		String ipStr = "";
		try {
			// getByName may need a DNS lookup and block the calling thread; an unknown host leaves
			// the empty string.
			InetAddress inetaddress = InetAddress.getByName(domain);
			ipStr = inetaddress.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return ipStr;
	}

	/**
	 * 获取正则表达式指定的字符串
	 * 
	 * @param strTarget
	 *            源字符串
	 * @param strRegex
	 *            正则表达式字符串
	 * @return 一条匹配的字符串
	 */
	public static String getMatchedString(String strTarget, String strRegex) {
		List<String> retList = getMatchedStringList(strTarget, strRegex);
		if (retList == null || retList.size() <= 0) {
			return "";
		} else {
			// Returns the first capture group of the first match, or the empty string when nothing
			// matched.
			return retList.toArray()[0].toString();
		}
	}

	/**
	 * 获取正则表达式指定的字符串列表
	 * 
	 * @param strTarget
	 *            源字符串
	 * @param strRegex
	 *            正则表达式字符串
	 * @return 匹配的字符串
	 */
	public static List<String> getMatchedStringList(String strTarget,
			String strRegex) {
		Pattern pa = Pattern.compile(strRegex);
		Matcher ma = pa.matcher(strTarget);
		ArrayList<String> list = new ArrayList<String>();
		while (ma.find()) {
			// group(1) requires the pattern to have at least one capture group; a group that did
			// not take part in a match adds null.
			list.add(ma.group(1));
		}
		return list;
	}

	/**
	 * 字符串判空，为空返回""
	 * 
	 * @param obj
	 * @return
	 */
	public static String getNotNullStr(Object obj) {
		if (obj == null) {
			return "";
		} else {
			return obj.toString().trim();
		}
	}

	/**
	 * 字符串判空，为空返回""
	 * 
	 * @param tmp
	 * @return
	 */
	public static String getNotNullStr(String tmp) {
		if (tmp == null) {
			return "";
		} else {
			return tmp.trim();
		}
	}

	/**
	 * 字符串判空，为空返回defaultstr
	 * 
	 * @param tmp
	 * @return
	 */
	public static String getNotNullStr(String tmp, String defaultstr) {
		if (tmp == null) {
			return defaultstr;
		} else {
			return tmp.trim();
		}
	}

	/**
	 * 截取指定字节长度的字符串，超出部分以"."结尾
	 * 
	 * @param str
	 * @param length
	 * @return
	 */
	public static String getSubStr(String str, int length) {
		return getSubStr(str, length, ".");
	}

	/**
	 * 获取给定字符串的子串
	 * 
	 * @param str
	 *            源字符串
	 * @param startIndex
	 *            开始索引
	 * @param endIndex
	 *            结束索引
	 * @return 子串
	 */
	public static String getSubStr(String str, int startIndex, int endIndex) {
		try {
			if (str != null && !str.equals(""))
				return str.substring(startIndex,
						str.length() < endIndex ? str.length() : endIndex);
			else
				return "";
		} catch (Exception e) {
			return "ERROR";
		}
	}

	/**
	 * * 将一个字符串转换成长度为length的字符串，超出长度的用suffix替换 * * @param value 被转换的字符串 *
	 * 
	 * @param length
	 *            目标字符串长度 *
	 * @param suffix
	 *            超出目标字符串长度的后缀 *
	 * @return 目标字符串
	 */
	public static String getSubStr(String value, int length, String suffix) {
		if (value == null) {
			return null;
		}

		// Widths are counted with getByteLength, so length is in single-width units, not chars.
		if (getByteLength(value) <= length) {
			return value;
		}

		StringBuffer rValue = new StringBuffer();
		// The loop appends the previous char before reading the next, so the first append is this
		// tab, which the final trim removes.
		char c = 9;
		int j = 0;
		for (int i = 0; j < length; i++) {
			rValue.append(c);
			c = value.charAt(i);
			j += isDoubleByte(c) ? 2 : 1;
		}

		// If the last char read pushed j past length it is dropped, otherwise kept. E.g. "abcdef"
		// with length 3 ends with j = 3 and gives "abc."; "中文字" with length 3 ends with j = 4,
		// drops 文 and gives "中.".
		if (j > length) {
			rValue.append("");
		} else {
			rValue.append(c);
		}

		rValue.append(suffix);
		// trim also removes whitespace at the ends of value and suffix.
		return rValue.toString().trim();
	}

	/**
	 * 
	 * 判断字符是否为双字节字符
	 * 
	 * @param c
	 *            字符
	 * @return 是否为双字节字符
	 */
	private static boolean isDoubleByte(char c) {
		if (c >>> 8 != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 判断字符是否为null或空字符串
	 * 
	 * @param str
	 *            源字符串
	 * @return 是(true)否(false)
	 */
	public static boolean isEmpty(String str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * 判断是否为正确身份证
	 * 
	 * @param jstrIdcard
	 * @return
	 */
	public static boolean isIdCard(String jstrIdcard) {
		// Accepts exactly 17 digits followed by a digit or uppercase X; no checksum is computed.
		String jstrIdCard = "((^\\d{17}([0-9]|X)$))";
		Pattern p = Pattern.compile(jstrIdCard);
		Matcher matchCard = p.matcher(jstrIdcard);
		return matchCard.matches();
	}

	/**
	 * 判断是否为正确的手机号码
	 * 
	 * @param kstrMobile
	 * @return
	 */
	public static boolean isMobile(String kstrMobile) {
		// Accepts exactly 11 digits starting with 1.
		String jstrMobile = "^[1]\\d{10}$";
		Pattern p = Pattern.compile(jstrMobile);
		Matcher matchMobile = p.matcher(kstrMobile);
		return matchMobile.matches();
	}

	/**
	 * 
	 * 字符串转Double
	 * 
	 * @param obj
	 * @return
	 */
	public static double parseDouble(Object obj) {
		try {
			return Double.valueOf(getNotNullStr(obj));
		} catch (Exception e) {

		}
		// Null, blank or unparseable input gives 0.0.
		return 0.0;
	}

	/**
	 * 
	 * 字符串转float 注意字符串溢出问题
	 * 
	 * @param obj
	 * @return
	 */
	public static float parseFloat(Object obj) {
		try {
			return Float.valueOf(getNotNullStr(obj));
		} catch (Exception e) {
			// Null or blank input gives -1. Other text that Float cannot parse goes through
			// parseDouble and ends as 0 when that fails too.
			if (obj == null || obj.toString().trim().equals("")) {
				return -1;
			} else {
				return (float) parseDouble(obj);
			}
		}
	}

	/**
	 * 
	 * 字符串转int 注意字符串溢出问题
	 * 
	 * @param obj
	 * @return
	 */

	public static int parseInt(Object obj) {
		if (obj != null) {
			// Null gives 0; otherwise the text form is trimmed and parsed with a default of 0.
			return parseInt(obj.toString());
		}
		return 0;
	}

	/**
	 * 
	 * 字符串转int 注意字符串溢出问题
	 * 
	 * @param source
	 * @return
	 */

	public static int parseInt(String source) {
		return parseInt(source, 0);
	}

	/**
	 * 
	 * 字符串转int 注意字符串溢出问题
	 * 
	 * @param source
	 * @param defaultInt
	 * @return
	 */
	public static int parseInt(String source, int defaultInt) {
		try {
			// Null, non-integer or out-of-range text, e.g. "12.5" or "99999999999", returns
			// defaultInt.
			return Integer.parseInt(source.trim());

		} catch (Exception e) {

		}
		return defaultInt;
	}

	/**
	 * 
	 * integer转字符串
	 * 
	 * @param jintInt
	 * @return
	 */
	public static String parseInteger(Integer jintInt) {
		if (jintInt == null) {
			return "";
		}
		return jintInt.toString();
	}

	/**
	 * 
	 * 字符串转Long 注意字符串溢出问题
	 * 
	 * @param obj
	 * @return
	 */
	public static long parseLong(Object obj) {
		try {
			return Long.parseLong(getNotNullStr(obj));
		} catch (Exception e) {
			// Unlike parseFloat, this blank check does not trim, so "  " gives 0 through
			// parseDouble instead of -1. Text like "12.7" goes through parseDouble and truncates
			// to 12.
			if (obj == null || obj.toString().equals("")) {
				return -1;
			} else {
				return (long) parseDouble(obj);
			}
		}
	}

	/**
	 * 判断文件类型
	 * 
	 * @param pUrl
	 * @return
	 */
	public static String patternType(String pUrl) {
		String type = "";
		try {
			// Only strings with ':' are parsed as URLs. The query is searched for a title
			// parameter, and that value's extension becomes the type.
			if (!TextUtils.isEmpty(pUrl) && pUrl.contains(":")) {

				URL url = new URL(pUrl);
				URI uri = new URI(url.getProtocol(), url.getHost(),
						url.getPath(), url.getQuery(), null);
				List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
				for (NameValuePair param : params) {
					if (("title").equals(param.getName())) {
						// pUrl is replaced by the title value, so the fallback in finally works on
						// that value if no type was found.
						pUrl = param.getValue();
						if (TextUtils.isEmpty(type)) {
							type = pUrl.substring(pUrl.lastIndexOf(".") + 1,
									pUrl.length()).toLowerCase();
						}
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(pUrl + "->create Uri error!");

		} finally {

			if (TextUtils.isEmpty(type)) {
				if (pUrl.lastIndexOf("?") == -1) {
					type = pUrl.substring(0, pUrl.length());
				} else {
					type = pUrl.substring(0, pUrl.lastIndexOf("?"));
				}
				type = type.substring(type.lastIndexOf(".") + 1, type.length())
						.toLowerCase();
			}

		}
		return type;
	}

}
