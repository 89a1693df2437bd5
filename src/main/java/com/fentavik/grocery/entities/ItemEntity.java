/*
 * Defines the regular shopping item, which is cloud-synced, has a UID and can be postponed. It
 * shares calc_is_listed handling and searchability rules with the favorites item. Its destination
 * list is the favorites list the ORM selects for it. Linked items include favorites and products
 * that the propagate service matches by full name and id. iterateTaxOptions cycles the tax_percent
 * field through the configured tax options.
 */
package com.fentavik.grocery.entities;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.PropagateService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

public class ItemEntity extends AbsItemEntity implements Entity.SyncWithCloud {

public ItemEntity(RenvaTro orm) {
  super(orm);
}

public ItemModelFeatures createFeatures() {
  ItemModelFeatures features = super.createFeatures();
  // Switches on UID, the in-cart checkbox on the edit screen, postponing, cloud sync, product
  // lookup before insert and list stats.
  features.hasUID = true;
  features.isShowInCartCheckboxOnEditActivity = true;
  features.canBePostponed = true;
  features.isSyncWithCloud = true;
  features.isLookupProductBeforeInsert = true;
  features.isListStats = true;
  return features;
}

@Override
public boolean isDistributingCheckbox() {
  return false;
}

@Override
public String[] getComparableListTypes() {
  // Compared against both shopping and master list types.
  return ModelFields.ListTypeModelConsts.LISTTYPES_SHOPPING_AND_MASTER;
}

@Override
public Promise<Long> selectDestinationListId() {
     // The returned promise is already resolved with the favorites list id the ORM selects for
     // this item.
     return new Promise<Long>().set(orm().selectFavoritesListIdForItem(this));
}

@Override
public boolean isDefaultSearchable() {
  PropagateService service = orm().propagateService();
  return SettingsWrapper.isAutomaticPicks() && service.canBeSearchable(this);
}

@Override
protected SweetField fieldInstance(String fieldName) {
  if ("calc_is_listed".equals(fieldName))
    return new DestinationCheckField(this, fieldName);
  return super.fieldInstance(fieldName);
}

@Override
protected void internalCollectLinkedItems(EntityList<AbsItemEntity> linkedItems) {
  super.internalCollectLinkedItems(linkedItems);
  PropagateService service = orm().propagateService();
  // Favorites come first in linkedItems, followed by products, after the base class's entries.
  EntityList<FavoriteItemEntity> listing = service.selectPropagateToFavorites(fullname().get(), getId());
  linkedItems.addAll(listing);
  EntityList<ProductEntity> listing2 = service.selectPropagateToProducts(fullname().get(), getId());
  linkedItems.addAll(listing2);  
}

/**
 * Advances tax_percent to the next configured option and wraps to the first. For example, with
 * options [0, 5, 10] and a current 10, the index goes from 2 to 3, which reaches the size, so the
 * value becomes 0. A value not found among the options also restarts at index 0.
 */
public void iterateTaxOptions() {
  Float taxPercent = getFieldFloat("tax_percent");
  int currentOptionIndex = SettingsNew.taxOptions().indexOf(taxPercent); 
  int newIndex = currentOptionIndex + 1;
  if ((currentOptionIndex < 0) || (newIndex >= SettingsNew.taxOptions().size())) 
    newIndex = 0;
  
  this.setField("tax_percent", SettingsNew.taxOptions().get(newIndex));
}

}
