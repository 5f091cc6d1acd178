/*
 * Runs the scan screen's decode loop on the thread this handler is bound to. The constructor
 * starts the camera preview and asks for one preview frame, delivered back here as a
 * DECODE_REQUEST message. Each frame is passed to DecodeThread.decode: a found code goes to
 * ScanActivity.handleDecode and the loop stops, while no code asks for the next frame after
 * RETRY_DELAY_MS. quitSynchronously ends the loop.
 */
package com.valrivel.register.scanhelp;

import android.os.Handler;
import android.os.Message;

import com.obteria.macyandlarry.activity.qrcode.CameraManager;
import com.obteria.macyandlarry.activity.qrcode.DecodeThread;
import com.valrivel.register.activity.ScanActivity;

/**
 * Preview state of the card scanner: each preview frame is read as the scanner's DecodeThread reads it; a code
 * goes to the activity as "type=N|data=<text>", the form ScanActivity reads; none seen, it asks again.
 */
public class ScanCaptureActivityHandler extends Handler {
    private static final int RESTART_AND_DECODE = 68;
    private static final int DECODE_REQUEST = 238;
    private static final long RETRY_DELAY_MS = 500L;

    private final ScanActivity activity;
    private final CameraManager cameraManager;
    /**
     * Set false only by quitSynchronously, after which handleMessage ignores every message,
     * including ones already queued.
     */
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
                // The frame's bytes arrive in obj, and the two ints the camera manager placed in
                // arg1 and arg2 are passed on unchanged; a null result means no code was read from
                // this frame.
                String code = DecodeThread.decode((byte[]) message.obj, message.arg1, message.arg2);
                if (code != null) {
                    activity.handleDecode(code, null);
                } else {
                    // A miss waits 500 ms before RESTART_AND_DECODE requests the next frame, so
                    // frames are not decoded back to back; a hit requests nothing more.
                    sendEmptyMessageDelayed(RESTART_AND_DECODE, RETRY_DELAY_MS);
                }
                break;
            default:
                break;
        }
    }

    public void quitSynchronously() {
        // The flag is cleared before stopping the preview and dropping both queued kinds of
        // message, so nothing already in flight restarts the loop.
        running = false;
        cameraManager.stopPreview();
        removeMessages(RESTART_AND_DECODE);
        removeMessages(DECODE_REQUEST);
    }
}
