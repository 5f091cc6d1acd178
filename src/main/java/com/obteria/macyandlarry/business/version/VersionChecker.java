/*
 * Asks the upgrade API for a newer release and looks up the release notes of the installed
 * version, posting both results as UxinVersion objects on the default EventBus. checkUpdate posts
 * only when the response code is 0, and always sets hasNewVersion. Both calls pass a null error
 * listener, and parse errors are only printed.
 */
package com.obteria.macyandlarry.business.version;

import android.content.Context;

import com.android.volley.Response;
import com.obteria.macyandlarry.parser.UxinVersionParser;
import com.obteria.macyandlarry.api.upgrade.AppUpgradeApi;
import com.obteria.macyandlarry.entity.UxinVersion;
import com.obteria.macyandlarry.util.UpdateUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

/**
 * 版本检测
 */
public class VersionChecker {

	public static final String FIRST_INSTALL_VERSION_SHOW_KEY = "first_install_version_show_key";

	public void checkUpdate(Context context) {

		AppUpgradeApi.checkUpgrade(context, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				try {
					if (null != result) {
						int code = result.optInt("code");
						if (code == 0) {
							JSONObject jsonObject = result.getJSONObject("data");
							UxinVersion version = new UxinVersionParser().parse(jsonObject.toString());
							version.hasNewVersion = true;
							// 检测到了新版本
							EventBus.getDefault().post(version);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, null);
	}

	public void checkVersionDesp(final Context context, final UxinVersion version) {
		AppUpgradeApi.fetchVersionList(context, new Response.Listener<List<UxinVersion>>() {
			@Override
			public void onResponse(List<UxinVersion> result) {
				String versionName = UpdateUtil.getVersionName(context);
				version.setVersion_no(versionName);
				if (version.getVersion_no() != null) {
					for (UxinVersion uxinVersion : result) {
						// The first entry whose version number equals the installed name supplies
						// the description. With no match the description is left unchanged and the
						// object is still posted.
						if (versionName.equals(uxinVersion.getVersion_no())) {
							version.setVersion_desp(uxinVersion.getVersion_desp());
							break;
						}
					}
					EventBus.getDefault().post(version);
				}
			}
		}, null);
	}


}
