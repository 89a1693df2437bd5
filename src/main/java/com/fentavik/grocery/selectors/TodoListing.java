package com.fentavik.grocery.selectors;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.TodoItemEntity;

/**
 * To-do listing, a shopping list that uses to-do item entities as its row sample.
 */
public class TodoListing extends ShoppingList
{

	public TodoListing(MightyORM orm, long listId) {
		super(orm);
		setSelector(new TodoListSelector(orm, listId));
	}

	public static class TodoListSelector extends ShoppingListSelector
	{
		public TodoListSelector(MightyORM orm, long listId) {
			super(orm, listId);
			setEntitySample(orm().sampleOf(TodoItemEntity.class));
		}
	}
}
