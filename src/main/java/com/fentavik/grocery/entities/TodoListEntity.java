package com.fentavik.grocery.entities;

import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.RenvaTro;

public class TodoListEntity extends ListEntity implements ModelFields.ListModelFields {

	private static final String TYPE_NAME = "todolist";

	public TodoListEntity(RenvaTro orm) {
		super(orm);
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public void onBeforeInsert() {
		super.onBeforeInsert();
		setField("listtype", "todo");
	}
} // end of TodoListEntity
