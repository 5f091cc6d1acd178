/*
 * Shared appender behind the push, MF and URL-parameter logs: each passes its own file name into
 * append, which writes one time-stamped line to that file in a common log directory under the app
 * root. Every call opens, writes and closes the file, and calls are serialised on the class.
 */
package com.obteria.macyandlarry.util;

import com.obteria.macyandlarry.config.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines about the push connection to <root>/unxin/log/push_log.txt.
 */
public class WriteLogToFile {

    public static void saveLogToFile(String msg) {
        append("push_log.txt", msg);
    }

    /**
     * synchronized on the class, so writers on several threads never interleave their lines, even
     * across different log files.
     */
    static synchronized void append(String fileName, String msg) {
        Writer writer = null;
        try {
            File dir = new File(AppConstants.APP_ROOT_DIR, "log");
            // If the directory does not exist and cannot be made, the message is dropped without a
            // trace.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // true opens the file in append mode, so earlier lines are kept; the file is created
            // on first write.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), true), "UTF-8");
            // Millisecond time with a fixed pattern, separated from the message by one space and
            // ended with "\n".
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
            writer.write(time + " " + msg + "\n");
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // Closing flushes the buffered text to the file; close errors are ignored so logging
            // never throws to its caller.
            try {
                if (writer != null) writer.close();
            } catch (Exception ignored) {
            }
        }
    }
}
