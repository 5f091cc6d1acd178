/*
 * Runs the scanning screen. It owns the camera, the preview surface, the finder overlay, the beep
 * and inactivity helpers, and the CaptureActivityHandler that drives decoding. onResume builds a
 * fresh CameraManager and opens the camera either at once, if the surface survived, or later from
 * surfaceCreated; onPause stops the handler and closes the camera. Decoded text comes back through
 * onDecoded and is parsed on an AsyncTask. It is then returned to a calling activity or shown in
 * QrFinderResultActivity.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.LogUtil;

import java.io.IOException;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public final class ZbarActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = ZbarActivity.class.getSimpleName();
    private CaptureActivityHandler handler;

    private SurfaceView surfaceView = null;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private Button statusView;
    private boolean statusTinted = false;

    private FinderView finderView;
    private CameraManager cameraManager;
    private Rect cropRect = null;
    private boolean hasSurface = false;

    /**
     * Looks up a resource ID by name and type in this app's own package through PackageManager. It
     * returns 0 if the package cannot be found, or, as getIdentifier does, if no such resource
     * exists.
     */
    public static int getResourceId(Context pContext, String pVariableName, String pResourcename) {

        PackageManager pm = pContext.getPackageManager();

        Resources res = null;
        try {
            String packageName = pContext.getApplicationContext().getPackageName();
            res = pm.getResourcesForApplication(packageName);
            return res.getIdentifier(pVariableName, pResourcename, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;

    }

    /**
     * Initialize the camera.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A surface callback arriving after the camera is already open would otherwise open it a
        // second time.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (handler == null) {
                // The handler is built only when it is null, which onResume ensures, so each
                // resume gets exactly one handler.
                handler = new CaptureActivityHandler(this, cameraManager, 768);
            }
            // This runs after openDriver, so the camera resolution is known when the finder square
            // is scaled into cropRect.
            initCropRect();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
    }

    /**
     * Both confirming and cancelling the dialog finish the activity, since scanning cannot go on
     * without a camera.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("二维码/条码扫描器");
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * 只让二维码 部分有效
     */
    private void initCropRect() {

        // The camera resolution's x is passed as the width and y as the height, so the finder
        // square is scaled from view pixels to camera pixels.
        int x = cameraManager.getCameraResolution().x;
        int y = cameraManager.getCameraResolution().y;
        cropRect = finderView.getScaledFramingRect(x, y);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The handler calls this on the main thread when a frame decodes; the bundle is not used here.
     */
    public void onDecoded(String qrStringData,
                          Bundle bundle) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        new DecodeResultTask().execute(qrStringData);
    }

    private class DecodeResultTask extends AsyncTask<String, Integer, Void> {
        private String resultText = "";
        private int codeType = -1; // 二维码类型 -1未知
        private final static String QRPRE = "|data=";
        @Override
        protected Void doInBackground(String... args) {
            // If "|data=" appears at index 6 or later, the characters from index 5 up to the
            // marker are parsed as the type code; resultText is everything after the marker. The
            // switch below only logs by type and does not change the result.
            String result = args[0];
            if (result != null && result.length() > 0) {
                int idx = result.indexOf(QRPRE);
                if (idx > QRPRE.length() - 1) {
                    codeType = Integer.parseInt(result.substring(QRPRE.length() - 1, idx));
                }
                resultText = result.substring(idx + QRPRE.length());
                switch (codeType) {
                    case 0:
                        Log.d(TAG, "未知   : " + resultText);
                        break;
                    case 10:
                        Log.d(TAG, "ISBN10图书查询  :   " + resultText);
                        break;
                    case 14:
                        Log.d(TAG, "ISBN13图书查询   : " + resultText);
                        break;
                    case 38:
                        Log.d(TAG, "条形码  " + resultText);
                        break;
                    case 64:
                        Log.d(TAG, "QR码二维码  :" + resultText);
                        break;
                    case 128:
                        Log.d(TAG, "128编码格式二维码:  " + resultText);
                        break;
                    default:
                        Log.d(TAG, "其他:   " + resultText);
                        break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Empty text is only logged, and the scanner stays open. When the scanner was started
            // for a result, the text is returned in the "result" extra and the scanner closes.
            // Otherwise QrFinderResultActivity is opened with the text, and the scanner stays in
            // the back stack.
            if (resultText == null || resultText.equals("")) {
                LogUtil.e("无法识别");
            } else if (getCallingActivity() != null) { // a scan asked for by a web page (QrcodeBuilder)
                setResult(RESULT_OK, new Intent().putExtra("result", resultText));
                finish();
            } else {
                Intent intent = new Intent(ZbarActivity.this, QrFinderResultActivity.class);
                intent.putExtra("result", resultText);
                startActivity(intent);
            }
        }
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void initViews() {
        ImageButton leftBtn = (ImageButton) this.findViewById(R.id.image_btn_left);
        if (leftBtn != null) {
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.qrcode_title);
        surfaceView = (SurfaceView) findViewById(io.vov.vitamio.R.id.surface_view);
        finderView = (FinderView) findViewById(R.id.finder_view);
    }

    /**
     * Returns null until the first successful initCamera2.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * OnCreate called when Activity is first started.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The isLandSpace extra selects landscape; if it is false or absent, the screen is locked
        // to portrait.
        boolean isLandSpace = getIntent().getBooleanExtra("isLandSpace", false);
        if (isLandSpace) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.ac_zbar_finder);
        initViews();

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The handler is shut down, which stops the preview and the decode thread, before the
        // camera driver is closed. It is then set to null so the next onResume builds a new one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        if (statusTinted) {
            statusView.setTextColor(Color.rgb(0xFA, 0xFA, 0xFF));
        }
        beepManager.close();
        cameraManager.closeDriver();
        // With no surface, the callback added in onResume is still registered, so it is removed to
        // stop a later surfaceCreated from opening the camera while the activity is paused.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("begin new cameraManger");
        // A new CameraManager is built on each resume, pairing with onPause, which closes the
        // previous one's driver.
        cameraManager = new CameraManager(getApplication());

        beepManager = new BeepManager(this);
        handler = null;

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // hasSurface stays true across a pause if the surface was not destroyed; then no
        // surfaceCreated will follow, so the camera is opened here.
        if (hasSurface) {
            System.out.println("surfaceCreated() won't be called，initCamera");

            initCamera2(surfaceHolder);
        } else {
            System.out.println("wait for surfaceCreated() to init Camera");
            surfaceHolder.addCallback(this);
        }
        inactivityTimer.onResume();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The flag keeps a repeated creation callback from opening the camera a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated rather than use a
        // holder whose surface is gone.
        hasSurface = false;
    }

}
