/*
 * Builds the whole multipart body in memory when Volley asks for it: each text field, then each
 * file's bytes, separated by a fixed boundary and closed by the final boundary line. Fields and
 * files must be added before the request is sent. The reply is decoded with the charset from its
 * headers and handed to the listener.
 */
package com.valrivel.common.http.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrivel.common.http.config.RequestConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * multipart/form-data 上传请求，响应为文本
 */
public class UploadRequest extends Request<String> {

    private static final String BOUNDARY = "----VcomUploadBoundary7MA4YWxkTrZu0gW";
    private static final String LINE_END = "\r\n";

    private final Response.Listener<String> listener;
    private final Map<String, String> multipartParams = new LinkedHashMap<String, String>();
    private final List<Map.Entry<String, File>> files = new ArrayList<Map.Entry<String, File>>();

    public UploadRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        // 4 × 15000 = 60000 ms with 0 retries, so a slow upload is not re-sent; caching is off
        // since each reply belongs to one upload.
        setRetryPolicy(new DefaultRetryPolicy(RequestConfig.DEFAULT_TIME_OUT * 4, 0, 1.0F));
        setShouldCache(false);
    }

    public void addMultipartParam(String name, String value) {
        // Re-adding a name replaces its value, while files are kept in a list, so one field name
        // may carry several files.
        multipartParams.put(name, value);
    }

    public void addFile(String name, File file) {
        files.add(new AbstractMap.SimpleEntry<String, File>(name, file));
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> entry : multipartParams.entrySet()) {
                write(out, "--" + BOUNDARY + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                // A null value is sent as an empty field; each part ends with CRLF before the next
                // boundary.
                write(out, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
            }
            for (Map.Entry<String, File> entry : files) {
                File file = entry.getValue();
                write(out, "--" + BOUNDARY + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                write(out, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
                // Every file is read fully into memory; a missing or unreadable file throws
                // IOException.
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                write(out, LINE_END);
            }
            write(out, "--" + BOUNDARY + "--" + LINE_END);
        } catch (IOException e) {
            // Volley's getBody may only throw AuthFailureError, so a read error is wrapped in it
            // and the request fails through the error listener.
            throw new AuthFailureError(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String result;
        try {
            // UTF-8 is used when the headers name no charset.
            result = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            result = new String(response.data);
        }
        // setShouldCache(false) keeps this cache entry from being stored.
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
