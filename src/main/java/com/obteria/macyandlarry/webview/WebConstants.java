/*
 * Holds the web view constants: attachment type codes 0 to 4, base and payment page addresses with
 * a key name, a value taken from AppConstants, and the relative error page paths that
 * UrlUtil.containsErrorPage searches for in a URL.
 */
package com.obteria.macyandlarry.webview;

import com.obteria.macyandlarry.config.AppConstants;

public class WebConstants {

	public static final int TYPE_NONE = 0; // 无

	public static final int TYPE_IMAGE = 1; // 图片

	public static final int TYPE_VIDEO = 2;

	public static final int TYPE_AUDIO = 3;

	public static final int TYPE_FILE = 4; // 文件

	public static final String BASE_URL = "http://www.school-portal.example/";

	public static final String HLYD_URL = "http://reading.classroom.example/";

	/*订购成功页面*/
	public static final String PAY_SUCCESS_URL = "http://pay.school-portal.example/phonepay/success.jsp";
	public static final String PAY_ERROR_URL = "http://pay.school-portal.example/phonepay/errors.jsp";

	public static final String PAY_SUCCESS_KEY = "pay_success_url";

	/**
	 * Equal to AppConstants.DEFAULT_TIMEOUT_MS, so it follows any change made there.
	 */
	public static final int CONFIG_CODE = AppConstants.DEFAULT_TIMEOUT_MS;

	/**
	 * error_500.jsp 故障页面的相对地址 error_404.jsp 故障页面的相对地址
	 */
	public static final String[] ERROR_PAGES = { "common/error_500.jsp", "common/error_404.jsp" };

}
