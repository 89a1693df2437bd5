/*
 * Keeps related records consistent by reacting to entity inserts, updates, deletes, undos and
 * cache reads through a set of watchers, each built as an anonymous MightyWatcher with the
 * inherited children collection and the entity class it handles. Some watchers fill in defaults
 * before an insert. Others cascade changes into other tables afterwards: product pick lists, unit
 * names, aisle parents, list children, account data and pantry stock. Lazy watchers gather ids in
 * onLazyWatchEntity between onLazyWatchWillStart and onLazyWatchDidFinish, then do one bulk update
 * per batch. Watchers reach the current transaction and cache through the transaction() and
 * cache() helpers, which read them from orm() on every call.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.PropagateService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.Transaction;
import com.renvatro.main.Watcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each field holds one watcher, created during instance initialization. The fields are typed
 * Object and nothing in this class reads them back, so a watcher's effect comes from what its
 * constructor does with children.
 */
public class MightyWatchers extends MightyORM.MightyServiceGroup<MightyORM, Watcher<?>>
	implements ModelFields.AccountModelFields, ModelFields.AisleModelFields, ModelFields.HistoryItemModelFields, ModelFields.ItemModelFields, ModelFields.MealModelFields, ModelFields.UnitsModelFields {

	/**
	 * Propagation watchers for favorite items and shopping items, each given the entity class
	 * whose changes it follows.
	 */
	Object propagateFromFavoritesWatcher = new WatchPropagation.WatchPropagationFromFavorites(children, FavoriteItemEntity.class);
	Object propagateFromShoppingWatcher = new WatchPropagation.WatchPropagationFromShopping(children, ItemEntity.class);

	/**
	 * Registered for the Entity base class, so its hooks are written for any entity rather than a
	 * specific item type.
	 */
	Object baseModelWatcher = new MightyWatcher<Entity>(children, Entity.class, "baseModelWatcher") {
		@Override
		public void onBeforeInsert(Entity entity) {
			super.onBeforeInsert(entity);
			// Only entities marked SyncWithCloud need a uid, taken from the defaults service.
			if (entity instanceof Entity.SyncWithCloud) {
				entity.ensureFieldValue("uid", orm().defaultsService().uid());
			}
			// Entities that can be filtered by account get the account of the transaction that is
			// inserting them.
			if (entity.canFilterByAccount()) {
				entity.ensureFieldValue("account_id", MightyWatchers.this.transaction().accountId());
			}
		}

		@Override
		public void onAfterInsert(Entity entity) {
			super.onAfterInsert(entity);
		}

		@Override
		protected void onLazyWatchEntity(Entity e) {
			super.onLazyWatchEntity(e);
			// Every entity passed through the lazy pass raises its data-change notification.
			e.notifyDataChange();
		}
	};

	/**
	 * Recomputes list statistics once per lazy batch instead of once per changed item.
	 */
	Object listStatsWatcher = new MightyWatcher<AbsItemEntity>(children, AbsItemEntity.class, "listStatsWatcher") {
		// This set lives as long as the watcher does, so it must be cleared at the start of each
		// batch or ids from earlier batches would be recomputed again.
		Set<Long> changedListIds = new HashSet<Long>();

		@Override
		public boolean isApplicable(Entity entity) {
			// Applies only to item types whose features enable list stats, and skips entities that
			// came from the cloud.
			return super.isApplicable(entity) && ((AbsItemEntity) entity).features().isListStats() && !entity.isReceivedFromCloud();
		}

		@Override
		protected void onLazyWatchWillStart() {
			changedListIds.clear();
		}

		@Override
		protected void onLazyWatchEntity(AbsItemEntity e) {
			// The transaction-level cloud flag is checked as well, so a whole sync batch
			// contributes no ids even if a single entity lacks the flag.
			if (!e.isReceivedFromCloud() && !orm().transaction().isReceivedFromCloud()) {
				// Collects every list involved with the item's list, not just the item's own list.
				// For example, an item in list 5 whose involved lists are [5, 12] adds both. The
				// HashSet collapses duplicates, so ten items in list 5 still cause one update of
				// each list.
				List<Long> involvedLists = MightyWatchers.this.cache().getInvolvedLists(e.getListId());
				changedListIds.addAll(involvedLists);
			}
		}

		@Override
		public void onLazyWatchDidFinish() {
			// Runs one updateStats call for every list id gathered in this batch.
			orm().listService().updateStats(changedListIds);
			MightyLog.g("Finished updating stats for lists: %s", changedListIds);
		}
		
	};

	/**
	 * Same batching pattern as listStatsWatcher, keyed by receipt instead of by list.
	 */
	Object receiptStatsWatcher = new MightyWatcher<AbsItemEntity>(children, AbsItemEntity.class, "receiptStatsWatcher") {
		Set<Long> changedListIds = new HashSet<Long>();
		
		@Override
		public boolean isApplicable(Entity entity) {
			return super.isApplicable(entity) && ((AbsItemEntity)entity).features().isReceiptStats() && !entity.isReceivedFromCloud();
		}
		
		@Override
		protected void onLazyWatchWillStart() {
			changedListIds.clear();
		}

		@Override
		protected void onLazyWatchEntity(AbsItemEntity e) {
			// An item without a receipt_id contributes 0, because getLong falls back to 0L.
			changedListIds.add(e.field("receipt_id").getLong(0L));
		}

		@Override
		public void onLazyWatchDidFinish() {
			ReceiptEntity.HistoryService service = new ReceiptEntity.HistoryService(orm());
			service.updateStats(changedListIds);
		}
		
	};
	
	/**
	 * Fills item defaults on insert. On update it reassigns account and uid when an item moves,
	 * and propagates searchability.
	 */
	Object itemChangeWatcher = new MightyWatcher<AbsItemEntity>(children, AbsItemEntity.class, "itemChangeWatcher") {
		// Fields treated as user-entered names. If any of them is supplied, none of them is copied
		// from a similar product.
		protected final String[] NAME_FIELDS = new String[]{"name", "details", "fullname"};

		@Override
		public boolean isApplicable(Entity entity) {
			return super.isApplicable(entity);
		}
		
		@Override
		public void onBeforeInsert(AbsItemEntity entity) {
			super.onBeforeInsert(entity);
			// Defaults are skipped for cloud-received entities and for entities that ask to skip
			// them, so synced rows keep exactly the values they arrived with.
			if (!entity.isSkipSetDefaults() && !entity.isReceivedFromCloud()) {
				Entity.Defaulter now = orm().defaultsService().currentTime();

				entity.ensureFieldValue("created", now);	// Same timestamp for both
				entity.ensureFieldValue("updated", now);

				// The product lookup is suppressed when the values carry the pick-list flag key,
				// which marks an item whose fields were already filled from the pick list.
				boolean isEnsureFieldValuesForSimilarProduct = entity.features().isLookupProductBeforeInsert() 
						&& !entity.values().containsKey("!_flag_ensure_fields_from_pick_list") 
						&& !entity.isReceivedFromCloud();

				// The product lookup runs before the generic defaults below. Values copied from
				// the product therefore take the place of defaults such as quantity 1 or the
				// "other" aisle.
				if (isEnsureFieldValuesForSimilarProduct) {
					ensureFieldValuesForSimilarProduct(entity);
				}
				// Default tax is applied only when no price was given with the insert.
				if (!entity.values().containsKey("price")) {
					entity.ensureFieldValue("tax_percent", orm().defaultsService().taxRate());
				}
				entity.ensureFieldValue("quantity", 1L);
				entity.ensureFieldValue("aisle_id", orm().otherAisleId());
				entity.ensureFieldValue("units", orm().defaultsService().units());
				entity.ensureFieldValue("name", orm().defaultsService().untitled());
				entity.ensureFieldValue(entity.getParentFieldName(), entity.getDefaultParentId());
				// Stored as 1 or 0 according to the entity's own default searchability.
				entity.ensureFieldValue("is_searchable", !entity.isDefaultSearchable() ? 0L : 1L);
				
				boolean isSearchablePropagate = entity.features().isAutomaticPicks();
				// Pushes the new item's searchability to matching products using all of its
				// values, because every field counts as new on insert.
				if (isSearchablePropagate && !entity.isReceivedFromCloud()) {
					PropagateService service = orm().propagateService();
					service.updateSearchableForProduct(entity, entity.values());
				}

				// Account is resolved last, through AccountDefaulter, so it can see the list_id
				// chosen above.
				entity.ensureFieldValue("account_id", new AccountDefaulter(entity));
			}
		}

		// Evaluates AccountDefaulter immediately and writes the result over the current account,
		// whereas the insert path hands the defaulter to ensureFieldValue.
		protected void ensureAccount(AbsItemEntity entity) {
			String accountId = new AccountDefaulter(entity).value();
			entity.accountId().set(accountId);
		}

		
		// Starts from the entity's current account. For cloud-synced items whose pending changes
		// set list_id without also setting account_id, it uses the account of the new parent list
		// instead. If that list cannot be loaded, the entity's own account is kept.
		class AccountDefaulter extends Entity.Defaulter {
			private AbsItemEntity entity;
			AccountDefaulter(AbsItemEntity entity) {
				this.entity = entity;
			}
			@Override
			protected String evaluate() {
				String accountId = entity.accountId().get();
				if (entity instanceof Entity.SyncWithCloud) {
					EntityValues changedValues = entity.changes();
					//NOTE: This does NOT handle if account was changed for List entity
					if (changedValues.containsKey("list_id") && !changedValues.containsKey("account_id")) {
						// Loads the parent by the item's parent class and parent id, and casts the
						// result to ListEntity.
						ListEntity list =  (ListEntity) orm().selectOne(entity.getParentClass(), entity.parentId().getLong()).get();
						if (list != null) {
							accountId = list.accountId().get();
						}
					}
				}
				return accountId;
			}
		}

		// Linear scan over the three name fields. TextUtils.equals treats two nulls as equal and a
		// null paired with a non-null as unequal.
		protected boolean isNameField(String name) {
			for (String f : NAME_FIELDS) {
				if (TextUtils.equals(f, name)) {
					return true;
				}
			}
			return false;
		}

		// Looks up a stored product using the fullname and barcode, each taken only if it was
		// given and left as an empty string otherwise. When a product is found, the first result's
		// fields are copied into the item.
		protected void ensureFieldValuesForSimilarProduct(AbsItemEntity entity) {
			String fullname = "";
			String barcode = "";
			if (entity.values().containsKey("fullname")) {
				fullname = entity.fullname().get();
			}
			if (entity.values().containsKey("barcode")) {
				barcode = entity.field("barcode").get();
			}

			boolean dontPopulateNameFields = false;
			// The flag becomes true if any name field is present. For example, an item inserted
			// with only "details" keeps name, details and fullname out of the copy entirely.
			for (String f : NAME_FIELDS) {
				dontPopulateNameFields = dontPopulateNameFields || entity.values().containsKey(f);
			}
			
			ProductEntity.ProductService service = new ProductEntity.ProductService(orm());
			EntityList<ProductEntity> listing = (EntityList<ProductEntity>) service.findSimilarProduct(fullname, barcode).get();
			if (listing.size() > 0) {
				ProductEntity product = listing.get(0);
				for (String column : entity.fieldsForCopyFromSimilarProduct()) {
					String fieldValue = product.getField(column);
					// Name fields given by the user are kept
					if (dontPopulateNameFields && isNameField(column)) {
						continue;
					}
					entity.ensureFieldValue(column, fieldValue, false);
				}
			}
		}

		// For cloud-synced items that move to another list or account, a new uid is issued and the
		// old uid is recorded as a cemetery record under the old account. Sync then treats the
		// moved item as a separate record.
		@Override
		protected void onBeforeUpdate(AbsItemEntity afterChange, AbsItemEntity beforeChange, EntityValues changedValues) {
			super.onBeforeUpdate(afterChange, beforeChange, changedValues);
			
			if (afterChange instanceof Entity.SyncWithCloud) {
				ensureAccount(afterChange);
				// Changes are read after ensureAccount, so an account switch caused by a list move
				// is included in them.
				EntityValues values = afterChange.changes();
				//Here we track changes in the item's <list_id, account_id> in order to associate same item with a different record (new UID). 
				if (!beforeChange.isReceivedFromCloud() && beforeChange.hasField("list_id") && !beforeChange.listId().isNull() && !afterChange.listId().isNull()) {
					boolean isContainerChanged = values.containsKey("list_id") || values.containsKey("account_id");
					boolean hasAccount = !beforeChange.accountId().isNull();
					if (isContainerChanged && hasAccount && !afterChange.isReceivedFromCloud()) {
						//Generate new uid and create cemetery record for old UID
						String oldUID = beforeChange.uid().get();
						String newUID = orm().generateUID();
						afterChange.uid().set(newUID);
						
						CemeteryRecordEntity.CemeteryRecordService service = new CemeteryRecordEntity.CemeteryRecordService(orm());
						// The old account id falls back to 0 if it cannot be read as a number, and
						// the record is tagged with the transaction's revision code.
						service.createCemeteryRecord(afterChange.getTableName(), oldUID, beforeChange.accountId().getLong(0L), MightyWatchers.this.transaction().revisionCode());
						
						MightyLog.dd("sync", "Changing UID for item from " + oldUID + " to "+ newUID);
					}
				}
			}	
		}
		
		@Override
		protected void onAfterUpdate(AbsItemEntity afterChange, AbsItemEntity beforeChange, EntityValues changedValues) {
			super.onAfterUpdate(afterChange, beforeChange, changedValues);
			boolean isReceivedFromCloud = afterChange.isReceivedFromCloud();
			boolean isSearchablePropagate = afterChange.features().isAutomaticPicks();
			// Only the changed values are propagated, unlike the insert path, which passes every
			// value.
			if (isSearchablePropagate  && !isReceivedFromCloud) {
				PropagateService service = orm().propagateService();
				service.updateSearchableForProduct(afterChange, changedValues);
			}
		}


	};
	
	/**
	 * Keeps price-comparison indicators current for item types that allow price comparison.
	 */
	Object priceCompareWatcher = new MightyWatcher<AbsItemEntity>(children, AbsItemEntity.class) {
		
		@Override
		public boolean isApplicable(Entity entity) {
			return super.isApplicable(entity) && ((AbsItemEntity) entity).features().isPriceCompareAllowed() && !entity.isReceivedFromCloud();
		}
		
		@Override
		public void onAfterInsert(AbsItemEntity entity) {
			// Null changed values force a refresh for the inserted item.
			doUpdatePriceIndicator(entity, null, null);
		}

		@Override
		protected void onAfterUpdate(AbsItemEntity entity, AbsItemEntity beforeChange, EntityValues changedValues) {
			// The pre-change entity is passed first and the post-change entity second. This way
			// the old name group is always refreshed, and the new one is refreshed too if the name
			// changed.
			doUpdatePriceIndicator(beforeChange, entity, changedValues);
		}
		
		@Override
		protected void onAfterDelete(AbsItemEntity entity) {
			// Refreshes every item that was comparable with the deleted one, each with null
			// changes so the refresh is unconditional.
			AbsItemEntity.PriceCompareService service = new AbsItemEntity.PriceCompareService(orm());
			EntityList<AbsItemEntity> listing = (EntityList<AbsItemEntity>) service.selectComparableItems(entity, entity.getId());
			for (AbsItemEntity e : listing) {
				doUpdatePriceIndicator(e, null, null);
			}
		}
		
		// Reloads the row by id and updates its indicator for the first entity's fullname and
		// generic name. If fullname or generic_name changed, it updates a second time for the
		// other entity's names. With null changedValues the other entity is never read.
		private void doUpdatePriceIndicator(AbsItemEntity entity, AbsItemEntity otherEntity, EntityValues changedValues) {
			if (entity.features().isPriceCompareAllowed()) {
				// Skips updates that touched none of the fields declared as affecting price
				// comparison.
				if (changedValues == null || changedValues.containsOneOf(Arrays.asList(entity.priceCompareAffectingFields))) {
					AbsItemEntity item = (AbsItemEntity) (orm().selectOne(entity.getClass(), entity.getId()).get());
					item.updatePriceIndicator(entity.getFullname(), entity.getGenericName(), entity.getId());
					if (changedValues != null && changedValues.containsOneOf(Arrays.asList("fullname", "generic_name"))) {
						item.updatePriceIndicator(otherEntity.getFullname(), otherEntity.getGenericName(), otherEntity.getId());
					}
				}
			}
		}
	};
	
	/**
	 * Keeps product pick-list entries in step with items, provided the feature and the user
	 * setting for automatic picks are both on.
	 */
	Object automaticPicksWatcher = new MightyWatcher<AbsItemEntity>(children, AbsItemEntity.class) {
		
		@Override
		public boolean isApplicable(Entity entity) {
			// The feature and setting checks run only after the base watcher accepts the entity.
			return !super.isApplicable(entity) ? false : isAutomaticPicks((AbsItemEntity) entity);  
		}
		
		private boolean isAutomaticPicks(AbsItemEntity entity) {
			return entity.features().isAutomaticPicks() && !entity.isReceivedFromCloud() && SettingsWrapper.isAutomaticPicks();
		}
		
		@Override
		public void onAfterInsert(AbsItemEntity entity) {
			super.onAfterInsert(entity);
			// Items created as copies of an existing item do not touch the pick list.
			if (!entity.isCopyOfExistingItem()) {
				updatePickList(entity);
			}
		}

		@Override
		protected void onAfterUpdate(AbsItemEntity entity, AbsItemEntity beforeChange, EntityValues changedValues) {
			// On a rename, products named with the old fullname follow the item. This happens only
			// if no linked product already has the new name and nothing still anchors the old
			// name. For example, renaming "milk" to "whole milk" with no anchors left on "milk"
			// copies name and details onto every "milk" product.
			if (changedValues.containsKey("fullname")) {
				String oldFullname = beforeChange.fullname().get();
				String newFullname = entity.fullname().get();
				long existingProductsWithNewName = (Long) orm().countOf(ProductEntity.class).where("fullname = ? AND is_linked = 1", new String[]{newFullname}).get();
				EntityList<Entity> anchors = orm().productService().getAnchorsForProduct(oldFullname);
				if (existingProductsWithNewName > 0 || anchors.size() > 0) {
					//Product with same fullname exists (and is linked)
					//OR there exist anchors for the old name
				} else {

					//Update linked products
					EntityList<ProductEntity> products = (EntityList<ProductEntity>) orm().select(ProductEntity.class).where("fullname = ?", new String[]{oldFullname}).get();
					for (ProductEntity p : products) {
						p.copyFields(entity, "name", "details");
						MightyWatchers.this.transaction().save(p);
					}
				}
			}
			// These run after every update, whatever changed. They refresh the product for the
			// current name and may delete the product for the old one.
			updatePickList(entity);
			// Uses the pre-change state so that the product for the previous fullname is the one
			// checked for remaining anchors.
			deleteIfNoAnchors(beforeChange);
		}

		@Override
		protected void onAfterDelete(AbsItemEntity entity) {
			super.onAfterDelete(entity);
			deleteIfNoAnchors(entity);
		}

		// Creates a product from the item's history-and-link fields when none has the item's
		// fullname. Otherwise it copies those fields onto each matching product that is linked.
		// Items that are not searchable are ignored.
		private void updatePickList(AbsItemEntity entity) {
			if (entity.features().isAutomaticPicks()) {
				if (SettingsWrapper.isAutomaticPicks() && entity.isSearchable().getBool()) {
					EntityList<ProductEntity> products = (EntityList<ProductEntity>) orm().select(ProductEntity.class)
							.where("fullname = ?", new String[]{entity.getFullname()}).get();
					if (products.size() <= 0) {
						orm().newEntity(ProductEntity.class, new RenvaTro.EntityCreator<ProductEntity>() {
							@Override
							public void populate(ProductEntity newEntity) {
								newEntity.copyFields(entity.values(), ModelFields.ItemModelConsts.HISTORY_AND_LINK_COPY_FIELDS);
							}
						}).get();
					} else {
						for (ProductEntity p : products) {
							if (p.isLinked().getBool()) {
								p.copyFields(entity.values(), ModelFields.ItemModelConsts.HISTORY_AND_LINK_COPY_FIELDS);
							}
						}
					}
				}
			}
		}

		// Does nothing when the entity is null or the keep-automatic-picks setting is on.
		// Otherwise, once no anchors remain for the name, it deletes the products with that
		// fullname whose source_id is 4.
		private void deleteIfNoAnchors(AbsItemEntity entity) {
			if (entity != null && !SettingsNew.isKeepAutomaticPicks().get()) {
				//Make sure anchors still linked
				EntityList<Entity> listing = orm().productService().getAnchorsForProduct(entity.fullname().get());
				if (listing.size() <= 0) {
					//Delete linked ProductEntities
					EntityList<ProductEntity> products = (EntityList<ProductEntity>) orm().select(ProductEntity.class)
							.where("fullname = ? AND source_id = ?", 
									new String[]{entity.getFullname(), String.valueOf(4L)})
							.get();
					for (ProductEntity p : products) {
						MightyWatchers.this.transaction().delete(p);
					}
				}
			}
		}

	};

	/**
	 * Mirrors product changes into the full-text index and pushes product searchability onto
	 * items.
	 */
	Object productWatcher = new MightyWatcher<ProductEntity>(children, ProductEntity.class, "product") {
		
		@Override
		public void onAfterInsert(ProductEntity entity) {
			super.onAfterInsert(entity);
			// The three array arguments list inserted, updated and deleted ids, in that order.
			orm().productService().fullTextIndexUpdate(new Long[]{entity.getId()}, null, null);
		}

		@Override
		protected void onAfterDelete(ProductEntity entity) {
			super.onAfterDelete(entity);
			orm().productService().fullTextIndexUpdate(null, null, new Long[]{entity.getId()});
		}

		@Override
		protected void onAfterUpdate(ProductEntity entity, ProductEntity beforeChange, EntityValues changedValues) {
			// A product's is_searchable value is copied to shopping items and history items that
			// share its fullname.
			if (changedValues.containsKey("is_searchable")) {
				updateSearchableFor(entity, ItemEntity.class);
				updateSearchableFor(entity, HistoryItemEntity.class);
			}
			if (changedValues.containsKey("fullname")) {
				// The id is the same before and after the change; the fullname change is what
				// triggers reindexing.
				orm().productService().fullTextIndexUpdate(null, new Long[]{beforeChange.getId()}, null);
			}
		}
		
		// Works out the direction of the undo from which side is null. A null before-state means
		// the row came back, so it is reindexed as inserted. A null after-state means it is gone.
		// Otherwise it is reindexed only if fullname changed. All three lists may be empty.
		@Override
		protected void onAfterUndo(ProductEntity entity, ProductEntity beforeUndo, EntityValues changedValues) {
			List<Long> inserted = new ArrayList<Long>();
			List<Long> updated = new ArrayList<Long>();
			List<Long> deleted = new ArrayList<Long>();
			if (beforeUndo == null) {
				inserted.add(entity.getId());
			} else if (entity == null) {
				deleted.add(beforeUndo.getId());
			} else if (changedValues.containsKey("fullname")) {
				//update the name (fullname)
				updated.add(entity.getId());
			}
			orm().productService().fullTextIndexUpdate(inserted, updated, deleted);
		}

		// Selects only rows of the given type whose is_searchable differs from the product's, sets
		// the product's value on each and saves it in the current transaction.
		private void updateSearchableFor(ProductEntity entity, Class<? extends AbsItemEntity> type) {
			EntityList<? extends AbsItemEntity> listing = (EntityList<? extends AbsItemEntity>) orm().select(type)
					.where("fullname = ? AND is_searchable <> ?", 
							new String[]{entity.fullname().get(), entity.isSearchable().get()})
					.get();
			for (AbsItemEntity e : listing) {
				e.isSearchable().set(entity.isSearchable().getBool());
				boolean isChanged = e.isChanged();
				MightyLog.i("IsChanged: " + isChanged + ", change: [" + e.changes() + "], " + e);
				MightyWatchers.this.transaction().save(e);
			}
			
		}
		
		@Override
		public void onLazyWatchDidFinish() {
		}
	};

	/**
	 * Cascades a unit rename to every table storing unit names and to units based on the renamed
	 * unit.
	 */
	Object unitChangeWatcher = new MightyWatcher<UnitEntity>(children, UnitEntity.class) {

		// Shared between onAfterUpdate and the rename helpers. The helpers read these fields, so
		// they are valid only after onAfterUpdate has set them.
		String afterUnits, beforeUnits;
		
		// A single committer instance, added whenever the units cache must be cleared once the
		// transaction commits.
		private Transaction.TransactionCommitter transactionCommitterClearUnitsCache = new Transaction.TransactionCommitter() {
			@Override
			public void willCommitTransaction(Transaction transaction) {
				orm().unitsService().clearUnitsCache();
			}
		};
		
		@Override
		protected void onAfterUpdate(UnitEntity afterChange, UnitEntity beforeChange, EntityValues changedValues) {
			//Rename units in other entities
			if (!orm().transaction().isReceivedFromCloud()) {
				if (changedValues.containsKey("name")) {
					beforeUnits = beforeChange.getName();
					afterUnits = afterChange.getName();
					renameUnitsForEntity(ItemEntity.class);
					renameUnitsForEntity(ProductEntity.class);
					renameUnitsForEntity(HistoryItemEntity.class);
					renameUnitsForEntity(RecipeItemEntity.class);
					renameBaseUnits();
					clearUnitsCache();
				}
			}
		}
		
		/** Units which use the renamed units as base are updated too
		 */
		protected void renameBaseUnits() {
			//Rename base_units
			EntityList<UnitEntity> entityList = (EntityList<UnitEntity>) orm().select(UnitEntity.class)
					.where("base_units = ?", new String[] {beforeUnits}).get();
			for (UnitEntity e : entityList) {
				e.setField("base_units", afterUnits);
			}
		}
		
		// Replaces the old unit name with the new one on every row of the given type that uses it.
		protected <T extends Entity> void renameUnitsForEntity(Class<T> type) {
			//Rename other entities
			EntityList<T> entityList = (EntityList<T>) orm().select(type)
					.where("units = ?", new String[] {beforeUnits}).get();
			for (T e : entityList) {
				e.setField("units", afterUnits);
			}
		}

		@Override
		protected void onAfterUndo(UnitEntity entity, UnitEntity beforeUndo, EntityValues originalValues) {
			clearUnitsCache();
		}
		
		// The cache is cleared at commit rather than now, so reads during the transaction still
		// see the old cache.
		private void clearUnitsCache() {
			// The cache is cleared when the transaction commits
			MightyWatchers.this.transaction().addCommitter(transactionCommitterClearUnitsCache);
		}
		
	};

	/**
	 * Keeps the aisle parent tree consistent and repoints items when aisles gain parents or are
	 * deleted.
	 */
	Object aisleChangeWatcher = new MightyWatcher<AisleEntity>(children, AisleEntity.class) {
	
		@Override
		public void onAfterInsert(AisleEntity entity) {
			super.onAfterInsert(entity);
			// On insert, all values count as changed, so an aisle inserted with a parent_id is
			// checked as well.
			dontAllowMultipleReferencesToSameParent(entity, entity.values());
		}
		
		@Override
		protected void onAfterUpdate(AisleEntity afterChange, AisleEntity beforeChange, EntityValues changedValues) {
			super.onAfterUpdate(afterChange, beforeChange, changedValues);
			dontAllowMultipleReferencesToSameParent(afterChange, changedValues);
		}

		@Override
		public void onLazyWatchDidFinish() {
			if (!orm().transaction().isReceivedFromCloud()) {
				moveItemsFromChildrenToParent();
				cleanReferencesToParent();
			}
		}
	
		//----------
		//Private helpers
	
		/** In order not to break the tree structure, aisles with multiple references to same parent will have their parentId reset to null
		 */
		private void dontAllowMultipleReferencesToSameParent(AisleEntity afterChange, EntityValues changedValues) {
			Long parentId = afterChange.parentId().getLong();
			if (changedValues.containsKey("parent_id") && parentId != null) {
				long listId = afterChange.listId().getLong(0L);
				long id = afterChange.id().getLong(0L);
				EntityValues values = new EntityValues();
				values.put("parent_id", null);
				orm().update(AisleEntity.class, values, "list_id = ? AND parent_id = ? AND _id <> ?", new Object[] {listId, parentId, id});
			}
		}
	
		/** Parent references to previously deleted aisles will be reset here
		 */
		private void cleanReferencesToParent() {
			// Selects aisles whose parent is not among the aisles of orm().anyListId(), clears
			// their parent and saves them. In SQL, a NULL parent_id never satisfies NOT IN, so
			// aisles without a parent are not selected.
			EntityList<AisleEntity> aisles = (EntityList<AisleEntity>) orm().select(AisleEntity.class)
					.where("parent_id NOT IN (SELECT _id FROM aisles WHERE list_id = ?)", 
							new Object[]{orm().anyListId()})
					.get();
			for (AisleEntity a : aisles) {
				a.setFieldNull("parent_id");
				MightyWatchers.this.transaction().save(a);
			}
		}
	
		/* Items in child aisles are moved to the parent aisle */
		private void moveItemsFromChildrenToParent() {
			final String name = "Move items from child aisles to parent";
			orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(name) {
				@Override
				public void run() {
					EntityList<AisleEntity> aisles = (EntityList<AisleEntity>) orm().select(AisleEntity.class).where(
							"parent_id IS NOT NULL " + 
							"  AND _id IN ( " +
								"\t\tSELECT aisle_id FROM items " + 
								"\t\tUNION " +
								"\t\tSELECT aisle_id FROM products " + 
								"\t\tUNION " +
								"\t\tSELECT aisle_id FROM recipe_items " + 
								"\t\tUNION " +
								"\t\tSELECT aisle_id FROM history_items " +
								")")
						.get();
					for (AisleEntity e : aisles) {
						String newAisle = e.parentId().get();
						String filter = "aisle_id = ?";
						String[] params = new String[] {e.id().get()};
						@SuppressWarnings("unchecked")
						Class<? extends Entity>[] updateTypes = new Class[] {ItemEntity.class, HistoryItemEntity.class, ProductEntity.class, RecipeItemEntity.class};
						for (Class<? extends Entity> type: updateTypes) {
							orm().update(type, "aisle_id", newAisle, filter, params);
						}
					}
				}
			});
		}
	
		@Override
		protected void onAfterDelete(AisleEntity entity) {
			//Reset the referencing items to the default aisle
			EntityValues values = new EntityValues();
			// Rows that referenced the deleted aisle fall back to the "other" aisle in all four
			// item tables.
			values.put("aisle_id", orm().otherAisleId());
			String selection = "aisle_id = ?";
			Object[] selectionArgs = new Object[]{entity.getId()};
			orm().update(ItemEntity.class, values, selection, selectionArgs);
			orm().update(HistoryItemEntity.class, values, selection, selectionArgs);
			orm().update(ProductEntity.class, values, selection, selectionArgs);
			orm().update(RecipeItemEntity.class, values, selection, selectionArgs);
		}
	
	};
	
	/**
	 * Handles list creation cleanup, renames, cascading deletes and the current-list choice.
	 */
	Object listChangeWatcher = new MightyWatcher<ListEntity>(children, ListEntity.class, "listChangeWatcher") {
		@Override
		public void onAfterInsert(ListEntity entity) {
			super.onAfterInsert(entity);
			
			//Remove outstanding external references
			if (!entity.isReceivedFromCloud()) {
				// For locally created lists, deletes rows in external reference tables that
				// already point at the new list's id.
				List<MightyORM.Pair<Entity, String>> refs = entity.getExternalReferences();
				for (MightyORM.Pair<Entity, String> reference : refs) {
					Entity e = reference.v1;
					String column = reference.v2;
					orm().storage().delete(e.getTableName(), column + "=?", new Object[]{entity.getId()});
				}
			}
		}
	
		@Override
		protected void onAfterUpdate(ListEntity entity, ListEntity beforeChange, EntityValues changedValues) {
			// Sort options are cleared on every update, whatever changed.
			ListEntity.clearSortOptionsCache();
			//If list title is changed, update favorites child lists
			if (changedValues.containsKey("name")) {
				// A renamed list passes its new name to its favorites child lists.
				for (ListEntity child : entity.cache().childLists()) {
					if (child.isFavorites()) {
						child.name().set(entity.name().get());
					}
				}
			}
			orm().cache().clearInvolvedListsCache();
		}

		// Deletes the list's children before the list itself, unless the transaction came from the
		// cloud.
		@Override
		protected void onBeforeDelete(ListEntity list) {
			long listId = list.getId();

			//Delete child entities too
			if (!orm().transaction().isReceivedFromCloud()) {
				Class<? extends AbsItemEntity> childClass = list.behavior().getEntityClass();
				// A blank child entity is created only to learn which column holds the parent id
				// for this list's item type.
				AbsItemEntity child = (AbsItemEntity) orm().newEntity(childClass);
				orm().delete(childClass, child.getParentFieldName() + " = ?", new Object[]{listId});
				if (list.canConfigAisles()) {
					// Aisle reset is awaited so it finishes before the list row is removed.
					orm().aisleService().resetAislesForList(list).awaitSafe();
				}
				if (list.isListTable()) {
					orm().delete(ListEntity.class, "parent_id = ?", new Object[]{listId});
					list.deleteListLinks();
				}
				orm().cache().clearInvolvedListsCache();
			} 
		}
				
		@Override
		protected void onAfterDelete(ListEntity entity) {
			super.onAfterDelete(entity);
			if (!orm().transaction().isReceivedFromCloud()) {
				orm().clearCachedOptions();
				// If the deleted list was the current shopping list, a new current list is
				// ensured.
				boolean isCurrent = orm().currentListId() == entity.getId();
				if (entity.isListTable() && isCurrent) {
					orm().accountService().ensureCurrentShoppingList();
				}
			}
		}
	
		@Override
		protected void onAfterUndo(ListEntity entity, ListEntity beforeUndo, EntityValues changedValues) {
			super.onAfterUndo(entity, beforeUndo, changedValues);
			orm().cache().clearInvolvedListsCache();
			// A current shopping list is ensured only when both sides of the undo are list tables.
			if (entity != null && entity.isListTable()) {
				if (beforeUndo != null && beforeUndo.isListTable()) {
					orm().accountService().ensureCurrentShoppingList();					
				}
			}
		}
	
	};

	/**
	 * Any change to list links clears the involved-lists cache that listStatsWatcher reads through
	 * cache().getInvolvedLists.
	 */
	Object listLinkChangeWatcher = new MightyWatcher<ListLinkEntity>(children, ListLinkEntity.class) {
		
		@Override
		public void onAfterInsert(ListLinkEntity entity) {
			super.onAfterInsert(entity);
			orm().cache().clearInvolvedListsCache();
		}

		@Override
		protected void onAfterDelete(ListLinkEntity entity) {
			super.onAfterDelete(entity);
			orm().cache().clearInvolvedListsCache();
		}
		
		@Override
		protected void onAfterUndo(ListLinkEntity entity, ListLinkEntity beforeUndo, EntityValues changedValues) {
			super.onAfterUndo(entity, beforeUndo, changedValues);
			orm().cache().clearInvolvedListsCache();
		}
		
	};

	Object recipeChangeWatcher = new MightyWatcher<RecipeEntity>(children, RecipeEntity.class) {
		@Override
		protected void onBeforeDelete(RecipeEntity entity) {
			//Delete all associated child meals
			orm().recipeService().deleteChildMeals(entity.getId());
		}
	};

	Object mealsWatcher = new MightyWatcher<MealEntity>(children, MealEntity.class) {
		@Override
		protected void onAfterUpdate(MealEntity meal, MealEntity beforeChange,	EntityValues changedValues) {
			if (changedValues.containsKey("is_checked")) {
				boolean isChecked = meal.isChecked().getBool();
				//Decrement or increment stocks for pantry items that match ingredients
				EntityList<RecipeItemEntity> ingredients = meal.selectIngredients();
				for (RecipeItemEntity ingredient : ingredients) {
					String fullname = ingredient.getFullNameOrGenericName();
					String units = ingredient.units().get();
					float deltaStock = ingredient.quantity().getFloat(0) * meal.servings().getFloat(0);
					PantryItemEntity.PantryService pantryService = new PantryItemEntity.PantryService(orm());
					EntityList<PantryItemEntity> matches = pantryService.selectMatchingPantryByFullNameOrGenericName(fullname, units);
					for (PantryItemEntity pantry : matches) {
						float pantryStock = pantry.quantity().getFloat(0);
						boolean isDecreasing = isChecked;
						float adjustment = 1;
						if (!TextUtils.equals(pantry.units().get(), units)) {
							// compare_price serves as the package size when units differ. Zero or
							// negative is treated as 1 to avoid dividing by zero.
							float packageSize = pantry.getFieldFloat("compare_price");
							if (packageSize <= 0) {
								packageSize = 1;
							}
							adjustment = 1/packageSize;
						}
						float newStock;
						if (isDecreasing) {
							float decreaseBy = Math.min(deltaStock, pantryStock/adjustment);
							newStock = pantryStock-decreaseBy*adjustment;
							deltaStock -= decreaseBy;
						} else {
							// Unchecking adds the whole amount to the first match and sets the
							// remainder to 0, so only one pantry item is increased.
							newStock = pantryStock+deltaStock*adjustment;
							deltaStock = 0;
						}
						pantry.quantity().set(newStock);
						MightyWatchers.this.transaction().save(pantry);
						
						MightyLog.i("Meal check: Stock for [" + fullname + "] now: " + newStock + 
								" was: " + pantryStock + ", delta: " + deltaStock + ", adj: " + adjustment);

						if (deltaStock > 0) {
							//goes to next matching pantry (same item but different units) & update deltaStock
						} else {
							break;	//Reached 0 - no more pantry items to adjust
						}
					}
				}
			}
		}

		// After each lazy batch, deletes ad-hoc recipes no longer referenced by any meal.
		@Override
		public void onLazyWatchDidFinish() {
			//Delete any "adhocrecipe" recipes no longer referenced by a meal
			EntityList<RecipeEntity> deleted = (EntityList<RecipeEntity>) orm().delete(
					RecipeEntity.class, 
					"_id NOT IN (" + 
									"\tSELECT recipe_id " + 
									"\tFROM meals " + 
									"  WHERE recipe_id IS NOT NULL " +
								") AND listtype = ?",
							new Object[]{"adhocrecipe"}
			).get();
			MightyLog.dd("debug", "Deleted ad-hoc recipes: " + deleted.size());
		}

		@Override
		public void onFinishReadCache() {
			// Loads the recipes of all cached meals in one query using an IN list of their recipe
			// ids. The same recipe collection is then handed to every meal before the base cache
			// hook runs.
			Collection<String> recipeIds = cachable.asListingOf("recipe_id");
			String idEnum = TextUtils.join(", ", recipeIds);
			String selection = String.format("_id IN (%s)", idEnum);
			EntityList<RecipeEntity> recipes = (EntityList<RecipeEntity>) orm().select(RecipeEntity.class).where(selection).get();	//Read them in bulk
			for (MealEntity e : cachable) {
				e.setRecipesCollection(recipes);
			}
			super.onFinishReadCache();
		}
		
	};
	
	Object productDistributionWatcher = new MightyWatcher<ProductEntity.ProductDistributionEntity>(children, ProductEntity.ProductDistributionEntity.class) {
		@Override
		public void onFinishReadCache() {
			super.onFinishReadCache();
		}
	};
	
	/**
	 * History items of a receipt are deleted and awaited before the receipt itself is removed.
	 */
	Object receiptWatcher = new MightyWatcher<ReceiptEntity>(children, ReceiptEntity.class) {
		@Override
		protected void onBeforeDelete(ReceiptEntity entity) {
			super.onBeforeDelete(entity);
			orm().delete(HistoryItemEntity.class, "receipt_id = ?", new String[]{entity.id().get()}).awaitSafe();
		}
	};
	
	
	Object accountWatcher = new MightyWatcher<AccountEntity>(children, AccountEntity.class) {
		
		@Override
		public void onAfterInsert(AccountEntity entity) {
			super.onAfterInsert(entity);
			// A new account becomes the only current one if it is flagged current. Rows already
			// carrying its id are removed from every syncable table, outside undo, before
			// readiness is requested and awaited.
			ensureOnlyOneCurrentAccount(entity);
			deleteCascadeChildren(entity, false);
			orm().requestIsReadyToGo().awaitSafe();
		}
	
		@Override
		protected void onBeforeUpdate(AccountEntity afterChange, AccountEntity beforeChange, EntityValues values) {
			super.onBeforeUpdate(afterChange, beforeChange, values);
			if (values.containsKey("is_active")) {
				// Any change to is_active resets the registered flag in the same update.
				afterChange.isRegistered().set(false);
			}
		}
	
		@Override
		protected void onAfterUpdate(AccountEntity entity, AccountEntity beforeChange, EntityValues values) {
			super.onAfterUpdate(entity, beforeChange, values);
			if (values.containsKey("is_current")) {
				ensureOnlyOneCurrentAccount(entity);
			}
		}
	
		// If this account is current, is_current is cleared on every other account without undo
		// history, and the ORM switches to this account's id.
		protected void ensureOnlyOneCurrentAccount(AccountEntity afterChange) {
			if (afterChange != null && afterChange.isCurrent().getBool()) {
				Long thisId = afterChange.getId();
				EntityValues nonActive = new EntityValues();
				nonActive.put("is_current", 0L);
				orm().updateNoUndo(AccountEntity.class, nonActive, "is_current = 1 AND _id <> ?", new Object[]{thisId}, false);
				orm().setAccountId(thisId);
			}
		}
	
		@Override
		protected void onBeforeDelete(AccountEntity entity) {
			super.onBeforeDelete(entity);
			deleteCascadeChildren(entity, true);
		}
	
		@Override
		protected void onAfterDelete(AccountEntity entity) {
			super.onAfterDelete(entity);
			orm().requestIsReadyToGo().awaitSafe();
			orm().highlightEntities().cleanAll();
		}
	
		// On the undo-aware delete path, removes through deleteDirect when the transaction allows
		// undo. Otherwise it deletes straight from storage by table name. The full-text index is
		// rebuilt afterwards because product rows may have gone.
		protected void deleteCascadeChildren(AccountEntity entity, boolean isUndo) {
			//Account is the top level account table - we should delete all of the associated data with the account
			for (Class<?> cls : orm().internalSyncableEntityClasses) {
				@SuppressWarnings("unchecked")
				Class<? extends Entity> type = (Class<? extends Entity>)cls;
				if (isUndo && orm().transaction().isAllowUndo()) {
					orm().deleteDirect(type, "account_id = ?", new Object[]{entity.getId()});
				} else {
					orm().storage().delete(orm().sampleOf(type).getTableName(), "account_id = ?", new Object[]{entity.getId()});
				}
			}
			orm().productService().fullTextIndexForceUpdate();
		}
	
		@Override
		protected void onAfterUndo(AccountEntity entity, AccountEntity beforeUndo, EntityValues changedValues) {
			super.onAfterUndo(entity, beforeUndo, changedValues);
			ensureOnlyOneCurrentAccount(entity);
			orm().clearCachedOptions();
		}
	
		@Override
		public void onLazyWatchDidFinish() {
			super.onLazyWatchDidFinish();
			orm().requestIsReadyToGo();
			//Ensure there is still one current account set
			if ((Long) orm().countOf(AccountEntity.class).where("is_current = 1", null).get() <= 0L) {
				AccountEntity account = (AccountEntity) orm().selectOne(AccountEntity.class, null, null).get();
				//Just pick the first one as new current...
				if (account != null) {
					account.isCurrent().set(true);
					orm().setAccountId(account.getId());
				}
			}
		}
	
	};

	public MightyWatchers(MightyORM orm) {
		super(orm);
	}

	/**
	 * Reads the ORM's transaction on each call, so watchers act on whichever transaction is active
	 * at that moment.
	 */
	protected Transaction transaction() {
		return orm().transaction();
	}

	/**
	 * Shared cache that list and link watchers clear and that listStatsWatcher queries for
	 * involved lists.
	 */
	protected MightyCache cache() {
		return orm().cache();
	}
}
