/*
 * Plays the role of the scanner's camera without opening a device: openDriver and startPreview
 * only set flags. While previewing, requestPreviewFrame builds an NV21 frame and posts it to the
 * given handler. The frame is the screen size turned to landscape and shows the image file named
 * by the uxin.camera.image property, scaled to fit and centred on grey. Frames flow only after
 * openDriver and then startPreview; closeDriver or stopPreview stops them.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.app.Application;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The scanner's camera. The camera is a device: this stand-in opens none. What is before it is the
 * image file that a run or test names in the system property {@code uxin.camera.image}: each preview
 * frame (NV21, as a camera gives it) shows that image scaled into the frame on a grey ground; no
 * property or no readable file gives plain grey frames.
 */
public class CameraManager {
    public static final String IMAGE_PROPERTY = "uxin.camera.image";

    private final Point screenResolution;
    private boolean open;
    private boolean previewing;

    public CameraManager(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * A null holder fails as a camera that can't open would; any other holder marks the driver
     * open without being used.
     */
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

    /**
     * Ignored until openDriver has succeeded, so requestPreviewFrame stays silent before that.
     */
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
        // E.g. a 1080x1920 portrait screen gives 1920x1080.
        return new Point(Math.max(screenResolution.x, screenResolution.y),
                Math.min(screenResolution.x, screenResolution.y));
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * Sends the next preview frame to handler as message what (obj = the NV21 bytes, arg1/arg2 =
     * width and height); nothing while the preview is stopped.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (handler == null || !previewing) {
            return;
        }
        Point size = getCameraResolution();
        // Each request sends exactly one frame; the receiver must ask again for the next.
        handler.obtainMessage(what, size.x, size.y, frame(size.x, size.y)).sendToTarget();
    }

    private static byte[] frame(int width, int height) {
        // A one-byte-per-pixel grey image, so its raster is exactly the width*height luma plane
        // that NV21 begins with.
        BufferedImage view = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = view.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        try {
            // The file is read again for every frame, so a changed property takes effect on the
            // next request; a missing or unreadable file throws IOException and leaves the grey
            // frame.
            BufferedImage image = ImageIO.read(new File(System.getProperty(IMAGE_PROPERTY, "")));
            if (image != null) {
                // Fits inside the frame keeping aspect ratio: a 400x300 image in 1920x1080 scales
                // by min(4.8, 3.6) = 3.6 to 1440x1080 and is placed at x 240, y 0.
                double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
                int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
                g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
            }
        } catch (IOException e) {
            // nothing before the camera
        }
        g.dispose();
        // Copying to 1.5 times the luma size adds room for the interleaved chroma plane; for
        // 1920x1080 that is 2,073,600 luma bytes in a 3,110,400-byte array.
        byte[] nv21 = Arrays.copyOf(((DataBufferByte) view.getRaster().getDataBuffer()).getData(), width * height * 3 / 2);
        // 128 is neutral chroma, so the frame has no colour and only the luma carries the picture.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
