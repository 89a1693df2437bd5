/*
 * Lists pick_sources rows with no children, keeping sort options in one static field shared by
 * every instance and ignoring rootId.
 */
package com.fentavik.grocery.models;

public class PickSourceModel extends AbsListingModel {
	
	@Override
	public String getTableName() {
		return "pick_sources";
	}

	@Override
	public int getChildrenCount(long itemId) {
		return 0;
	}

	static String _sortOptions;
	@Override
	public String getSortOptions(long rootId) {
		return _sortOptions;
	}

	@Override
	public void setSortOptions(long rootId, String sortOptions) {
		_sortOptions = sortOptions;
	}
}
