// Stand-in for the app's modified Vitamio player's string helper (not served).
package io.vov.vitamio.utils;

public class StringUtils {

    /** The file extension of a path or URL (query dropped), in lower case; "" when there is none. */
    public static String patternType(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** The file name of a path or URL without its extension. */
    public static String getFileNameNoFormat(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
