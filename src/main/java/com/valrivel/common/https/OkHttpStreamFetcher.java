package com.valrivel.common.https;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.x;
import okhttp3.z;

/**
 * Glide 的 DataFetcher，通过 OkHttp 加载数据流。
 */
public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    private final x client;
    private final GlideUrl url;
    private InputStream stream;
    private ac responseBody;

    public OkHttpStreamFetcher(x client, GlideUrl url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public InputStream loadData(Priority priority) throws IOException {
        z.a requestBuilder = new z.a().a(url.toStringUrl());
        for(Map.Entry<String, String> headerEntry : url.getHeaders().entrySet()){
            requestBuilder.b(headerEntry.getKey(), headerEntry.getValue());
        }

        z request = requestBuilder.d();
        ab response = client.a(request).b();
        responseBody = response.h();
        if (!response.d()) {
            throw new IOException("Request failed with code: " + response.c());
        }

        long contentLength = responseBody.b();
        stream = ContentLengthInputStream.obtain(responseBody.d(), contentLength);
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
        return url.getCacheKey();
    }

    @Override
    public void cancel() {
    }
}
