/*
 * Runs the push connection as a sticky foreground Android service and hosts the alarm receivers
 * that keep it alive. When a user is stored, onCreate marks the server as having responded, lets
 * SocketConnector set up and start a connect thread, and registers the screen receiver.
 * onStartCommand raises the service to the foreground on every start, and onDestroy unregisters,
 * releases the database and tears the socket and timers down. Each receiver first starts the
 * service, returns when no user is stored, and otherwise checks for silence, opens a connection or
 * sends a heartbeat. Connection state lives in SocketConnector, HeartbeatManager and PingResponder
 * singletons shared with ListenterClient and WorkIntentService.
 */
package com.obteria.macyandlarry.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.receiver.ScreenActionReceiver;
import com.obteria.macyandlarry.service.analytics.Analytics;
import com.obteria.macyandlarry.service.analytics.HeartbeatManager;
import com.obteria.macyandlarry.service.analytics.PingResponder;
import com.obteria.macyandlarry.service.analytics.SocketConnector;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.WriteLogToFile;

import io.vov.vitamio.utils.Log;

import java.util.Date;

public class MsgPushService extends Service {
    /**
     * An instance built with new, not the one the system creates; the receivers below use it only
     * to get the class for their start intent.
     */
    private static MsgPushService instance;
    /**
     * The process id doubles as the foreground notification id; startForeground needs a non-zero
     * id, and a process id is positive.
     */
    private final int pid = android.os.Process.myPid();

    public static MsgPushService getInstance() {
        try {
            if (instance == null) {
                instance = new MsgPushService();
            }
        } catch (Exception e) {
            getInstance();
        }
        return instance;
    }

    static {
        instance = new MsgPushService();
    }

    private void promoteToForeground() {
        if (Build.VERSION.SDK_INT >= 18) {
            // On API 18 and later BackgroundService is started before the foreground call; below
            // that only startForeground runs.
            startService(new Intent(MsgPushService.this, BackgroundService.class));
            startForeground(pid, new Notification());
        } else {
            startForeground(pid, new Notification());
        }
    }

    private void closeDatabase() {
        LogUtil.i("关闭后台数据库");
        WriteLogToFile.saveLogToFile("关闭后台数据库");
        AppDatabase database = AppDatabase.getInstance(MsgPushService.this);
        if (database != null) {
            database.releaseInstance(MsgPushService.this);
        }
    }

    /**
     * The stop flag is set before closeOldClient so the closing client's onClose returns without
     * reconnecting, and the client is then cleared so SocketConnector no longer returns it. The
     * ping timer, reconnect alarm and heartbeat are cancelled even when no client was held.
     */
    public void closeConnections(Context context) {
        try {
            LogUtil.i("关闭websocket连接");
            WriteLogToFile.saveLogToFile("关闭websocket连接");
            ListenterClient client = SocketConnector.getInstance().getSocketClient();
            LogUtil.i(client);
            if (client != null) {
                client.setStopCallErrorReConnect(true);
                SocketConnector.getInstance().closeOldClient(SocketConnector.getInstance().getSocketClient());
                SocketConnector.getInstance().setSocketClient((ListenterClient) null);
            }
            PingResponder.getInstance().cancelTimer(context);
            SocketConnector.getInstance().cancelReconnectAlarm(context);
            HeartbeatManager.getInstance().stop(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("MsgPushService onCreate创建","");
        try{
            WriteLogToFile.saveLogToFile("msgPushService onCreate");
            if (ProcessUtil.getUser(MsgPushService.this) == null) {
                WriteLogToFile.saveLogToFile("user is null");
            }else{
                WriteLogToFile.saveLogToFile("user not null");
                // Setting responded to true before connecting means a no-response alarm that fires
                // before the first reply returns early instead of forcing a reconnect.
                HeartbeatManager.getInstance().setResponded(true);

                // reconnectOnError, init and createConnectThread run in this order; with no stored
                // user none of them runs and the service stays idle.
                SocketConnector.getInstance().reconnectOnError(this);
                WriteLogToFile.saveLogToFile("onCreate直接建立连接:"+ StringUtil.getDateStrFromDate(new Date(),"MM-dd HH:mm:ss"));
                SocketConnector.getInstance().init(this);
                SocketConnector.getInstance().createConnectThread(this);

                //初始化屏幕广播接收器
                ScreenActionReceiver.getInstance().register(this);
            }

        } catch (Exception e) {
            WriteLogToFile.saveLogToFile("onCreate 异常");
        }
    }

    @Override
    public void onDestroy() {

        // One try covers every step, so an exception in unregister or closeDatabase skips
        // closeConnections.
        try {
            super.onDestroy();
            LogUtil.i("停止后台服务");
            WriteLogToFile.saveLogToFile("停止后台服务");
            ScreenActionReceiver.getInstance().unregister(this);
            WriteLogToFile.saveLogToFile("msgpushservice onDestroy");
            LogUtil.i("msgpushservice onDestroy");
            closeDatabase();
            closeConnections(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.i("MsgPushService onStart");
        // The default Service.onStartCommand calls onStart, so this runs from the super call in
        // onStartCommand.
        Analytics.getInstance().onServiceStarted(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i("MsgPushService onStartCommand");
        WriteLogToFile.saveLogToFile("MsgPushService onStartCommand");
        super.onStartCommand(intent, flags, startId);
        promoteToForeground();
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return Service.START_STICKY;
    }

    public static class JianCeFuWuQiYingDaRTCReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Fires on the no-response alarm. The service is started before the user check, so it
            // is started even when the receiver then returns.
            WriteLogToFile.saveLogToFile("无应答定时器被触发 ");
            MsgPushService msgPushService = MsgPushService.getInstance();
            Intent intent2 = new Intent(context, msgPushService.getClass());
            context.startService(intent2);
            try {
                if (ProcessUtil.getUser(context) == null) {
                    Analytics.getInstance().handleNoUser(context);
                    return;
                }

                // When HeartbeatManager reports a response nothing more is done; only a false flag
                // reaches the reconnect path.
                if (HeartbeatManager.getInstance().isResponded()){
                    WriteLogToFile.saveLogToFile("收到应答标志位是真，不执行真正的无应答重连操作 ");
                    return;
                }
                SocketConnector.getInstance().reconnectOnError(context);
                // State 1 marks a no-response reconnect, and ListenterClient.onOpen puts it back
                // to 0. Type 3 hands the rest to SocketConnector.handleNoResponse on
                // WorkIntentService's worker thread.
                SocketConnector.getInstance().setReconnectState(1);

                Intent intentService = new Intent(context, WorkIntentService.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("type", 3);
                intentService.putExtras(mBundle);
                WorkIntentService.startWorkService(context, intentService);
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.saveLogToFile("检测服务应答发生异常");
            }
        }
    }

    public static class JianLiLianJieRTCReceiver extends BroadcastReceiver {

        public void onReceive(final Context context, Intent intent) {
            WriteLogToFile.saveLogToFile("建立连接定时器被触发 ");
            MsgPushService msgPushService = MsgPushService.getInstance();
            Intent intent2 = new Intent(context, msgPushService.getClass());
            context.startService(intent2);
            try {
                if (ProcessUtil.getUser(context) == null) {
                    Analytics.getInstance().handleNoUser(context);
                    return;
                }
                // Connect alarm: once the service is started and a user is stored, it only asks
                // SocketConnector for a connect thread.
                SocketConnector.getInstance().createConnectThread(context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    public static class XinTiaoRTCReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, Intent intent) {
            try{
                WriteLogToFile.saveLogToFile("心跳定时器被触发 ");
                MsgPushService msgPushService = MsgPushService.getInstance();
                Intent intent2 = new Intent(context, msgPushService.getClass());
                context.startService(intent2);
                WriteLogToFile.saveLogToFile("设置心跳时间结束");

                if (ProcessUtil.getUser(context) == null) {
                    WriteLogToFile.saveLogToFile("发心跳时 user is null,直接返回");
                    Analytics.getInstance().handleNoUser(context);
                    return;
                }
                //建立连接10秒内不发送心跳
                if(SocketConnector.getInstance().getSocketClient() != null && (System.currentTimeMillis() - SocketConnector.getInstance().getSocketClient().getConnectTime()) < 10*1000){
                    WriteLogToFile.saveLogToFile("发心跳时离连接成功时间太短,直接返回");
                    return;
                }

                HeartbeatManager.getInstance().sendHeartbeat(context);
            } catch (Exception exception) {
                exception.printStackTrace();
                WriteLogToFile.saveLogToFile("心跳定时器执行出现异常 ");
            }


        }
    }
}
