/*
 * Keeps download tasks in a static map shared by every DownloadManager instance and runs each on a
 * two-thread pool, resuming a partial file with an HTTP Range request. enqueue() adds a Task; its
 * worker writes status, reason and byte counts into volatile fields and calls notifyChange on a
 * per-package URI after each change. query() copies matching tasks into a MatrixCursor registered
 * on that URI, so observers re-query when told. Pause only sets a flag the worker reads between
 * buffers, while resume and restart replace the map entry with a fresh Task under the same id.
 */
package com.valrivel.common.downloadmanager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 支持暂停、继续、重新开始的下载管理：任务保存在进程内，由后台线程下载（断点续传），
 * 状态以与系统 DownloadManager 相同的列名通过 query() 的 Cursor 给出，状态变化时通知该 Cursor 的观察者
 */
public class DownloadManager {

    /**
     * Status values are distinct bits so a Query can OR them, e.g. STATUS_PAUSED | STATUS_FAILED
     * (20) matches either.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_LOCAL_URI = "local_uri";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";

    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_TITLE, COLUMN_URI, COLUMN_STATUS, COLUMN_REASON,
            COLUMN_LOCAL_URI, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR};
    /**
     * Written to the reason column: PAUSED_BY_USER when the worker stopped on request,
     * ERROR_HTTP_DATA_ERROR for any exception; otherwise reason holds a non-200/206 HTTP code or
     * 0.
     */
    private static final int PAUSED_BY_USER = 4;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;

    /**
     * Static, so every instance, including the one DownloadService creates, sees the same tasks;
     * all access is synchronized on this map, and insertion order fixes the cursor's row order.
     */
    private static final Map<Long, Task> tasks = new LinkedHashMap<Long, Task>();
    /**
     * With two threads, a third enqueued task stays PENDING until one finishes.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static long nextId = 1;

    private final ContentResolver resolver;
    private final Uri notifyUri;

    public DownloadManager(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        // The cursor's notification URI and the one notifyChange fires on must be equal for
        // observers to hear of updates.
        this.notifyUri = Uri.parse("content://" + packageName + ".downloads/my_downloads");
    }

    /** 只记录地址与保存位置；网络类型、漫游、通知等设置不起作用 */
    public static class Request {
        private final Uri uri;
        private File destination;

        public static final int NETWORK_WIFI = 2;

        public Request(Uri uri) {
            this.uri = uri;
        }

        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            destination = new File(Environment.getExternalStoragePublicDirectory(dirType), subPath);
            return this;
        }

        public Request setAllowedNetworkTypes(int flags) {
            return this;
        }

        public Request setAllowedOverRoaming(boolean allowed) {
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            return this;
        }

        public Request setDescription(CharSequence description) {
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            return this;
        }
    }

    public static class Query {
        private long[] ids;
        private int statusFlags;

        public Query setFilterById(long... ids) {
            this.ids = ids;
            return this;
        }

        public Query setFilterByStatus(int flags) {
            this.statusFlags = flags;
            return this;
        }

        /**
         * statusFlags 0 means no status filter and null ids means every id; an empty id array
         * matches nothing.
         */
        boolean matches(Task task) {
            if (statusFlags != 0 && (task.status & statusFlags) == 0) {
                return false;
            }
            if (ids == null) {
                return true;
            }
            for (long id : ids) {
                if (id == task.id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Inner so update() reaches this manager's resolver; fields are volatile because the worker
     * writes them while query() and the pause/resume methods read them on other threads.
     */
    private class Task implements Runnable {
        final long id;
        final Request request;
        volatile int status = STATUS_PENDING;
        volatile int reason;
        volatile long total = -1;
        volatile long soFar;
        volatile boolean stopRequested;

        Task(long id, Request request) {
            this.id = id;
            this.request = request;
        }

        File file() {
            return request.destination != null ? request.destination
                    : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DownloadUtils.getFileNameByUrl(request.uri.toString()));
        }

        @Override
        public void run() {
            File file = file();
            HttpURLConnection connection = null;
            try {
                file.getParentFile().mkdirs();
                // A leftover partial file sets the resume point; restart(fromScratch) deletes it
                // first, so this is 0 and no Range header is sent.
                long existing = file.exists() ? file.length() : 0;
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                if (existing > 0) {
                    connection.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                int code = connection.getResponseCode();
                // Only 206 means the range was honoured; a 200 reply sends the whole body, so the
                // file is overwritten from byte 0.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (code != HttpURLConnection.HTTP_OK && !append) {
                    fail(code);
                    return;
                }
                soFar = append ? existing : 0;
                long length = connection.getContentLength();
                // A 206 reply's Content-Length counts only the remaining bytes: 1000 on disk plus
                // 4000 sent gives a total of 5000; no length leaves total at -1.
                total = length < 0 ? -1 : soFar + length;
                update(STATUS_RUNNING, 0);
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // The flag is checked before each read, so a pause or remove takes effect
                    // within one 8 KB buffer.
                    while (!stopRequested && (len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        soFar += len;
                        update(STATUS_RUNNING, 0);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (stopRequested) {
                    update(STATUS_PAUSED, PAUSED_BY_USER);
                } else {
                    total = soFar;
                    update(STATUS_SUCCESSFUL, 0);
                }
            } catch (Exception e) {
                fail(ERROR_HTTP_DATA_ERROR);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void fail(int why) {
            // A failure after a stop request, such as a stream broken by remove(), is reported as
            // a user pause.
            update(stopRequested ? STATUS_PAUSED : STATUS_FAILED, stopRequested ? PAUSED_BY_USER : why);
        }

        private void update(int newStatus, int newReason) {
            status = newStatus;
            reason = newReason;
            resolver.notifyChange(notifyUri, null);
        }
    }

    public long enqueue(Request request) {
        Task task;
        synchronized (tasks) {
            task = new Task(nextId++, request);
            tasks.put(task.id, task);
        }
        executor.execute(task);
        return task.id;
    }

    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                if (query.matches(task)) {
                    cursor.addRow(new Object[]{task.id, task.file().getName(), task.request.uri.toString(), task.status,
                            task.reason, Uri.fromFile(task.file()).toString(), task.total, task.soFar});
                }
            }
        }
        cursor.setNotificationUri(resolver, notifyUri);
        return cursor;
    }

    /** 取消并删除任务及其文件 */
    public int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            Task task;
            synchronized (tasks) {
                // Taken out of the map before stopping, so later calls no longer see the id even
                // while the worker finishes.
                task = tasks.remove(id);
            }
            if (task != null) {
                task.stopRequested = true;
                task.file().delete();
                count++;
            }
        }
        resolver.notifyChange(notifyUri, null);
        return count;
    }

    public void pauseDownload(long... ids) {
        for (long id : ids) {
            Task task = find(id);
            // Only sets the flag; status turns PAUSED when the worker next checks it, so a task
            // paused while PENDING still connects before stopping.
            if (task != null && (task.status == STATUS_RUNNING || task.status == STATUS_PENDING)) {
                task.stopRequested = true;
            }
        }
    }

    /** 暂停或失败的任务从已下载处继续 */
    public void resumeDownload(long... ids) {
        for (long id : ids) {
            Task task = find(id);
            // A task just paused stays RUNNING until its worker stops, so resuming it at that
            // moment does nothing.
            if (task != null && (task.status == STATUS_PAUSED || task.status == STATUS_FAILED)) {
                restart(task, false);
            }
        }
    }

    /** 删除已下载部分，从头下载 */
    public void restartDownload(long... ids) {
        for (long id : ids) {
            Task task = find(id);
            if (task != null) {
                task.stopRequested = true;
                restart(task, true);
            }
        }
    }

    /** 继续进程中所有暂停的任务 */
    public void resumeAll() {
        synchronized (tasks) {
            // Loops over a copy because restart writes to the same map; the lock is reentrant, so
            // restart's own synchronized block is allowed.
            for (Task task : tasks.values().toArray(new Task[0])) {
                if (task.status == STATUS_PAUSED) {
                    restart(task, false);
                }
            }
        }
    }

    private void restart(Task old, boolean fromScratch) {
        if (fromScratch) {
            old.file().delete();
        }
        // Same id and request in a new Task, so query keeps one row for the download, with total
        // -1 and soFar 0 until the new worker reads the file.
        Task task = new Task(old.id, old.request);
        synchronized (tasks) {
            tasks.put(task.id, task);
        }
        task.update(STATUS_PENDING, 0);
        executor.execute(task);
    }

    private Task find(long id) {
        synchronized (tasks) {
            return tasks.get(id);
        }
    }
}
