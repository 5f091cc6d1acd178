/*
 * Lets the user pick a photo from the gallery or take one with the camera, after a runtime
 * permission check. The photo then goes to the system crop activity, and the cropped file's
 * absolute path is returned as the "filename" extra of the result. exitbutton0 and exitbutton1
 * start the gallery and camera paths, each permission callback launches the matching intent, and
 * onActivityResult chains the results: a capture or pick leads to a crop, and a finished crop with
 * a non-empty output file sets RESULT_OK and finishes. imageFile and imageUri are shared between
 * launching and result handling. Any touch that reaches the activity closes it.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.util.DensityUtil;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.permission.RxPermissions;

import java.io.File;

import rx.functions.Action1;

/**
 * 弹出窗体的实现：从相册选取或拍照，并裁剪图片
 *
 */

public class ExitFromSettings extends BaseActivity {

    /**
     * When this boolean extra is true, cropSize becomes -1, and startCrop then leaves out output
     * size and aspect ratio.
     */
    public static final String EXTRA_CROP_SIZE = "extra_crop_size";
    private static final float DEFAULT_CROP_DP = 50.0f;
    private LinearLayout exitLayout;
    /**
     * Edge length in pixels of the cropped square; without the extra it is 50 dp converted to px.
     */
    private int cropSize;
    private File imageFile;// 拍照及裁剪输出文件

    /**
     * Crop source: the camera output URI (a FileProvider URI on Android 7+) or the content URI of
     * the gallery item.
     */
    private Uri imageUri;

    /**
     * File URI of the crop output; the crop activity writes the result into imageFile through it.
     */
    private Uri cropUri;

    private String getPathFromUri(Uri originalUri, Intent data) {
        String uri = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
        // Returns null after showing a dialog when the query yields no row; moveToFirst then
        // rewinds to the first row before reading the path column.
        if (!cursor.moveToNext()) {
            DialogUtil.showDialog(getContext(), "暂不支持!");
            return null;
        }
        cursor.moveToFirst();
        uri = cursor.getString(cursor.getColumnIndex(proj[0]));
        cursor.close();
        LogUtil.i("picturePath:" + uri);
        return uri;
    }

    /**
     * mWidth and mHeight are applied only when cropSize is not -1; with -1 the user crops freely.
     * "return-data" false makes the crop write to outFile instead of returning a bitmap in the
     * result.
     */
    private void startCrop(Uri srcFile, Uri outFile, int mWidth, int mHeight, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcFile, "image/*");

        intent.putExtra("crop", "true");
        if (cropSize != -1) {
            intent.putExtra("outputX", mWidth);
            intent.putExtra("outputY", mHeight);
            intent.putExtra("aspectX", 100);
            intent.putExtra("aspectY", 100);
        }
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outFile);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        // On Android 7+ the source may be a FileProvider content URI, so read access is granted to
        // the crop activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * 相册
     */
    private void requestGalleryPermission() {
        RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
        rxPermissions.request(PermissionConfig.READ_STORAGE_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // A true result opens the gallery; any other result only shows the refusal
                        // message.
                        if (aBoolean == true) {
                            LogUtil.d("所有权限允许");
                            pickImageFromGallery();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showMessage(R.string.permission_store_refuse_for_set_header);
                        }
                    }
                });
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result data carries the URI of the chosen image.
        startActivityForResult(intent, 2);
    }

    /**
     * 拍照
     */
    private void requestCameraPermission() {
        RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
        rxPermissions.request(PermissionConfig.CAMERA_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean == true) {
                            LogUtil.d("所有权限允许");
                            captureImage();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showMessage(R.string.permission_camara_refuse_for_set_header);
                        }
                    }
                });
    }

    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The timestamped name gives each capture a new file, which the camera fills through
        // imageUri.
        imageFile = FileUtil.createFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(ExitFromSettings.this, getPackageName() + ".provider", imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, 1);
    }

    public void exitbutton0(View view) {
        requestGalleryPermission();
    }

    public void exitbutton1(View view) {
        requestCameraPermission();
    }

    // 请求码：1 拍照，2 相册，3 拍照后裁剪，4 相册选取后裁剪
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A missing or empty file means the camera wrote nothing, so no crop is started.
            if (imageFile == null || imageFile.length() <= 0) {
                return;
            }
            // imageFile now becomes the crop output file, while imageUri still points at the
            // captured photo used as the crop source.
            imageFile = FileUtil.createFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
            cropUri = Uri.fromFile(imageFile);

            startCrop(imageUri, cropUri, cropSize, cropSize, 3);
        } else if (requestCode == 2 && resultCode == RESULT_OK && null != data) {
            // The picked item's URI replaces imageUri as the crop source.
            imageUri = data.getData();
            if (imageUri == null) {
                showMessage("照片保存失败");
                return;
            }
            imageFile = FileUtil.createFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
            cropUri = Uri.fromFile(imageFile);
            startCrop(imageUri, cropUri, cropSize, cropSize, 4);
            return;
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // If the crop output is empty, this branch shows no message and the screen stays open.
            if (imageFile != null && imageFile.length() > 0) {
                Intent intent = new Intent(this, ChatDetailActivity.class);
                // The intent only carries the "filename" extra back to the caller through
                // setResult.
                setResult(RESULT_OK, intent.putExtra("filename", imageFile.getAbsolutePath()));
                finish();
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            if (imageFile != null && imageFile.length() > 0) {
                Intent intent = new Intent(this, ChatDetailActivity.class);
                setResult(RESULT_OK, intent.putExtra("filename", imageFile.getAbsolutePath()));
                finish();
            } else {
                showMessage("照片保存失败");
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exit_dialog_from_settings);


        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_CROP_SIZE)) {
            // A present but false extra leaves cropSize unchanged; only true switches to free
            // cropping.
            if (extras.getBoolean(EXTRA_CROP_SIZE)) {
                cropSize = -1;
            }
        } else {
            cropSize = DensityUtil.dip2px(this, DEFAULT_CROP_DP);
        }


        exitLayout = (LinearLayout) this.findViewById(R.id.exit_layout2);

        // Taps inside the panel are consumed here and show a hint that closing works by tapping
        // outside the window.
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！",
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Activity.onTouchEvent receives only touches no view consumed, so a tap outside the panel
        // closes the screen.
        finish();
        return true;
    }

}
