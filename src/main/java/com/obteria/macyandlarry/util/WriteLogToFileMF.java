/*
 * Adds one time-stamped line per call through WriteLogToFile.append, serialised with the other
 * logs.
 */
package com.obteria.macyandlarry.util;

/**
 * Log of database and session events, next to the push log (mf_log.txt).
 */
public class WriteLogToFileMF {

    public static void saveLogToFile(String msg) {
        WriteLogToFile.append("mf_log.txt", msg);
    }
}
