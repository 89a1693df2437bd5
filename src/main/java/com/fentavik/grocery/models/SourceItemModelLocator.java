/*
 * Looks up the best source entry for an item being added to a destination list. It matches the
 * item's full or generic name and units, first against the favorites list tied to that destination
 * and then against searchable products. Subclasses receive matches through the onFound and
 * onNothingFound callbacks. selectSourceOptions() also returns the first match plus the
 * list-specific favorites for the name, while locateBestItem() reports only through the callbacks.
 */
package com.fentavik.grocery.models;

import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.QueryEntities;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.List;

public class SourceItemModelLocator extends MightyORMService {
    private String _fullname, mUnits, mUnits2;
    public long result;
    long _dstListId;
    /**
     * Set by the two entry points before start(); when false, bestItem and the list-specific
     * favorites are not collected and start() returns null.
     */
    public boolean isReturnResult = true;

    public SourceItemModelLocator(RenvaTro orm, AbsItemEntity srcItem, long dstListId) {
		super(orm);
        String fullname = srcItem.getFullNameOrGenericName();
        String units = srcItem.units().get();

		_fullname = fullname;
		mUnits = units;
		mUnits2 = srcItem.compareUnits().get();
        _dstListId = dstListId;
	}

    public void locateBestItem() {
        isReturnResult = false;
        start();
    }
    public SourceLocatorResult selectSourceOptions() {
        isReturnResult = true;
        return start();
    }

    private SourceLocatorResult start() {
        SourceLocatorResult result = new SourceLocatorResult();
        boolean foundProduct = false;
        boolean foundFavorite = findFavorite(result);
        // Products are searched only when no favorite matched, so a matching favorite always takes
        // precedence over a product with the same name and units.
        if (!foundFavorite)
            foundProduct = findProduct(result);
        if (!foundFavorite && !foundProduct)
            onNothingFound();
        if (isReturnResult) {
            findListSpecificFavorites(result);
        }
        if (!isReturnResult)
            result = null;
        return result;
    }

    public static class SourceLocatorResult {
        public AbsItemEntity bestItem;
        public List<QueryEntities.ListSpecificFavoriteEntity> listSpecificFavorites = new ArrayList();
    }

    protected void findListSpecificFavorites(SourceLocatorResult result) {
        EntityList<QueryEntities.ListSpecificFavoriteEntity> listing = (EntityList<QueryEntities.ListSpecificFavoriteEntity>)
            orm().itemService().selectListSpecificFavoriteEntity(_fullname).get();
        result.listSpecificFavorites.addAll(listing);
    }

    /**
     * While false, units2 equals mUnits, so the second pair of unit conditions repeats the first;
     * when true and compare units exist, rows may also match on those.
     */
    boolean SEARCH_BY_COMPARE_UNITS = false;

    protected boolean findFavorite(SourceLocatorResult result) {
        boolean found = false;
        // The favorites list to search comes from the ORM's mapping of the destination list id.
        long favoriteListId = orm().favoritesListIdForList(_dstListId);
        String units2 = (this.mUnits2 != null && SEARCH_BY_COMPARE_UNITS) ? this.mUnits2 : mUnits;
        // Params follow the placeholders in order: name, favorites list id, then mUnits twice and
        // units2 twice.
        String[] params = {_fullname, String.valueOf(favoriteListId),
                mUnits, mUnits, units2, units2
        };
        EntityList<FavoriteItemEntity> favorites = (EntityList<FavoriteItemEntity>) orm().select(FavoriteItemEntity.class).
                where("CASE WHEN LENGTH(generic_name) > 0 THEN generic_name ELSE fullname END = ? " +
                        " AND list_id = ? AND (units = ? OR compare_units = ? OR units = ? OR compare_units = ?)", params).get();
        if (favorites.size() > 0) {
            onFoundFavorite(favorites);
            if (isReturnResult) result.bestItem = favorites.get(0);
            found = true;
        }
        return found;
    }

    protected boolean findProduct(SourceLocatorResult result) {
        boolean found = false;
        String units2 = (this.mUnits2 != null && SEARCH_BY_COMPARE_UNITS) ? this.mUnits2 : mUnits;
        String sql = "CASE WHEN LENGTH(generic_name) > 0 THEN generic_name ELSE fullname END = ? " +
                " AND is_searchable = 1 AND (units = ? OR compare_units = ? OR units = ? OR compare_units = ?)";
        String[] params = {_fullname, mUnits, mUnits, units2, units2};
        EntityList<ProductEntity> products = (EntityList<ProductEntity>) orm().select(ProductEntity.class).
                where(sql, params).get();
        if (products.size() > 0) {
            onFoundProduct(products);
            if (isReturnResult) result.bestItem = products.get(0);
            found = true;
        }
        return found;
    }

    /**
     * Empty by default; like the two callbacks below, subclasses override it to react to the
     * lookup.
     */
    protected void onNothingFound() {
    }
    public void onFoundFavorite(EntityList<FavoriteItemEntity> favorites) {
        // callback method override in subclasses
    }
    public void onFoundProduct(EntityList<ProductEntity> products) {
        // callback method override in subclasses
    }
}
