/*
 * Converts between JSON and Java objects through one shared Gson instance. The fromJson overloads
 * take either a parsed JsonElement or raw text, with a TypeToken, Class or Type target, and turn
 * parse failures and null results into DataParseError, so callers never receive null. toJson works
 * the other way and never throws: null input or a failed serialization gives back an empty JSON
 * object or array literal.
 */
package com.valrivel.common.utils;

import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.valrivel.common.exception.DataParseError;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class GsonUtil {

	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static final Double SINCE_VERSION_10 = 1.0d;
	
	public static final Double SINCE_VERSION_11 = 1.1d;

	public static final Double SINCE_VERSION_12 = 1.2d;

	public static final String EMPTY_JSON = "{}";
	
	public static final String EMPTY_JSON_ARRAY = "[]";

	public static final String EMPTY = "";
	
	/**
	 * Built with Gson's default settings and used by every method here; Gson instances are
	 * thread-safe, so concurrent static calls can share it.
	 */
	private static Gson gson = new Gson();
	
	
	/**
	 * 从json实例化对象
	 * 
	 * @param json
	 * @param token
	 * @return
	 * @throws DataParseError
	 */
	public static <T> T fromJson(final JsonElement json, final TypeToken<T> token) throws DataParseError {
		T t = null;
		try {
			// Malformed JSON or a type mismatch comes out of Gson as an unchecked exception and is
			// rethrown as DataParseError with a fixed message.
			t = gson.fromJson(json, token.getType());
		} catch (final Exception e) {
			throw new DataParseError("gson解析异常");
		}
		// Gson yields null for a JSON null value, so that case also counts as a parse failure; the
		// other five overloads repeat this same check.
		if (t == null) {
			throw new DataParseError("gson解析异常");
		}
		return t;
	}

	/**
	 * 从json实例化对象
	 * 
	 * @param json
	 * @param classOfT
	 * @return
	 * @throws DataParseError
	 */
	public static <T> T fromJson(final JsonElement json, final Class<T> classOfT) throws DataParseError {
		T t = null;
		try {
			t = gson.fromJson(json, classOfT);
		} catch (final Exception e) {
			throw new DataParseError("gson解析异常");
		}
		if (t == null) {
			throw new DataParseError("gson解析异常");
		}
		return t;
	}

	/**
	 * 从json实例化对象
	 * 
	 * @param json
	 * @param typeOfT
	 * @return
	 * @throws DataParseError
	 */
	public static <T> T fromJson(final JsonElement json, final Type typeOfT) throws DataParseError {
		T t = null;
		try {
			t = gson.fromJson(json, typeOfT);
		} catch (final Exception e) {
			throw new DataParseError("gson解析异常");
		}
		if (t == null) {
			throw new DataParseError("gson解析异常");
		}
		return t;
	}

	/**
	 * 从json实例化对象
	 * 
	 * @param json
	 * @param token
	 * @return
	 * @throws DataParseError
	 */
	public static <T> T fromJson(final String json, final TypeToken<T> token) throws DataParseError {
		T t = null;
		try {
			// The TypeToken form keeps generic parameters, e.g. new TypeToken<List<Foo>>(){} gives
			// a List of Foo rather than a list of untyped maps.
			t = gson.fromJson(json, token.getType());
		} catch (final Exception e) {
			throw new DataParseError("gson解析异常");
		}
		if (t == null) {
			throw new DataParseError("gson解析异常");
		}
		return t;
	}

	/**
	 * 从json实例化对象
	 * 
	 * @param json
	 * @param classOfT
	 * @return
	 * @throws DataParseError
	 */
	public static <T> T fromJson(final String json, final Class<T> classOfT) throws DataParseError {
		T t = null;
		try {
			t = gson.fromJson(json, classOfT);
		} catch (final Exception e) {
			throw new DataParseError("gson解析异常");
		}
		if (t == null) {
			throw new DataParseError("gson解析异常");
		}
		return t;
	}

	/**
	 * 从json实例化对象
	 * 
	 * @param json
	 * @param typeOfT
	 * @return
	 * @throws DataParseError
	 */
	public static <T> T fromJson(final String json, final Type typeOfT) throws DataParseError {
		T t = null;
		try {
			t = gson.fromJson(json, typeOfT);
		} catch (final Exception e) {
			throw new DataParseError("gson解析异常");
		}
		if (t == null) {
			throw new DataParseError("gson解析异常");
		}
		return t;
	}

	public static String toJson(final Object object) {
		// A null type lets Gson take the type from object.getClass().
		return toJson(object, null);
	}

	public static String toJson(final Object object, final Type type) {
		if (object == null) {
			return EMPTY_JSON;
		}
		try {
			if (type != null) {
				return gson.toJson(object, type);
			}
			return gson.toJson(object);
		} catch (Exception e) {
			VolleyLog.e("目标对象 " + object.getClass().getName() + " 转换 JSON 字符串时，发生异常！" + e.getMessage());
		}
		// The fallback shape follows the object, e.g. a List that fails gives "[]" and a plain
		// bean gives "{}".
		if (object instanceof Collection || object instanceof Iterator || object instanceof Enumeration || object.getClass().isArray()) {
			return EMPTY_JSON_ARRAY;
		} else {
			return EMPTY_JSON;
		}
	}
}
