/*
 * Builds paths under the external storage root and the app root, creating folders on the way. It
 * also checks files, deletes and lists folders recursively, reads free space and asset text, and
 * formats sizes and file names. A downloaded resource's path comes from its URL: the last part
 * without the query, GBK-decoded, inside the resource folder. createFileByUrl and checkFileByUrl
 * both use getFilePathByUrl, so the File created and the File checked point to the same path.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.obteria.macyandlarry.config.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Files under external storage: recordings, photos, downloaded resources (<root>/unxin/resources/)
 * and web-page audio (<root>/unxin/webAudio/).
 */
public class FileUtil {

    /**
     * The file name under <root><dir>, its folder created; the file itself is not.
     */
    public static File createFile(String dir, String name) {
        File folder = new File(AppConstants.EXTERNAL_STORAGE_ROOT + dir);
        if (!folder.exists()) {
            // The result of mkdirs is not checked. If it fails, the returned File still points
            // into the missing folder.
            folder.mkdirs();
        }
        return new File(folder, name);
    }

    public static File createFileByName(String fileName) {
        return new File(getResourcePath(), fileName);
    }

    public static File createFileByUrl(String url) {
        return new File(getFilePathByUrl(url));
    }

    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean checkFilePathExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Whether the resource downloaded from this URL is on disk and not empty.
     */
    public static boolean checkFileByUrl(String url) {
        // A missing file, a folder, or a zero-length file all count as not downloaded.
        return !isEmptyFile(new File(getFilePathByUrl(url)));
    }

    public static boolean checkFileByUrl(String url, String fileName) {
        return !isEmptyFile(new File(getFilePathByUrl(url, fileName)));
    }

    public static boolean checkWebAudioByUrl(String url) {
        return !isEmptyFile(new File(getWebAudioByUrl(url)));
    }

    public static boolean isEmptyFile(File file) {
        return file == null || !file.isFile() || file.length() == 0;
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Only a regular file is deleted; a folder path gives false.
        return file.isFile() && file.delete();
    }

    public static boolean deleteDirectory(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        // listFiles is null for a plain file or an unreadable folder, which ends the recursion
        // there. The result only tells whether the top entry was deleted, and it stays undeleted
        // if any child remains.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Regular files under the folder and its sub-folders; null when it is not a folder.
     */
    public static List<File> listFile(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return null;
        }
        List<File> files = new ArrayList<File>();
        collect(dir, files);
        return files;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Descends depth-first; folders themselves are never added to the list.
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /**
     * Free space of external storage in KB.
     */
    public static long getFreeDiskSpace() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes() / 1024;
        } catch (Exception e) {
            // Any failure, such as storage that is not mounted, reports 0 KB.
            return 0;
        }
    }

    /**
     * 1023 gives "1023B", 1536 gives "1.50KB", 1572864 gives "1.50MB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // The boundaries go to the larger unit: 1024 gives "1.00KB", and 1073741824 gives
            // "1.00GB".
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Decodes %-escapes as GBK, the encoding of the server's file names; other text is unchanged.
     */
    public static String gbkStrDecode(String str) {
        if (str == null) {
            return "";
        }
        try {
            // URLDecoder turns "+" into a space, so a literal plus is escaped first and survives:
            // "a+b" stays "a+b".
            return URLDecoder.decode(str.replace("+", "%2B"), "GBK");
        } catch (Exception e) {
            // A malformed escape such as "%G1" makes the decoder throw, and the input comes back
            // unchanged.
            return str;
        }
    }

    public static String getAssetFile(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the stream; the stream is
            // closed in finally even when reading fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e(e);
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * "a/b.PPT" gives "ppt"; "" when there is no extension.
     */
    public static String getFileFormat(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // Uses the last dot in the name only: "x.tar.gz" gives "gz", and ".hidden" gives "hidden".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // With no "/", lastIndexOf is -1, so the whole string is the name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Last part of the URL without its query: ".../a/b.mp3?x=1" gives "b.mp3".
     */
    public static String getFileNameByUrl(String url) {
        return url == null ? "" : com.valrivel.common.downloadmanager.DownloadUtils.getFileNameByUrl(url);
    }

    /**
     * Last part of the URL as it is, query included.
     */
    public static String getFileNameByUrlOrginal(String url) {
        return getFileName(url);
    }

    /**
     * Where the resource of this URL is saved: its GBK-decoded name in the resource folder.
     */
    public static String getFilePathByUrl(String url) {
        // Takes the URL's last part without its query, decodes its escapes as GBK, and puts the
        // result in the resource folder.
        return getFilePathByUrl(url, gbkStrDecode(getFileNameByUrl(url)));
    }

    public static String getFilePathByUrl(String url, String fileName) {
        return getResourcePath() + fileName;
    }

    public static String getResourcePath() {
        // The folder is created on each call if it is missing, and the path text comes back as it
        // was built.
        return makeDir(AppConstants.EXTERNAL_STORAGE_ROOT + AppConstants.RESOURCE_DIR);
    }

    public static String getWebAudioPath() {
        return makeDir(AppConstants.EXTERNAL_STORAGE_ROOT + AppConstants.WEB_AUDIO_DIR);
    }

    public static String getWebAudioByUrl(String url) {
        return getWebAudioPath() + getFileNameByUrl(url);
    }

    /**
     * Folder for downloaded installers, without a trailing "/".
     */
    public static String setMkdir(Context context) {
        String dir = makeDir(AppConstants.APP_ROOT_DIR + "/download/");
        // Drops the "/" appended above, the string's last character.
        return dir.substring(0, dir.length() - 1);
    }

    private static String makeDir(String dir) {
        File folder = new File(dir);
        if (!folder.exists()) {
            // The path is returned even if mkdirs fails, so callers get a path whether or not the
            // folder was created.
            folder.mkdirs();
        }
        return dir;
    }
}
