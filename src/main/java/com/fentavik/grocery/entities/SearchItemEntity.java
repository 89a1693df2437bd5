/*
 * Represents a search-result row that has no table of its own. Each row carries a "uri" column
 * naming its source and a "path" column shown as its list comment. getEditUri appends the row id
 * to that uri. relatedEntity uses this to find the entity class through GroceryProvider and load
 * the real record, returning null if any step throws. Checkboxes are switched off for these rows.
 */
package com.fentavik.grocery.entities;

import android.net.Uri;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.SearchItemService;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

public class SearchItemEntity extends AbsItemEntity implements Entity.EntityProjection {

	public static final String URI = "uri";
	public static final String PATH = "path";
	private SearchItemService _searchService;

	public SearchItemEntity(RenvaTro orm) {
		super(orm);
	}

	@Override
	public String getTableName() {
		return null;
	}

	@Override
	protected boolean isVerifyFieldExists() {
		return false;
	}

	@Override
	public ItemModelFeatures createFeatures() {
		ItemModelFeatures result = super.createFeatures();
		result.isShowCheckboxes = false;
		return result;
	}

	@Override
	public Entity relatedEntity() {
		try {
			Uri uri = getEditUri();
			Class<? extends Entity> cls = GroceryProvider.getInstance().getEntityClass(uri);
			return (Entity)orm().selectOne(cls, getId()).get();
		}
		catch (Exception e) {
			return null;
		}
	}

	@Override
	public Uri getEditUri() {
		String uri = field(URI).get();
		// A uri column value U and id 5 give U/5, which is also the URI that relatedEntity
		// resolves.
		return Uri.withAppendedPath(Uri.parse(uri), id().get());
	}

	@Override
	public String format(String name, String defaultValue) {
		// The stored path replaces list comments, and the checked resource id is always "0".
		return "calc_comments_in_list".equalsIgnoreCase(name) ? field(PATH).get()
				: "calc_is_checked_resid".equalsIgnoreCase(name) ? "0"
				: super.format(name, defaultValue);
	}

	public SearchItemService searchService() {
		return _searchService;
	}

	public void setSearchService(SearchItemService searchService) {
		this._searchService = searchService;
	}

}
