/*
 * Builds the form for an attachment upload and hands it, with the files, to the send package's
 * uploader, which reports the outcome through the given Volley listeners.
 */
package com.obteria.macyandlarry.api.upload;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attachment upload (api.send.FileUploader) authorised by the SSO upload ticket (ut).
 */
public class FileUploader {

    /** @param userId the current user's, which api.send.FileUploader sends itself */
    public static void upload(Map<String, String> params, Map<String, File> files, String ut, String userId, String type,
                              Response.Listener<String> listener, Response.ErrorListener errorListener) throws VolleyError {
        // A LinkedHashMap keeps ut and upload_type ahead of the caller's params in insertion
        // order. Because putAll runs after them, a param with the same key replaces either value.
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("ut", ut);
        form.put("upload_type", type);
        if (params != null) {
            form.putAll(params);
        }
        // A VolleyError thrown by the send package's uploader reaches the caller unchanged.
        com.obteria.macyandlarry.api.send.FileUploader.upload(null, form, files, listener, errorListener);
    }
}
