/*
 * Builds one multipart UploadRequest to the upload address, with user_id first, then the optional
 * text fields, then each file under its map key, and queues it without a context. The listener
 * gets the stored path as text, while a missing or empty file makes the method throw before
 * anything is queued.
 */
package com.obteria.macyandlarry.api.send;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.request.UploadRequest;

import java.io.File;
import java.util.Map;

/**
 * Multipart upload of attachments; the answer is the stored path as text.
 */
public class FileUploader {

    public static void upload(Context context, Map<String, String> params, Map<String, File> files,
                              Response.Listener<String> listener, Response.ErrorListener errorListener) throws VolleyError {
        UploadRequest request = new UploadRequest(BaseApi.getUploadUrl(R.string.url_upload), listener, errorListener);
        request.addMultipartParam("user_id", BaseApi.getUserId());
        // Either map may be null; that part is then simply skipped.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.addMultipartParam(entry.getKey(), entry.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // All checks run before doRequest, so a throw means nothing was sent; the chat
                // FileUploader turns this throw into an error callback.
                if (file == null || !file.exists() || file.length() <= 0) {
                    throw new VolleyError("文件不存在");
                }
                request.addFile(entry.getKey(), file);
            }
        }
        // Queued without a context, the same way the chat message itself is posted.
        RequestManager.doRequest(request);
    }
}
