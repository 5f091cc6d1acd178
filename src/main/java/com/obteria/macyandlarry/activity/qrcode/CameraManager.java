package com.obteria.macyandlarry.activity.qrcode;

import android.app.Application;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The scanner's camera. The camera is a device: this stand-in opens none. Its preview frames carry
 * the text of the code placed before it, which a run or test gives as the system property
 * {@code uxin.camera.code} (no property: frames with no code).
 */
public class CameraManager {
    public static final String CODE_PROPERTY = "uxin.camera.code";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Point screenResolution;
    private boolean open;
    private boolean previewing;

    public CameraManager(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no preview surface");
        }
        open = true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void closeDriver() {
        previewing = false;
        open = false;
    }

    public synchronized void startPreview() {
        if (open) {
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    /** The preview size; the stand-in previews at screen size in landscape. */
    public Point getCameraResolution() {
        return new Point(Math.max(screenResolution.x, screenResolution.y),
                Math.min(screenResolution.x, screenResolution.y));
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * Sends the next preview frame to handler as message what (obj = frame bytes, arg1/arg2 = width
     * and height); nothing while the preview is stopped.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (handler == null || !previewing) {
            return;
        }
        String code = System.getProperty(CODE_PROPERTY, "");
        Point size = getCameraResolution();
        handler.obtainMessage(what, size.x, size.y, code.getBytes(UTF_8)).sendToTarget();
    }
}
