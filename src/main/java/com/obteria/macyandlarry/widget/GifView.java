/*
 * Custom view that plays an animated GIF through android.graphics.Movie, decoded from a raw
 * resource, a byte array, or a URL fetched on a shared background pool. Each setResource variant
 * ends in a decoded movie, after which refresh re-measures the view to the movie's pixel size and
 * invalidates it. onDraw then picks the frame from elapsed uptime and invalidates again, so
 * drawing loops while a movie is set. Network results reach the main thread through the handler,
 * which passes the bytes to setResource(byte[]).
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obteria.macyandlarry.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GifView extends View {
    private Movie movie;

    private long startTime;

    /**
     * One cached pool shared by every instance; each URL load runs as its own task.
     */
    private static ExecutorService s = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper so decoded bytes reach setResource on the UI thread; what 1 carries
     * the downloaded bytes, and what 2 marks a failure that is only logged.
     */
    private final Handler handler = new Handler(getContext().getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj == null) {
                        break;
                    }
                    LogUtil.d("gif加载完毕！！！");
                    if (msg.obj != null) {
                        setResource((byte[]) msg.obj);
                    }
                    break;
                case 2:
                    LogUtil.e("gif加载出错！！！");
                    break;
            }
        }
    };

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final void refresh() {
        measureToMovie();
        invalidate();
    }

    private final void measureToMovie() {
        if (movie != null)
            measure(MeasureSpec.makeMeasureSpec(movie.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(movie.height(), MeasureSpec.EXACTLY));
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks; returns null if reading throws, and the
     * handler drops a null payload.
     */
    private static final byte[] readStream(InputStream inStream) {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inStream.read(buffer)) > 0) {
                outSteam.write(buffer, 0, len);
            }
            return outSteam.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final long nowTime = SystemClock.uptimeMillis();
        if (startTime == 0)
            startTime = nowTime;
        if (movie != null) {
            int duration = movie.duration();
            // A zero duration would make the modulo below throw, so 1000 ms is used instead.
            if (duration == 0)
                duration = 1000;
            // Elapsed time wrapped into the movie's length, e.g. 2500 ms elapsed with a 1000 ms
            // movie shows the frame at 500 ms.
            int progress = (int) ((nowTime - startTime) % duration);

            movie.setTime(progress);
            movie.draw(canvas, 0, 0);
            invalidate();
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        // widthWrapContent and heightWrapContent are true for FILL_PARENT; widthDefined and
        // heightDefined are true for WRAP_CONTENT.
        final boolean widthWrapContent = params.width == ViewGroup.LayoutParams.FILL_PARENT;
        final boolean heightWrapContent = params.height == ViewGroup.LayoutParams.FILL_PARENT;
        final boolean widthDefined = params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        final boolean heightDefined = params.height == ViewGroup.LayoutParams.WRAP_CONTENT;
        // With both axes FILL_PARENT the default View measuring is used. Otherwise each axis takes
        // the spec size for FILL_PARENT, the movie's size (0 with no movie) for WRAP_CONTENT, and
        // the fixed layout value otherwise.
        if (widthWrapContent && heightWrapContent) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (movie != null) {
            requestLayout();
            setMeasuredDimension(
                    widthWrapContent ? MeasureSpec.getSize(widthMeasureSpec) : widthDefined ? movie.width()
                            : params.width,
                    heightWrapContent ? MeasureSpec.getSize(heightMeasureSpec) : heightDefined ? movie.height()
                            : params.height);
        } else {
            setMeasuredDimension(widthWrapContent ? MeasureSpec.getSize(widthMeasureSpec) : widthDefined ? 0
                    : params.width, heightWrapContent ? MeasureSpec.getSize(heightMeasureSpec) : heightDefined ? 0
                    : params.height);
        }
    }

    public void setResource(int resId) {
        InputStream in = getResources().openRawResource(resId);
        movie = Movie.decodeStream(in);
        refresh();

    }

    /**
     * Before calling, set the view's tag to the same URL: the result is delivered only while the
     * tag still equals this URL, so a response to an older request is dropped once the tag has
     * changed.
     */
    public void setResource(final String url) {
        s.execute(new Runnable() {
            private HttpURLConnection conn;
            private InputStream is;

            @Override
            public void run() {
                try {
                    // 创建url资源
                    URL myFileUrl = new URL(url);
                    // 建立http连接
                    conn = (HttpURLConnection) myFileUrl.openConnection();
                    // 设置超时间为10秒
                    conn.setConnectTimeout(10 * 1000);
                    // Connect and read are each capped at 10 seconds; a stalled server ends in the
                    // catch block and a what-2 message.
                    conn.setReadTimeout(10 * 1000);
                    // 设置请求类型为Get类型
                    conn.setRequestMethod("GET");
                    // 判断请求Url是否成功
                    if (conn.getResponseCode() == 200) {
                        is = conn.getInputStream();

                        // 获取输入流
                        byte[] gif = readStream(is);

                        if (getTag().equals(url)) {
                            handler.obtainMessage(1, gif).sendToTarget();
                        }

                    } else {
                        // A non-200 response is only logged; no message is sent to the handler.
                        LogUtil.d(conn.getResponseCode() + ":");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(2, null).sendToTarget();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        });

    }

    public void setResource(byte[] bs) {
        // Bytes that fail to decode leave movie null, replacing any earlier movie, and skip the
        // refresh.
        movie = Movie.decodeByteArray(bs, 0, bs.length);
        if (movie != null) {
            LogUtil.d("move width:" + movie.width());
            LogUtil.d("move height:" + movie.height());
            refresh();
        }

    }
}
