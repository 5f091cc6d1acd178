/*
 * Downloads one URL to a file on external storage on a background pool thread, and reports start,
 * byte progress, success or failure to a caller's CallBack through a Handler. download stores its
 * arguments in the shared singleton and submits a DownloadRunnable, which copies them when it is
 * constructed, so a later download call cannot change an earlier download's target or callback.
 * The runnable posts numbered messages to its own Handler, which is built on the looper of the
 * singleton's Handler, and dispatch turns each message into the matching callback. cancle sets one
 * flag that all runnables share, so it stops every running download.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.exception.BaseException;
import com.valrivel.common.https.HttpsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * 文件下载工具类
 */
public class DownloadUtils {
    /**
     * Message codes carried in Message.what; dispatch maps each code to one CallBack method.
     */
    private final static int DOWN_START = 1;
    private final static int DOWN_PROCESS = 2;
    private final static int DOWN_FINISHED = 3;
    private final static int DOWN_FAILURE = 4;

    /**
     * A cached pool gives each download call its own worker thread, so downloads can run side by
     * side. Each keeps its own path, file name, context and callback; only the cancel flag is
     * shared.
     */
    private static ExecutorService service = Executors.newCachedThreadPool();

    private String mPath;
    private String mFilename;

    /**
     * Shared by every running download; each read loop checks it, and each download call resets it
     * to false.
     */
    private boolean isCancled;
    private Context ctx;


    public interface CallBack {
        /**
         * Receives the content length the server reports, which is -1 when the server sends none.
         */
        void onStart(int total);

        /**
         * Receives the running total of bytes written so far, not a percentage.
         */
        void onProcess(int rate);

        void onSuccess(File file);

        void onFailure(String msg);
    }

    private CallBack callBack;

    /**
     * Created during class initialization, so its Handler binds to the looper of the thread that
     * first uses DownloadUtils, and that thread must have a Looper.
     */
    private static DownloadUtils instance = new DownloadUtils();

    private DownloadUtils() {
    }

    public static DownloadUtils getInstance() {
        if (instance == null) {
            synchronized (DownloadUtils.class) {
                instance = new DownloadUtils();
            }
        }
        return instance;
    }

    public void cancle() {
        isCancled = true;
    }

    public void download(Context ctx, String url,
                         @NonNull String path, @NonNull String filename, CallBack callBack) {
        // These fields only hand values over: the DownloadRunnable built in the submit call below
        // copies them, so concurrent calls keep separate values.
        this.ctx = ctx;
        this.callBack = callBack;
        isCancled = false;
        this.mPath = path;
        this.mFilename = filename;
        service.submit(new DownloadRunnable(url));
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dispatch(callBack, msg);
        }

    };

    /**
     * Static and given the callback explicitly, so each runnable dispatches to its own copy; a
     * null callback drops the message, and an unknown code is ignored.
     */
    private static void dispatch(CallBack callBack, Message msg) {
        if (callBack == null) return;
        switch (msg.what) {
            case DOWN_START:
                callBack.onStart((int) msg.obj);
                break;
            case DOWN_PROCESS:
                callBack.onProcess((int) msg.obj);
                break;
            case DOWN_FINISHED:
                callBack.onSuccess((File) msg.obj);
                break;
            case DOWN_FAILURE:
                callBack.onFailure((String) msg.obj);
                break;
        }
    }

    private class DownloadRunnable implements Runnable {
        private String url;

        private FileOutputStream outStream;

        // Each download keeps its own copy of the arguments given to its download call.
        private final Context ctx = DownloadUtils.this.ctx;
        private final String mPath = DownloadUtils.this.mPath;
        private final String mFilename = DownloadUtils.this.mFilename;
        private final CallBack callBack = DownloadUtils.this.callBack;
        /**
         * Uses the same looper as the outer Handler, so every callback runs on that thread, in the
         * order the messages were sent.
         */
        private final Handler mHandler = new Handler(DownloadUtils.this.mHandler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(callBack, msg);
            }
        };

        public DownloadRunnable(String url) {
            this.url = url;
            LogUtil.i("url:" + url);
        }

        @Override
        public void run() {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Fails only when a network is active but reported unavailable; with no active
                // network at all this check passes, and the connection attempt decides.
                if (connectivityManager.getActiveNetworkInfo() != null && !connectivityManager.getActiveNetworkInfo().isAvailable()) {
                    Message mess = Message.obtain(mHandler, DOWN_FAILURE, "当前网络不可用，请稍后重试");
                    mHandler.sendMessage(mess);
                    return;
                }
                if (!FileUtil.checkSDCard()) {
                    LogUtil.e("no sdcard!");
                    Message mess = Message.obtain(mHandler, DOWN_FAILURE, "请插入SDCard");
                    mHandler.sendMessage(mess);
                    return;
                }
                URL rUrl = new URL(url.replaceAll(" ", "%20"));
                int length;
                InputStream inputStream;
                if (url.startsWith("https://")) {
                    HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) rUrl.openConnection();
                    // In debug builds the HTTPS connection uses a socket factory built from the
                    // bundled raw server certificate instead of the default one.
                    if (Init.isDebug){
                        httpsUrlConnection.setSSLSocketFactory(HttpsUtils.getSslSocketFactory(
                                new InputStream[]{ctx.getResources().openRawResource(R.raw.server)}, null, null));
                    }
                    httpsUrlConnection.setConnectTimeout(AppConstants.DEFAULT_TIMEOUT_MS);
                    httpsUrlConnection.setReadTimeout(AppConstants.DEFAULT_TIMEOUT_MS);
                    httpsUrlConnection.connect();
                    inputStream = httpsUrlConnection.getInputStream();
                    length = httpsUrlConnection.getContentLength();
                } else {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) rUrl.openConnection();
                    httpURLConnection.setConnectTimeout(AppConstants.DEFAULT_TIMEOUT_MS);
                    httpURLConnection.setReadTimeout(AppConstants.DEFAULT_TIMEOUT_MS);
                    httpURLConnection.connect();
                    inputStream = httpURLConnection.getInputStream();
                    length = httpURLConnection.getContentLength();
                }
                // Whole kilobytes, e.g. 5,000,000 bytes gives 4882; an unknown length of -1 gives
                // 0, so the space check passes.
                int kblen = length / 1024;
                if (kblen > FileUtil.getFreeDiskSpace()) {
                    Message mess = Message.obtain(mHandler, DOWN_FAILURE, "SD卡空间不足");
                    mHandler.sendMessage(mess);
                    return;
                }
                Message mess = Message.obtain(mHandler, DOWN_START, length);
                mHandler.sendMessage(mess);
                File pFile = new File(mPath);
                // Creates any missing parent folders; an existing file with the same name is
                // truncated and written from the start.
                if (!pFile.exists()) pFile.mkdirs();
                File file = new File(mPath, mFilename);
                outStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int offset;
                int nread = 0;
                // Each read of up to 1024 bytes sends one progress message, so a 10 KB body sends
                // at least ten; cancellation is checked after each read and before its bytes are
                // written.
                while ((offset = inputStream.read(buffer)) != -1) {
                    if (isCancled) {
                        // Caught below and reported as a failure that carries this text; the
                        // partial file stays on disk.
                        throw new BaseException("下载取消");
                    }
                    outStream.write(buffer, 0, offset);
                    nread += offset;
                    mess = Message.obtain(mHandler, DOWN_PROCESS, nread);
                    mHandler.sendMessage(mess);
                }
                outStream.flush();
                outStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
                mess = Message.obtain(mHandler, DOWN_FINISHED, file);
                mHandler.sendMessage(mess);
            } catch (BaseException base) {
                Message mess = Message.obtain(mHandler, DOWN_FAILURE, base.getMessage());
                mHandler.sendMessage(mess);
            } catch (Exception e) {
                Message mess = Message.obtain(mHandler, DOWN_FAILURE, "服务器连接失败");
                mHandler.sendMessage(mess);
                e.printStackTrace();
            } finally {
                // Closes again on every exit path; closing an already closed FileOutputStream has
                // no effect.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
