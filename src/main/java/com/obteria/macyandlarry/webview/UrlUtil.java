/*
 * Builds and inspects web page URLs. prepareUrl may first add a timestamp parameter to one kind of
 * request, then hands the URL to appendAuthParams. That method adds ut, deviceType and deviceInfo
 * cookie values, plus the cached area code, for any of these the URL does not already name. The
 * other helpers classify URLs: error pages listed in WebConstants, tmall or taobao app schemes,
 * and host or domain extraction, where extractDomain builds on extractHost and isNumericHost.
 */
package com.obteria.macyandlarry.webview;

import android.text.TextUtils;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.CookeiUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.register.cache.DomainCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil {
	public static String appendAuthParams(String url) {
		String result = url;
		try {
			if (TextUtils.isEmpty(url)) {
				return url;
			}
			// ut is joined with "?" or "&", depending on whether a query already exists.
			if (!url.contains("ut=")) {
				if (url.contains("?")) {
					result = url + "&ut=" + CookeiUtil.getCookieValue("ut");
				} else {
					result = url + "?ut=" + CookeiUtil.getCookieValue("ut");
				}
			}

			// The following checks look at the original url, not the one built so far
			if (!url.contains("deviceType=")) {
				result += "&deviceType=" + CookeiUtil.getCookieValue("deviceType");
			}

			if (!url.contains("deviceInfo=")) {
				result += "&deviceInfo=" + CookeiUtil.getCookieValue("deviceInfo");
			}

			if (!url.contains("serAreaCode=")) {
				// The area code is added only when the cached domain exists and its area code is
				// non-empty.
				Domain domain = DomainCache.getInstance().getDomain(UxinApplication.getContext());
				if (domain != null && !StringUtil.isEmpty(domain.getAreaCode())) {
					result += "&serAreaCode=" + domain.getAreaCode();
				}
			}
		} catch (Exception e) {
			// Any exception returns whatever had been appended so far.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True only for the six listed values; every other code, including 0 and negatives, is false.
	 */
	public static boolean isRetryableCode(int errorCode) {
		switch (errorCode) {
		case 4102:
		case 4103:
		case 4120:
		case 4121:
		case 4132:
		case 2:
			return true;
		}
		return false;
	}

	public static String prepareUrl(String url) {
		try {
			// All four substring tests must pass. Any parameter ending in "s=", such as "ids=",
			// also counts as present and blocks the timestamp.
			if (url != null && url.indexOf("?") != -1 && url.indexOf("examinationAction.do") != -1 &&
					url.indexOf("nv=express") != -1 && url.indexOf("s=") == -1) {
				url += "&s=" + System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs for every input; null or empty comes back unchanged from appendAuthParams.
		return appendAuthParams(url);
	}

	/**
	 * 判断指定的url是否含有错误页面
	 * 
	 * @param url
	 *            指定的url
	 * @return 如果含有错误页面返回真，否则返回假
	 */
	public static boolean containsErrorPage(String url) {
		for (int i = 0; i < WebConstants.ERROR_PAGES.length; i++) {
			// A plain substring test, so "h/common/error_404.jsp?a=1" also matches.
			if (url.contains(WebConstants.ERROR_PAGES[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否是APP SCHEME
	 */
	public static boolean isAppScheme(String url) {
		// The scheme may appear anywhere in the string, not only at its start.
		return !TextUtils.isEmpty(url) && (url.contains("tmall://") || url.contains("taobao://"));
	}

	/**
	 * 从url中提取出域名或ip地址
	 */
	public static String extractDomain(String url) {
		// An IP or colon host is returned whole; otherwise the label before a known suffix is
		// kept, e.g. "a.b.example.com.cn" gives "example.com.cn", or null if no suffix matches. A
		// suffix must end a label, so "news.cnn.com" gives "cnn.com" and "x.com.hk" gives "x.com".
		String host = extractHost(url);
		if (isNumericHost(host)) {
			return host;
		}
		// Two-part suffixes come first: alternation takes the first alternative that fits, and the
		// lookahead would also accept ".com" followed by ".cn".
		String reg = "[^\\.]+(\\.com\\.cn|\\.net\\.cn|\\.org\\.cn|\\.gov\\.cn|\\.com|\\.net|\\.cn|\\.org|\\.cc|\\.me|\\.tel"
				+ "|\\.mobi|\\.asia|\\.biz|\\.info|\\.name|\\.tv|\\.hk|\\.公司|\\.中国|\\.网络)(?=$|[.?#])";
		Pattern p = Pattern.compile(reg); // 匹配的模式
		Matcher m = p.matcher(host);
		if (m.find()) {
			return m.group();
		}
		return null;
	}

	/**
	 * 从url中提取出主机
	 */
	public static String extractHost(String url) {
		// Null and empty both give "".
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String reg = "";
		int index = url.indexOf("://");
		// 字符串结果
		if (index != -1) {
			reg = url.substring(index + 3);
		}
		index = reg.indexOf("/");
		if (index != -1) {
			reg = reg.substring(0, index);
		}
		return reg;
	}

	/**
	 * 判断域名是否是IP地址或者冒号分隔的内网域名（ipv6）
	 * @param host
	 * @return
	 */
	public static boolean isNumericHost(String host) {
		// Any colon counts, so a host with a port is treated as numeric.
		if (host.contains(":")) {
			return true;
		}
		int index = host.lastIndexOf(".");
		// With no dot, index is -1 and the whole host is tested. Only a single leading dot skips
		// the test.
		if (index != 0) {
			host = host.substring(index + 1);
			Pattern pat = Pattern.compile("[0-9]*");
			Matcher isNum = pat.matcher(host);
			if (isNum.matches()) {
				return true;
			}
		}
		return false;
	}
}
