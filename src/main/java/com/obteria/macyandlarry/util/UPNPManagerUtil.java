/*
 * Wraps a single TeachHelper session so screens can discover, pick and drive a server device. The
 * constructor hands TeachHelper a UPnpCallBack, whose devicesList is filled by discovery callbacks
 * and read back here through getDevicetList. A first initConnect starts the helper and launches a
 * search but returns false; a later call, with devices found meanwhile, goes to selectServer,
 * which picks a bound uuid, the only device, or asks the user through a dialog. stop resets the
 * running and connected flags and empties the shared device list.
 */
package com.obteria.macyandlarry.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.DeviceEntity;
import com.valrivel.teachHelper.TeachHelper;

import java.util.List;

/**
 * UPNP工具类
 * 单例模式
 */
public class UPNPManagerUtil {
	/**
	 * Lazily created by getIntance on first use.
	 */
	public static UPNPManagerUtil mIntance = null;
	private UPnpCallBack callback;
	public boolean isRunning = false;
	private boolean isConnected = false;
	private TeachHelper helper = null;
	private String connectedUUID = "";
	private Dialog serverDialog;

	public static UPNPManagerUtil getIntance() {
		if (mIntance == null) {
			mIntance = new UPNPManagerUtil();
		}
		return mIntance;
	}

	public UPNPManagerUtil() {
		callback = new UPnpCallBack();
		helper = TeachHelper.getInstance(callback, "/unxin/resources/");
		LogUtil.i("resource path: " + "/unxin/resources/");

	}

	/**
	 * Maps a failure type to a message resource: 0 network, 1 server, 2 signed out; any other
	 * value, such as -1 or 3, gets the generic message.
	 */
	public static int getErrorByType(int type) {
		switch (type) {
			case 0:
				return R.string.ppt_errorinfo_net;
			case 1:
				return R.string.ppt_errorinfo_server;
			case 2:
				return R.string.ppt_errorinfo_signout;
			default:
				return R.string.ppt_errorinfo_other;
		}
	}
	public synchronized void start() {
		LogUtil.i("start upnp connect...");
		helper.start();
		this.isRunning = true;
	}
	/**
	 * Clears the device list in place, so callers already holding the list from getDevicetList see
	 * it empty.
	 */
	public synchronized void stop() {
		LogUtil.i("stop upnp connect...");
		helper.stop();
		this.isRunning = false;
		this.isConnected = false;
		if (callback.devicesList != null) {
			callback.devicesList.clear();
		}
	}

	public synchronized void setConnectedUUID(String UUID) {
		this.connectedUUID = UUID;
	}

	public String getConnectedUUID() {
		return connectedUUID;
	}
	public synchronized void setConnected(boolean isConnect) {
		this.isConnected = isConnect;
	}

	public boolean isConnected() {
		return isConnected;
	}
	public List<DeviceEntity> getDevicetList() {
		return callback.devicesList;
	}

	/**
	 * Returns false when it only started the helper and a search, since no devices can be known
	 * yet; true means selection was attempted with the current list.
	 */
	public boolean initConnect(Context context) {
		if (!isRunning) {
			start();
			searchServer();
			return false;
		}
		selectServer(context, null);
		return true;
	}

	public int logout() { return helper.logout();	}

	public void pptControl(int nIndex, int step_num, String controlInfo)  {
		helper.pptControl( nIndex,  step_num,  controlInfo);
	}
	public int searchServer() {
		return helper.searchServer();
	}
	public void selectServer(String UUID) {
		helper.selectServer(UUID);
		this.setConnectedUUID(UUID);
	}
	/**
	 * A non-empty bondUUID is selected directly without checking that it is in the list; otherwise
	 * exactly one discovered device is selected automatically, and zero or several devices fall
	 * through to the chooser dialog.
	 */
	public void selectServer(Context context , String bondUUID) {
		String uuid = "";
		List<DeviceEntity> devicelist = this.getIntance().getDevicetList();

		if (TextUtils.isEmpty(bondUUID)) {
			if (devicelist.size() == 1) {
				uuid = devicelist.get(0).getUuid();
				this.getIntance().selectServer(uuid);
				return;
			}
		}
		else{
			this.getIntance().selectServer(bondUUID);
			return;
		}

		List<DeviceEntity> newdeviceList = this.getIntance().getDevicetList();
		this.getIntance().showServerList(context, newdeviceList);
	}
	public void setMouse(int x, int y, int nclick)  {
		helper.setMouse( x,  y,  nclick);
	}

	public void setUploadPath(String strPath)  {
		helper.setUploadPath(strPath);
	}

	public void uploadFile( int uploadType, String strRefer)  {
		helper.uploadFile(uploadType,strRefer);
	}

	public int cancelUploadFile(int uploadType) {
		return helper.cancelUploadFile(uploadType);
	}

	public void uploadPhoto( String strPath)  {
		helper.uploadPhoto(strPath);
	}

	public void showServerList(final Context context, List<DeviceEntity> devicelist) {
		// Dismisses any earlier chooser first so only one dialog is tracked in serverDialog.
		if (serverDialog != null) {
			serverDialog.dismiss();
			serverDialog = null;
		}

		// Rows are built in list order, so the clicked index maps back to the same DeviceEntity in
		// the click handler.
		SpannableString[] items = new SpannableString[devicelist.size()];
		for(int i = 0 ; i < devicelist.size(); i++) {
			items[i] = getMutilStyleText(context,devicelist.get(i).name,"\n"+devicelist.get(i).ip);
		}
		final List<DeviceEntity> list = devicelist;
		// The dialog is cancelable only when it lists no devices, and row 0 is only highlighted. A server is selected only
		// when the user taps a row.
		serverDialog = new AlertDialog.Builder(context)
				.setIcon(R.drawable.ic_launcher)
				.setSingleChoiceItems(items,0,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getIntance().selectServer(list.get(which).getUuid());
						serverDialog.dismiss();
					}

				})
				.setTitle("选择服务端设备")
				.setCancelable(list.isEmpty())
				.create();

		serverDialog.show();
	}

	/**
	 * Styles the name large and the rest small; e.g. name "Room" and "\nhost" give the big style
	 * on characters 0 to 4 and the small style from 4 to the end, covering the newline.
	 */
	private SpannableString getMutilStyleText(Context context ,String name,String ip) {

			String content = name+ip;
			SpannableString spanString = new SpannableString(content);

			TextAppearanceSpan found = new TextAppearanceSpan(context, R.style.ZyqBigText);
			spanString.setSpan(found, 0, name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			found = new TextAppearanceSpan(context, R.style.ZyqSmallText);
			spanString.setSpan(found, name.length(), content.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spanString;
	}
}
