/*
 * Defines the item entity of the favorites list type. It is synced with the cloud, has a UID,
 * looks up products before insert and shows list stats. The field calc_is_listed gets a
 * DestinationCheckField, and a change observer reports true only for changes to that field.
 * Searchability depends on the automatic-picks setting and the propagate service. The destination
 * list is the current list. Linked items include products the propagate service selects by full
 * name and id.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.db.OnEntityFieldChangeObserver;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.services.PropagateService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

public class FavoriteItemEntity extends AbsItemEntity implements Entity.SyncWithCloud {

/**
 * The changeObserver field initializer runs right after super(orm) returns, so it is non-null when
 * it is registered here.
 */
public FavoriteItemEntity(RenvaTro orm) {
  super(orm);
  addFieldChangeObserver(changeObserver);
}

private OnFieldChangeObserver changeObserver = new FavoriteItemFieldChangeListener(this);

class FavoriteItemFieldChangeListener extends OnEntityFieldChangeObserver<FavoriteItemEntity> {

  public FavoriteItemFieldChangeListener(FavoriteItemEntity dataset) {
    super(dataset);
  }

  @Override
  protected boolean onFieldChanged(String fieldName, String oldValue, String newValue) {
    // Returns true only for calc_is_listed and false for every other field.
    return "calc_is_listed".equals(fieldName);    
  }
}


@Override
public Class<? extends ListEntity> getParentClass() {
  return FavoriteListEntity.class;
}

@Override
public String getTypeName() {
  return "favorites";
}

@Override
public ItemModelFeatures createFeatures() {
  ItemModelFeatures features = super.createFeatures();
  // Switches off separators and done-item strikeout, and switches on UID, cloud sync, product
  // lookup before insert and list stats on top of the base features.
  features.isForceNoSeparator = true;
  features.isDoneItemStrikeout = false;
  features.hasUID = true;
  features.isSyncWithCloud = true;
  features.isLookupProductBeforeInsert = true;
  features.isListStats = true;
  return features;
}

@Override
public boolean isDefaultSearchable() {
  PropagateService service = orm().propagateService();
  // Both the global automatic-picks setting and the propagate service must allow it.
  return SettingsWrapper.isAutomaticPicks() && service.canBeSearchable(this);
}

@Override
  public Promise<Long> selectDestinationListId() {
     // The returned promise is already resolved with the current list id, so callers get the value
     // without a query.
     return new Promise<Long>().set(orm().currentListId());
  }

@Override
protected SweetField fieldInstance(String fieldName) {
  if ("calc_is_listed".equals(fieldName))
    return new DestinationCheckField(this, fieldName);
  return super.fieldInstance(fieldName);
}

@Override
public String onGetFieldValue(String fieldName,
    String fieldValueFromDb) {
  return super.onGetFieldValue(fieldName, fieldValueFromDb);
}

@Override
protected void internalCollectLinkedItems(EntityList<AbsItemEntity> linkedItems) {
  super.internalCollectLinkedItems(linkedItems);
  PropagateService service = orm().propagateService();
  // Products linked through the propagate service by this item's full name and id are added after
  // the base class's linked items.
  EntityList<ProductEntity> listing2 = service.selectPropagateToProducts(fullname().get(), getId());
  linkedItems.addAll(listing2);  
}

@Override
public String[] getComparableListTypes() {
  return new String[] {"favorites"};
}


}
