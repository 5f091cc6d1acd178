/*
 * Uploads the still-local attachments of a list one at a time, starting each step from the
 * previous request's callback rather than in a loop. When an attachment's source file is local it
 * goes up first; if the thumbnail is also local, the same index is revisited so the thumbnail
 * follows. The identity set of in-flight attachments is shared across calls, so a second upload
 * call skips what the first is still sending. Each step posts a progress event, and a final event
 * reports the overall outcome.
 */
package com.obteria.macyandlarry.business;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.send.FileUploader;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.entity.AttachDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Uploads the attachments of a list whose file (or thumbnail) is still on this device, one after
 * another. Each uploaded attachment gets the server path as source_url (thumb_url), keeping the
 * device path in local_url. Progress, and the end with success or the error, go out on EventBus as
 * MessageSender.
 */
public class AttachUploader {
    /**
     * This set compares by identity, so two AttachDescription objects that are equal by equals are
     * still tracked separately. Entries are added when a run starts and removed when it ends or
     * when that item fails.
     */
    private final Set<AttachDescription> uploading = Collections.newSetFromMap(new IdentityHashMap<AttachDescription, Boolean>());

    public void upload(List<AttachDescription> list) {
        List<AttachDescription> pending = new ArrayList<AttachDescription>();
        for (AttachDescription attach : list) {
            // Skips entries flagged isAdd, entries already being sent, and entries where neither
            // the source nor the thumbnail path is an existing file, such as paths already
            // replaced by server paths.
            if (!attach.isAdd && !uploading.contains(attach) && (isLocal(attach.source_url) || isLocal(attach.thumb_url))) {
                pending.add(attach);
            }
        }
        if (pending.isEmpty()) {
            // When nothing needs sending, a finished, successful event with 0 of 0 is still
            // posted, so anyone waiting for the end is released.
            post(0, 0, true, true, null);
            return;
        }
        uploading.addAll(pending);
        next(pending, 0, true);
    }

    private static boolean isLocal(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * index is the attachment being sent. success stays true until any request fails and is
     * carried forward, so a failure is reported at the end rather than stopping the run.
     */
    private void next(final List<AttachDescription> pending, final int index, final boolean success) {
        if (index >= pending.size()) {
            uploading.removeAll(pending);
            // The final event reports total of total, for example 3 of 3, even when some failed;
            // in that case success is false and the message is set.
            post(pending.size(), pending.size(), true, success, success ? null : "附件上传失败");
            return;
        }
        // Progress events never carry success, because post sets it only when finished is true.
        post(index, pending.size(), false, success, null);
        final AttachDescription attach = pending.get(index);
        // The choice is made before sending, and the source takes priority, so an attachment with
        // a local source and a local thumbnail needs two requests on the same index.
        final boolean source = isLocal(attach.source_url);
        send(source ? attach.source_url : attach.thumb_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String path) {
                if (source) {
                    // The device path moves to local_url before source_url is overwritten with the
                    // server path. source_url is then no longer a file, so the revisit of this
                    // index picks the thumbnail.
                    attach.local_url = attach.source_url;
                    attach.source_url = path;
                } else {
                    attach.thumb_url = path;
                }
                if (isLocal(attach.thumb_url)) {
                    // The thumbnail goes up next, in its own request.
                    next(pending, index, success);
                } else {
                    // Once both paths are remote, the run moves on. For example, two attachments
                    // that each have a local source and thumbnail take four requests, with index
                    // going 0, 0, 1, 1, then 2, which ends the run.
                    next(pending, index + 1, success);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed item leaves the set at once and its paths stay local, so a later upload
                // call tries it again, while this run continues with the next index.
                uploading.remove(attach);
                next(pending, index + 1, false);
            }
        });
    }

    private void send(String path, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Map<String, File> files = new HashMap<String, File>();
        files.put("file", new File(path));
        try {
            // A VolleyError thrown synchronously by the uploader goes to the same error listener,
            // so that path also advances the chain.
            FileUploader.upload(UxinApplication.getContext(), null, files, listener, errorListener);
        } catch (VolleyError e) {
            errorListener.onErrorResponse(e);
        }
    }

    private static void post(int current, int total, boolean finished, boolean success, String message) {
        MessageSender sender = new MessageSender();
        sender.current = current;
        sender.total = total;
        sender.finished = finished;
        // only the end of the uploads is a success: SendTopicActivity sends the video topic on it
        sender.success = finished && success;
        sender.message = message;
        EventBus.getDefault().post(sender);
    }
}
