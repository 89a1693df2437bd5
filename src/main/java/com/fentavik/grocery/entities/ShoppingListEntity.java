/*
 * Renders computed display fields for a shopping list's master-list relations, where a superlist
 * groups sublists through the list_links table. A nested service queries those relations. format
 * handles three calculated field names itself and passes every other name to the parent class. The
 * title case builds a service, blocks on its promises, and joins the related lists' names into a
 * localized sentence through getMultipleSelectionString.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.Collection;
import java.util.List;

public class ShoppingListEntity extends ListEntity {

	public ShoppingListEntity(RenvaTro orm) {
		super(orm);

	}

	@Override
	public void onBeforeInsert() {
		super.onBeforeInsert();
		// Marks new rows as shopping lists, which the service queries match through their listtype
		// = "shopping" condition.
		ensureFieldValue("listtype", "shopping");
	}
	
	
    @Override
    public String format(String fieldName, String rawValue) {
    	String result = "";
    	// Field names match case-insensitively, and any unmatched name falls through to
    	// super.format.
    	if ("calc_listspecific_favorites_resource".equalsIgnoreCase(fieldName)) { 
			boolean isChecked = this.behavior().isListSpecificFavorites();
			result = UIHelperMG.getCheckResourceString(isChecked);
    	}
    	else
    	if ("calc_master_list_resource".equalsIgnoreCase(fieldName)) { 
        	// Order matters: isSuperlist is tested before isShoppingOrSuperlist. A superlist gets
        	// the checked resource, a sublist gets "0", any other shopping list gets the unchecked
        	// resource, and a list of any other kind gets "0".
        	if (isSuperlist()) {
    			result = UIHelperMG.getCheckResourceString(true);
    		}
    		else if (isShoppingOrSuperlist()) {
    			result = isSublist() ? "0" : UIHelperMG.getCheckResourceString(false);
    		}
	    		  else {
    				result = "0";
    		}    	
    	}
    	else
    	if ("calc_master_list_title".equalsIgnoreCase(fieldName)) {
    		ShoppingListService listService = new ShoppingListService(orm());
    		if (isSuperlist()) {
    			// get() waits for the query, so format runs the database lookup synchronously on
    			// the calling thread.
    			EntityList<ShoppingListEntity> sublists = listService.selectSublists(getId()).get();
    			result = getMultipleSelectionString(sublists, R.string.field_master_list, R.string.field_master_list_for);
    		}
    		else if (isShoppingOrSuperlist()) {
    			EntityList<ShoppingListEntity> superlists = listService.selectSuperlists(getId()).get();
    			result = getMultipleSelectionString(superlists, R.string.field_master_list, R.string.field_sublist_of);
    		}
    		  else {
    				result = "0";
    			}
    	}
    	else 
        	result = super.format(fieldName, rawValue);
        return result;
    } // end of format function

	static public class ShoppingListService extends MightyORMService {
		
		public ShoppingListService(RenvaTro orm) {
			super(orm);
		}

		public Promise<EntityList<ShoppingListEntity>> selectSublists(long superListId) {
			String sql = "SELECT L.*, " + 
					"\tCASE WHEN LL._id IS NULL THEN 0 ELSE 1 END AS is_selected " + 
					"FROM lists L " + 
					"LEFT JOIN " + 
					"\tlist_links LL ON LL.child_id = L._id " + 
					"AND LL.parent_id = ? " + 
					"WHERE L.is_system = 0 " + 
					"\tAND L.listtype = ? " + 
					"%s " + 
					"\tAND L.account_id = ? " + 
					"ORDER BY L.name";
			// The %s slot gets a condition that keeps only rows linked to superListId, so the LEFT
			// JOIN behaves like an inner join. The arguments bind in placeholder order: parent_id,
			// listtype, account_id.
			sql = String.format(sql, " AND LL._id IS NOT NULL ");
			Object[] args = new Object[] {superListId, "shopping", orm().accountId() };
			Promise<EntityList<ShoppingListEntity>> result = orm().rawQuery(ShoppingListEntity.class, sql).where(args).promise();
			return result;
		} // end of selectSublists function

		public Promise<EntityList<ShoppingListEntity>> selectSublistCandidates(long superListId) {
			String sql = "SELECT L.*, " + 
					"\tCASE WHEN LL._id IS NULL THEN 0 ELSE 1 END AS is_selected " + 
					"FROM lists L " + 
					"LEFT JOIN " + 
					"\tlist_links LL ON LL.child_id = L._id " + 
					"AND LL.parent_id = ? " + 
					"WHERE L.is_system = 0 " + 
					"\tAND L.listtype = ? " + 
					"%s " + 
					"\tAND L.account_id = ? " + 
					"ORDER BY L.name";
			// A blank filler keeps every shopping list of the account, and is_selected shows 1 for
			// lists already linked under superListId and 0 for the rest.
			sql = String.format(sql, " ");
			Object[] args = new Object[] {superListId, "shopping", orm().accountId() };
			Promise<EntityList<ShoppingListEntity>> result = orm().rawQuery(ShoppingListEntity.class, sql).where(args).promise();
			return result;
		} // end of selectSublistCandidates function
		
		public Promise<EntityList<ShoppingListEntity>> selectSuperlists(long listId) {
			// Returns the parents of listId from list_links, with no listtype or account condition
			// applied here.
			String whereCond = "_id IN (SELECT parent_id FROM list_links " + 
					"        WHERE child_id = ? )";
			String[] whereArgs = new String[] { String.valueOf(listId) };
			Promise<EntityList<ShoppingListEntity>> result = orm().select(ShoppingListEntity.class).where(whereCond, whereArgs).promise();
			return result;
		}


		public EntityList<? extends Entity> selectCheckedItems(long listId) {
			// listId must name an existing list, because its behavior is dereferenced below.
			ListEntity list = orm().selectOne(ListEntity.class, listId).get();
			// The whole id collection is bound as the single argument for the ??1 placeholder.
			List<Long> listsEnum = ListEntity.getInvolvedListsEnum(orm(), listId);
			String cond = "list_id IN (??1) AND is_checked = 1 AND is_postponed = 0";
			Object[] pars = new Object[] {listsEnum};
			// The item class comes from the list's behavior, so the result holds whatever item
			// type that list stores.
			EntityList<? extends Entity> result = orm().select(list.behavior().getEntityClass()).where(cond, pars).get();
			return result;
		}


		
	} // end of ShoppingListService
	
	protected String getMultipleSelectionString(EntityList<? extends Entity> sublists, int rzEmpty, int rzText) {
		// An empty list yields the rzEmpty text. Otherwise the names are joined into rzText; for
		// example, sublists "Home" and "Work" insert "Home, Work".
		String result = Rx.string(rzEmpty); 
		if (sublists.size() > 0) {
			Collection<String> names = sublists.asListingOf("name");
			result = String.format(Rx.string(rzText), TextUtils.join(", ", names)); 
		}
		return result;
	}
	
} // end of ShoppingListEntity
