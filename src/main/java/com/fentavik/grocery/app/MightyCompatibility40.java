/*
 * Holds a two-way mapping between the current table names and the older model names. Both maps are
 * filled lazily, once per instance, the first time they are asked for while empty. The reverse map
 * is built by inverting the forward one, and all 15 values are distinct, so both maps have 15
 * entries.
 */
package com.fentavik.grocery.app;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MightyCompatibility40 {

    private Map<String, String> oldTableFromNewTable = new HashMap<String, String>();
    private Map<String, String> newTableFromOldTable = new HashMap<String, String>();

    public Set<String> newTables() {
        // Returns the live key view of the forward map, so changing it changes the map.
        // MightyBackup copies it for that reason.
        return oldTableFromNewTable().keySet();
    }

    public Map<String, String> oldTableFromNewTable() {
        // An empty map is the only signal to populate, so the puts run once per instance.
        if (oldTableFromNewTable.size() <= 0) {
            oldTableFromNewTable.put("accounts"                                     , "AccountModel");
            oldTableFromNewTable.put("aisles"                                       , "AisleModel");
            oldTableFromNewTable.put("barcodes"                                     , "BarcodeModel");
            oldTableFromNewTable.put("history_items"                                , "HistoryItemModel");
            oldTableFromNewTable.put("items"                                        , "ItemModel");
            oldTableFromNewTable.put("list_links"                                   , "ListLinkModel");
            oldTableFromNewTable.put("lists"                                        , "ListModel");
            oldTableFromNewTable.put("meals"                                        , "MealModel");
            oldTableFromNewTable.put("options"                                      , "OptionsModel");
            oldTableFromNewTable.put("preferences"                                  , "PreferencesModel");
            oldTableFromNewTable.put("products"                                     , "ProductModel");
            oldTableFromNewTable.put("receipts"                                     , "ReceiptModel");
            oldTableFromNewTable.put("recipe_items"                                 , "RecipeItemModel");
            oldTableFromNewTable.put("recipes"                                      , "RecipeModel");
            oldTableFromNewTable.put("units"                                        , "UnitsModel");
        }
        return oldTableFromNewTable;
    }

    public Map<String, String> newTableFromOldTable() {
        if (newTableFromOldTable.size() <= 0) {
            // Each pair is flipped, e.g. "accounts" -> "AccountModel" yields "AccountModel" ->
            // "accounts". Calling oldTableFromNewTable() first guarantees the source is filled.
            for (String key: oldTableFromNewTable().keySet()) {
                String value = oldTableFromNewTable().get(key);
                newTableFromOldTable.put(value, key);
            }
        }
        return newTableFromOldTable;
    }
}
