/*
 * Stores and reads primitive values, strings and Java-serialized objects in one Android
 * SharedPreferences file, whose name is held in a static field. Every getter and putter opens that
 * file again through getPreferences with the current name. A call to setName therefore redirects
 * all later reads and writes in the process to another file. Writes go through an editor and
 * commit synchronously, and each returns whether the commit succeeded. Objects are serialized,
 * Base64-encoded and kept as strings, so storeObject and getObject must use the same key.
 */
package com.valrivel.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 本地保存工具类
 * 
 */
@SuppressLint("InlinedApi") 
public class PreferencesUtils {

	/** 本地保存数据文件名称 */
	private static String PRE_NAME = "vcomsharedpreferences";

	/**
	 * 获取布尔值,默认false
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @return
	 */
	public static boolean getBoolean(Context context, String key) {
		// Missing keys read as false, so a stored false and an absent key look the same to the
		// caller.
		return getBoolean(context, key, false);
	}

	/**
	 * 获取布尔值
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param defaultBoolean
	 *            默认值
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static boolean getBoolean(Context context, String key,
			boolean defaultBoolean) {
		// Looks up SharedPreferences afresh on each call, so the file named by PRE_NAME at call
		// time is the one read.
		return getPreferences(context).getBoolean(key, defaultBoolean);
	}

	/**
	 * 获取数据处理类
	 * 
	 * @param context
	 *            上下文环境
	 * @return
	 */
	private static SharedPreferences.Editor getEditor(Context context) {
		// Each call returns a new editor; the put methods stage one value on it and commit at
		// once, so nothing is batched across calls.
		return getPreferences(context).edit();
	}

	/**
	 * 获取Float默认值-1
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @return
	 */
	public static float getFloat(Context context, String key) {
		// Uses -1 as the fallback, so a stored -1 cannot be told apart from a missing key; getInt
		// and getLong behave the same way.
		return getFloat(context, key, -1);
	}

	/**
	 * 获取Float
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param defaultFloat
	 *            默认值
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static float getFloat(Context context, String key, float defaultFloat) {
		return getPreferences(context).getFloat(key, defaultFloat);
	}

	/**
	 * 获取Integer,默认-1
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @return
	 */
	public static int getInt(Context context, String key) {
		return getInt(context, key, -1);
	}

	/**
	 * 获取Integer
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param defaultInt
	 *            默认值
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static int getInt(Context context, String key, int defaultInt) {
		return getPreferences(context).getInt(key, defaultInt);
	}

	/**
	 * 获取Long,默认-1
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @return
	 */
	public static long getLong(Context context, String key) {
		return getLong(context, key, -1);
	}

	/**
	 * 获取Long
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param defaultLong
	 *            默认值
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static long getLong(Context context, String key, long defaultLong) {
		return getPreferences(context).getLong(key, defaultLong);
	}

	/**
	 * 获取对象
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @return 返回的对象
	 */
	public static Object getObject(Context context, String key) {
		Object obj = null;
		try {
			String productStr = getString(context, key, null);
			byte[] mobileBytes = Base64.decode(productStr, Base64.DEFAULT);
			ByteArrayInputStream bis = new ByteArrayInputStream(mobileBytes);
			ObjectInputStream ois = new ObjectInputStream(bis);
			// readObject rebuilds whatever object storeObject wrote under this key; the caller
			// must cast it to the expected type.
			obj = ois.readObject();
			ois.close();
		} catch (Exception e) {
			// Any failure while decoding the Base64 text or reading the object is swallowed here,
			// and the method returns null.
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 获取数据存取类
	 * 
	 * @param context
	 *            上下文环境
	 * @return
	 */
	private static SharedPreferences getPreferences(Context context) {
		// PRE_NAME is read on every call, so the file opened depends on the last setName call;
		// MODE_PRIVATE keeps the file to this app.
		return context.getSharedPreferences(PRE_NAME,
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
	}

	/**
	 * 获取String默认值为""
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @return
	 */
	public static String getString(Context context, String key) {
		// Falls back to the empty string, not null; getObject reads with a null default instead.
		return getString(context, key, "");
	}

	/**
	 * 获取String
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param defaultString
	 *            默认值
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static String getString(Context context, String key,
			String defaultString) {
		return getPreferences(context).getString(key, defaultString);
	}

	/**
	 * 保存布尔值
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param value
	 *            布尔值
	 * @return
	 */
	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(key, value);
		// commit writes synchronously and returns false if the write did not succeed; putFloat
		// does the same through getPreferences directly.
		return editor.commit();
	}

	/**
	 * 保存Float值
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param value
	 *            Float
	 * @return 是否保存成功
	 */
	public static boolean putFloat(Context context, String key, float value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putFloat(key, value);
		return editor.commit();
	}

	/**
	 * 保存int值
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param value
	 *            int值
	 * @return 是否保存成功
	 */
	public static boolean putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(key, value);
		return editor.commit();
	}

	/**
	 * 保存long值
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param value
	 *            long值
	 * @return 是否保存成功
	 */
	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(key, value);
		return editor.commit();
	}

	/**
	 * 保存String值
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            key值
	 * @param value
	 *            String值
	 * @return 是否保存成功
	 */
	public static boolean putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * 设置数据文件名称
	 * 
	 * @param name
	 */
	public static void setName(String name) {
		// Affects only later calls: values stored under the old name stay in that file. Because
		// the field is static, every caller in the process switches files.
		PRE_NAME = name;
	}

	/**
	 * 保存对象
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            key值
	 * @param obj
	 *            对象值
	 * @return
	 */
	public static boolean storeObject(Context context, String key, Object obj) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// An object that is not Serializable makes writeObject throw NotSerializableException,
			// an IOException, so the method returns false.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			// The encoded text is stored through putString under the same key, so getObject can
			// decode it with the same Base64.DEFAULT flag.
			putString(context, key, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
			oos.close();
			// true means the object was serialized; the boolean from putString is not passed on.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
