/*
 * Runs socket maintenance jobs off the main thread: callers pass an intent whose "type" extra
 * picks the job, and IntentService handles the intents one at a time on a worker thread. Type 1
 * checks the connection, type 3 handles a silent server and type 5 answers a server probe, all
 * through the SocketConnector and HeartbeatManager singletons.
 */
package com.obteria.macyandlarry.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.obteria.macyandlarry.service.analytics.HeartbeatManager;
import com.obteria.macyandlarry.service.analytics.SocketConnector;
import com.obteria.macyandlarry.util.WriteLogToFile;

public class WorkIntentService extends IntentService {

    private static volatile PowerManager.WakeLock wakeLock = null;
    private static String wakeLockTag = null;
    static final String wakefulServiceName = "com.commonsware.cwac.wakeful.WakefulIntentService";

    public WorkIntentService() {
        // The string only names the IntentService worker thread.
        super("yyyuyyyyyyyyy");
    }


    public static synchronized PowerManager.WakeLock getWakeLock(Context appContext) {
        return wakeLock;
    }

    @SuppressLint("Wakelock")
    public static void startWorkService(Context context, Intent intent) {
        // A plain startService; no wake lock is taken on the way.
        context.startService(intent);
    }

    public static void acquireWakeLock(Context context) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WriteLogToFile.saveLogToFile("intentService " + "onCreate()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle b = intent.getExtras();
            // getExtras returns null when no extras were set, and the resulting exception is
            // printed and the intent dropped; a missing "type" reads as 0 and matches no branch.
            int type = b.getInt("type");
            if (type == 1 ) {
                //建立连接定时器被触发 ，检测连接
                SocketConnector.getInstance().checkConnection(this);
            } else if(type == 3) {
                // 检测到服务器无应答
                SocketConnector.getInstance().handleNoResponse(this);
            }else if( type == 5 ){
                // 服务器探测连接是否存在
                HeartbeatManager.getInstance().handleServerPing(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
