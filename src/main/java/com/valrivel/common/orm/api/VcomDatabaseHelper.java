/*
 * Abstract base for ORMLite SQLite helpers that open a database file by name and schema version;
 * subclasses supply table creation and upgrade.
 */
package com.valrivel.common.orm.api;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Base of the app's ORMLite helpers: a database file of the given name and version.
 */
public abstract class VcomDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public VcomDatabaseHelper(Context context, String databaseName, int databaseVersion) {
        // A null CursorFactory means SQLite's default cursors are used.
        super(context, databaseName, null, databaseVersion);
    }
}
