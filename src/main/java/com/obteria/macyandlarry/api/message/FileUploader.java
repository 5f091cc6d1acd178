/*
 * Sends a chat message after uploading, one at a time, whichever of its voice, thumbnail and
 * picture paths point to an existing local file. Each upload's reply replaces that local path, and
 * the message is posted with all three path fields once the list of local files is empty. The two
 * forward variants only rewrite the receiver fields before the same send. A successful answer
 * writes the final voice path into the static uploadedAudioPath before the caller's listener runs,
 * so that field is shared by every send.
 */
package com.obteria.macyandlarry.api.message;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.entity.Message;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends chat messages. Attachments that are local files (voice, thumbnail, picture) are uploaded
 * first, one by one, and the stored paths go with the message; the answer is the server's copy.
 */
public class FileUploader extends BaseApi {
    /**
     * Stored path of the voice file of the send whose answer is being handed on.
     */
    public static String uploadedAudioPath = "";

    public static void sendMessage(Context context, Message message, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        // The LinkedHashMap keeps the order audio, thumbnail, source, which is both the upload
        // order and the order the three fields are added to the request.
        Map<String, String> paths = new LinkedHashMap<String, String>();
        paths.put("audio_path", message.audio_path);
        paths.put("thumb_image_url", message.thumb_image_url);
        paths.put("source_image_url", message.source_image_url);
        List<String> localKeys = new ArrayList<String>();
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            // Only values naming an existing file are uploaded; empty values, or ones already
            // holding a stored path, go to the server unchanged. Example: audio "/sdcard/a.amr"
            // exists, thumb is empty, source is a stored path, so localKeys is [audio_path].
            if (!TextUtils.isEmpty(entry.getValue()) && new File(entry.getValue()).isFile()) {
                localKeys.add(entry.getKey());
            }
        }
        uploadThenPost(context, message, paths, localKeys, listener, errorListener);
    }

    public static void sendForwardMessage(Context context, Message message, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        sendMessage(context, message, listener, errorListener);
    }

    public static void forwardToUser(Context context, Message message, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        // group_id is cleared and receiver_type set to 1; the receiver_id already on the message
        // is kept.
        message.group_id = null;
        message.receiver_type = 1;
        sendMessage(context, message, listener, errorListener);
    }

    public static void forwardToGroup(Context context, Message message, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        // The group id becomes the receiver, with receiver_type 2.
        message.receiver_id = message.group_id;
        message.receiver_type = 2;
        sendMessage(context, message, listener, errorListener);
    }

    private static void uploadThenPost(final Context context, final Message message, final Map<String, String> paths,
                                       final List<String> localKeys, final Response.Listener<Message> listener,
                                       final Response.ErrorListener errorListener) {
        // Recursion ends here: with no local files left, the paths map now holds stored paths for
        // every uploaded key.
        if (localKeys.isEmpty()) {
            post(context, message, paths, listener, errorListener);
            return;
        }
        // Taking the first key mutates the shared list, so each upload callback sees one fewer
        // key. With [audio_path, source_image_url] the audio goes first, then the picture, then
        // the post.
        final String key = localKeys.remove(0);
        Map<String, File> files = Collections.singletonMap(key, new File(paths.get(key)));
        try {
            com.obteria.macyandlarry.api.send.FileUploader.upload(context, null, files, new Response.Listener<String>() {
                @Override
                public void onResponse(String storedPath) {
                    // The reply is trimmed before it replaces the local path; the next step starts
                    // only after this upload succeeded.
                    paths.put(key, storedPath.trim());
                    uploadThenPost(context, message, paths, localKeys, listener, errorListener);
                }
            }, errorListener);
        } catch (VolleyError error) {
            // An error thrown while starting an upload ends the chain here, just as an upload
            // reply error does through errorListener, and the message is not posted.
            errorListener.onErrorResponse(error);
        }
    }

    private static void post(Context context, Message message, Map<String, String> paths,
                             final Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        // Read once before the request goes out, and a null path becomes "", so the answer
        // listener writes this send's value rather than whatever the map holds later.
        final String audioPath = paths.get("audio_path") == null ? "" : paths.get("audio_path");
        Response.Listener<Message> answer = new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                // Set as the answer is handed on, so another send meanwhile can't change it.
                uploadedAudioPath = audioPath;
                listener.onResponse(response);
            }
        };
        VcomApi api = new VcomApi(getApiUrl(R.string.url_send_message));
        addCommonParams(api);
        api.addParams("sender_id", getSenderId());
        api.addParams("school_id", getSchoolId());
        api.addParams("receiver_id", message.receiver_id);
        api.addParams("receiver_type", message.receiver_type);
        api.addParams("message_type", message.message_type);
        api.addParams("text", message.content);
        api.addParams("audio_length", message.audio_length);
        // The path fields are added after the fixed ones, carrying stored paths for uploaded keys
        // and the original values for the rest.
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            api.addParams(entry.getKey(), entry.getValue());
        }
        VCRequest<Message> request = new VCRequest<Message>(context, api, answer, errorListener, null) {
        };
        // Not tied to the screen: a forward closes its picker as soon as it is sent.
        RequestManager.doRequest(request);
    }
}
