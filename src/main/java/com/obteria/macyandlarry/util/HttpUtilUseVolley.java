/*
 * Sends GET and POST requests through the app's HTTP helper classes and returns the response body
 * as a string. sendGet hides failures, while sendPost logs them and rethrows.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.obteria.macyandlarry.parser.StringParser;
import com.valrivel.http.HttpRequester;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.config.RequestConfig;
import com.valrivel.common.http.request.SynRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpUtilUseVolley {
	/**
	 * 发送GET请求
	 * 
	 * @param strName
	 *            请求url
	 * @return String 服务器数据，失败时返回空字符串
	 */
	public static String sendGet(Context context,String strName) {
		try {
			// The requester is initialised on every call; any failure is printed and turned into
			// an empty string, so callers cannot tell an error from an empty body.
			HttpRequester.init();
			return HttpRequester.sendGet(strName, RequestConfig.DEFAULT_TIME_OUT);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * 发送POST请求
	 * 
	 * @param strName
	 *            请求url
	 * @param params
	 *            请求的数据参数
	 * @throws VolleyError
	 * @return String 服务器数据
	 */
	public static String sendPost(Context context, String strName, HashMap params)
			throws VolleyError {
		try {
			VcomApi api = new VcomApi(strName);
			if (params != null) {
				// Each key and value goes through StringUtil.getNotNullStr before it is added; a
				// null map sends no parameters.
				for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
					//name
					String key = StringUtil.getNotNullStr(entry.getKey());
					//value
					String val = StringUtil.getNotNullStr(entry.getValue());
					api.addParams(key, val);
				}
			}
			RequestFuture<String> future = RequestFuture.newFuture();
			SynRequest<String> requst =  new SynRequest<String>(context, api, future){

			};
			requst.setParser(new StringParser());
			return requst.getResult();
		}catch (VolleyError ve){
			ve.printStackTrace();
			WriteUrlParaLogToFile.saveLogToFile("VolleyError获取失败");
			throw ve;
		}catch (Exception ee){
			WriteUrlParaLogToFile.saveLogToFile("Excetion获取失败");
			throw ee;
		}
	}

}
