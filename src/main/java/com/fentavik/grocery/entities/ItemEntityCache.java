/*
 * Caches lazily computed data about one item: the lists that hold it, its own and destination
 * lists, the items of its destination list, its aisle name, its barcode record and its price
 * comparison. Each getter queries through the entity's ORM only while its field is null, then
 * returns the stored value until clear() or a setter resets it. load() fills every cached value at
 * once, and clear() empties them before delegating to the base cache.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.PriceCompare;
import com.renvatro.main.BaseEntity;
import com.renvatro.main.EntityList;

import java.util.Arrays;
import java.util.Collection;

public class ItemEntityCache<T extends AbsItemEntity> extends BaseEntity.BaseEntityCache<T> implements ModelFields.ItemModelCalcFields, ModelFields.ItemModelFields {
	ListEntity mList;
	ListEntity mContextList;
	ListEntity mDestinationList;
	protected Long mDestinationListId;
	EntityList<? extends AbsItemEntity> mDestinationListing;
	ListEntity mAnyList;
	EntityList<ListEntity> mListsWithItem;
	String mAisleName;
	BarcodeEntity mBarcode;
	PriceCompare mPriceCompareDetails;
	
	public ItemEntityCache(T entity) {
		super(entity);
		
		// Both calculated fields are registered with the base cache so their values are kept
		// rather than recomputed on each read.
		Collection<String> calcFields = Arrays.asList("calc_barcode_product_name", "calc_price_compare_summary");
		shouldCacheFields(calcFields);
	}

	public MightyORM orm() {
		return entity().orm();
	}

	@Override
	public void load() {		
		super.load();
		// Order matters only loosely: list() can reuse the any-list that anyList() just stored,
		// and destinationListing() also fills destinationList and destinationListId.
		listsWithItem();
		anyList();
		list();
		destinationListing();
		aisleName();
		barcode();
		priceCompareDetails();
	}

	@Override
	public void clear() {
		mListsWithItem = null;
		mAnyList = null;
		mList = null;
		clearDestinationList();
		mAisleName = null;
		mBarcode = null;
		clearPriceCompareDetails();
				
		super.clear();
	}
	
	/**
	 * Matches lists by the item's full name, limited to the list types that the item's features
	 * accept as destinations.
	 */
	public EntityList<ListEntity> listsWithItem() {
		if (mListsWithItem == null) {
			String itemFullname = entity().fullname().get();
			String[] listTypes = entity().features().destinationListTypes();
			mListsWithItem = orm().listService().selectListsOfItemByFullname(itemFullname, listTypes);
		}
		return mListsWithItem;
		
	}
	
	public ListEntity anyList() {
		if (mAnyList == null) {
			mAnyList = orm().listService().selectAnyList().get();
		}
		return mAnyList;
	}

	public ListEntity list() {
		if (mList == null) {
			mList = orm().selectOne(entity().getParentClass(), entity().parentId().getLong()).get();
			// When no parent list is found, the item falls back to the any-list.
			if (mList == null) mList = anyList();
		}
		return mList;
	}

	/**
	 * Defaults to the item's own list but can be replaced through setContextList.
	 */
	public ListEntity contextList() {
		if (mContextList == null) {			
			mContextList = list();
		}
		
		return mContextList;
	}

	public void setContextList(ListEntity contextList) {
		mContextList = contextList;
	}

	public Long destinationListId() {
		if (mDestinationListId == null) {
			mDestinationListId = entity().selectDestinationListId().get();
		}
		return mDestinationListId;
	}
	
	/**
	 * Reads only the stored id, so it is true only after destinationListId() or a setter has
	 * filled it.
	 */
	public boolean hasDestinationList() {
		return mDestinationListId != null;
	}
	
	public void setDestinationList(long listId) {
		// Clearing first drops the cached list and listing, so they are reloaded for the new id.
		clearDestinationList();
		mDestinationListId = listId;
	}
	
	public void setDestinationList(ListEntity destinationList, EntityList<? extends AbsItemEntity> destinationListing) {
		clearDestinationList();
		
		mDestinationListId = destinationList.getId();
		mDestinationList = destinationList;
		mDestinationListing = destinationListing;
	}

	public void clearDestinationList() {
		mDestinationListId = null;
		mDestinationList = null;
		mDestinationListing  = null;
	}
	
	public ListEntity destinationList() {
		if (mDestinationList == null) {
			Long destinationListId = destinationListId();
			mDestinationList = orm().listService().selectList(destinationListId).get();
		}
		return mDestinationList;
	}

	public EntityList<? extends AbsItemEntity> destinationListing() {
		if (mDestinationListing == null) {
			ListEntity destinationList = destinationList();			
			mDestinationListing = orm().listService().selectListingOf(destinationList);
		}
		return mDestinationListing;
	}
	
	public String aisleName() {
		if (mAisleName == null) {
			Long aisleId = entity().aisleId().getLong();
			// The first query part finds the aisle through the context list's aisle configuration
			// with priority 1; the second finds the aisle row by its id with priority 2. Ordering
			// by priority makes the context-specific name win, and "-" is the fallback, which is
			// then cached like any name.
			mAisleName = orm().valueOf("SELECT A.name AS name, 1 AS priority FROM aisles A INNER JOIN \tlists L ON L.aislesconfig_id = A.list_id AND L._id = ? WHERE A.parent_id = ? UNION SELECT name, 2 AS priority FROM aisles WHERE _id = ? ORDER BY priority", 
										entity().getContextListId(), aisleId, aisleId).get("-");
		}
		return mAisleName;
	}

	public BarcodeEntity barcode() {
		// A null barcode field returns null even if a barcode entity was cached earlier.
		if (entity().barcode().isNull()) return null;
		
		if (mBarcode == null) {
			String barcode = entity().barcode().get();
			long id = orm().barcodeService().findBarcode(barcode, true);
			mBarcode = orm().selectOne(BarcodeEntity.class, id).get();
		}
		return mBarcode;
	}

	public PriceCompare priceCompareDetails() {
		
		// The feature check runs on every call, so a disallowed item gets null even when details
		// are cached.
		if (!entity().features().isPriceCompareAllowed()) {
			return null;
		}
		
		if (mPriceCompareDetails == null) {
			mPriceCompareDetails = new PriceCompare(entity());
			// analyze() runs once before caching; call clearPriceCompareDetails() to force a fresh
			// analysis.
			mPriceCompareDetails.analyze();
		}
		
		return mPriceCompareDetails;
	}
	
	public void clearPriceCompareDetails() {
		mPriceCompareDetails = null;
	}

}
