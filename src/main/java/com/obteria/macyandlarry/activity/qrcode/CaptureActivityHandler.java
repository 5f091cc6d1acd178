/*
 * Drives the scan loop on the main thread. It starts a decoding thread, asks the camera for a
 * preview frame addressed to that thread's handler, and reacts to the codes posted back here. The
 * state field moves from SUCCESS to PREVIEW when a frame is requested, back to SUCCESS after a
 * decode succeeds, and to DONE on shutdown. ZbarActivity creates one instance once the camera
 * driver is open, and calls quitSynchronously before closing the camera.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
public class CaptureActivityHandler extends Handler {

    private final ZbarActivity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;
    private static final int DECODE_SUCCEEDED = 34;
    private static final int RETURN_SCAN_RESULT = 85;
    private static final int QUIT = 51;
    private static final int RESTART_PREVIEW = 17;
    private static final int RESTART_AND_DECODE = 68;
    /**
     * 解码
     */
    private static final int DECODE_REQUEST = 238;
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    public CaptureActivityHandler(ZbarActivity activity,
                                  CameraManager cameraManager, int decodeMode) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeMode);
        decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its state check and
        // request the first frame.
        state = State.SUCCESS;

        // Start ourselves capturing previews and decoding.
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case RETURN_SCAN_RESULT:
                activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
                activity.finish();
                break;
            case RESTART_PREVIEW:
                state = State.PREVIEW;
                cameraManager.requestPreviewFrame(decodeThread.getHandler(),
                        DECODE_REQUEST);
                break;
            case RESTART_AND_DECODE:
                restartPreviewAndDecode();
                break;
            // Setting SUCCESS lets a later RESTART_AND_DECODE request a new frame; the decoded
            // text arrives in obj and is handed to the activity.
            case DECODE_SUCCEEDED:
                state = State.SUCCESS;
                Bundle bundle = message.getData();
                activity.onDecoded((String) message.obj, bundle);
                break;
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        Message quit = Message.obtain(decodeThread.getHandler(), QUIT);
        quit.sendToTarget();
        try {
            // Waits at most 500 ms for the decode thread to stop; a timeout or an interrupt simply
            // falls through to the cleanup below.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(RESTART_PREVIEW);

    }

    /**
     * Requests a frame only from SUCCESS, so a repeat call while a frame is pending does nothing,
     * and so does any call after quitSynchronously has set DONE.
     */
    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(),
                    DECODE_REQUEST);
        }
    }

}
