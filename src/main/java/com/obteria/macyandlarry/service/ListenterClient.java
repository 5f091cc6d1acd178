/*
 * Wraps a WebSocket connection to the push server and turns its callbacks into work on the app's
 * singletons. onOpen stamps the connect time, arms a five-minute response check, sends the auth
 * message and resets the reconnect state. onMessage re-arms that check on every frame and routes
 * each message by its "type" field. onClose stops when no user is stored or when MsgPushService
 * has set the stop flag; otherwise it asks SocketConnector to reconnect, throttled by
 * allowReconnect. The nested receiver fetches messages on demand.
 */
package com.obteria.macyandlarry.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obteria.macyandlarry.service.analytics.ActivityRegistry;
import com.obteria.macyandlarry.service.analytics.Analytics;
import com.obteria.macyandlarry.service.analytics.HeartbeatManager;
import com.obteria.macyandlarry.service.analytics.PingResponder;
import com.obteria.macyandlarry.service.analytics.SocketConnector;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.WriteLogToFile;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class ListenterClient extends WebSocketClient {
	private Context context;
	private MsgPushService pushService;
	private String value;
	/**
	 * Set to true by MsgPushService.closeConnections before a deliberate close, so onClose returns
	 * without reconnecting; onOpen clears it again.
	 */
	private boolean stopCallErrorReConnect = false;
	/**
	 * Starts at construction time and is overwritten in onOpen; the heartbeat receiver skips a
	 * beat while less than 10 000 ms have passed since it.
	 */
	private long connectTime = System.currentTimeMillis();
	private int closeCount = 0;
	/**
	 * Time of the last close that allowReconnect permitted or refused; the initial 0 puts the
	 * first close outside the 10-second window, so its count starts at 0.
	 */
	private long closeWindowStart = 0L;

	public ListenterClient(URI serverUri, Draft draft, int connectTimeout) {
		super(serverUri, draft, null, connectTimeout);
	}

	// 10秒内被服务器关闭超过5次时不立即重连
	private boolean allowReconnect(){
		boolean allowConnect = false;
		// The window restarts on every permitted close, so closeCount counts closes that each come
		// under 10 s after the previous one. Trace: closes at 0, 1, 2, 3, 4 and 5 s give counts 0
		// to 5 and are allowed; a close at 6 s makes the count 6 and is refused.
		long etime = System.currentTimeMillis() - closeWindowStart;
		if(etime < 10000){
			closeCount = closeCount +1;
		}else{
			closeCount = 0;
		}
		if(closeCount > 5){
			allowConnect = false;
			// A refusal resets the count and restarts the window, so the next rapid close is
			// allowed again with a count of 1.
			closeCount = 0;
			closeWindowStart = System.currentTimeMillis();
		}else{
			allowConnect = true;
		}
		if(allowConnect){
			closeWindowStart = System.currentTimeMillis();
		}
		return allowConnect;
	}

	public String getValue() {
		return this.value;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setPushService(MsgPushService pushService) {
		this.pushService = pushService;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setStopCallErrorReConnect(boolean stopCallErrorReConnect) {
		WriteLogToFile.saveLogToFile("setStopCallErrorReConnect:"+stopCallErrorReConnect);
		this.stopCallErrorReConnect = stopCallErrorReConnect;
	}

	public Context getContext() {
		return this.context;
	}

	public MsgPushService getPushService() {
		return this.pushService;
	}

	public boolean isStopCallErrorReConnect() {
		return this.stopCallErrorReConnect;
	}

	public long getConnectTime() {
		return this.connectTime;
	}

	public void onClose(int httpstatus, String arg1, boolean arg2) {
		WriteLogToFile.saveLogToFile("[onClose回调 ,socket对象是:"+this+"]["+"状态码:"+httpstatus+"][关闭原因:"+arg1+"]");
		// With no stored user nothing reconnects; the Analytics handler takes over.
		if (ProcessUtil.getUser(this.context) == null) {
			Analytics.getInstance().handleNoUser(this.context);
			return;
		}

		if (this.stopCallErrorReConnect) {
			WriteLogToFile.saveLogToFile("onClose 不回调errorReConnect:");
			return;
		}else {
			WriteLogToFile.saveLogToFile("onClose 回调errorReConnect:");
			// reconnectOnError runs on every close that is not stopped, even when allowReconnect
			// then refuses; a refused close starts no connect thread here.
			SocketConnector.getInstance().reconnectOnError(context);
			WriteLogToFile.saveLogToFile("onClose 开始处理连接成功立即被服务器关闭");
			if(allowReconnect()){
				WriteLogToFile.saveLogToFile("onClose 10秒内没有被服务器关闭5次以上立即连接");
				SocketConnector.getInstance().createConnectThread(this.context);
			}else{
				WriteLogToFile.saveLogToFile("onClose 10秒内没有被服务器关闭5次以上不立即连接，等待下次建连接心跳建连接");
			}
			return;
		}
	}

	public void onError(Exception exception) {
	}

	public void onMessage(String jsonMsg) {
		try {
			WriteLogToFile.saveLogToFile("onMessage收到 服务器消息 ， 内容:"+jsonMsg);
			// 5*60*1000 = 300 000 ms. The check is re-armed and the last-message time stamped
			// before parsing, so even a frame that fails to parse counts as a sign of life.
			int intervalMs = 5*60*1000;
			HeartbeatManager.getInstance().scheduleResponseCheck(context,intervalMs);
			Analytics.getInstance().setLastMessageTime(System.currentTimeMillis());
			JSONObject jsonObject = new JSONObject(jsonMsg);
			// getString throws when "type" or "value" is absent; the catch below then drops the
			// whole message, a ping included.
			String type = jsonObject.getString("type");
			String value2 = jsonObject.getString("value");
			// Unknown types fall through and are ignored; the four notify-like types share one
			// Analytics handler.
			if (type.equals("ping")) {
				WriteLogToFile.saveLogToFile("收到服务器心跳 确认 :");
				PingResponder.getInstance().cancelTimer(this.context);
			} else if (type.equals("server_ping")) {
				WriteLogToFile.saveLogToFile("收到服务器发送的探测连接是否存在");
				// Type 5 makes WorkIntentService call HeartbeatManager.handleServerPing on its
				// worker thread instead of on this socket callback.
				Intent intent = new Intent(this.context, WorkIntentService.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 5);
				intent.putExtras(bundle);
				WorkIntentService.startWorkService(this.context, intent);
			} else if (type.equals("error")) {
				WriteLogToFile.saveLogToFile("收到error消息："+jsonObject.toString()+"socket对象是:"+this);
				Analytics.getInstance().handleError(this.context, jsonObject);
			} else if (type.equals("notify")) {
				Analytics.getInstance().handleNotify(this.context, jsonObject);
			} else if (type.equals("pat_notify")) {
				Analytics.getInstance().handleNotify(this.context, jsonObject);
			} else if (type.equals("notify_msg")) {
				Analytics.getInstance().handleNotify(this.context, jsonObject);
			} else if (type.equals("lbs")) {
				Analytics.getInstance().handleNotify(this.context, jsonObject);
			} else if (type.equals("un")) {
				// Only "un" messages change value, which getValue then returns.
				setValue(value2);
			}
		} catch (Exception e) {
			System.out.println("received : " + jsonMsg);
			e.printStackTrace();
		}
	}

	public void onOpen(ServerHandshake arg0) {
		WriteLogToFile.saveLogToFile("连接成功:socket对象是:" + this);
		// The heartbeat receiver in MsgPushService compares this timestamp against its 10-second
		// guard.
		setConnectTime(System.currentTimeMillis());
		// This acts on this instance, whichever client SocketConnector currently holds.
		setStopCallErrorReConnect(false);
		int intervalMs = 5*60*1000;
		HeartbeatManager.getInstance().scheduleResponseCheck(this.context,intervalMs);
		SocketConnector.getInstance().cancelReconnectAlarm(context);
		send(SocketConnector.getInstance().buildAuthMessage(this.context));
		// Reconnect state goes back to 0 here; the no-response receiver sets it to 1 before
		// handing a silent server to WorkIntentService.
		SocketConnector.getInstance().setReconnectState(0);
	}

	/**
	 * Broadcast entry for an on-demand fetch; like onClose it hands off to Analytics when no user
	 * is stored, and any exception is only printed.
	 */
	public static class ZhuDongGetMessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent arg1) {
			WriteLogToFile.saveLogToFile("主动获取消息 ");
			try {
				if (ProcessUtil.getUser(context) == null) {
					Analytics.getInstance().handleNoUser(context);
					return;
				}
				ActivityRegistry.getInstance().fetchMessages(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
