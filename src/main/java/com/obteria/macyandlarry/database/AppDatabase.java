/*
 * Wraps the per-user database helper in one process-wide VcomDBO. The object is created lazily
 * from AppDatabaseHelper. releaseInstance closes the helper's database and drops the object, so
 * the next getInstance builds a new one on whatever helper is then current.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.valrivel.common.orm.api.VcomDBO;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

public class AppDatabase extends VcomDBO {
    private static AppDatabase instance;

    private AppDatabase(VcomDatabaseHelper helper) {
        super(helper);
    }

    /**
     * Synchronized so that concurrent first calls build only one object; once it exists, the
     * context argument is ignored.
     */
    public static synchronized AppDatabase getInstance(Context context) {
            if (instance == null) {
                instance = new AppDatabase(AppDatabaseHelper.getInstance(context));
            }
        return instance;
    }

    /**
     * Runs the raw SQL and reports whether at least one row came back; any exception counts as no
     * rows.
     */
    public boolean hasResults(String sql) {
        try {
            if (instance.sqlQueryObjectList(sql).size() > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The helper's database is closed before the reference is cleared, so the next getInstance
     * wraps a freshly opened helper.
     */
    public synchronized void releaseInstance(Context context) {
        try {
            AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context);
            dbHelper.closeDatabase();
            if (instance != null)
                instance = null;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
