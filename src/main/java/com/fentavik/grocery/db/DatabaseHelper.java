/*
 * Opens the SQLite database and builds or migrates its schema from raw SQL resources. Creation
 * runs the table script and then the data script. An upgrade from version 78 or later runs the
 * sections of the updates script between the old and new versions. Anything older is wiped with
 * the clean script and recreated, which loses its data. Upgrade errors are ignored in both paths.
 * The public flags and versions record what happened, for code that runs after opening, such as
 * the logical upgrade.
 */
package com.fentavik.grocery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentavik.grocery.R;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.renvatro.main.SQLiteSQLExecutor;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Oldest stored version that is migrated in place; anything lower is dropped and recreated.
     */
    static final int UPDATE_VERSION = 78;
    public static final int DATABASE_VERSION = 187;
    static final String DATABASE_NAME = "mightypocketgrocery.db";
    public static final boolean IGNORE_DB_UPGRADE_EXCEPTIONS = true;
    /**
     * Passed to execUpdates with the old and new versions to pick sections of the updates script.
     */
    public static final String SQL_VERSION_PREFIX = "-- VERSION ";

    protected String sqlTables;
    protected String sqlTableData;
    protected int databaseVersion;
    protected String databaseName;
    protected Context context;

    public boolean isCreated = false;
    public boolean isUpgraded = false;
    public int oldVersion;
    public int newVersion;

    public DatabaseHelper(Context context, String dbName, int dbVersion, String sqlInit, String sqlCreate) {
        super(context, dbName, null, dbVersion);
        databaseName = dbName;
        this.context = context;
        this.sqlTables = sqlInit;
        this.sqlTableData = sqlCreate;
        this.databaseVersion = dbVersion;
    }

    public DatabaseHelper(Context context) {
        this(context, DATABASE_NAME);
    }

    /**
     * The name parameter becomes the database file name; the version and scripts are the app
     * defaults.
     */
    public DatabaseHelper(Context context, String testName) {
        this(context, testName, DATABASE_VERSION, Rx.raw(R.raw.tables), Rx.raw(R.raw.table_data));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SQLiteSQLExecutor handler = new SQLiteSQLExecutor(db);

        handler.execFile(sqlTables);
        handler.execFile(sqlTableData);

        MightyLog.g("Created database: %s", databaseVersion);
        isCreated = true;
        // Records DATABASE_VERSION even when this helper was built with a lower test version.
        newVersion = DATABASE_VERSION;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SQLiteSQLExecutor handler = new SQLiteSQLExecutor(db);

        if (oldVersion >= UPDATE_VERSION) {
            handler.setIgnoreExceptions(IGNORE_DB_UPGRADE_EXCEPTIONS);
            handler.execUpdates(getUpdateSQL(), SQL_VERSION_PREFIX, oldVersion, newVersion);
            MightyLog.g("Upgraded database from %s  to %s", oldVersion, newVersion);
        } else {
            handler.setIgnoreExceptions(IGNORE_DB_UPGRADE_EXCEPTIONS);
            handler.execFile(getCleanSQL());
            // The fallback ends in onCreate, so isCreated is also true; newVersion set there is
            // then overwritten with the upgrade's target.
            onCreate(db);
        }

        isUpgraded = true;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    private String getUpdateSQL() {
        return Rx.raw(R.raw.updates);
    }

    private String getCleanSQL() {
        return Rx.raw(R.raw.clean);
    }

    public void deleteDatabase() {
        context.deleteDatabase(databaseName);
    }

    public boolean isTestingOldVersions() {
        // True when the helper was built with a version below the app's current one, as tests do
        // to exercise old schemas.
        return databaseVersion < DATABASE_VERSION;
    }

}
