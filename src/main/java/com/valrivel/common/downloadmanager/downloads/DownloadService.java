/*
 * Each start command resumes every paused download through a fresh DownloadManager, which sees
 * them because its task map is static; the service does no downloading itself and is not
 * restarted.
 */
package com.valrivel.common.downloadmanager.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrivel.common.downloadmanager.DownloadManager;

/**
 * 下载服务：启动时继续进程中暂停的下载（下载本身在 DownloadManager 的后台线程中进行）
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new DownloadManager(getContentResolver(), getPackageName()).resumeAll();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
