/*
 * Builds URLs from a base and a path without doubling or dropping the separating slash.
 */
package com.obteria.macyandlarry.util;

import android.text.TextUtils;

public class UriUtils {

    /**
     * Joins a base URL and a path with exactly one "/" between them. A path that is already a full
     * URL (or a local/data URI) is returned as it is.
     */
    public static String concatMapUrl(String base, String path) {
        // An empty path gives the base alone, with null turned into "".
        if (TextUtils.isEmpty(path)) {
            return base == null ? "" : base;
        }
        if (path.contains("://") || path.startsWith("data:")) {
            return path;
        }
        if (TextUtils.isEmpty(base)) {
            return path;
        }
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }
}
