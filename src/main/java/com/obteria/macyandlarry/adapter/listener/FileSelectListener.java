/*
 * Reports the total size of the checked files after each change, and the path of a tapped file.
 */
package com.obteria.macyandlarry.adapter.listener;

/**
 * Told when the checked files of a file list change, and when a file is tapped.
 */
public interface FileSelectListener {
    void onSizeChanged(long selectedSize);

    void onFileClicked(String path);
}
