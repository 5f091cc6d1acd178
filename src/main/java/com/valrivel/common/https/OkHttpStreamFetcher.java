/*
 * Glide data fetcher that downloads a GlideUrl with OkHttp on the calling thread and hands Glide
 * the response body as a stream. The request carries the GlideUrl's headers. loadData opens the
 * body and stream, and cleanup later closes both of them.
 */
package com.valrivel.common.https;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Glide 的 DataFetcher，通过 OkHttp 加载数据流。
 */
public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    private final OkHttpClient client;
    private final GlideUrl url;
    private InputStream stream;
    private ResponseBody responseBody;

    public OkHttpStreamFetcher(OkHttpClient client, GlideUrl url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public InputStream loadData(Priority priority) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url.toStringUrl());
        for(Map.Entry<String, String> headerEntry : url.getHeaders().entrySet()){
            requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }

        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        // Stored before the success check, so cleanup still closes the body when a non-success
        // status makes loadData throw.
        responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }

        long contentLength = responseBody.contentLength();
        // Wraps the body stream together with the content length reported in the response.
        stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
        return stream;
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignored
            }
        }
        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public String getId() {
        // Glide identifies the fetched data by the url's cache key, so equal cache keys share
        // cached results.
        return url.getCacheKey();
    }

    @Override
    public void cancel() {
    }
}
