package com.obteria.macyandlarry.activity.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames off the main thread and reports to the scanner's handler: a code found
 * as message 34 with "type=64|data=&lt;text&gt;" (64 = QR code), none found as message 17 (ask for the
 * next frame). Decoding is a stand-in: a CameraManager frame carries its code's text.
 */
public class DecodeThread extends Thread {
    private static final int DECODE = 238;
    private static final int QUIT = 51;
    private static final int DECODE_SUCCEEDED = 34;
    private static final int RESTART_PREVIEW = 17;
    private static final long RETRY_DELAY_MS = 500;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final ZbarActivity activity;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /** @param decodeMode the symbol types to look for; the stand-in finds QR codes only */
    public DecodeThread(ZbarActivity activity, int decodeMode) {
        this.activity = activity;
    }

    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj);
                } else if (message.what == QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] frame) {
        Handler scanner = activity.getHandler();
        if (scanner == null) {
            // the first frame can come before the scanner has stored its handler
            handler.sendMessageDelayed(handler.obtainMessage(DECODE, frame), 100);
            return;
        }
        String text = frame == null ? "" : new String(frame, UTF_8);
        if (text.length() > 0) {
            scanner.obtainMessage(DECODE_SUCCEEDED, "type=64|data=" + text).sendToTarget();
        } else {
            scanner.sendEmptyMessageDelayed(RESTART_PREVIEW, RETRY_DELAY_MS);
        }
    }
}
