/*
 * Full-screen, portrait-locked capture screen built around JCameraView, started for a result
 * through start() with a mode and a request code. A photo is saved under /unxin/images/ and
 * returned with result 101 and "picPath". A recording has its first frame saved under
 * /unxin/video/ and is returned with result 102, carrying "picPath" for the frame and "videoPath"
 * for the video. A camera error returns 103. The left button finishes without setting a result, so
 * the caller receives the default RESULT_CANCELED. The camera view follows the activity lifecycle
 * through onPause and onResume.
 */
package com.obteria.macyandlarry.activity.messages;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;
import com.cjt2325.cameralibrary.storage.PhotoStorage;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;

/**
 * 短视频拍摄Activity
 */
public class SmallVideoActivity extends BaseActivity {

    /**
     * The video file is named after the user id; for example, id "u1" gives "u1.mp4". A new
     * recording for the same user therefore reuses the same name in the video folder.
     */
    private static final String VIDEO_EXTENSION = ".mp4";
    private JCameraView cameraView;
    private int mode;
    private User currentUser;

    /**
     * Callers read the outcome in onActivityResult, telling the cases apart by result codes 101,
     * 102 and 103.
     */
    public static void start(Activity activity, int mode, int requestCode) {
        Intent intent = new Intent(activity, SmallVideoActivity.class);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.act_small_video);
        // When the caller passes no mode, 259 is used, which also selects the longer tip text
        // below.
        mode = getIntent().getIntExtra("mode", 259);
        currentUser = ProcessUtil.getUser(this);
        cameraView = (JCameraView) findViewById(R.id.j_camera_view);
        // When there is no user, or the user id is empty, the name is null.
        String saveVideoName = currentUser == null || TextUtils.isEmpty(
                currentUser.getUserId()) ? null : currentUser.getUserId() + VIDEO_EXTENSION;
        cameraView.setSaveVideoName(saveVideoName);
        cameraView.setSaveVideoPath(AppConstants.EXTERNAL_STORAGE_ROOT + "/unxin/video/");
        cameraView.setFeatures(259);
        cameraView.setMediaQuality(1600000);
        cameraView.setFeatures(mode);
        // The tip depends only on whether mode equals 259; every other mode gets the shorter text.
        cameraView.setTip(mode == 259 ? "轻触拍照，长按摄像" : "轻触拍照");
        cameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {
                Intent intent = new Intent();
                // The intent carries no extras; the caller can only tell an error happened from
                // result code 103.
                setResult(103, intent);
                finish();
            }

            @Override
            public void AudioPermissionError() {
                Toast.makeText(getContext(), "给点录音权限可以?", Toast.LENGTH_SHORT).show();
            }
        });

        // 拍照或录像完成后的回调
        cameraView.setJCameraLisenter(new JCameraListener() {
            @Override
            public void captureSuccess(Bitmap bitmap) {
                //获取图片bitmap
                String fileName = currentUser != null && !TextUtils.isEmpty(
                        currentUser.getUserId()) ? "picture_" + System.currentTimeMillis() + "_" + currentUser.getUserId()
                        : "picture_" + System.currentTimeMillis();
                // The path returned by saveBitmapNamed is passed back to the caller as is.
                String picPath = PhotoStorage.saveBitmapNamed("/unxin/images/", fileName, bitmap);
                Intent intent = new Intent();
                intent.putExtra("picPath", picPath);
                setResult(101, intent);
                finish();
            }

            @Override
            public void recordSuccess(String url, Bitmap bitmap) {
                //获取视频路径
                String fileName = currentUser != null && !TextUtils.isEmpty(
                        currentUser.getUserId()) ? "firstFrame_" + System.currentTimeMillis() + "_" + currentUser.getUserId()
                        : "firstFrame_" + System.currentTimeMillis();
                // The first frame is saved beside the videos and returned as "picPath", so callers
                // can show a thumbnail next to "videoPath".
                String firstFrameUrl = PhotoStorage.saveBitmapNamed("/unxin/video/", fileName, bitmap);
                Intent intent = new Intent();
                intent.putExtra("picPath", firstFrameUrl);
                intent.putExtra("videoPath", url);
                setResult(102, intent);
                finish();
            }
        });
        cameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                // No result is set here, so the caller sees RESULT_CANCELED with no data.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera view is paused and resumed together with the activity.
        cameraView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 19 and later, immersive sticky mode hides both the status and navigation bars. On
        // older versions only the fullscreen flag is applied, so the navigation bar stays visible.
        if (Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
