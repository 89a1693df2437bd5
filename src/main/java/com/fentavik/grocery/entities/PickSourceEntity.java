/*
 * Treats the pick source as a list entity over the `pick_sources` table. Its sort options are
 * parsed by the pick-list reader and kept in the app's product-sort setting instead of on a row.
 */
package com.fentavik.grocery.entities;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.renvatro.main.RenvaTro;

public class PickSourceEntity extends ListEntity implements ModelFields.TaltaLioTableNames {

    public PickSourceEntity(RenvaTro orm) {
        super(orm);
    }

    @Override
    public String getTableName() {
        return "pick_sources";
    }

    @Override
    protected SortingOptionsDialog.SortOptionsReader createSortOptionsReader() {
        return new SortingOptionsDialog.SortOptionsReaderPickList();
    }

    @Override
    public String sortOptionsValue() {
        return SettingsWrapper.getProductSortOptions();
    }
    
    @Override
    public void setSortOptionsValue(String value) {
        SettingsWrapper.saveProductSortOptions(value);
    }

}
