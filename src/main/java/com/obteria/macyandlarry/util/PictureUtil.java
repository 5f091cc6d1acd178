/*
 * Resampling always goes through getSmallBitmap, which decodes at a power-of-two sample size and
 * then scales down to fit a box. resample writes that result as a new timestamped JPEG, and
 * getCropImgStr turns it into Base64 through bmpToByteArray. The other helpers stand alone:
 * quality-stepped compression, saving to the image folder, Base64 decoding and downloading a
 * header picture. bmpToByteArray with needRecycle true leaves its argument unusable.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.obteria.macyandlarry.config.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picture resampling before upload, thumbnails, and bitmap/byte/base64 conversions.
 */
public class PictureUtil {
    private static final int ORIGINAL_MAX_SIDE = 1280;
    private static final int THUMBNAIL_MAX_SIDE = 200;

    /**
     * A copy of the picture no larger than 200 px a side, in <root>/unxin/images/thumbnail/.
     */
    public static File getThumbnail(String path) throws Exception {
        return resample(path, THUMBNAIL_MAX_SIDE, 70, AppConstants.THUMBNAIL_DIR);
    }

    /**
     * A copy of the picture no larger than 1280 px a side, in <root>/unxin/images/origina/.
     */
    public static File getSampOriginalPic(String path) throws Exception {
        return resample(path, ORIGINAL_MAX_SIDE, 85, AppConstants.ORIGINAL_IMAGE_DIR);
    }

    private static File resample(String path, int maxSide, int quality, String dir) throws Exception {
        Bitmap bitmap = getSmallBitmap(path, maxSide, maxSide);
        // getSmallBitmap returns null when the file cannot be decoded, and that is turned into an
        // exception here.
        if (bitmap == null) {
            throw new Exception("无法读取图片: " + path);
        }
        // The name is the current millis, an underscore, and the source name without its last
        // extension. For example, "a.b.png" gives "<millis>_a.b.jpg".
        File out = FileUtil.createFile(dir, System.currentTimeMillis() + "_" + new File(path).getName().replaceAll("\\.\\w+$", "") + ".jpg");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        } finally {
            // The stream is closed and the bitmap freed even if compress throws.
            fos.close();
            bitmap.recycle();
        }
        return out;
    }

    /**
     * Decodes the file scaled down by a power of two so that it is not much larger than width x height.
     */
    public static Bitmap getSmallBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while both halved sides still reach the target. For example,
        // 4000x3000 into 1280x1280 stops at 2 and decodes about 2000x1500.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Capping at 1 means small pictures are never enlarged. Continuing the example,
        // min(1280/2000, 1280/1500) = 0.64, which gives 1280x960.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the same instance, and that one must not be recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        }
        return bitmap;
    }

    /**
     * Re-encodes as JPEG, lowering the quality until it fits in maxKB (or quality 10 is reached).
     */
    public static Bitmap compressBitmap(Bitmap bitmap, long maxKB) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Integer division counts whole KB, so with maxKB 100 anything up to 103423 bytes passes.
        // Quality steps 90, 80 … down to 10, and the last attempt is kept even if it is still too
        // large.
        while (out.size() / 1024 > maxKB && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        // Returns a new bitmap decoded from the JPEG bytes; the argument is not recycled here.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The cropped picture as Base64 JPEG text (no "data:" prefix); "" when it cannot be read.
     */
    public static String getCropImgStr(String filename) {
        Bitmap bitmap = getSmallBitmap(filename, ORIGINAL_MAX_SIDE, ORIGINAL_MAX_SIDE);
        if (bitmap == null) {
            return "";
        }
        // bmpToByteArray recycles the decoded bitmap, and NO_WRAP keeps the text on one line.
        return Base64.encodeToString(bmpToByteArray(bitmap, true), Base64.NO_WRAP);
    }

    public static Uri getIntentUri(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    /**
     * Saves as JPEG in <root>/unxin/images/ and, if asked, tells the gallery. Returns the path, or ""
     * on failure.
     */
    public static String saveBitmapFile(Bitmap bitmap, String fileName, boolean notifyGallery, Context context) {
        File file = FileUtil.createFile(AppConstants.IMAGE_DIR, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            LogUtil.e(e);
            return "";
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
        }
        // The gallery is told only after a successful write.
        if (notifyGallery && context != null) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        return file.getAbsolutePath();
    }

    /**
     * Accepts plain Base64 or a "data:image/...;base64," URL.
     */
    public static Bitmap base64ToBitmap(String data) {
        // Everything up to and including the first "base64," marker is dropped.
        int comma = data.indexOf("base64,");
        if (comma >= 0) {
            data = data.substring(comma + "base64,".length());
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // decodeByteArray gives null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static boolean isValidPicUrl(String url) {
        // Rejects null, empty text and the literal text null in any case, even with surrounding
        // spaces, such as " NULL ".
        return !TextUtils.isEmpty(url) && !"null".equalsIgnoreCase(url.trim());
    }

    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // With needRecycle true, the caller must not use the bitmap afterwards.
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Downloads the picture and scales it to width x height.
     */
    public static Bitmap getHeaderBitmap(String imageUrl, int width, int height) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
        conn.setConnectTimeout(AppConstants.DEFAULT_TIMEOUT_MS);
        conn.setReadTimeout(AppConstants.DEFAULT_TIMEOUT_MS);
        InputStream in = conn.getInputStream();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new Exception("无法解码图片: " + imageUrl);
            }
            // Scales to exactly width x height without keeping the aspect ratio. An HTTP error
            // status makes getInputStream throw before decoding is reached.
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } finally {
            // The stream is closed and the connection dropped whether decoding succeeds or throws.
            in.close();
            conn.disconnect();
        }
    }
}
