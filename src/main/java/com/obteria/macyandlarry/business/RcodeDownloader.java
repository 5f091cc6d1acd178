/*
 * Downloads files one at a time, starting the next from the previous download's callback. The
 * context, the list and the success count stay in fields for the whole run, so an instance handles
 * one batch at a time. A file counts as done if it was already present or finished downloading.
 * Failures are skipped silently, and only the final toast shows the tally.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obteria.macyandlarry.pojo.ResFileEntity;
import com.obteria.macyandlarry.util.DownloadUtils;
import com.obteria.macyandlarry.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Downloads the resources a web page lists (by resource code) into the resource folder, one after
 * another, skipping those already there, and tells the user how many arrived.
 */
public class RcodeDownloader {
    private Context context;
    private List<ResFileEntity> files;
    private int done;

    public void download(Context context, List<ResFileEntity> files) {
        if (files == null || files.isEmpty()) {
            Toast.makeText(context, "没有可下载的资源", Toast.LENGTH_SHORT).show();
            return;
        }
        this.context = context;
        this.files = files;
        this.done = 0;
        Toast.makeText(context, "开始下载" + files.size() + "个资源", Toast.LENGTH_SHORT).show();
        next(0);
    }

    private static String fileName(ResFileEntity file) {
        // Without a name, the last part of the URL is decoded with FileUtil.gbkStrDecode. The
        // format is appended as an extension unless the name already ends with it, ignoring case:
        // name report with format PDF gives report.PDF, while report.pdf stays unchanged.
        String name = TextUtils.isEmpty(file.name) ? FileUtil.gbkStrDecode(FileUtil.getFileNameByUrl(file.url)) : file.name;
        if (!TextUtils.isEmpty(file.format) && !name.toLowerCase().endsWith("." + file.format.toLowerCase())) {
            name = name + "." + file.format;
        }
        return name;
    }

    private void next(final int index) {
        if (index >= files.size()) {
            // For example, 5 files with one failed download and one missing URL report 3/5.
            Toast.makeText(context, "下载完成" + done + "/" + files.size() + "个资源", Toast.LENGTH_SHORT).show();
            return;
        }
        ResFileEntity file = files.get(index);
        String name = fileName(file);
        // An entry without a URL is skipped without counting, and one whose file already exists
        // counts as done without downloading.
        if (TextUtils.isEmpty(file.url) || FileUtil.checkFileByUrl(file.url, name)) {
            if (!TextUtils.isEmpty(file.url)) {
                done++;
            }
            next(index + 1);
            return;
        }
        DownloadUtils.getInstance().download(context, file.url, FileUtil.getResourcePath(), name, new DownloadUtils.CallBack() {
            @Override
            public void onStart(int total) {
            }

            @Override
            public void onProcess(int rate) {
            }

            @Override
            public void onSuccess(File f) {
                done++;
                next(index + 1);
            }

            @Override
            public void onFailure(String msg) {
                // A failed download is neither counted nor retried, and no message is shown for
                // it.
                next(index + 1);
            }
        });
    }
}
