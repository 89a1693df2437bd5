/*
 * List entity of type pantry, with static checks that read the pantry mode setting: 0 means the
 * pantry is not updated, 1 means it is updated, and 2 means items are added to it, which also
 * counts as an update.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.renvatro.main.RenvaTro;

public class PantryListEntity extends ListEntity implements ModelFields.PantryListConsts {
    private static final String TYPE_NAME = "pantry";

    public PantryListEntity(RenvaTro orm) {
        super(orm);
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public void onBeforeInsert() {
        super.onBeforeInsert();
        // Fixes the list type on insert, after the base defaults have run, so every inserted
        // pantry list is stored as "pantry".
        setField("listtype", "pantry");
    }

    public static boolean isAddToPantry() {
        return SettingsWrapper.getPantryMode() == 2L;
    }

    /**
     * True for mode 1 or 2; each check reads the setting again.
     */
    public static boolean isUpdatePantry() {
        return SettingsWrapper.getPantryMode() == 1L
                || SettingsWrapper.getPantryMode() == 2L;
    }

    public static boolean isDontUpdatePantry() {
        return SettingsWrapper.getPantryMode() == 0L;
    }
}
