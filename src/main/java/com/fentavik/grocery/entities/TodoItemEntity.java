package com.fentavik.grocery.entities;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class TodoItemEntity extends AbsItemEntity implements Entity.SyncWithCloud {

	public TodoItemEntity(RenvaTro orm) {
		super(orm);
	}

	@Override
	public Class<? extends ListEntity> getParentClass() {
		return TodoListEntity.class;
	}

	@Override
	public String getParentFieldName() {
		return "list_id";
	}

	@Override
	protected Long getDefaultParentId() {
		return orm().todoService().systemTodoListId();
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	static private final String TYPE_NAME = "todo";

	/**
	 * Starts from the parent's features, then turns off the price, coupon, aisle and product
	 * options and enables alarms, postponing, completed-item deletion, cloud sync and list stats.
	 */
	@Override
	public ItemModelFeatures createFeatures() {
		ItemModelFeatures result = super.createFeatures();
		result.isPriceCompare = false;
		result.isLinkingSupported = false;
		result.isShowLinkButton  = false;
		result.isCouponUI = false;
		result.isDataInColumn2OfRow = false;
		result.isShowProductRelatedFields = false;
		result.isShowAlarmDateTimeFields = true;
		result.canGroupByAisles = false;
		result.canBePostponed = true;
		result.completedSeparatorTitle = Rx.string(R.string.title_completed);
		result.isAutomaticPicks = false;
		result.isCheckout = false;
		result.isDeleteCompleted = true;
		result.isSyncWithCloud = true;
		result.isListStats = true;
		return result;
	}


	@Override
	public Promise<EntityList<ListEntity>> selectDestinationLists() {
		return orm().listService().selectListsWithFilter(16);
	}
	
	
	static public class TodoService extends MightyORMService {
		/**
		 * Static, so a positive value replaces the database lookup for every service instance.
		 */
		public static long _overrideSystemTodoListId = 0; 
		public TodoService(RenvaTro orm) {
			super(orm);
		}
		

		
		public long systemTodoListId() {
			if (_overrideSystemTodoListId > 0) {
				return _overrideSystemTodoListId;
			}
			else {
				long result = orm().valueOf( "SELECT _id FROM lists "+ 
						"WHERE listtype = ? " + 
						"  AND account_id = ? " + 
						"ORDER BY order_idx ASC ", 
						new Object[]{ "todo", orm().accountId() } ).getLong(0L);
				return result;
			}
		} // end of systemTodoListId function
		
		/**
		 * creates a default todo list
		 */
		public TodoListEntity createTodoList() {
			// The populator sets only the name from a string resource, and get() waits for the
			// insert.
			TodoListEntity result = orm().newEntity(TodoListEntity.class, new RenvaTro.EntityCreator<TodoListEntity>() {
				@Override
				public void populate(TodoListEntity e) {
					e.setName(Rx.string(R.string.title_my_todo));
				}
			}).get();
			return result;
		}


		public Promise<Boolean> ensureTodoList() {
			return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Ensure todo list") {
				@Override
				public void run() {
					// Checking and creating in the same transaction means both steps see the same
					// database state.
					long todoListId = systemTodoListId();
					if (todoListId <= 0) {
						createTodoList();
					}
				}
			});
		} // end of ensureTodoList function
		
	} // end of TodoService
	
} // end of TodoItemEntity
