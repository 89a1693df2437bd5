/*
 * Shared Intent extra keys that activities use to pass item, group, list, recipe and pantry ids,
 * barcode scan results, mode flags and item fields. As interface fields they are implicitly
 * public, static and final.
 */
package com.fentavik.grocery.ui;

/**
 * Intent extra keys exchanged between activities.
 */
public interface IntentConsts {

    static final String PARAM_SELECT_ITEM_ID = "com.fentavik.grocery.param.select_item_id";
    static final String PARAM_SELECT_ITEM_URI = "com.fentavik.grocery.param.select_item_uri";
    static final String PARAM_FORCE_EDIT_MODE = "com.fentavik.grocery.param.force_edit_mode";
    static final String PARAM_SELECT_GROUP_ID = "com.fentavik.grocery.param.select_group_id";

    static final String PARAM_ADD_ITEM = "com.fentavik.grocery.addItem";

    /**
     * Barcode keys: one flags a scan request, one carries the scanned code, and one reports
     * whether it was found.
     */
    static final String PARAM_BARCODE_SCAN = "com.fentavik.grocery.barcodeScan";
    static final String PARAM_BARCODE = "com.fentavik.grocery.param.barcode";
    static final String PARAM_BARCODE_FOUND = "com.fentavik.grocery.param.barcode_found";

    static final String PARAM_LIST_ID = "com.fentavik.grocery.list_id";
    static final String PARAM_RECIPE_ID = "com.fentavik.grocery.recipe_id";
    static final String PARAM_PANTRY_ID = "com.fentavik.grocery.pantry_id";

    static final String PARAM_IS_ROOT = "com.fentavik.grocery.isRoot";

    static final String PARAM_VOICE_RECOGNITION = "com.fentavik.grocery.voiceRecognition";

    static final String PARAM_IS_WIDGET = "com.fentavik.grocery.isWidget";

    static final String PARAM_ITEM_FIELDS = "com.fentavik.grocery.param.item_fields";
}
