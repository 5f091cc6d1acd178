/*
 * Keeps one process-wide websocket client to the user's notification endpoint alive by pairing a
 * blocking connect on a worker thread with a repeating wake-up alarm whose period grows with a
 * retry counter. The entry points checkConnection, handleNoResponse and onNetworkBroadcast lead
 * either to reconnectSocketAsync or to the alarm. reconnectSocketAsync closes the previous socket
 * on a close thread, then calls createConnectThread, whose thread runs connectSocket. The
 * singleton's socketClient, connectThread, closeThread and retryCount are shared across these
 * threads, along with the "lastThreadTime" and "last_netbroad_time" preference timestamps that
 * suppress repeated attempts. scheduleReconnect and cancelReconnectAlarm build the same broadcast
 * intent with request code 1, so they replace and cancel one shared alarm.
 */
package com.obteria.macyandlarry.service.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.service.WorkIntentService;
import com.obteria.macyandlarry.util.DeviceUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.NetState;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UpdateUtil;
import com.obteria.macyandlarry.util.WriteLogToFile;

import java.net.URI;
import java.util.Date;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONObject;

public class SocketConnector {
    /**
     * Created eagerly; with the private constructor, every getInstance call returns this single
     * object.
     */
    private static SocketConnector instance = new SocketConnector();

    private ListenterClient socketClient = null;// 链接

    /**
     * Drives getRetryInterval. It is incremented after each connectSocket attempt, set to 21 when
     * no network is found and reset to 1 by a network-available broadcast.
     */
    private int retryCount=0;// 建立链接重试次数
    private String statusMessage;// 状态消息  用于写文件
    /**
     * Holds the thread started by reconnectSocketAsync; stopCloseThread interrupts it and clears
     * the reference before a new one is stored.
     */
    private Thread closeThread;// put connect off from  main  thread
    

    /**
     * Acts as the guard in createConnectThread against starting a second connect while one is
     * still within its 15-second window.
     */
    private Thread connectThread;// 建立链接的线程

    private int reconnectState = 0;// 1 = 无应答重连中


    /**
     * 获取 SocketConnector实例,单例
     */
    public static SocketConnector getInstance() {
        return instance;
    }

    private SocketConnector() {
    }

    /**
     * 停止关闭线程
     * */
    private void stopCloseThread() {
        // Clears the reference after interrupting, so reconnectSocketAsync can install a fresh
        // close thread; errors here are swallowed.
        try {
            if (getCloseThread() != null) {
                try {
                    getCloseThread().interrupt();
                    setCloseThread(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }



    /**
     * 创建链接
     */
    private void connectSocket(Context context) {
        try {
            // The stored client is closed on its own thread, so a slow close does not delay the
            // new connect attempt.
            closeOldClient(socketClient);
            String message;
            String url="";

            if (!NetState.getInstance().existCanUseNet(context)) {
                // Forcing the count to 21 makes getRetryInterval return 300000, so with no network
                // the alarm repeats every 5 minutes and no client is created.
                getInstance().setRetryCount(21);
                scheduleReconnect(context, getInstance().getRetryInterval());
                message = "createSocketConnect线程id:" + getConnectThread().getId() + " 第1次连接,无网络退出for循环";
            } else {
                WriteLogToFile.saveLogToFile(" createSocketConnect线程id:" + getConnectThread().getId() + " 第1次连接");
                // The interval is read before the attempt is counted; for example, with retryCount
                // 3 the alarm is armed for 5000 ms and repeats every 5 seconds until it is
                // rescheduled or cancelled.
                int socketTimeOut = getInstance().getRetryInterval();
                // The heartbeat is cancelled, the ping responder started and the alarm armed
                // before the blocking connect, so a connect that hangs or fails still leaves a
                // pending retry.
                HeartbeatManager.getInstance().cancelHeartbeat(context);
                PingResponder.getInstance().start(context);
                scheduleReconnect(context, socketTimeOut);
                User user = ProcessUtil.getUser(context);
                url = user.getDomain().getLp_url() + ":80" + "/notification/listenWebSocket";
                LogUtil.i("url:" + url);
                socketClient = new ListenterClient(new URI(url), new Draft_17(), 3000);
                WriteLogToFile.saveLogToFile("创建新连接，socket对象是:" + socketClient);

                socketClient.setContext(context);// 设置上下文
                socketClient.setStopCallErrorReConnect(true);// socket连接创建前，会主动关闭上次未关闭的本地socket对象，关闭本地socket对象会回调onError方法，里面还有reconnect方法，所以这里需要标记好不回调错误重连方法
                // The new client is published before connecting, so checkConnection and
                // onNetworkBroadcast see the in-progress client rather than the old one.
                setSocketClient(socketClient);
                WriteLogToFile.saveLogToFile("建连接执行connectBloacking");
                // Waits on this worker thread, which is why connectSocket is only run from the
                // thread built in createConnectThread.
                socketClient.connectBlocking();
                message = "当前建连接函数执行结束";
            }
            WriteLogToFile.saveLogToFile(message);
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.saveLogToFile("建连接函数发生异常：");
            LogUtil.i("创建socket连接失败");
        } finally {
            // 置空建立连接的线程
            try {
                WriteLogToFile.saveLogToFile("建线程执行结束，设置建连接线程为null");
                // Uses the same monitor as createConnectThread and clears the field only if it
                // still points to this thread, so a newer thread installed after a 15-second
                // timeout is not wiped out.
                synchronized (this) {
                    if (getConnectThread() == Thread.currentThread()) {
                        setConnectThread(null);
                    }
                }
                // Runs for every attempt, including the no-network path (21 becomes 22); after ten
                // counted attempts the interval rises from 5000 to 10000 ms.
                getInstance().setRetryCount(getInstance().getRetryCount() + 1);//重试次数加1
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 设置建立连接重试次数
     */
    public  void setRetryCount(int retryCount){
        this.retryCount=retryCount;
    }





    /**
     * 初始化（空实现）
     *
     * @param context
     */
    public void init(Context context) {
    }


    /**
     *
     * 设置重连时间循环
     *
     * @param c
     * @param socketTimeOut 设置循环时间
     *
     */
    public void scheduleReconnect(Context c, int socketTimeOut) {
        // Because the intent and request code 1 never change and FLAG_UPDATE_CURRENT is used, each
        // call targets the same PendingIntent, so setRepeating replaces any earlier alarm instead
        // of adding one.
        try {
            LogUtil.i("设置定时器时间间隔:"+socketTimeOut);
            Intent i = new Intent(c, MsgPushService.JianLiLianJieRTCReceiver.class);
            // RTC链接广播接收者
            PendingIntent pi = PendingIntent.getBroadcast(c, 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) c
                    .getSystemService(Context.ALARM_SERVICE);

            // The first fire is socketTimeOut ms after now on the elapsed-time clock, and it wakes
            // the device.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + socketTimeOut, socketTimeOut, pi);

            WriteLogToFile.saveLogToFile("设置建连接RTC定时器:" + socketTimeOut + " " + am);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在新线程中关闭以前的 socketclient
     *
     * @param socketClient
     */
    public void closeOldClient(final ListenterClient socketClient) {
        try {

            // The try/catch only covers starting the thread; failures inside run are not caught
            // there.
            new Thread(){
                @Override
                public void run() {
                    if (socketClient != null) {
                        // Marking the client first stops the close callback from triggering
                        // another error reconnect.
                        socketClient.setStopCallErrorReConnect(true);
                        socketClient.closeConnection(1111,"客户端创建连接前，主动关闭上个本地socket对象");
                    } else{
                        WriteLogToFile.saveLogToFile("socketClient is null 不强制关闭上个本地socket："); }
                }
            }.start();
        } catch (Exception e) {
            WriteLogToFile.saveLogToFile("关闭上个本地socket 发生异常  socketClient:"+socketClient);
        }
    }


    /**
     * 设置关闭本地socket线程
     */
    public void setCloseThread(Thread t) {
        closeThread = t;
    }

    /**
     * 强制关闭连接线程
     */
    public void killConnectThread() {
        // Interrupts but leaves the field set; the finally block in connectSocket clears it when
        // that thread ends.
        if (getConnectThread() != null) {
            try {
                WriteLogToFile.saveLogToFile("createSocketConnect 开始杀当前线程:" + getConnectThread().getId());
                getConnectThread().interrupt();
            } catch (Exception e) {
                WriteLogToFile.saveLogToFile("createSocketConnect 杀死当前线程出错" + getConnectThread().getId());
            }
        }
    }

    /**
     * 网络广播处理
     */
    public void onNetworkBroadcast(Context context) {
        try {
            User user = ProcessUtil.getUser(context);
            // A missing user means the user has logged out, so nothing is reconnected and
            // Analytics handles the shutdown.
            if (user == null) {
                Analytics.getInstance().handleNoUser(context);// 用户已经登出
                return;
            }

            if (NetState.getInstance().existCanUseNet(context)) {
                statusMessage = "网络广播：网络可用";
                WriteLogToFile.saveLogToFile(statusMessage);
                LogUtil.d(statusMessage);
                // An already open connection ends handling early, so no alarm or work service is
                // touched.
                if (getInstance().getSocketClient() != null && getInstance().getSocketClient().isOpen()) {
                    statusMessage = "网络广播：监测websocket已经连接，不再处理";
                    WriteLogToFile.saveLogToFile(statusMessage);
                    LogUtil.d(statusMessage);
                    return;
                }

                // Debounces broadcasts: one at t passes, one at t+15 s returns here, and one at
                // t+25 s proceeds.
                long preTime = PreferencesUtils.getLong(context,"last_netbroad_time",0);
                if (System.currentTimeMillis() - preTime < 20000l) {
                    statusMessage = "收到网络广播时间间隔小于20秒，直接返回";
                    WriteLogToFile.saveLogToFile(statusMessage);
                    return;//如果相邻的两次间隔小于20秒，则直接返回
                }
                // The timestamp is stored only when a broadcast gets past the debounce, so
                // rejected broadcasts do not extend the window.
                PreferencesUtils.putLong(context,"last_netbroad_time",System.currentTimeMillis());

                statusMessage = "网络广播：监测websocket连接断开";
                WriteLogToFile.saveLogToFile(statusMessage);
                // 重置建立连接的次数
                getInstance().setRetryCount(1);
                getInstance().reconnectOnError(context);
                WriteLogToFile.saveLogToFile("网络广播直接建立连接:" + StringUtil.getDateStrFromDate(new Date(), "MM-dd HH:mm:ss"));
                getInstance().startWorkService(context);
            } else {
                statusMessage = "网络广播：无网络可用，取消心跳，设置最大建立连接间隔";
                WriteLogToFile.saveLogToFile(statusMessage);
                // 主动修改掉，不影响网络广播的启动
                PreferencesUtils.putLong(context, "last_netbroad_time", System.currentTimeMillis() - 20010l);
                HeartbeatManager.getInstance().cancelHeartbeat(context);
                // 将重试次数修改为21
                getInstance().setRetryCount(21);
                // 300000 matches the interval that retryCount 21 produces, so later
                // getRetryInterval calls stay consistent with this schedule.
                getInstance().scheduleReconnect(context, 300000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusMessage = "网络广播：监测连接出错，原因：" + e.getMessage();
            WriteLogToFile.saveLogToFile(statusMessage);
            LogUtil.d(statusMessage);
        }
    }

    /**
     * 设置链接
     */
    public void setSocketClient(ListenterClient mSocketClient) {
        socketClient = mSocketClient;
    }

    /**
     * 设置建立链接线程
     */
    public void setConnectThread(Thread t) {
        connectThread = t;
    }

    /**
     * 创建设置建立连接中 每次重新连接的间隔
     *
     * @return
     */
    public int getRetryInterval() {
        try {
            // Counts below 10 (including negatives) give 5000 ms, 10 to 19 give 10000 ms, and 20
            // or more give 5 minutes.
            if (retryCount < 10) {
                return 5000;
            } else if (retryCount < 20) {
                return 10000;
            } else {
                return 1000 * 60 * 5;// 5分钟
            }
        } catch (Exception e) {
            return 1000 * 10;
        }
    }


    /**
     * 启动 WorkIntentService（type 为 1）
     */
    public void startWorkService(Context context) {
        try {
            Intent intent = new Intent(context, WorkIntentService.class);
            Bundle bundle = new Bundle();
            // The work service receives type 1 in the extras bundle.
            bundle.putInt("type", 1);
            intent.putExtras(bundle);
            WorkIntentService.startWorkService(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回建立连接的次数
     *
     * @return
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 创建建立socket链接的线程 防止主线程阻塞问题
     */

    public synchronized void createConnectThread(final Context context) {
        // Synchronized, so two callers cannot both pass the null check and start two connect
        // threads. The start time is recorded even when this call returns early.
        Analytics.getInstance().setConnectStartTime(System.currentTimeMillis());
        // 上次创建连接的时间，这样能避免在创建连接没有返回之前，重复去创建。
        if (getConnectThread() == null) {
            WriteLogToFile.saveLogToFile("getCreateConnectThread is null");
        } else {
            long lastThreadTime_long = System.currentTimeMillis() - PreferencesUtils.getLong(context, "lastThreadTime");
            WriteLogToFile.saveLogToFile("线程不为空，检测建立连接线程存活时间:" + lastThreadTime_long);
            // A thread started 8 s ago leaves this call returning; one started 20 s ago is
            // interrupted and replaced.
            if (lastThreadTime_long < 15000) {
                WriteLogToFile.saveLogToFile("createSocketConnect时线程不为空，直接返回  线程id:" + getConnectThread().getId());
                return;
            } else {
                try {
                    WriteLogToFile.saveLogToFile("线程连接超时，开始杀死上个连接的线程");
                    getConnectThread().interrupt();
                    setConnectThread(null);
                } catch (Exception e) {
                    WriteLogToFile.saveLogToFile("杀死上次线程异常");
                }
            }
        }

        WriteLogToFile.saveLogToFile("createConnectThread begin");
        connectThread = new Thread() {
            @Override
            public void run() {
                connectSocket(context);
            }
        };

        // The timestamp is written before the thread starts, so a concurrent broadcast already
        // sees the new window.
        PreferencesUtils.putLong(context, "lastThreadTime", System.currentTimeMillis());
        connectThread.start();
        WriteLogToFile.saveLogToFile("createConnectThread end");

    }

    public ListenterClient getSocketClient() {
        return socketClient;
    }

    /**
     * 创建建立 长连接后的验证信息
     */
    public String buildAuthMessage(Context context) {
        // Builds {"type":"login","value":{user_name, device_identifier, device_type "2",
        // version}}. It returns an empty string when there is no user or building the JSON throws.
        String socketAuthString = "";
        try {
            User user = ProcessUtil.getUser(context);
            if (user != null) {
                String deviceIdentifier = DeviceUtil.getId(context);// 设备标识
                String userName = user.getRegisterName();
                JSONObject jasonMessage = new JSONObject();
                jasonMessage.put("type", "login");

                JSONObject value = new JSONObject();
                value.put("user_name", userName);
                value.put("device_identifier", deviceIdentifier);
                value.put("device_type", "2");
                value.put("version", UpdateUtil.getVersionName(context));
                jasonMessage.put("value", value);

                socketAuthString = jasonMessage.toString();
                WriteLogToFile.saveLogToFile("长连接发送的认证信息:" + socketAuthString);
                WriteLogToFile.saveLogToFile("长连接发送的认证信息 用户参数:" + "userid：" + user.getUserId());

            } else {
                WriteLogToFile.saveLogToFile("长连接发送的认证信息 用户参数:" + "user is nulll");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socketAuthString;
    }

    public Thread getCloseThread() {
        return closeThread;
    }


    /**
     * 取消建立 重新连接ＲＴＣ
     */
    public void cancelReconnectAlarm(Context context) {
        try {
            // Cancelling only matches if the intent and request code 1 are identical to those used
            // in scheduleReconnect.
            Intent i = new Intent(context, MsgPushService.JianLiLianJieRTCReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            WriteLogToFile.saveLogToFile("CancleJianLiLianJieRTC AlarmManager："+am);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 得到当前的 建在连接的线程
     * @return
     */
    public Thread getConnectThread() {
        return connectThread;
    }


    /**
     * 错误后重连
     */
    public void reconnectOnError(Context context) {
        try {
            WriteLogToFile.saveLogToFile("errorReConnect函数:");
            User user = ProcessUtil.getUser(context);
            // Does not connect directly; it arms the repeating alarm at the current retry interval
            // and leaves the connection attempt to that alarm.
            if (user != null) {
                PingResponder.getInstance().start(context);
                HeartbeatManager.getInstance().cancelHeartbeat(context);
                // 设置建立连接的定时器
                getInstance().scheduleReconnect(context, getInstance().getRetryInterval());
            } else {// 停止所有服务
                WriteLogToFile.saveLogToFile("用户已经登出，停止所有服务");
                // With no user, the push service is stopped instead of scheduling a retry.
                context.stopService(new Intent(context, MsgPushService.class));
            }
        } catch (Exception e) {
            WriteLogToFile.saveLogToFile("errorReconnect发生异常");
            e.printStackTrace();
        }
    }

    /**
     * 创建新的socket连接前，关闭老的socket
     */
    public void closeOldSocket(Context context) {
        try {
            WriteLogToFile.saveLogToFile("开始关闭上个socket,socket对象是:" + socketClient);
            if(socketClient!=null){
                WriteLogToFile.saveLogToFile("关闭上个socket begin:" + socketClient);
                // With no usable network, the old client is left unclosed. In both cases the field
                // is kept, and connectSocket replaces it later.
                if (NetState.getInstance().existCanUseNet(context)) {// 网络为不可用，就不处理
                    socketClient.setStopCallErrorReConnect(true);// socket连接创建前，会主动关闭上次未关闭的本地socket对象，关闭本地socket对象会回调onError方法，里面还有reconnect方法，所以这里需要标记好不回调错误重连方法
                    // Waits on the calling thread, which is the close thread from
                    // reconnectSocketAsync, so the UI thread is not held.
                    socketClient.closeBlocking();

                }
                WriteLogToFile.saveLogToFile("关闭上个socket end:" + socketClient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 创建重新建立连接线程
     *
     * @param context
     */
    public void reconnectSocketAsync(final Context context) {
        try {
            // Any earlier close thread is interrupted first, so at most one stored close thread is
            // tracked.
            stopCloseThread();

            closeThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // The old socket is closed before createConnectThread is called, so a new
                    // connect thread is only started after this close returns.
                    closeOldSocket(context);// 从当前线程关闭

                    getInstance().createConnectThread(context);// 只做创建connect
                }
            });
            closeThread.start();

        } catch (Exception e) {
            System.out.println("===============创建连接失败");
            e.printStackTrace();
        }
    }

    /**
     * 设置重连状态（1：无应答重连，0：已连接）
     */
    public void setReconnectState(int state) {
        reconnectState = state;
    }

    /**
     * 检测连接，未连接则重新建立
     */
    public void checkConnection(Context context) {
        // Reconnects when there is no client yet or the current one reports not open.
        if (socketClient == null || !socketClient.isOpen()) {
            reconnectSocketAsync(context);
        }
    }

    /**
     * 服务器无应答：关闭当前连接并重新建立
     */
    public void handleNoResponse(Context context) {
        // Reconnects whatever reconnectState holds; the state only appears in the log line.
        WriteLogToFile.saveLogToFile("服务器无应答，重连状态:" + reconnectState);
        reconnectSocketAsync(context);
    }
}
