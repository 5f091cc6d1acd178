/*
 * Adds one time-stamped line per call through WriteLogToFile.append, serialised with the other
 * logs.
 */
package com.obteria.macyandlarry.util;

/**
 * Log of the homework fetchers' requests, next to the push log (url_para_log.txt).
 */
public class WriteUrlParaLogToFile {

    public static void saveLogToFile(String msg) {
        WriteLogToFile.append("url_para_log.txt", msg);
    }
}
