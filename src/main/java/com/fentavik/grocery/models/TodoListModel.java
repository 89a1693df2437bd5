package com.fentavik.grocery.models;

import android.content.ContentValues;

import com.fentavik.grocery.db.DatabaseHelper;

public class TodoListModel extends AbsListingModel {

	private static final String TYPE_NAME = "todolist";

	@Override
	protected String getTypeName() {
		return TYPE_NAME;
	}

    @Override
	public int getChildrenCount(long listId) {
		return 0;
	}

	@Override
	boolean isUpdateListTotalsStats() {
		return true;
	}

	@Override
	public String getTableName() {
		return "lists";
	}

	@Override
	protected void onBeforeInsert(ContentValues initialValues) {
		super.onBeforeInsert(initialValues);
		initialValues.put("listtype", "todo");
	}

	public static long _overrideSystemTodoListId = 0;

	public static long systemTodoListId() {
		// A positive override wins; otherwise the id comes from the to-do row in lists flagged
		// is_system = 1.
		return _overrideSystemTodoListId > 0 ? _overrideSystemTodoListId : DatabaseHelper.queryLong("SELECT _id FROM lists WHERE listtype = ? AND is_system = 1 ", new String[] {"todo"}, 0);
	}
}
