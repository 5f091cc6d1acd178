/*
 * Lets the user pick a photo and send it to the connected device, playing a rocket animation for
 * each send. On creation it checks for Wi-Fi or a hotspot and then connects through
 * UPNPManagerUtil. The picker dialog opens at once if already connected, or after a successful
 * connection event otherwise. PicChooseManager hands the chosen path back through
 * photoPickListener, which displays and uploads it and then reopens the picker. Connection events
 * arrive over EventBus between onStart and onStop, and losing Wi-Fi, the hotspot or the device
 * stops UPNP and closes the activity.
 */
package com.obteria.macyandlarry.activity.cloudfolder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.DeviceEntity;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.NetState;
import com.obteria.macyandlarry.util.PicChooseManager;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.UPNPManagerUtil;
import com.obteria.macyandlarry.util.WifiHostBiz;
import com.obteria.macyandlarry.widget.LoadCallback;
import com.valrivel.qrcode.R;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoSharedActivity extends BaseActivity implements View.OnClickListener {
    private ImageView contentImage;
    private Button uploadButton;
    private Button cancelButton;

    private PicChooseManager picChooseManager;
    private String photoPath;
    /**
     * Starts true, so the upload button opens the picker until a photo has been chosen. It is set
     * false when a photo is picked and true again when the rocket animation ends.
     */
    private boolean photoUploaded = true;
    /**
     * True between onPause and onResume, so a connection success that arrives in the background
     * does not open the picker.
     */
    private boolean paused = false;
    /**
     * Fires 15 seconds after a device search starts unless event 2 cancels it first.
     */
    private Timer searchTimer;

    private WifiHostBiz wifiHostBiz;
    private Context context;
    /**
     * Message 0 comes from the search timer. The alert either retries connectDevice or, if
     * declined, closes the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismissProgressDialog2();
                    showAlertDialog("提醒", "无法连接教学机，请检查教学机是否开启!是否重试？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            connectDevice();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            closeActivity();
                        }
                    }, null);
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The chosen photo path arrives as onError's msg argument; it is stored, shown scaled and
     * uploaded straight away. onFinish closes the activity.
     */
    LoadCallback photoPickListener = new LoadCallback() {

        @Override
        public void onError(String msg) {
            LogUtil.i(FileUtil.getFileName(msg));
            uploadButton.setText("上传");
            photoUploaded = false;
            photoPath = msg;
            showPhoto(msg);
            uploadSelectedPhoto();
        }

        @Override
        public void onFinish() {
            closeActivity();
        }
    };

    /**
     * Decodes a reduced bitmap bounded by the screen width and height rather than the full image.
     */
    private Bitmap loadSmallBitmap(String url) {
        return PictureUtil.getSmallBitmap(url, screenWidth, screenHeight);
    }

    private void loadExtras() {
        getIntent().getExtras();
    }

    private void showPhoto(String path) {
        contentImage.setImageBitmap(loadSmallBitmap(path));
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title)).setText("照片共享");
        super.initTitleBar();
        contentImage = (ImageView) findViewById(com.ecom.jiaxiaoxinshi.R.id.iv_content);
        uploadButton = (Button) findViewById(com.ecom.jiaxiaoxinshi.R.id.btn_upload);
        cancelButton = (Button) findViewById(com.ecom.jiaxiaoxinshi.R.id.btn_cancel);
        uploadButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Sends the stored path, plays the animation and reopens the picker so another photo can be
     * chosen right away.
     */
    private void uploadSelectedPhoto() {
        UPNPManagerUtil.getIntance().uploadPhoto(photoPath);
        startRocketAnimation();
        picChooseManager.showSelectDialog();
    }

    private void startRocketAnimation() {
        // The animation starts 150 ms later on the main thread, and its listener marks the photo
        // as uploaded when it ends.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                View rocket = findViewById(com.ecom.jiaxiaoxinshi.R.id.rocket);
                Animation rocketAnim = AnimationUtils.loadAnimation(getApplicationContext(), com.ecom.jiaxiaoxinshi.R.anim.rocket);
                rocketAnim.setAnimationListener(new RocketAnimationListener(rocket));
                rocket.startAnimation(rocketAnim);
            }
        }, 150);
    }

    /**
     * Used when the connection is lost: shows the mapped message, stops UPNP and finishes the
     * activity.
     */
    private synchronized void handleServerError(int type) {
        String msg = getResources().getString(UPNPManagerUtil.getErrorByType(type));
        LogUtil.e("server disconnect reason: " + msg);
        showToast(msg);
        UPNPManagerUtil.getIntance().stop();
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Returns true only when no connection existed and an attempt was started; onCreate opens the
     * picker at once on false. When initConnect returns false, a non-cancellable search dialog
     * stays up until event 2 arrives or the 15-second timer fires.
     */
    private boolean connectDevice() {
        boolean connecting = false;
        if (!UPNPManagerUtil.getIntance().isConnected()) {
            connecting = true;
            boolean connected = UPNPManagerUtil.getIntance().initConnect(context);
            dismissAlertDialog();
            dismissProgressDialog2();
            if (!connected) {
                showProgressDialog6("提示", "正在查找设备...", null).setCancelable(false);

                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UPNPManagerUtil.getIntance().stop();
                        handler.sendEmptyMessage(0);
                    }
                }, 15000);
            }
        }

        return connecting;
    }

    @Override
    protected void onWifiApStateChanged(int state) {
        // State 0 counts as a loss only when the hotspot is also reported disabled.
        if (state == 0 && !wifiHostBiz.isWifiApEnabled())
            handleServerError(0);
    }

    @Override
    protected void onWifiStateChanged(boolean connected) {
        // Closes the screen only if the reported disconnect is confirmed by there being no current
        // Wi-Fi connection.
        if (!connected && !NetState.getInstance().isWifiConnected(context))
            handleServerError(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the picker can deliver the chosen photo to photoPickListener.
        if (picChooseManager != null)
            picChooseManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.ecom.jiaxiaoxinshi.R.id.btn_upload:
                // A picked photo whose animation has not finished is sent again; otherwise the
                // button opens the picker.
                if (!photoUploaded) {
                    uploadSelectedPhoto();
                } else {
                    picChooseManager.showSelectDialog();
                }
                break;
            case com.ecom.jiaxiaoxinshi.R.id.btn_cancel:
                closeActivity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.ecom.jiaxiaoxinshi.R.layout.activity_photo_shared);

        context = this;
        picChooseManager = new PicChooseManager(this, photoPickListener);

        loadExtras();
        initViews();

        wifiHostBiz = new WifiHostBiz(context);

        // Without Wi-Fi or a hotspot the activity closes at once.
        if (NetState.getInstance().isWifiConnected(context) || wifiHostBiz.isWifiApEnabled()) {
            if (!connectDevice()) {
                picChooseManager.showSelectDialog();
            }
        } else {
            showToast("请检查WIFI是否打开！");
            closeActivity();
        }

    }

    @Override
    protected void onDestroy() {
        // Stops a pending search and drops any queued message 0, so the retry alert is not shown
        // after destruction.
        if (searchTimer != null)
            searchTimer.cancel();
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Accepts any posted object but handles only PCEventEntity. A failed type 5 and type 8 close
     * the activity. Type 2 cancels the search and selects a server unless already connected. Type
     * 3 acts only on the connected uuid and shows the device list or closes.
     */
    public void onEventMainThread(Object object) {
        if (object == null || !(object instanceof PCEventEntity))
            return;

        PCEventEntity event = (PCEventEntity) object;
        switch (event.getType()) {
            case 5:
                if (event.getCode() == 0) {
                    showToast("连接成功！");
                    UPNPManagerUtil.getIntance().setConnected(true);
                    if (!paused)
                        picChooseManager.showSelectDialog();
                } else {
                    UPNPManagerUtil.getIntance().setConnected(false);
                    showToast(event.getMessage());
                    closeActivity();
                }
                break;
            case 8:
                handleServerError(1);
                break;
            case 2:
                dismissProgressDialog2();
                dismissAlertDialog();
                if (searchTimer != null)
                    searchTimer.cancel();
                if (UPNPManagerUtil.getIntance().isConnected()) return;
                DeviceEntity deviceEntity = (DeviceEntity) event.getData();
                LogUtil.i("found server: " + deviceEntity.uuid);
                UPNPManagerUtil.getIntance().selectServer(context, null);
                break;
            case 3:
                String uuid = (String) event.getData();
                if (!uuid.equals(UPNPManagerUtil.getIntance().getConnectedUUID()))
                    break;

                UPNPManagerUtil.getIntance().setConnected(false);

                List<DeviceEntity> deviceList = UPNPManagerUtil.getIntance().getDevicetList();
                if (deviceList != null && deviceList.size() != 0) {
                    UPNPManagerUtil.getIntance().showServerList(context, deviceList);
                } else {
                    handleServerError(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (picChooseManager != null)
            picChooseManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the rocket view while the animation runs and hides it at the end, where the success
     * toast, the button label change and photoUploaded are also set.
     */
    public class RocketAnimationListener implements Animation.AnimationListener {
        private View rocketView;

        public RocketAnimationListener(View rocketView) {
            this.rocketView = rocketView;
        }

        public void setRocketView(View rocketView) {
            this.rocketView = rocketView;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (rocketView != null)
                rocketView.setVisibility(View.GONE);
            showToast("上传成功");
            uploadButton.setText("打开");
            photoUploaded = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (rocketView != null)
                rocketView.setVisibility(View.VISIBLE);
        }
    }

}
