/*
 * Drives two AlarmManager alarms for the push link, a one-shot response check and a heartbeat
 * repeating every 60 s, both delivered to MsgPushService receivers. scheduleResponseCheck sets the
 * shared responded flag and re-arms both alarms. sendHeartbeat clears the flag before sending a
 * ping, and when no ping can be sent it restores the flag and asks SocketConnector to start the
 * work service. stop cancels both alarms.
 */
package com.obteria.macyandlarry.service.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.util.WriteLogToFile;

import org.json.JSONObject;

/**
 * Heartbeat of the push connection. Every server message re-arms a response check; a heartbeat
 * clears the responded flag, so a check that fires with no message since then reconnects.
 */
public class HeartbeatManager {
    private static final int HEARTBEAT_INTERVAL_MS = 60 * 1000;
    private static final int CODE_RESPONSE_CHECK = 2;
    private static final int CODE_HEARTBEAT = 3;
    private static HeartbeatManager instance = new HeartbeatManager();

    /**
     * Volatile so a write from one thread is seen by the next read on another.
     */
    private volatile boolean responded = true;

    public static HeartbeatManager getInstance() {
        return instance;
    }

    public void setResponded(boolean responded) {
        this.responded = responded;
    }

    public boolean isResponded() {
        return responded;
    }

    private PendingIntent alarmIntent(Context context, Class<?> receiver, int code) {
        Intent intent = new Intent(context, receiver);
        // The request code separates the two alarms. Rebuilding the same receiver and code matches
        // the PendingIntent already scheduled, so a later set replaces that alarm and cancel
        // removes it.
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called for each server message: the server answered, the check moves ms ahead and the
     * heartbeat restarts from now.
     */
    public void scheduleResponseCheck(Context context, int ms) {
        setResponded(true);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms,
                alarmIntent(context, MsgPushService.JianCeFuWuQiYingDaRTCReceiver.class, CODE_RESPONSE_CHECK));
        // Passing the same PendingIntent replaces the running heartbeat. The heartbeat therefore
        // restarts 60 s after each server message instead of stacking.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS, alarmIntent(context, MsgPushService.XinTiaoRTCReceiver.class, CODE_HEARTBEAT));
    }

    public void sendHeartbeat(Context context) {
        boolean before = isResponded();
        // cleared before sending: the answer can arrive before send returns
        setResponded(false);
        if (!send(context, "ping")) {
            // A ping that never left must not count as unanswered, so the previous flag comes back
            // before a reconnect is requested.
            setResponded(before);
            SocketConnector.getInstance().startWorkService(context);
        }
    }

    /**
     * Answers the server's probe on the open connection.
     */
    public void handleServerPing(Context context) {
        send(context, "server_ping");
    }

    private boolean send(Context context, String type) {
        ListenterClient client = SocketConnector.getInstance().getSocketClient();
        // Nothing is sent when there is no open client; the caller treats that as a failure.
        if (client == null || !client.isOpen()) {
            return false;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("value", "");
            client.send(message.toString());
            WriteLogToFile.saveLogToFile("发送" + type + ":" + message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void cancelHeartbeat(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context, MsgPushService.XinTiaoRTCReceiver.class, CODE_HEARTBEAT));
    }

    /**
     * Cancels both alarms and leaves the responded flag as it is.
     */
    public void stop(Context context) {
        cancelHeartbeat(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context, MsgPushService.JianCeFuWuQiYingDaRTCReceiver.class, CODE_RESPONSE_CHECK));
    }
}
