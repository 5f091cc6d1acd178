/*
 * Handles two kinds of data: per-app grant permissions and AppItemState rows. getGrant fetches the
 * permission JSON from the server, savePermission stores it raw in preferences, and getNoGrantTip
 * re-parses it on every call to decide whether an app name is blocked. AppItemState rows are keyed
 * by type in AppDatabase. saveAppItemStates replaces the whole table. Both save paths write a
 * per-user timestamp that isUpdateDue compares against a four-hour window.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.entity.AppItemState;
import com.obteria.macyandlarry.util.HttpUtilUseVolley;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.PreferencesUtils;
import com.valrivel.common.utils.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JiaoXueYingYongDBO{
	
	/**
	 * Preferences key for the raw permission response; unlike the timestamp key, it doesn't
	 * include the user id.
	 */
	private String permissionKey="quanXianKey";
	
	/**
	 * Expects a top-level "body" holding JSON with the fields tip, appIdNumberMap, appIdNameMap
	 * and appNumbersNoGrant. Each field is read as text and handed to Gson. Any exception skips
	 * all setters, so the result is never null, but its fields may all be null.
	 */
	public  QuanXian parsePermission(Context context, String content){
		JSONObject jsonObject = null;
		HashMap appIdNumberMap = new HashMap();
		List l = new ArrayList();
		QuanXian quanXian=new QuanXian();
		try {
			String body = null;
			String tip = null;
			jsonObject = new JSONObject(content);
			body = jsonObject.getString("body");
			JSONObject json=new JSONObject(body);
			tip=json.getString("tip");
			appIdNumberMap = parseStringMap(json.getString("appIdNumberMap"));
			 HashMap appIdNameMap = parseStringMap(json.getString("appIdNameMap"));
			l = parseStringList(json.getString("appNumbersNoGrant"));
			quanXian.setAppIdNameMap(appIdNameMap);
			quanXian.setAppIdNumberMap(appIdNumberMap);
			quanXian.setAppNumbersNoGrantList(l);
			quanXian.setTip(tip);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return quanXian; 
	}


	 /**
	  * Holds one parsed permission response: app id to name, app id to number, the numbers not
	  * granted, and an optional tip.
	  */
	 class QuanXian implements Serializable{
		private HashMap appIdNameMap;
		private HashMap appIdNumberMap;
		private List appNumbersNoGrantList;
		private String tip;
		public HashMap getAppIdNumberMap() {
			return appIdNumberMap;
		}
		public void setTip(String tip) {
			this.tip = tip;
		}
		public void setAppIdNumberMap(HashMap appIdNumberMap) {
			this.appIdNumberMap = appIdNumberMap;
		}
		public void setAppNumbersNoGrantList(List appNumbersNoGrantList) {
			this.appNumbersNoGrantList = appNumbersNoGrantList;
		}
		public HashMap getAppIdNameMap() {
			return appIdNameMap;
		}
		public void setAppIdNameMap(HashMap appIdNameMap) {
			this.appIdNameMap = appIdNameMap;
		}
		public List getAppNumbersNoGrantList() {
			return appNumbersNoGrantList;
		}
		public String getTip() {
			return tip;
		}
	}
	/**
	 * Starts with an empty map, which is returned as-is if parsing throws.
	 */
	private HashMap parseStringMap(String content) {
		HashMap map = new HashMap();
		try {
			Type t = new TypeToken<HashMap<String, String>>(){}.getType();
			map = (HashMap) GsonUtil.fromJson(content, t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	private List parseStringList(String content) {
		List list = new ArrayList();
		try {
			Type t = new TypeToken<List<String>>(){}.getType();
			list = (List) GsonUtil.fromJson(content, t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * The key is "lastTime" plus the user id, so each user has a separate timestamp. It falls back
	 * to the bare "lastTime" if the user lookup throws.
	 */
	private String getLastTimeKey(Context context) {
		String lastTimeKey="lastTime";
		try {
			 lastTimeKey="lastTime"+ProcessUtil.getUser(context).getUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
						
		return lastTimeKey;
		
    }

	private QuanXian loadPermission(Context context){
		QuanXian quanXian=null;
		try {
			// Nothing is cached; the stored string is read and parsed again on each call.
			String content = PreferencesUtils.getString(context, permissionKey);
			quanXian=parsePermission(context,content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return quanXian;
	 }

	/**
	 * queryAppItemState(根据type查询数据库)
	 */
	public AppItemState queryAppItemState(int type){
		AppItemState result=null;
		try {
			// Returns null when no row has this type or when any exception occurs.
			QueryBuilder<AppItemState, String> qb = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(AppItemState.class);
			com.j256.ormlite.stmt.Where<AppItemState, String> where = qb.where();
			where.eq("type", type);
			result= (AppItemState) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(AppItemState.class,qb);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns "" when there is no permission data, the name is unknown, or the app is granted. For
	 * example, with appIdNameMap {"12":"Homework"}, appIdNumberMap {"12":"A07"} and no-grant list
	 * ["A07"], a call for "Homework" resolves id "12" and number "A07". That number is in the
	 * list, so it returns the server tip, or the default string if the tip is empty.
	 */
	public String getNoGrantTip(Context context, String appName){

		String tip="";
		try {
			QuanXian quanXian=loadPermission(context);
			    if(quanXian!=null) {
					if(quanXian.getAppNumbersNoGrantList() != null && quanXian.getAppNumbersNoGrantList().size()>0) {
						String jiaoXueYingYongBianHao="";
						String appId = findAppIdByName(appName,quanXian);
						jiaoXueYingYongBianHao=StringUtil.getNotNullStr(quanXian.getAppIdNumberMap().get(appId));
						// An app with no mapped number is treated as granted.
						if(jiaoXueYingYongBianHao.length()>0) {
							if (quanXian.getAppNumbersNoGrantList().contains(jiaoXueYingYongBianHao)) {
								if (!StringUtil.isEmpty(quanXian.getTip())) {
									tip = quanXian.getTip();
								}else{
									tip = context.getString(R.string.no_grant_default_tip);
								}
							}
						}
					}
				}

		}catch (Exception e){
			e.printStackTrace();
		}
		return tip;
	}

	/**
	 * Scans the id-to-name map linearly and takes the first id whose name matches. It returns ""
	 * when no name matches.
	 */
	private String findAppIdByName(String name,QuanXian quanXian) {
		String appId = "";
		Iterator iter = quanXian.getAppIdNameMap().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getValue().equals(name)) {
				appId = StringUtil.getNotNullStr(entry.getKey());
				break;
			}
		}
		return appId;
	}
	/**
	 * updateCode(更新数据库数据)
	 */
	public void updateCode(int type,int code){
		try {
			AppItemState result= queryAppItemState(type);
			// Only changes an existing row; an unknown type is silently ignored.
			if(result!=null){
				result.setCode(code);
				AppDatabase.getInstance(UxinApplication.getContext()).update(AppItemState.class, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * saveAppItemStates(清空本地数据后保存传入的列表)
	 */
	public void saveAppItemStates(java.util.List<AppItemState> updates){
		try {
			// Clears the whole table with raw SQL first, so any type missing from updates is
			// dropped.
			AppDatabase.getInstance(UxinApplication.getContext()).sqlExecSQL("delete from appItemState");
			java.util.List<AppItemState> newAppItems=new ArrayList<>();
			for(AppItemState state:updates){
				// Sets the id to the type so each type maps to exactly one row id.
				state.setId(state.getType());
				newAppItems.add(state);
			}
			AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(AppItemState.class, newAppItems);
			// Runs only if the insert didn't throw, so a failed save leaves the old timestamp and
			// a refresh stays due.
			saveLastTime(UxinApplication.getContext(),System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否到了更新时间,目前时间定义为4小时为一个周期
	 */
	public boolean isUpdateDue (Context context){
		String lastTimeKey= getLastTimeKey (context);
		try {
			long lastTime = PreferencesUtils.getLong(context, lastTimeKey);
			 // The window is 4*60*60*1000 = 14,400,000 ms. A save 3 hours ago gives 10,800,000,
			 // which is below the window, so the result is false. A read error falls through to
			 // true.
			 if ((System.currentTimeMillis() - lastTime) < 4 * 60 * 60 * 1000) {
			   return false;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	public boolean saveLastTime(Context context, long currentTime) {
		String lastTimeKey= getLastTimeKey (context);
		try {
			PreferencesUtils.putLong(context, lastTimeKey, currentTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns true, even when the write threw.
		return true;
	}

	
	/**
	 * Posts the user name, grade id and subject ids. It returns the response body, or "" on any
	 * failure.
	 */
	public String getRedDot(Context context) {//从服务器获取业务红点
		String content="";
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("user_name", ProcessUtil.getUser(context).getRegisterName());
			params.put("grade_id", new GroupDao().queryGradeId(context));
			params.put("subject_ids", ProcessUtil.getUser(context).getSubject());
			String url = new BaseApi().getUrl(R.string.url_homework_getRedDot);
			content=HttpUtilUseVolley.sendPost(context, url,params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	/**
	 * Unlike getRedDot, a VolleyError is logged and rethrown, so network failures reach the
	 * caller.
	 */
	public String getGrant(Context context) throws VolleyError {//从服务器获取权限

		String content="";
		try {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("user_name", ProcessUtil.getUser(context).getRegisterName());
				String url =  new BaseApi().getUrl(R.string.url_homework_pdGrant);
				content=HttpUtilUseVolley.sendPost(context, url,params);
		} catch (VolleyError e) {
			e.printStackTrace();
			throw e;
		}
		return content;
	}

	public void savePermission(Context context, String content) {//保存权限到本地
		String localAppKey = permissionKey;
		try {
			// An empty response is not stored and doesn't reset the timestamp, so isUpdateDue
			// keeps returning true.
			if (content.length() > 0) {
				PreferencesUtils.putString(context, localAppKey, content);
				saveLastTime(context,System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
