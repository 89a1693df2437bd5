/*
 * Offers product catalog import and pick-list export for one aisle configuration and source id.
 * run() shows a menu whose entries either import a bundled CSV resource for one language or let
 * the user paste custom CSV, which goes through an editor, then an overwrite question, then a
 * background task. Both paths end in an ImportRunnable that passes the text or resource id, the
 * two ids and the overwrite flag to ProductModel.importCSV. Export builds a CSV of all products
 * joined with their aisles and sends it as plain text through a share chooser.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIHelper;

public class ImportManager {

    public ImportManager(Activity activity, long aisleconfigId, long sourceId){
        _activity = activity;
        _aisleconfigId = aisleconfigId;
        _sourceId = sourceId;
    }

    public void run() {
        // Bundled catalogs run through addItemWithBackgroundTask, and the resource constructor
        // fixes the overwrite flag to false, so they never replace existing products.
        final TaltaLioMenu menu = new TaltaLioMenu(_activity, R.string.command_import);
        menu.addItem(R.string.command_import_custom,
                new Runnable() { public void run() {
                    onImportCustomClick();
                } });
        menu.addItemWithBackgroundTask(R.string.command_import_en, new ImportRunnable(R.raw.product_catalog));
        menu.addItemWithBackgroundTask(R.string.command_import_esp, new ImportRunnable(R.raw.product_catalog_esp));
        menu.addItemWithBackgroundTask(R.string.command_import_fra, new ImportRunnable(R.raw.product_catalog_fra));
        menu.addItemWithBackgroundTask(R.string.command_import_de, new ImportRunnable(R.raw.product_catalog_deu));
        menu.addItemWithBackgroundTask(R.string.command_import_ita, new ImportRunnable(R.raw.product_catalog_ita));
        menu.addItemWithBackgroundTask(R.string.command_import_pl, new ImportRunnable(R.raw.product_catalog_pol));
        menu.addItemWithBackgroundTask(R.string.command_import_po, new ImportRunnable(R.raw.product_catalog_por));
        menu.addItemWithBackgroundTask(R.string.command_import_ru, new ImportRunnable(R.raw.product_catalog_rus));
        menu.addItemWithBackgroundTask(R.string.command_import_sw, new ImportRunnable(R.raw.product_catalog_swe));
        menu.addItemWithBackgroundTask(R.string.command_import_fin, new ImportRunnable(R.raw.product_catalog_fin));
        menu.addItemWithBackgroundTask(R.string.command_import_tur, new ImportRunnable(R.raw.product_catalog_tur));
        menu.addCancel();
        menu.show();
    }

    /**
     * The pasted text reaches onAskImportParams only through onSaveNewValue.
     */
    protected void onImportCustomClick() {
        SimpleTextEditor editor = new SimpleTextEditor(_activity){
            @Override
            public void onSaveNewValue(String newValue) {
                onAskImportParams(newValue);
            } };
        editor.setTitle(R.string.command_import);
        editor.setDetails(_activity.getString(R.string.title_import_instructions));
        editor.run();
    }
    /**
     * Yes overwrites existing products and no keeps them; both start the same background import
     * with the captured text.
     */
    protected void onAskImportParams(final String csv) {
        UIHelper.showYesNoQuestion(_activity, Rx.string(R.string.msg_import_overwrite_confirm), Rx.about().appName(),
                new Runnable(){ public void run() {
                    onStartImportRunnable(csv, true);
                }},
                new Runnable(){ public void run() {
                    onStartImportRunnable(csv, false);
                } }
        );
    }

    protected void onStartImportRunnable(final String csv, final boolean overwriteExistingProducts) {
        TaltaLioCommands.doTaskInBackground("Custom Import", _activity, R.string.command_import,
            new ImportRunnable(csv, overwriteExistingProducts));
    }

    public long getAisleconfigId() {
        return _aisleconfigId;
    }

    public long getSourceId() {
        return _sourceId;
    }

    /**
     * Only a yes answer runs the export.
     */
    public void runExport() {
        UIHelper.showYesNoQuestion(_activity, Rx.string(R.string.msg_export_details), Rx.about().appName(),
                new Runnable(){ public void run() {
                    onExportPickList();
                }},
                null
        );
    }

    /**
     * The CSV is built on the calling thread before the chooser opens, and it travels as the
     * message body rather than as an attachment.
     */
    protected void onExportPickList() {
        final String csv = getPickListExportCSV();
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pick list export from Basket Buddy");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, csv);
        emailIntent.setType("text/plain");
        _activity.startActivity(Intent.createChooser(emailIntent, Rx.string(R.string.command_export)));
    }

    /**
     * Header row first, then one line per product ordered by aisle name and then full name; the
     * LEFT JOIN keeps products with no aisle, which get an empty first field. Example: aisle
     * Dairy, name Milk, all else empty gives "Dairy","Milk",,,,,,
     */
    public String getPickListExportCSV() {
        final StringBuilder result = new StringBuilder("Aisle,Name,Details,Comments,Quantity,Units,Unit price,Price");
        final Cursor c = DatabaseHelper.getDB().rawQuery(
                "SELECT P.*, A.name AS aisle_name " +
                        "FROM products P " +
                        "LEFT JOIN 	aisles A ON P.aisle_id = A._id " +
                        "ORDER BY A.name, P.fullname "
                , null);
        try {
            while (c.moveToNext()){
                result.append("\n");
                result.append(getQuoted(DataSet.getField(c, "aisle_name")));
                result.append(",");
                result.append(getQuoted(DataSet.getField(c, "name")));
                result.append(",");
                result.append(getQuoted(DataSet.getField(c, "details")));
                result.append(",");
                result.append(getQuoted(DataSet.getField(c, "comments")));
                result.append(",");
                result.append(getQuoted(DataSet.getField(c, "quantity")));
                result.append(",");
                result.append(getQuoted(DataSet.getField(c, "units")));
                result.append(",");
                result.append(getQuoted(DataSet.getField(c, "unit_price")));
                result.append(",");
                result.append(getQuoted(DataSet.getField(c, "price")));
            }
        }
        finally {
            // Closes the cursor even when a field read throws.
            c.close();
        }
        return result.toString();
    }

    /**
     * Empty or null values become an empty field without quotes; anything else is wrapped in
     * quotes with inner quotes doubled, so 12" sub becomes "12"" sub".
     */
    protected String getQuoted(String value) {
        if (TextUtils.isEmpty(value))
            return "";
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    protected Activity _activity;
    private long _aisleconfigId;
    private long _sourceId;

    /**
     * Holds either a raw resource id or pasted text; run() uses the text whenever it is non-null,
     * and the resource constructor leaves it null. The ids are read from the outer manager when it
     * runs.
     */
    class ImportRunnable implements Runnable {
        public ImportRunnable(int resId) {
            _importTextResId = resId;
            _overwriteExistingProducts = false;
        }
        public ImportRunnable(String newValue, boolean overwriteExistingProducts) {
            _importText = newValue;
            _overwriteExistingProducts = overwriteExistingProducts;
        }

        @Override
        public void run() {
            if (_importText != null)
                new ProductModel().importCSV(_importText, ImportManager.this.getAisleconfigId(), ImportManager.this.getSourceId(),
                    _overwriteExistingProducts);
            else
                new ProductModel().importCSV(_importTextResId, ImportManager.this.getAisleconfigId(), ImportManager.this.getSourceId(),
                    _overwriteExistingProducts);
        }

        private int _importTextResId;
        protected String _importText;
        private boolean _overwriteExistingProducts;
    }

}
