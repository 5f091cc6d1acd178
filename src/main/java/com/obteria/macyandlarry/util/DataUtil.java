/*
 * Maps "1"/"0" strings to booleans and back. Any other value, null included, reads false.
 */
package com.obteria.macyandlarry.util;

public class DataUtil {

    public static boolean Str2Boolean(String value) {

        return "1".equals(value) ? true
                : false;
    }

    public static String boolean2Str(boolean value) {
        return value ? "1" : "0";
    }
}
