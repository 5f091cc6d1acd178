package com.valrivel.register.scanhelp;

import android.os.Handler;
import android.os.Message;

import com.obteria.macyandlarry.activity.qrcode.CameraManager;
import com.valrivel.register.activity.ScanActivity;

import java.nio.charset.Charset;

/**
 * Preview state of the card scanner. No barcode decoder is in this build: a preview frame of the camera stand-in
 * already holds the code's text (empty when nothing is seen, then it asks again), which goes to the activity as
 * "type=64|data=<text>", the form ScanActivity reads.
 */
public class ScanCaptureActivityHandler extends Handler {
    private static final int RESTART_AND_DECODE = 68;
    private static final int DECODE_REQUEST = 238;
    private static final long RETRY_DELAY_MS = 500L;

    private final ScanActivity activity;
    private final CameraManager cameraManager;
    private boolean running = true;

    public ScanCaptureActivityHandler(ScanActivity activity, CameraManager cameraManager, int decodeMode) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(this, DECODE_REQUEST);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case RESTART_AND_DECODE:
                cameraManager.requestPreviewFrame(this, DECODE_REQUEST);
                break;
            case DECODE_REQUEST:
                String text = message.obj == null ? "" : new String((byte[]) message.obj, Charset.forName("UTF-8"));
                if (text.length() > 0) {
                    activity.handleDecode("type=64|data=" + text, null);
                } else {
                    sendEmptyMessageDelayed(RESTART_AND_DECODE, RETRY_DELAY_MS);
                }
                break;
            default:
                break;
        }
    }

    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        removeMessages(RESTART_AND_DECODE);
        removeMessages(DECODE_REQUEST);
    }
}
