/*
 * Orders FileInfo entries by last-modified time, by name or by size, chosen by the mode given at
 * construction.
 */
package com.obteria.macyandlarry.util;

import com.obteria.macyandlarry.entity.FileInfo;

import java.util.Comparator;

public class FileComparator implements Comparator<FileInfo> {

    /**
     * sort mode
     * 0:time
     * 1:name
     * 2:file size
     * */
    private int mode;

    public FileComparator(int mode){
        this.mode = mode;
    }

    @Override
    public int compare(FileInfo o1, FileInfo o2) {
        switch (mode) {
            case 0:
                return o1.getLastModified().compareTo(o2.getLastModified());
            case 1:
                return o1.getFileName().compareTo(o2.getFileName());
            case 2:
                if (o1.getFilesize() < o2.getFilesize())
                    return -1;
                else return o1.getFilesize() > o2.getFilesize() ? 1 : 0;
        }
        // Reached for any mode other than 0, 1 or 2, so all entries compare as equal and a stable
        // sort keeps their order.
        return 0;
    }

}
