/*
 * Concatenates several AMR recordings into one new timestamped file under /unxin/audio/ and then
 * removes the sources. The first source is copied whole. Each later source loses its leading 6
 * header bytes, so the output keeps a single AMR header. deleteAllFiles removes each source path
 * and logs and continues past any that fail.
 */
package com.obteria.macyandlarry.util.audiorecord;

import android.content.Context;
import android.util.Log;

import com.obteria.macyandlarry.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class RecordFileUtil {

    /**
     * 多个AMR文件合成一个文件，合成后删除源文件
     * @param context
     * @param files 源文件路径
     * @return 合成后的文件，少于两个文件时返回 null
     */

    public static File mergeARMFiles(Context context, List<String> files) {
        // Returns null for a null, empty or single-element list; for example, one path gives null
        // and leaves that file untouched.
        if (files == null || files.size() <= 1)
            return null;

        // 除第一个文件外，跳过每个文件的6字节AMR文件头
        int offset = 6;
        File file = FileUtil.createFile("/unxin/audio/", System.currentTimeMillis() + ".amr");
        // 将录音信息写入文件
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            FileInputStream inputStream = null;
            boolean allRead = true;
            for (int i = 0; i < files.size(); i++) {
                File sourceFile = new File(files.get(i));
                Log.d("list的长度", "" + files.size());
                try {
                    inputStream = new FileInputStream(sourceFile);
                    byte[] buffer = new byte[inputStream.available()];
                    int sumRead = buffer.length;
                    if (i == 0) {
                        while (inputStream.read(buffer) > 0) {
                            fos.write(buffer, 0, sumRead);
                        }
                    } else {
                        while (inputStream.read(buffer) > 0) {
                            // For a 1006-byte source the buffer holds 1006 bytes, and bytes 6
                            // through 1005 are written: 1000 bytes after the header.
                            fos.write(buffer, offset, sumRead - offset);
                        }
                    }
                    fos.flush();
                    inputStream.close();
                    System.out.println("合成文件长度：" + file.length());
                } catch (Exception e) {
                    // A failing source is skipped and the loop goes on, but clearing this flag
                    // keeps every source from being deleted.
                    allRead = false;
                    e.printStackTrace();
                }
            }
            // Sources are deleted only when the output closes without IOException and every
            // source was read inside the loop.
            fos.close();
            if (allRead)
                deleteAllFiles(files);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file is returned even when writing ended in an IOException, so a non-null result
        // does not show that the merge completed.
        return file;
    }

    private static void deleteAllFiles(List<String> array) {
        for (String file : array) {
            try {
                FileUtil.deleteFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
