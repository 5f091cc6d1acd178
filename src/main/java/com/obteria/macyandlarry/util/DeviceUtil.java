/*
 * Builds device and app descriptions as strings and keeps a persistent device id. getDeviceInfo
 * joins network type, model and brand with the kernel and OS lines from getVersion and the app
 * version from getAppVersion, then URL-encodes the result. getId returns the id cached under the
 * devkey preference and only derives and stores a new one when that value is empty. cleanDevId
 * writes an empty string there, so the next getId call derives the id again. getIp scans network
 * interfaces for the first non-loopback IPv4 address.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obteria.macyandlarry.UxinApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceUtil {

	/**
	 * Preference key for the cached id; getId treats an empty stored value the same as no value.
	 */
	private static String devkey = "devkey";

	/**
	 * 清除devkey
	 */
	public static void cleanDevId(Context mContext) {
		try {
			PreferencesUtils.putString(mContext,devkey,"");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static String getAppVersion() {
		try {
			PackageInfo pi = UxinApplication.getContext().getPackageManager()
					.getPackageInfo(UxinApplication.getContext().getPackageName(), 0);
			String pkg_name_or_version = pi.versionName;
			return pkg_name_or_version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned only when looking up the package info throws.
		return "V1.0.0";
	}

	/**
	 * 
	 * 返回设备参数信息字符串
	 * 
	 */

	public static String getDeviceInfo() {
		// info is assigned only just before encoding, so a failure at any earlier step returns the
		// error text alone.
		String info = "";
		try {
			Context ctx = UxinApplication.getContext();
			TelephonyManager phoneMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			int nt = phoneMgr.getNetworkType();
			String deviceInfo = "t:"+nt;// 网络类型
			deviceInfo+=" xh:"+Build.MODEL;// 手机型号
			deviceInfo+=" pp:"+Build.BRAND;// 手机品牌
			// getVersion's part contains newlines; Uri.encode below percent-encodes them and the
			// spaces, so the result can go into a URL.
			deviceInfo+=" "+getVersion();
			// 版本信息
			deviceInfo+=" vn:"+getAppVersion();// app版本
			info = deviceInfo;
			return Uri.encode(info);
		} catch (Exception e1) {
			return info + "获取设备信息出错";
		}
	}

	public static String getVersion() {
		String info = "";
		String str = "/proc/version";
		try {
			FileReader fr = new FileReader(str);
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
			// Takes the third whitespace-separated token of the kernel banner, e.g. "Linux version
			// 4.14.0 (...)" gives "4.14.0".
			info += localBufferedReader.readLine().split("\\s+")[2];
			localBufferedReader.close();
			// The OS release, model and build display follow on separate lines, after the kernel
			// token.
			info += "\n" + Build.VERSION.RELEASE;
			info += "\n" + Build.MODEL;
			info += "\n" + Build.DISPLAY;
		} catch (IOException e) {
			info += "获取版本信息出错";
		}
		return info;
	}

	/**
	 * 获取设备ID
     */
	public static String getId(Context mContext) {
		String uniqueId = "";
		try {
			// A value stored earlier, including the time-based fallback below, is returned
			// unchanged on every later call.
			uniqueId = StringUtil.getNotNullStr(PreferencesUtils.getString(mContext, devkey));
			if(uniqueId.equals("")){
				String deviceId = "";
				final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Concatenating with "" turns a null device id into the string "null", so hashCode
				// cannot fail on null.
				deviceId = "" + tm.getDeviceId();
				// The UUID depends only on the string's hash, so the same device id always yields
				// the same value; once the dashes are removed below, it is 32 hex characters.
				uniqueId = new UUID(deviceId.hashCode(),((long) deviceId.hashCode() << 32) | deviceId.hashCode()).toString();
				uniqueId = uniqueId.replace("-", "");
				PreferencesUtils.putString(mContext, devkey, uniqueId);
			}
			return uniqueId;
		} catch (Exception e1) {
			// When anything above throws, the current time in milliseconds becomes the id and is
			// stored, so later calls return it rather than retrying.
			uniqueId= StringUtil.getNotNullStr(System.currentTimeMillis());
			PreferencesUtils.putString(mContext, devkey, uniqueId);
		}
		return uniqueId;
	}

	/**
	 * 获取本机非回环IPv4地址
     */
	public static String getIp() {
		try {
			// Returns the first match in enumeration order, or "" when none exists or enumeration
			// fails.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4)
							return sAddr;
					}
				}
			}
		} catch (SocketException ex) {
			LogUtil.e(ex);
		}
		return "";
	}


}
