/*
 * Runs a looper thread that decodes frames and answers the scanner. The scanner gets this thread's
 * Handler, waiting until run has created it, and posts DECODE messages carrying an NV21 frame with
 * width and height in arg1 and arg2. Each frame is decoded with ZXing: a hit goes to the scanner
 * as DECODE_SUCCEEDED, a miss asks it for a new frame after half a second, and QUIT ends the loop.
 * The static decode can also be called directly on any frame.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames off the main thread and reports to the scanner's handler: a code found
 * as message 34 with "type=64|data=&lt;text&gt;" (64 = QR code, 128 = Code 128, 0 other), none found as
 * message 17 (ask for the next frame). The app's own decoder (ZBar) is native and can't run here: the
 * frames are read with ZXing.
 */
public class DecodeThread extends Thread {
    private static final int DECODE = 238;
    private static final int QUIT = 51;
    private static final int DECODE_SUCCEEDED = 34;
    private static final int RESTART_PREVIEW = 17;
    private static final long RETRY_DELAY_MS = 500;

    private final ZbarActivity activity;
    /**
     * Counted down once run has created the handler, so getHandler never returns the field before
     * it is set.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /** @param decodeMode the symbol types to look for; the stand-in finds QR codes only */
    public DecodeThread(ZbarActivity activity, int decodeMode) {
        this.activity = activity;
    }

    public Handler getHandler() {
        try {
            // If the waiting thread is interrupted, its flag is restored and the handler returned
            // may still be null.
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // The handler is built after Looper.prepare so that it binds to this thread's looper
        // rather than the caller's.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode(message);
                } else if (message.what == QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        // Blocks here, handling messages, until QUIT calls quit on this looper.
        Looper.loop();
    }

    private void decode(Message frame) {
        Handler scanner = activity.getHandler();
        if (scanner == null) {
            // the first frame can come before the scanner has stored its handler
            handler.sendMessageDelayed(handler.obtainMessage(DECODE, frame.arg1, frame.arg2, frame.obj), 100);
            return;
        }
        String code = decode((byte[]) frame.obj, frame.arg1, frame.arg2);
        if (code != null) {
            scanner.obtainMessage(DECODE_SUCCEEDED, code).sendToTarget();
        } else {
            // A miss waits 500 ms before asking for a new frame, so attempts are at least half a
            // second apart.
            scanner.sendEmptyMessageDelayed(RESTART_PREVIEW, RETRY_DELAY_MS);
        }
    }

    /** The code in an NV21 frame as "type=N|data=&lt;text&gt;", or null when none is seen. */
    public static String decode(byte[] frame, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Text in codes is read as UTF-8.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))), hints);
            // E.g. a QR code reading hello gives "type=64|data=hello"; Code 128 gives type=128 and
            // any other format type=0.
            int type = r.getBarcodeFormat() == BarcodeFormat.QR_CODE ? 64 : r.getBarcodeFormat() == BarcodeFormat.CODE_128 ? 128 : 0;
            return "type=" + type + "|data=" + r.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
