/*
 * Starts the system camera or document picker from an invisible ResultFragment added to the
 * Activity kept by init(), and turns the result into PhotoInfo paths for the callback. The open
 * methods build the Intent and call start(), which hands the fragment the request code, limit,
 * callback and camera file; the fragment launches the Intent in onCreate and removes itself after
 * reporting success or failure. Camera shots go to a timestamped file in the photo folder, and
 * picked content is copied there.
 */
package com.valrivel.common.galleryfinal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.valrivel.common.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo picking through the system: the camera app, or the document picker for one or several
 * pictures. Results come back as file paths (picked content is copied to
 * <root>/unxin/images/origina/). init() must be given the Activity the pick starts from.
 */
public class GalleryFinal {
    private static final String TAG = "galleryfinal_result";
    private static final String PHOTO_DIR = "/unxin/images/origina/";
    /**
     * Set by init(); with no config or a non-Activity context every open call fails at once
     * through the callback.
     */
    private static CoreConfig coreConfig;

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    public static void init(CoreConfig config) {
        coreConfig = config;
    }

    public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null config asks for multiple selection, yet start() then caps the result at one
        // photo.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config == null || config.getMaxSize() > 1);
        start(requestCode, config, callback, intent, null);
    }

    public static void openCamera(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        Activity activity = activity();
        if (activity == null) {
            callback.onHanlderFailure(requestCode, "无法打开相机");
            return;
        }
        File file = new File(photoDir(), System.currentTimeMillis() + ".jpg");
        // From Android N a file: URI cannot be handed to another app, so a content URI from the
        // FileProvider at <package>.provider is used, and the grant flag lets the camera app write
        // to it.
        Uri output = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(requestCode, config, callback, intent, file);
    }

    private static Activity activity() {
        Context context = coreConfig == null ? null : coreConfig.getContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    private static File photoDir() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + PHOTO_DIR);
        dir.mkdirs();
        return dir;
    }

    private static void start(int requestCode, FunctionConfig config, OnHanlderResultCallback callback,
                              Intent intent, File cameraFile) {
        Activity activity = activity();
        if (activity == null || activity.isFinishing()) {
            callback.onHanlderFailure(requestCode, "无法打开相册");
            return;
        }
        ResultFragment fragment = new ResultFragment();
        fragment.requestCode = requestCode;
        // No config, or a limit of 0 or below, becomes 1.
        fragment.maxSize = config == null ? 1 : Math.max(1, config.getMaxSize());
        fragment.callback = callback;
        fragment.cameraFile = cameraFile;
        fragment.intent = intent;
        FragmentManager fm = activity.getFragmentManager();
        // commitAllowingStateLoss allows adding after the Activity saved its state; the fragment's
        // onCreate then starts the pick.
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * Invisible fragment that starts the pick and receives its result for the callback.
     */
    public static class ResultFragment extends Fragment {
        int requestCode;
        int maxSize;
        OnHanlderResultCallback callback;
        File cameraFile;
        Intent intent;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment the system recreates has lost these plain fields, so it removes itself
            // without any callback.
            if (intent == null) {
                remove();
                return;
            }
            try {
                // Masking keeps the code within 16 bits, e.g. 0x10005 becomes 5; the callback
                // still gets the unmasked requestCode.
                startActivityForResult(intent, requestCode & 0xffff);
            } catch (Exception e) {
                deliverFailure("没有可用的应用");
            }
        }

        @Override
        public void onActivityResult(int req, int resultCode, Intent data) {
            List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
            if (resultCode == Activity.RESULT_OK) {
                if (cameraFile != null) {
                    // An empty file means the camera app wrote nothing even though it answered OK.
                    if (cameraFile.length() > 0) {
                        photos.add(new PhotoInfo(cameraFile.getAbsolutePath()));
                    }
                } else if (data != null) {
                    List<Uri> uris = new ArrayList<Uri>();
                    // Multi-selection returns ClipData; a single pick may arrive only through
                    // getData().
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            uris.add(clip.getItemAt(i).getUri());
                        }
                    } else if (data.getData() != null) {
                        uris.add(data.getData());
                    }
                    for (Uri uri : uris) {
                        // Items past maxSize are dropped without copying; items that fail to copy
                        // don't count toward the limit.
                        if (photos.size() >= maxSize) {
                            break;
                        }
                        String path = toPath(uri);
                        if (path != null) {
                            photos.add(new PhotoInfo(path));
                        }
                    }
                }
            }
            if (photos.isEmpty()) {
                // Empty covers both a cancel and an OK result with no usable photo; resultCode
                // picks the message.
                deliverFailure(resultCode == Activity.RESULT_OK ? "选择图片失败" : "取消");
            } else {
                // Read before remove() clears the field, so the fragment is already being removed
                // when the caller runs.
                OnHanlderResultCallback cb = callback;
                remove();
                if (cb != null) {
                    cb.onHanlderSuccess(requestCode, photos);
                }
            }
        }

        private String toPath(Uri uri) {
            // file: URIs already name a path and are returned uncopied; other URIs are copied so
            // the caller always gets a file path.
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            // The URI hash keeps names apart when several items are copied in the same
            // millisecond.
            File out = new File(photoDir(), System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()) + ".jpg");
            InputStream in = null;
            OutputStream os = null;
            try {
                in = getActivity().getContentResolver().openInputStream(uri);
                if (in == null) {
                    return null;
                }
                os = new FileOutputStream(out);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    os.write(buffer, 0, n);
                }
                return out.getAbsolutePath();
            } catch (Exception e) {
                // A failed copy gives null, so that item is skipped and the pick fails only if no
                // item succeeded.
                return null;
            } finally {
                try {
                    if (in != null) in.close();
                    if (os != null) os.close();
                } catch (Exception ignored) {
                }
            }
        }

        private void deliverFailure(String msg) {
            OnHanlderResultCallback cb = callback;
            remove();
            if (cb != null) {
                cb.onHanlderFailure(requestCode, msg);
            }
        }

        private void remove() {
            callback = null;
            // Null once the fragment is detached, leaving nothing to remove.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
