/*
 * Maps history items to the history_items table, with each row belonging to a receipt through
 * receipt_id and an aisle through aisle_id. It turns off price comparison, linking and done-item
 * strikeout and turns on receipt stats. Cloud sync is marked, and searchability follows the same
 * automatic-picks rule as the other item types.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.PropagateService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.renvatro.main.Entity;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.Map;

public class HistoryItemEntity extends AbsItemEntity implements ModelFields.TaltaLioTableNames, ModelFields.ReceiptModelFields, Entity.SyncWithCloud {

public HistoryItemEntity(RenvaTro orm) {
  super(orm);
}

@Override
public String getTableName() {
  return "history_items";
}

@Override
public String parentFieldName() {
  return "receipt_id";
}

@Override
public Map<String, String> references() {
  Map<String, String> result = new HashMap<String, String>();
  result.put("receipt_id", "receipts");
  result.put("aisle_id", "aisles");
  return result;
}

public ItemModelFeatures createFeatures() {
  ItemModelFeatures features = super.createFeatures();
  // Switches off price comparison, linking, the link button and done-item strikeout, and switches
  // on receipt stats relative to the base features.
  features.isPriceCompare = false;
  features.isLinkingSupported = false;
  features.isShowLinkButton = false;
  features.isReceiptStats = true;
  features.isDoneItemStrikeout = false;
  return features;
}

@Override
public boolean isDefaultSearchable() {
  PropagateService service = orm().propagateService();
  return SettingsWrapper.isAutomaticPicks() && service.canBeSearchable(this);
}


@Override
protected Class<? extends AbsItemEntity> originalInstanceClass() {
  // Returns its own class, so copies of a history item stay history items.
  return HistoryItemEntity.class;
}

public SweetField receiptId() {
  return field("receipt_id");
}
}
