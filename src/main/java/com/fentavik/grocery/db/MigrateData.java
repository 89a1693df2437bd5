/*
 * Copies the Lite edition's data into this app's database, and reads the preference rows of both
 * editions to compare versions. migrateAllTables works only in the full version. For each model it
 * reads the source table through the base class, with getModelUri pointing at the Lite URI, and
 * writes it through the model's backup restorer. It then rebuilds the full-text index, sending
 * localized status text to an optional listener.
 */
package com.fentavik.grocery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.PreferencesModel;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.TestHelper;

import java.util.Map;

public class MigrateData extends AbsMigrator {

    protected OnMigrateStatusListener _listener;

    public void migrateAllTables() {

        if(GroceryProvider.isFullVersion()) {

            setStatus(R.string.msg_copy_starting);

            int progress = 0;
            // Each model counts as two steps, read then write. With 3 models maxProgress is 6:
            // before the first read, 0/6*100+1 rounds to 1%, and before the first write, 1/6*100+1
            // rounds to 18%. A null cursor still counts both steps.
            int maxProgress = _models.size() * 2;
            for(BaseModel model : _models) {

                long percentCompleted = Math.round(((float)progress / maxProgress * 100) + 1);
                setStatus(R.string.msg_copy_progress_status, percentCompleted );
                Cursor c = readTable(model);
                progress++;

                if(c == null){
                    progress++;
                    continue;
                }

                percentCompleted = Math.round(((float) progress / maxProgress * 100) + 1);
                setStatus(R.string.msg_copy_progress_status, percentCompleted);
                writeTable(model, c);
                c.close();
                progress++;
            }
            setStatus(R.string.msg_copy_finalizing);
            recreateFullTextIndex();
            Analytics.trackAction("Task", "Convert from Lite to Full");
        }
    }

    /**
     * Plain status messages pause 500 ms outside tests; formatted progress messages do not pause.
     */
    private void setStatus(int resId) {
        String status = DatabaseHelper.getContext().getString(resId);
        setStatus(status);
        if (!TestHelper.isInTests()) {
            SystemClock.sleep(500);
        }
    }

    private void setStatus(int resId, long param) {
        DatabaseHelper.getContext().getString(resId);
        String statusFormat = DatabaseHelper.getContext().getString(resId);
        String status = String.format(statusFormat, param);
        setStatus(status);
    }

    /**
     * Without a listener, status changes are dropped.
     */
    private void setStatus(String status) {
        if(_listener != null)
            _listener.onMigrateStatusChanged(status);
    }

    public void setMigrateStatusListener(OnMigrateStatusListener listener) {
        _listener = listener;
    }

    /**
     * Writes every cursor already held in _cursors, then rebuilds the full-text index once.
     */
    public void writeAllTables() {
        for(Map.Entry<BaseModel, Cursor> e : _cursors.entrySet()) {
            BaseModel model = e.getKey();
            Cursor c = e.getValue();
            writeTable(model, c);
        }
        recreateFullTextIndex();
    }

    @Override
    protected Uri getModelUri(BaseModel model) {
        return model.getUriLite();
    }

    /**
     * Rewinds the cursor to before its first row, so a cursor that was read earlier is replayed
     * from the start. beforeRestoreValues runs once, then each row goes to restoreFromValues
     * inside one destination transaction.
     */
    protected void writeTable(BaseModel model, Cursor sourceCursor) {
        getDestinationDB().beginTransaction();
        try {
            model.getBackupRestorer().beforeRestoreValues(getDestinationDB());
            sourceCursor.moveToPosition(-1);
            while(sourceCursor.moveToNext()) {
                ContentValues values = DataSet.getCursorContentValues(sourceCursor);
                model.getBackupRestorer().restoreFromValues(getDestinationDB(), values);
            }
        }
        finally {
            getDestinationDB().setTransactionSuccessful();
            getDestinationDB().endTransaction();
        }
    }

    public static interface OnMigrateStatusListener {
        void onMigrateStatusChanged(String status);
    }

    /**
     * Returns true only when the Lite preferences can be read and the first row's versionCode is
     * at least 18; an empty result counts as 0.
     */
    public boolean isLiteInstalled() {
        boolean result = false;
        long liteVersionCode = 0;

        Uri uri = new PreferencesModel().getUriLite();
        Cursor c = readTable(uri);
        if(c != null) {
            if(c.moveToFirst()) {
                liteVersionCode = DataSet.getFieldLong(c, "versionCode");
            }
            c.close();
            result = (liteVersionCode >= 18);
        }
        return result;
    }

    /**
     * Lite counts as obsolete when it is installed, its version code is below 74, and that code
     * differs from this app's manifest version code. For example, Lite 60 with this app at 80 is
     * obsolete, while Lite 74 is not.
     */
    public boolean isLiteObsolete() {
        boolean result = false;
        if(isLiteInstalled()) {
            long liteVersionCode = 0;
            Cursor c = readTable(new PreferencesModel());
            if(c.moveToFirst())
                liteVersionCode = DataSet.getFieldLong(c, "versionCode");
            c.close();

            long thisVersionCode = GenericUtils.getManifestVersionCode();
            if(liteVersionCode != thisVersionCode && liteVersionCode < 74)
                result = true;
        }
        return result;
    }

	/**
	 * Falls back to "Lite" when the Lite preferences can't be read or are empty;
	 * getFullVersionName does the same with the Full URI and "Full".
	 */
	public String getLiteVersionName() {
		Cursor c;
		String liteVersionText = "Lite";

		c = readTable(new PreferencesModel().getUriLite());
		if(c != null) {
			if(c.moveToFirst())
				liteVersionText = DataSet.getField(c, "versionName");
			c.close();
		}
        return liteVersionText;
	}
	
	public String getFullVersionName() {
		Cursor c;
		String liteVersionText = "Full";

		c = readTable(new PreferencesModel().getUriFull());
		if(c != null) {
			if(c.moveToFirst())
				liteVersionText = DataSet.getField(c, "versionName");
			c.close();
		}
        return liteVersionText;
	}

}
