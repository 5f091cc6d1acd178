/*
 * Lets the user pick a photo from the camera or gallery, or a video, through a source dialog, and
 * reports the resulting file path to a LoadCallback. showSelectDialog builds the dialog, and each
 * choice first requests runtime permissions with RxPermissions and then starts an activity for a
 * result with its own request code. The host activity must forward its onActivityResult here,
 * where the request code selects the handler that resolves a file path into imagePaths and a Uri.
 * imagePaths and cameraUri carry state from starting the camera to handling its result, so only
 * one request should be in flight at a time.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.widget.LoadCallback;
import com.obteria.macyandlarry.widget.PicSourceDialog;
import com.obteria.macyandlarry.widget.PicSourceListener;
import com.valrivel.common.permission.RxPermissions;

import java.io.File;

import rx.functions.Action1;

/**
 * @Title: 相机相册
 */
public class PicChooseManager {
    private static final int FILECHOOSER_RESULTCODE = 100;
    /**
     * Request codes derive from the base: camera 101, gallery 102, video 1807; onActivityResult
     * matches on these.
     */
    private static final int REQ_CAMERA = FILECHOOSER_RESULTCODE + 1;
    private static final int REQ_CHOOSE = FILECHOOSER_RESULTCODE + 2;
    private static final int REQ_OPEN_VIDEO = FILECHOOSER_RESULTCODE + 1707;

    /**
     * Path of compress.jpg under the app root directory, set by showSelectDialog and deleted
     * before each gallery pick.
     */
    private String compressPath;
    private Context mCtx;
    /**
     * Holds the last chosen or captured file path; this is what the callback receives on success.
     */
    private String imagePaths;
    private PicSourceDialog mPicSwitchdialog = null;

    private Uri cameraUri;
    private LoadCallback mListener;


    public PicChooseManager(Context ctx, LoadCallback listener) {
        this.mCtx = ctx;
        this.mListener = listener;
    }


    /**
     * Registers the file with the MediaStore as a JPEG so it appears in the gallery.
     */
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mCtx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private Uri afterChosePic(Intent data) {
        if (data == null) return null;
        Uri uri = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Queries the picked content URI for its file path column; a null cursor or a missing
            // column throws, which is caught below and yields null.
            Cursor cursor = ((Activity) mCtx).managedQuery(data.getData(), proj, null,
                    null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToNext()) {
                // On a fresh cursor moveToNext lands on the first row, so moveToFirst keeps that
                // same row; an empty result takes the failure branch instead.
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                if (path != null && isPicPath(path)) {
                    imagePaths = path;
                    File file = new File(path);
                    // From Android N a FileProvider content URI is built with the authority
                    // package name plus ".provider"; older versions use a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                } else {
                    showToast(R.string.tips_invalid_photo);
                    return null;
                }
            } else {
                showToast(R.string.tips_upload_photo_failure);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Same steps as afterChosePic, but only mp4 and 3gp paths are accepted, and the video path is
     * stored in imagePaths.
     */
    private Uri afterChoseVideo(Intent data) {
        if (data == null) return null;
        Uri uri = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = ((Activity) mCtx).managedQuery(data.getData(), proj, null,
                    null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            if (cursor.moveToNext()) {
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                if (path != null && isVideoPath(path)) {
                    imagePaths = path;
                    File file = new File(path);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }

                } else {
                    showToast(R.string.tips_invalid_video);
                    return null;
                }
            } else {
                showToast(R.string.tips_upload_video_failure);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Relies on imagePaths still holding the path chosen by openCarcme when the camera was
     * launched.
     */
    private void afterOpenCamera() {
        File f = new File(imagePaths);
        addImageGallery(f);
    }

    private void chosePic() {
        FileUtil.deleteFile(compressPath);
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) mCtx).startActivityForResult(intent, REQ_CHOOSE);
    }

    private boolean isPicPath(String path) {
        // Takes the text from the last dot onward and lowercases it: "/a/b.JPG" gives ".jpg",
        // which matches. A path with no dot makes substring throw; the callers catch that, and the
        // result is null.
        String imgEnd = path.substring(path.lastIndexOf("."), path.length()).toLowerCase();

        if (imgEnd.endsWith("png") || imgEnd.endsWith("jpg") || imgEnd.endsWith("jpeg")) {
            return true;
        }

        return false;
    }

    private boolean isVideoPath(String path) {
        String imgEnd = path.substring(path.lastIndexOf("."), path.length()).toLowerCase();

        if (imgEnd.endsWith("mp4") || imgEnd.endsWith("3gp")) {
            return true;
        }

        return false;
    }

    private void openCarcme() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 创建一个文件夹路径
        imagePaths = Environment.getExternalStorageDirectory().getPath() + AppConstants.IMAGE_DIR
                + System.currentTimeMillis() + ".jpg";
        File out = new File(imagePaths);
        // Creates missing parent directories, or removes a leftover file of the same name so the
        // camera writes a fresh one.
        if (!out.exists()) {
            out.getParentFile().mkdirs();
        } else if (out.exists()) {
            out.delete();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", out);
        } else {
            cameraUri = Uri.fromFile(out);
        }
        // The camera app writes the full image to this URI rather than returning it in the result
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

        ((Activity) mCtx).startActivityForResult(intent, REQ_CAMERA);
    }

    //拍照权限申请
    private void processCamera() {
        // Opens the camera only when every requested permission is granted; otherwise it shows a
        // refusal toast.
        RxPermissions.getInstance(mCtx).request(PermissionConfig.CAMERA_PERMISSIONS).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (aBoolean) {//同意所有权限回调
                    LogUtil.d("所有权限允许");
                    openCarcme();
                } else {
                    LogUtil.e("部分权限拒绝");
                    showToast(R.string.permission_camara_refuse_for_pick);
                }
            }
        });
    }

    //相册权限申请
    private void processPhotos() {
        RxPermissions.getInstance(mCtx).request(PermissionConfig.READ_STORAGE_PERMISSIONS).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (aBoolean) {//同意所有权限回调
                    LogUtil.d("所有权限允许");
                    chosePic();
                } else {
                    LogUtil.e("部分权限拒绝");
                    showToast(R.string.permission_store_refuse_for_pick);
                }
            }
        });
    }


    //视频权限申请
    private void processVideo() {
        RxPermissions.getInstance(mCtx).request(PermissionConfig.CAMERA_PERMISSIONS).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (aBoolean) {//同意所有权限回调

                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            "video/*");

                    ((Activity) mCtx).startActivityForResult(intent, REQ_OPEN_VIDEO);
                } else {
                    showToast(R.string.permission_camara_refuse_for_pick);
                }
            }
        });
    }



    private void showToast(int resId) {
        Toast.makeText(mCtx, resId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String resId) {
        Toast.makeText(mCtx, resId, Toast.LENGTH_SHORT).show();
    }

    public final boolean checkSDcard() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean flag = Environment.getExternalStorageState().equals("mounted");
        if (!flag) {
            showToast("请插入手机存储卡再使用本功能");
        }

        return flag;
    }

    //设置activity结果
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result is handled; any other result code goes straight to onFinish.
        if (Activity.RESULT_OK == resultCode) {
            Uri uri = null;
            if (requestCode == REQ_CAMERA) {
                afterOpenCamera();
                uri = cameraUri;
            } else if (requestCode == REQ_CHOOSE) {
                uri = afterChosePic(intent);
            } else if (requestCode == REQ_OPEN_VIDEO) {
                uri = afterChoseVideo(intent);
            }

            // On success the listener gets imagePaths through onError, and the method returns
            // without calling onFinish. A null Uri, including one from an unknown request code,
            // shows the failure toast and then calls onFinish.
            if (uri != null) {
                LogUtil.i("path: " + uri.getPath());
                mListener.onError(imagePaths);
                return;
            } else {
                showToast(R.string.tips_upload_photo_failure);
            }
        }
        mListener.onFinish();
    }

    //activity终止或暂停cleanup
    public void onPause() {
        if (mPicSwitchdialog != null) {
            mPicSwitchdialog.dismiss();
            mPicSwitchdialog = null;
        }
    }

    public void showSelectDialog() {
        // Dismissing and clearing the old dialog first means a new dialog and listener are built
        // on every call.
        onPause();
        if (mPicSwitchdialog == null) {
            PicSourceListener listener = new PicSourceListener() {
                @Override
                public void onPhotoClick() {
                    processCamera();
                }

                @Override
                public void onOpenAlbums() {
                    processPhotos();
                }

                @Override
                public void onCancel() {
                    mListener.onFinish();
                }

                @Override
                public void onOpenVideo() {
                    processVideo();
                }
            };

             mPicSwitchdialog = new PicSourceDialog(mCtx, listener, 1);
             mPicSwitchdialog.setDialogTitle("照片共享");
        }

        // Back reports onFinish once per press (repeat count 0); returning false lets the dialog
        // still handle the key and close.
        mPicSwitchdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    mListener.onFinish();
                }
                return false;
            }
        });
        // Makes sure the app root directory exists before naming compress.jpg inside it.
        compressPath = Environment.getExternalStorageDirectory().getPath() + AppConstants.APP_ROOT_DIR;
        new File(compressPath).mkdirs();
        compressPath = compressPath + File.separator + "compress.jpg";

        if (!mPicSwitchdialog.isShowing()) {
            mPicSwitchdialog.show();
        }
    }


}
