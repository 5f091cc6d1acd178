/*
 * Provides one shared data-access object over the file database, built lazily on the FileDbHelper
 * singleton. It adds a row-existence check and a release that closes the helper and clears both
 * singletons.
 */
package com.obteria.macyandlarry.database.filedb.sqlite;

import android.content.Context;

import com.valrivel.common.orm.api.VcomDBO;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

public class FileDbo extends VcomDBO {

    private static FileDbo instance;


    private FileDbo(VcomDatabaseHelper helper) {
        super(helper);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context matters
     * only on that first call.
     */
    public synchronized static FileDbo obtainInstance(Context context) {
        if (instance == null) {
            instance = new FileDbo(FileDbHelper.getInstance(context));
        }
        return instance;
    }

    /**
     * 根据sql语句，判断条件是否存在
     */
    public boolean existsBySql(String sql) {
        boolean isExist = false;
        try {
            // Queries through the static instance, not this object. The result is true when the
            // SQL returns at least one row, and false when it returns none or throws.
            if (instance.sqlQueryObjectList(sql).size() > 0) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    public synchronized void release(Context context) {
        try {
            // Closes and clears the helper first, so the next obtainInstance opens a new one.
            FileDbHelper.getInstance(context).closeHelper();
            if (instance != null) {
                instance = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
