/*
 * Counts the ids in a comma-separated string: "a,b,c" gives 3, "a" gives 1 and "" gives 0.
 */
package com.obteria.macyandlarry.business.homework;

import android.text.TextUtils;

public class IdListCounter {
    public static int countIds(String hwIds) {
        try {
            if (hwIds.indexOf(",") != -1) {
                // split drops trailing empty strings, so "a,b," gives 2. A null input throws and
                // the catch returns 0.
                return hwIds.split(",").length;
            } else if (TextUtils.isEmpty(hwIds)) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
