/*
 * Treats favorites as rows of the items table whose parent is a list, and ties them to other items
 * by fullname. A source item counts as a favorite when a row with the same fullname sits in the
 * list named by options.currentlist_id. addFavoriteFor copies the source into that list, and
 * removeFavoriteFor deletes the same matching rows, so both rely on the same join. Edits to a
 * favorite are pushed to linked product items, and openPropagateToItems selects the linked
 * favorite rows that a change to another item should reach.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.lib.Analytics;

public class FavoriteItemModel extends AbsSelectableItemModel {
	@Override
	public String getParentFieldName() {
		return "list_id";
	}
	
	@Override
	protected Uri getParentUri() {
		return new ListModel().getUri();
	}

	@Override
	protected String getTypeName() {
		return "favorites";
	}

	@Override
	public ItemModelFeatures features() {
		ItemModelFeatures basic = super.features();
		// Keeps the base features but turns off separators and strikeout of done rows, and turns
		// on UID support.
		basic.isForceNoSeparator = true;
		basic.isDoneItemStrikeout = false;
		basic.hasUID = true;
		return basic;
	}

	@Override
	public boolean isItemInFavorites(long sourceItemId) {
		long n = DatabaseHelper.queryLong(
				"SELECT COUNT(*) " +
				"FROM items I INNER JOIN " +
				"	  items F ON I.fullname = F.fullname INNER JOIN " +
				"	  options O ON I.list_id = O.currentlist_id " +
				"WHERE F._id = ?", new String[] { String.valueOf(sourceItemId) }, 0L);
		return n > 0L;
	}
	
	@Override
	public long getContextAisleConfigId() {
		return ListModel.getAisleConfigId(getContextListId());
	}

	@Override
	protected String getCheckResource(boolean isRecordChecked) {
		// The drawable resource id is returned as a string: the filled star when checked, the
		// empty star otherwise.
		return isRecordChecked ? String.valueOf(R.drawable.button_star_on) : String.valueOf(R.drawable.button_star_off);
	}

	@Override
	public void addFavoriteFor(long originalItemId) {
		// This guard stops a second copy of the same fullname from landing in the current list.
		if (isItemInFavorites(originalItemId))
			return;
		
		long currentListId = ListModel.getCurrentListId();
		copyToShoppingList(originalItemId, currentListId);
		
		Analytics.trackAction("UI Action", "Add favorite");
	}
	
	@Override
	public void removeFavoriteFor(long originalItemId) {
		BaseModel model = new ItemModel();
		// Deletes, through ItemModel's URI, every row in the current list whose fullname matches
		// the source row, which is read from this model's table. Applied to the same id, this
		// removes exactly the rows that isItemInFavorites counts.
		model.delete(model.getUri(), String.format(
				"_id IN (" +
				"	SELECT I._id " +
				"	FROM items I INNER JOIN " +
				"		  %s F ON I.fullname = F.fullname INNER JOIN\t" +
				"		  options O ON I.list_id = O.currentlist_id " +
				"	WHERE F._id = ? " +
				")", getTableName()), new String[] { String.valueOf(originalItemId) });
	}

	@Override
	public long copyToShoppingList(long srcItemId, long shoppingListId, boolean force) {
		Analytics.trackAction("UI Action", "Add item", "Favorite");
		return super.copyToShoppingList(srcItemId, shoppingListId, force);
	}

	@Override
	protected String getAccountForCemeteryRecord(ContentValues values, String id) {
		// getAsLong returns a Long, so values must contain list_id or the unboxing throws a
		// NullPointerException.
		long listId = values.getAsLong("list_id");
		String accountId = ListModel.getAccountUIDForList(listId);
		return accountId;
	}

	@Override
	protected void internalUpdateLinkedItems(String fullname, ContentValues cv, long changedFavoriteItemId) {
		
		// propagate updates to linked product items
		
		AbsItemModel linkedItem = new ProductModel();
		DataSet linkedItems = linkedItem.openPropagateToItems(fullname, 0);
		internalUpdateLinkedItems(linkedItems, linkedItem, fullname, cv);
	}
	
	@Override
	public DataSet openPropagateToItems(String currentFullname, long excludeItemId) {
		// The second argument is bound to S._id, so it names the source item whose list decides
		// which favorites lists qualify. A linked row D qualifies if its favorites list has the
		// source list as parent, or if the source list has no child list and D's favorites list
		// has no parent. For example, with the source in list 5, a favorites list whose parent_id
		// is 5 matches; if no list has parent_id 5, a favorites list with a null parent matches
		// instead.
		Cursor cursor = getDB().rawQuery(
				"SELECT D.* " +
				"FROM items S INNER JOIN\r\n" + 
				"     lists LS ON LS._id = S.list_id INNER JOIN\r\n" + 
				"     items D ON D.fullname = ? INNER JOIN\r\n" +
				"     lists LD ON LD._id = D.list_id LEFT JOIN\r\n" + 
				"     lists LSF ON LSF.parent_id = LS._id\r\n" + 
				"WHERE LS.listtype <> 'favorites' \r\n" + 
				"  AND LD.listtype = 'favorites' \r\n" + 
				"  AND (LD.parent_id = LS._id\r\n" + 
				"		OR (LSF._id IS NULL AND LD.parent_id IS NULL)\r\n" + 
				"  )\r\n" + 
				"  AND D.is_linked = 1\r\n" + 
				"  AND S._id = ? \r\n", new String[] {
						currentFullname,
						String.valueOf(excludeItemId),
				});
		return internalOpen(cursor, getUri());
	}

	@Override
	protected String getPriceCompareSelector() {
		// Price comparison is limited to rows that belong to lists of type favorites.
		return "AND list_id IN (SELECT _id FROM lists WHERE listtype = 'favorites')";
	}

}
