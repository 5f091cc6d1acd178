/*
 * Performs blocking HTTP calls with HttpURLConnection. request POSTs URL-encoded form fields and
 * packs the outcome into an HttpResult, while sendGet returns the body or throws. Both use open,
 * which applies one timeout to connecting and reading, and read, which rejects non-2xx statuses,
 * decodes the body as UTF-8 and always disconnects. request never throws; every failure becomes an
 * HttpResult with success false.
 */
package com.valrivel.http;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步 HTTP 请求（不可在主线程调用）
 */
public class HttpRequester {

    /**
     * A lazily created singleton; getInstance is synchronized, so two threads cannot create two
     * instances.
     */
    private static HttpRequester instance;

    public static synchronized HttpRequester getInstance() {
        if (instance == null) {
            instance = new HttpRequester();
        }
        return instance;
    }

    /**
     * Creates the singleton eagerly; the requester holds no configuration.
     */
    public static void init() {
        getInstance();
    }

    /**
     * 以表单 POST 参数，返回结果；网络或服务器错误时 success 为 false，data 为错误说明
     */
    public HttpResult request(Context context, String url, Map<String, ?> params, int timeoutMs) {
        HttpResult result = new HttpResult();
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    // Pairs are joined with '&' in map iteration order; for example {a=1, b="x y"}
                    // becomes a=1&b=x+y.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
            HttpURLConnection connection = open(url, timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The declared UTF-8 charset matches the bytes written below.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            String body = read(connection);
            result.setSuccess(true);
            result.setData(body);
            // Only bodies that look like a JSON object are unpacked; other text stays as data,
            // with code 0 and message null. A body that starts with '{' but fails to parse throws,
            // so it is reported as a failure.
            JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : null;
            if (json != null) {
                // optInt and optString return 0 and "" when the keys are missing.
                result.setCode(json.optInt("code"));
                result.setMessage(json.optString("message"));
                if (json.has("data")) {
                    // A nested object or array becomes its JSON text; a JSON null becomes "null".
                    result.setData(json.get("data").toString());
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
            // The user-facing text goes in data and the exception text in message, so callers can
            // show data in either case.
            result.setData("网络请求失败");
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * @return 响应文本
     * @throws IOException 网络错误或非 2xx 响应
     */
    public static String sendGet(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = open(url, timeoutMs);
        connection.setRequestMethod("GET");
        return read(connection);
    }

    private static HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        // The same value bounds both connecting and each read; zero means wait indefinitely.
        connection.setReadTimeout(timeoutMs);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // Error bodies are never read; the status code appears only in the exception
                // message.
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on failure, so the connection is always released.
            connection.disconnect();
        }
    }
}
