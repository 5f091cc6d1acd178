/*
 * Keeps one static map from local attachment paths to server URLs, shared by every instance.
 * cacheAttachments starts background uploads for every local path and records the URLs of those
 * that succeed. uploadAll later uploads whatever is still missing, one by one, then rewrites the
 * attachments' paths from the map and runs done.
 */
package com.obteria.macyandlarry.business;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.message.HomeworkMessageApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * 作业附件的上传缓存：选好附件即在后台上传，提交时已上传的直接换成服务器地址
 */
public class HWCache {
    /** 本地路径 → 服务器地址 */
    private static final Map<String, String> uploaded = new HashMap<String, String>();

    /**
     * A path already in the map is treated as not local, so it is neither listed nor uploaded
     * again.
     */
    private static boolean isLocalFile(String path) {
        return !TextUtils.isEmpty(path) && !uploaded.containsKey(path) && new File(path).isFile();
    }

    private static List<String> localPaths(List<AttachDescription> attachments) {
        List<String> paths = new ArrayList<String>();
        for (AttachDescription attach : attachments) {
            // Both the source and the thumbnail are considered, and a path shared by several
            // attachments is listed once.
            for (String path : new String[]{attach.source_url, attach.thumb_url}) {
                if (isLocalFile(path) && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /** 预先上传附件；失败的在提交时重传 */
    public void cacheAttachments(List<AttachDescription> attachments) {
        for (final String path : localPaths(attachments)) {
            HomeworkMessageApi.uploadPicture(path, new Response.Listener<String>() {
                @Override
                public void onResponse(String url) {
                    // The server text is trimmed before it is stored. Failures are ignored and
                    // leave the path out of the map, so uploadAll sends it again.
                    uploaded.put(path, url.trim());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    /**
     * 依次上传尚未上传的附件（进度以 MessageSender 事件发出），再把附件地址换成服务器地址后执行 done
     */
    public static void uploadAll(final List<AttachDescription> attachments, final Runnable done, final Response.ErrorListener errorListener) {
        final List<String> paths = localPaths(attachments);
        final int total = paths.size();
        // This anonymous Runnable chains itself: each success callback runs it again, and paths
        // shrinks by one at every step.
        new Runnable() {
            @Override
            public void run() {
                MessageSender progress = new MessageSender();
                progress.total = total;
                // current counts the paths already handled, so 3 paths with 1 left give 2 of 3.
                // The last pass posts 3 of 3 with finished set.
                progress.current = total - paths.size();
                progress.finished = paths.isEmpty();
                progress.success = true;
                EventBus.getDefault().post(progress);
                // The attachments are rewritten only once every path is uploaded, and paths not in
                // the map, such as server URLs, are left as they are. With no local paths at all,
                // this runs at once: a 0 of 0 finished event is posted and done runs on the
                // calling thread.
                if (paths.isEmpty()) {
                    for (AttachDescription attach : attachments) {
                        if (uploaded.containsKey(attach.source_url)) {
                            attach.source_url = uploaded.get(attach.source_url);
                        }
                        if (uploaded.containsKey(attach.thumb_url)) {
                            attach.thumb_url = uploaded.get(attach.thumb_url);
                        }
                    }
                    done.run();
                    return;
                }
                final String path = paths.remove(0);
                final Runnable next = this;
                HomeworkMessageApi.uploadPicture(path, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String url) {
                        uploaded.put(path, url.trim());
                        next.run();
                    }
                }, errorListener);
            }
        }.run();
    }
}
