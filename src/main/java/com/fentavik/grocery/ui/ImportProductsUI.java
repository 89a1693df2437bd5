/*
 * Offers product import and export for one aisle configuration and source, both fixed when the
 * object is built. run() shows a menu with one custom entry and eleven bundled catalog entries;
 * each catalog entry is a pending promise that imports its CSV without overwriting existing
 * products. The custom path runs from a text editor to an overwrite question and then to a
 * background import task. runExport asks for confirmation, builds a CSV of the account's products
 * and hands it to a send chooser as plain text.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.services.ProductImportService;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

import java.util.Arrays;

public class ImportProductsUI {
    private MightyORM _orm;
    protected Activity _activity;
    private long _aisleconfigId;
    private long _sourceId;

    public ImportProductsUI(MightyORM orm, Activity activity, long aisleconfigId, long sourceId) {
        _orm = orm;
        _activity = activity;
        _aisleconfigId = aisleconfigId;
        _sourceId = sourceId;
    }

    public MightyORM orm() {
        return _orm;
    }

    /**
     * The catalog entries are created here, so every bundled catalog text is read when the menu is
     * built, not when an entry is chosen.
     */
    public void run() {
        TaltaLioMenu menu = new TaltaLioMenu(_activity, R.string.command_import);

        menu.addItem(R.string.command_import_custom, new Runnable() {
            @Override
            public void run() {
                onImportCustomClick();
            }
        });

        menu.addItemWithBackgroundTask(R.string.command_import_en, scheduleOf(R.raw.product_catalog));
        menu.addItemWithBackgroundTask(R.string.command_import_esp, scheduleOf(R.raw.product_catalog_esp));
        menu.addItemWithBackgroundTask(R.string.command_import_fra, scheduleOf(R.raw.product_catalog_fra));
        menu.addItemWithBackgroundTask(R.string.command_import_de, scheduleOf(R.raw.product_catalog_deu));
        menu.addItemWithBackgroundTask(R.string.command_import_ita, scheduleOf(R.raw.product_catalog_ita));
        menu.addItemWithBackgroundTask(R.string.command_import_pl, scheduleOf(R.raw.product_catalog_pol));
        menu.addItemWithBackgroundTask(R.string.command_import_po, scheduleOf(R.raw.product_catalog_por));
        menu.addItemWithBackgroundTask(R.string.command_import_ru, scheduleOf(R.raw.product_catalog_rus));
        menu.addItemWithBackgroundTask(R.string.command_import_sw, scheduleOf(R.raw.product_catalog_swe));
        menu.addItemWithBackgroundTask(R.string.command_import_fin, scheduleOf(R.raw.product_catalog_fin));
        menu.addItemWithBackgroundTask(R.string.command_import_tur, scheduleOf(R.raw.product_catalog_tur));

        menu.addCancel();
        menu.show();
    }

    /**
     * Deferred import of one bundled catalog. The CSV text is read in the constructor, and
     * startTask passes it to the import service with overwriting turned off.
     */
    class ImportPendingPromise extends Promise.PendingPromise<Boolean> {
        protected String _importText;
        private boolean _overwriteExistingProducts;

        public ImportPendingPromise(int rawResId) {
            _importText = Rx.raw(rawResId);
            _overwriteExistingProducts = false;
        }

        @Override
        public Promise<Boolean> startTask() {
            ProductImportService service = ImportProductsUI.this.orm().productImportService();
            // The ids come from the outer instance, so every catalog import targets the same aisle
            // configuration and source.
            return service.importCSV(_importText, ImportProductsUI.this.getAisleconfigId(), ImportProductsUI.this.getSourceId(), _overwriteExistingProducts);
        }
    }

    private Promise.PendingPromise<?> scheduleOf(int resId) {
        return new ImportPendingPromise(resId);
    }

    protected void onImportCustomClick() {
        SimpleTextEditor editor = new SimpleTextEditor(_activity) {
            @Override
            public void onSaveNewValue(String newValue) {
                // Text the user saves in the editor goes straight on to the overwrite question.
                onAskImportParams(newValue);
            }
        };
        editor.setTitle(R.string.command_import);
        editor.setDetails(_activity.getString(R.string.title_import_instructions));
        editor.show();
    }

    /**
     * 詢問是否覆寫既有產品，然後以背景工作匯入提供的 CSV。
     * 
     */
    protected void onAskImportParams(final String csv) {
        UIHelper.showYesNoQuestion(_activity,
                Rx.string(R.string.msg_import_overwrite_confirm),
                Rx.about().appName(),
                new Runnable() {
                    @Override
                    public void run() {
                        // Yes overwrites existing products; the no callback below imports without
                        // overwriting.
                        onStartImportRunnable(csv, true);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        onStartImportRunnable(csv, false);
                    }
                });
    }

    protected void onStartImportRunnable(final String csv, final boolean overwriteExistingProducts) {
        ProductImportService service = orm().productImportService();
        Promise<Boolean> promise = service.importCSV(csv, getAisleconfigId(), getSourceId(), overwriteExistingProducts);
        promise.setTaskTitleId(R.string.command_import);
        // Unlike the catalog entries, the custom import is started and titled here before being
        // handed to the app's background runner.
        TaltaLioApp.app().inBackground(_activity, promise);
    }

    public long getAisleconfigId() {
        return _aisleconfigId;
    }

    public long getSourceId() {
        return _sourceId;
    }

    public void runExport() {
        UIHelper.showYesNoQuestion(_activity,
                Rx.string(R.string.msg_export_details),
                Rx.about().appName(),
                new Runnable() {
                    @Override
                    public void run() {
                        onExportPickList();
                    }
                }, null);
    }

    protected void onExportPickList() {
        String csv = getPickListExportCSV();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pick list export from Mighty Grocery");
        emailIntent.putExtra(Intent.EXTRA_TEXT, csv);
        emailIntent.setType("text/plain");
        // The CSV is shared as plain message text, with a subject, through a chooser.
        _activity.startActivity(Intent.createChooser(emailIntent, Rx.string(R.string.command_export)));
    }

    public String getPickListExportCSV() {
        // The header columns must stay in the same order as fieldNames, which sets the column
        // order of each data row.
        StringBuilder result = new StringBuilder("Aisle,Name,Details,Comments,Quantity,Units,Unit price,Price");
        String fieldNames[] = {
                "aisle_name",
                "name",
                "details",
                "comments",
                "quantity",
                "units",
                "unit_price",
                "price"
        };
        // LEFT JOIN keeps products that have no aisle. Rows are limited to the current account and
        // ordered by aisle name, then by full name.
        EntityList<Entity> listing = orm().rawQuery(Entity.class,
                "SELECT P.*, A.name AS aisle_name FROM products P LEFT JOIN \taisles A ON P.aisle_id = A._id"
                        + " WHERE P.account_id = ?"
                        + " ORDER BY A.name, P.fullname ").where(new Object[]{orm().accountId()}).fetchable(true).get();
        // The outer loop repeats while fetch() returns true; each pass appends one line for every
        // entity in the listing.
        while (listing.fetch()) {
            for (Entity e : listing) {
                result.append("\n");
                result.append(e.asCSV(Arrays.asList(fieldNames)));
            }
        }
        return result.toString();
    }

    protected String getQuoted(String value) {
        // CSV quoting: inner quotes are doubled and the value is wrapped in quotes, so ab"c
        // becomes "ab""c". Null or empty text gives "".
        return TextUtils.isEmpty(value) ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }

}
