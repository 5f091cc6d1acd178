/*
 * Works on the file system directly and blocks, so callers run it off the main thread. Files are
 * linked between the two methods by the FileInfo path.
 */
package com.obteria.macyandlarry.business.cloudfolder.local;

import com.obteria.macyandlarry.entity.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The teaching files kept on the phone (the resource folder), files only, by name.
 */
public class CloudFileModel {

    public List<FileInfo> listFiles(String dir) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        File[] children = new File(dir).listFiles();
        // listFiles returns null for a missing path, a non-directory or an I/O error, and each of
        // these gives an empty list.
        if (children == null) {
            return files;
        }
        // File compares by path, so within one directory this sorts by name.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isFile()) {
                files.add(new FileInfo(child.getAbsolutePath(), child.getName(), false));
            }
        }
        return files;
    }

    /** @return the files that are gone afterwards */
    public List<FileInfo> deleteFiles(List<FileInfo> files) {
        List<FileInfo> deleted = new ArrayList<FileInfo>();
        for (FileInfo info : files) {
            File file = new File(info.getFilePath());
            // A file that is already missing counts as deleted, so repeating a delete still
            // removes it from the lists.
            if (!file.exists() || file.delete()) {
                deleted.add(info);
            }
        }
        return deleted;
    }
}
