/*
 * Stores typed values as text under a key through the FileStore singleton and reads them back,
 * with Gson and Base64-wrapped Java serialization helpers alongside. Booleans are written as "1"
 * or "0". Numbers go through StringUtil.getNotNullStr on write and StringUtil's parse methods on
 * read. The defaulting getters put the default's text in place only when the stored content is
 * empty, then parse it the same way as a stored value. storeObject and getObject work as a pair:
 * an object is serialized, Base64-encoded and kept as a string under the key.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.database.filedb.FileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class PreferencesUtils {

	/**
	 * True only when the stored text parses to a value above zero, so "1" from putBoolean reads as
	 * true and "0" as false.
	 */
	public static boolean getBoolean(Context mContext, String key) {
		return StringUtil.parseInt(FileStore.getInstance().readFileContent(key)) > 0;
	}

	public static boolean getBoolean(Context mContext, String key, boolean defValue) {
		String vaStr = FileStore.getInstance().readFileContent(key);
		
		// The default becomes the same "1"/"0" text that putBoolean writes, so it takes the same
		// parse path below.
		if(TextUtils.isEmpty(vaStr)){
			if(defValue){
				vaStr = "1";
			}else{
				vaStr = "0";
			}
		}
		
		return StringUtil.parseInt(vaStr) > 0;
	}
	
	/**
	 * Gives one of three results: null for empty input or a JSON error, the field's value as a
	 * string, or an empty string when the field text appears nowhere in the input.
	 */
	public static String getFieldValue(String jsonStr,String field){
		if(TextUtils.isEmpty(jsonStr)) {
			return null;
		}else {
			// This is a substring test, so a match can come from a value rather than a key: with
			// field "id" and {"uid":1}, contains is true, getString("id") throws JSONException,
			// and null is returned.
			if(jsonStr.contains(field)) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					return jsonObj.getString(field);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return "";
	}

	public static float getFloat(Context mContext, String key) {
		return StringUtil.parseFloat(FileStore.getInstance().readFileContent(key));
	}

	public static float getFloat(Context mContext, String key, float defValue) {
		
		String vaStr = FileStore.getInstance().readFileContent(key);
		
		if(TextUtils.isEmpty(vaStr)){
			vaStr = StringUtil.getNotNullStr(defValue);
		}

		return StringUtil.parseFloat(vaStr);
	}

	public static int getInt(Context mContext, String key) {
		// Passes -1 as the second argument of parseInt, unlike the other getters that take no
		// default.
		return StringUtil.parseInt(FileStore.getInstance().readFileContent(key), -1);
	}

	public static int getInt(Context mContext, String key, int defValue) {

		String vaStr = FileStore.getInstance().readFileContent(key);
		
		if(TextUtils.isEmpty(vaStr)){
			vaStr = StringUtil.getNotNullStr(defValue);
		}
		
		return StringUtil.parseInt(vaStr);
	}

	public static long getLong(Context mContext, String key) {
		return StringUtil.parseLong(FileStore.getInstance().readFileContent(key));
	}

	public static long getLong(Context mContext, String key, long defValue) {
		String vaStr = FileStore.getInstance().readFileContent(key);
		
		if(TextUtils.isEmpty(vaStr)){
			vaStr = StringUtil.getNotNullStr(defValue);
		}

		return StringUtil.parseLong(vaStr);
	}

	public static Object getObject(Context mContext, String key) {
		Object obj = null;
		try {
			// With a null default, a missing entry gives null here and Base64.decode then throws.
			// That exception, like any other here including ClassNotFoundException, leaves obj
			// null.
			String wordBase64 = getString(mContext, key, null);
			byte[] base64 = Base64.decode(wordBase64, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(base64);
			ObjectInputStream ois = new ObjectInputStream(bais);
			obj = ois.readObject();
			ois.close();
		} catch (Exception e) {
		}
		return obj;
	}

	public static String getString(Context mContext, String key) {
		
		return StringUtil.getNotNullStr(FileStore.getInstance().readFileContent(key));
	}

	public static String getString(Context mContext, String key, String defValue) {
		
		String vaStr = FileStore.getInstance().readFileContent(key);
		
		// Empty content as well as missing content falls back to defValue, which may itself be
		// null.
		if(TextUtils.isEmpty(vaStr)){
			vaStr = defValue;
		}
		 
		return vaStr;
	}

	public static <T> T parseJsonToBean(String json, Class<T> cls) {
		Gson gson = new Gson();
		T t = null;
		try {
			// Any Gson failure gives null instead of an exception.
			t = gson.fromJson(json, cls);
		} catch (Exception e) {
		}
		return t;
	}

	public static List<?> parseJsonToList(String json, Type typeOfT) {
		Gson gson = new Gson();
		// There is no catch here, so malformed JSON passes Gson's exception to the caller.
		List<?> list = gson.fromJson(json, typeOfT);
		return list;
	}

	public static HashMap<String, Object> parseJsonToMap(String json) {
		Gson gson = new Gson();

		// The anonymous TypeToken subclass keeps the generic HashMap<String, Object> type at
		// runtime; Gson then reads JSON numbers into the map as Double.
		Type type = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		HashMap<String, Object> hashMap = null;
		try {
			hashMap = (HashMap<String, Object>) gson.fromJson(json, type);
		} catch (Exception e) {
		}
		return hashMap;
	}

	public static String parseMapToJson(Map<?, ?> map) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(map);
			return json;
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean putBoolean(Context mContext, String key, boolean value) {
		String vaStr = value ? "1" : "0";
		// Reports success when FileStore.writeFile returns a value above zero.
		return FileStore.getInstance().writeFile(mContext, key, vaStr) > 0;
	}

	public static boolean putFloat(Context mContext, String key, float value) {
		
		return FileStore.getInstance().writeFile(mContext, key, StringUtil.getNotNullStr(value)) > 0;

	}

	public static boolean putInt(Context mContext, String key, int value) {
		
		return FileStore.getInstance().writeFile(mContext, key, StringUtil.getNotNullStr(value)) > 0;
	}

	public static boolean putLong(Context mContext, String key, long value) {
		
		return FileStore.getInstance().writeFile(mContext, key, StringUtil.getNotNullStr(value)) > 0;
	}

	/**
	 * Only this put method is synchronized (on the class); the other put methods call writeFile
	 * directly.
	 */
	public synchronized static boolean putString(Context mContext, String key, String value) {
		return FileStore.getInstance().writeFile(mContext, key, value)>0;
	}

	/**
	 * obj must be Serializable; otherwise writeObject throws NotSerializableException, which is an
	 * IOException, and the method returns false.
	 */
	public static boolean storeObject(Context mContext, String key, Object obj) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			// Base64.DEFAULT adds line breaks to the encoded text; getObject decodes with the same
			// flag.
			String userBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			putString(mContext, key, userBase64);

			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static String toJson(Object object) {
		Gson gson = new Gson();
		return gson.toJson(object);
	}

}
