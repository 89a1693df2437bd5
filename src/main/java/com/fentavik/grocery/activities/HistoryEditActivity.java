/*
 * Edits one history item with the generic EditActivity behaviour unchanged.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.entities.HistoryItemEntity;

public class HistoryEditActivity extends EditActivity<HistoryItemEntity> {
}
