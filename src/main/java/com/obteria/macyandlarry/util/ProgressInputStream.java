/*
 * Wraps an upload's source stream, counting the bytes that pass through the read methods and
 * forwarding available and close unchanged.
 */
package com.obteria.macyandlarry.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the bytes read so far to an FTP upload listener as FTP_UPLOAD_LOADING, at most once per
 * 1% of the file.
 */
public class ProgressInputStream extends InputStream {
    private final InputStream in;
    private final FTPUtil.UploadProgressListener listener;
    private final File file;
    private final long step;
    private long read;
    private long lastReported;

    public ProgressInputStream(InputStream in, FTPUtil.UploadProgressListener listener, File file) {
        this.in = in;
        this.listener = listener;
        this.file = file;
        // One percent of the file size, at least 1: a 250-byte file gives 2, and a 10,000-byte
        // file gives 100.
        this.step = Math.max(1, file.length() / 100);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // End of stream (-1) adds nothing to the count.
        if (b >= 0) {
            progress(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            progress(n);
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void progress(long n) {
        read += n;
        // Reaching exactly the file length forces a final report, even when the last chunk is
        // smaller than the step.
        if (read - lastReported >= step || read == file.length()) {
            lastReported = read;
            listener.onUploadProgress(FTPUtil.FTP_UPLOAD_LOADING, read, file);
        }
    }
}
