/*
 * Builds form-encoded POST and query-string GET requests and runs them on one DefaultHttpClient,
 * turning the UTF-8 body into a JSONObject for a BaseParser. The protected execute throws on
 * transport errors, a non-200 status or bad JSON. executeHttpRequest wraps it and turns any
 * failure into a logged null. Subclasses override executeHttpRequest and reuse execute to change
 * how failures are handled.
 */
package com.obteria.macyandlarry.api2;

import com.obteria.macyandlarry.convert.BaseParser;
import com.obteria.macyandlarry.util.LogUtil;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Form POSTs and GETs over the legacy HTTP client; the answer is parsed as one JSON object.
 */
public class HttpRequestExecutor implements RequestExecutor {
    /**
     * Every request this executor sends goes through this client, which the caller supplies.
     */
    private final DefaultHttpClient httpClient;
    /**
     * Sent as the User-Agent, so the server can tell the client apart.
     */
    private final String clientName;

    public HttpRequestExecutor(DefaultHttpClient httpClient, String clientName) {
        this.httpClient = httpClient;
        this.clientName = clientName;
    }

    @Override
    public HttpPost createHttpPost(String url, NameValuePair... params) {
        HttpPost post = new HttpPost(url);
        try {
            // Params are UTF-8 form-encoded into the body; with no params the body is empty.
            post.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));
        } catch (IOException e) {
            // The constructor's UnsupportedEncodingException cannot occur for UTF-8. It is
            // rethrown unchecked so the interface signature stays free of checked exceptions.
            throw new IllegalArgumentException(e);
        }
        return post;
    }

    @Override
    public HttpGet createHttpGet(String url, NameValuePair... params) {
        // Params are encoded as name=value pairs joined by &, and an empty list yields an empty
        // string.
        String query = URLEncodedUtils.format(Arrays.asList(params), "UTF-8");
        // The query is appended with & if the URL already holds a ?, and with ? otherwise. For
        // example, url a/b?x=1 with k=v gives a/b?x=1&k=v, and no params leave the URL untouched.
        return new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
    }

    @Override
    public Object executeHttpRequest(HttpRequestBase request, BaseParser parser) {
        try {
            return execute(request, parser);
        } catch (Exception e) {
            LogUtil.e("api2 request failed: " + request.getURI() + " " + e);
            return null;
        }
    }

    protected Object execute(HttpRequestBase request, BaseParser parser) throws Exception {
        // A null clientName leaves the client's default User-Agent in place.
        if (clientName != null) {
            request.setHeader("User-Agent", clientName);
        }
        HttpResponse response = httpClient.execute(request);
        // The body is read fully before the status check so a failed call's text can go into the
        // exception message.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        // Only exactly 200 counts as success; any other status, including other 2xx codes, throws
        // here.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + body);
        }
        // The body must be a single JSON object; a JSON array or plain text throws JSONException.
        return parser.parse(new JSONObject(body));
    }
}
