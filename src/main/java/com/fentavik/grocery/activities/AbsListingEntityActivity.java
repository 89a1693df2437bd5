/*
 * Generic list screen that turns taps, context-menu and options-menu commands on a bound row into
 * entity actions: edit navigates to the entity's screen, check toggles or distributes, delete
 * drops the row and then the record, and photo opens the picture. Each row handler finds its
 * entity through BindingScope.scopeOf on the tapped view, so the handlers can be wired to any
 * child view of a bound row. The nested BaseAdapterProvider loads every record of a
 * subclass-chosen entity class inside an ORM transaction. It builds an adapter whose change
 * observer calls onListingUpdated, which refreshes the loading, list and empty views and closes
 * the drawers. Drag-and-drop ends in onDrop, which reorders entityList through an EntityService
 * bound to the ORM.
 */
package com.fentavik.grocery.activities;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltalio.lib.PhotoManager;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.db.MightyEntityListAdapter;
import com.fentavik.grocery.entities.distribution.AbsDistributableItemEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributorUI;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

abstract public class AbsListingEntityActivity<T extends Entity> extends AbsSortableActivity implements EntityFields
{	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Registers this activity as the drop listener, so finished drags reach
		// AbsSortableActivity.drop and then onDrop; getDraggableListView casts, so the layout's
		// list must be a TouchInterceptor.
		getDraggableListView().setDropListener(this);
		
		// Runs after super.onCreate has already called setSortable(false), so with the default
		// isSortable no footer row is added here.
		prepareSortableView();
	}
	
	@Override
	protected void onListingUpdated()
	{
		super.onListingUpdated();

		scrollToTopNewItem();
		onUpdateUI();
		
		// Drawers close 200 ms after each listing update, posted on the app handler instead of
		// running inline.
		ThisApp.handler().postDelayed(new Runnable() { public void run() { contentController().closeDrawers(); } }, 200);
	}

	protected void onUpdateUI()
	{
		super.onUpdateUI();
		// While the adapter is busy only the loading view shows; once idle exactly one of list or
		// empty view shows, e.g. a size of 0 shows empty_list and hides the list.
		boolean loading = adapter().isBusy();
		
		UIHelper.showView(activity(), R.id.loading, loading);
		if (loading)
		{
			UIHelper.showView(activity(), android.R.id.list, false);
			UIHelper.showView(activity(), R.id.empty_list, false);
		}
		else
		{
			boolean emptyList = entityList().size() <= 0;
			UIHelper.showView(activity(), android.R.id.list, emptyList ? false : true);
			UIHelper.showView(activity(), R.id.empty_list, emptyList);
		}
	}
	
	@SuppressWarnings("unchecked")
	public BindingScope scopeOf(View view) { return BindingScope.scopeOf(view); }
	
	@SuppressWarnings("unchecked")
	public <ET extends Entity> ET entityOf(View view, Class<ET> classOf)
	{
		BindingScope scope = BindingScope.scopeOf(view);
		
		// Returns the row's entity only when its runtime class is classOf or a subclass of it; a
		// missing scope, missing entity or other class all yield null, so callers must check.
		if (scope != null && scope.entity() != null && classOf.isAssignableFrom(scope.entity().getClass()))
		{
			return (ET)scope.entity();	
		}
		
		return null;
	}
	
	@Override 
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		BindingScope scope = scopeOf(v);
		
		// Rows with no bound entity are ignored; by default onClickEntity simply edits.
		if (scope != null && scope.entity() != null) onClickEntity(scope.entity()); 
	}
	
	protected void onClickEntity(Entity e) { onEditEntity(e);  }
	
	public void onExpandClick(final View v)
	{
		BindingScope scope = scopeOf(v);
		if (scope != null && scope.entity() != null) onEditEntity(scope.entity());
	}
	
	protected void onEditEntity(Entity entity)
	{
	    MightyLog.i("AbsListingEntityActivity.OnEditEntity: %s", entity.getEditUri());
		// Sets the shared TaltaLioCommands._movingForward flag before navigating; the child
		// screen's parameters come from getChildActivityParamsPopulator.
		TaltaLioCommands._movingForward = true;
		TaltaLioApp.transitionFrom(activity()).toEntity(entity).with(getChildActivityParamsPopulator());
	}
	
	public void onCheckClick(final View v)
	{
		BindingScope scope = scopeOf(v);

		if (scope != null)
		{
			// Pins the list so this row keeps its current position and top offset before the check
			// changes the data.
			getListView().setSelectionFromTop(scope.position, scope.mView.getTop());
			onCheckEntity(scope.entity());
		}
	}
	
	protected void onCheckEntity(final Entity entity) 
	{
		// Distributable items go to ItemDistributorUI; other entities toggle only if they have an
		// is_checked field, and anything else is left unchanged.
		if 		(entity instanceof AbsDistributableItemEntity) 	ItemDistributorUI.onCheckItem(activity(), (AbsDistributableItemEntity)entity);
		else if (entity.hasField("is_checked")) 
		{
			entity.uiUpdate("Toggle check of entity in list", new Runnable() { public void run() 
			{ 
				MightyLog.g("Toggle item checkbox via AbsListingEntityActivity");
				entity.field("is_checked").toggle(); 
			} });
		}
	}

	public void onDeleteClick(View v)
	{
		BindingScope scope = scopeOf(v);
		if (scope != null) onDeleteEntity(scope.entity());	
	}
	
	public void onDeleteEntity(final Entity entity)
	{
		// Records whose canDelete is false are never removed; the user only gets a toast.
		if (!entity.canDelete())
		{
			UIHelper.toast(R.string.msg_cannot_delete_system_record);
		} 
		else
		{
			// The in-memory list and adapter change first so the row disappears at once; the
			// stored record is then deleted in a named ORM transaction.
			entityList().remove(entity);
			adapter().notifyDataSetChanged();

			String transactionName = "Delete in listing: " + entity.getClass().getSimpleName(); 
			orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(transactionName) { public void run() { transaction().delete(entity); } });
		}
	}
	
	public void onPhotoViewClick(final View v)
	{
		BindingScope scope = scopeOf(v);
		if (scope != null) onPhotoViewEntity(scope.entity());
	}
	
	protected void onPhotoViewEntity(Entity entity)
	{
		MightyLog.i("UI: View photo of item: " + entity.getId());
		
		PhotoManager.PhotoService service = new PhotoManager.PhotoService();
		service.openPhoto(activity(), entity.photoName());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only adapter-view long presses carry a row position; other sources get just the
		// superclass menu.
		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) return;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Entity entity = (Entity) getListAdapter().getItem(info.position);
		
		// Entities with an id of 0 or less get no header and no item filtering.
		if (entity != null && entity.getId() > 0) internalCreateContextMenu(menu, entity);
	}
	
	protected void internalCreateContextMenu(ContextMenu menu, Entity entity)
	{
		menu.setHeaderTitle(entity.getNameForUI());
		internalRemoveDisabledMenuItems(menu, entity);		
	}
	
	protected void internalRemoveDisabledMenuItems(Menu menu, Entity entity)
	{
		for (int i = 0; i < menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);
			if (!isAvailableMenuItem(item, entity)) 
			{
				menu.removeItem(item.getItemId());
				// Removing an item shifts the later ones down, so i steps back to recheck the same
				// index; e.g. removing index 2 of 5 makes the old index 3 the new index 2.
				i--;
			}
		}
	}
	
	protected boolean isAvailableMenuItem(MenuItem item, Entity entity)
	{
		boolean result = true;
		// Only Delete All and Delete are gated; every other item stays available.
		if (item.getItemId() == R.id.MenuItemDeleteAll) 		result = canDeleteAllRecords(); 
		else if (item.getItemId() == R.id.MenuItemDelete)		result = entity != null && entity.canDelete();
		
		return result;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) return result;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Positions outside 0..count-1, such as after the list shrank, return false without
		// reading the adapter.
		if (info.position >= 0 && info.position < getListAdapter().getCount()) 
		{
			Entity entity = (Entity) getListAdapter().getItem(info.position);

			if (entity != null && entity.getId() > 0)
			{
    			// Shared TaltaLioCommands handle the item first; internalHandleCommand runs only
    			// when they return false, because || short-circuits.
    			result = TaltaLioCommands.handleCommand(activity(), item)
    			|| internalHandleCommand(item.getItemId(), info, entity); 
			}	
		}
		else result = false;
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Options-menu commands have no row, so the entity passed is null; unhandled items fall
		// through to the superclass.
		boolean result = TaltaLioCommands.handleCommand(activity(), item) || internalHandleCommand(item.getItemId(), item.getMenuInfo(), null);
		return result ? true : super.onOptionsItemSelected(item);
	}
	
	protected boolean internalHandleCommand(int itemId, ContextMenu.ContextMenuInfo menuInfo, Entity entity)
	{
		boolean result = true;
		
		// Returns true for the six ids it recognizes and false for any other, so overrides can try
		// their own ids and then defer here.
		if 		(itemId == R.id.MenuItemEdit) onEditEntity(entity);
		else if (itemId == R.id.MenuItemDelete) onDeleteEntity(entity);
		else if (itemId == R.id.MenuItemSelectAll) onSelectAllClick(null);
		else if (itemId == R.id.MenuItemClearSelection) onClearSelectionClick(null);
		else if (itemId == R.id.MenuItemShare) onShareClick(null);
		else if (itemId == R.id.MenuItemDeleteAll)	onDeleteAllClick(null);
		else result = false;
		 
		return result;
	}
	
	@Override
	protected void onDrop(int src, int target) 
	{
	    // Each drop builds a fresh service on the current ORM; subclasses override
	    // getDragDropService to change how reordering is done.
	    Entity.DragDropService service = getDragDropService();
	    service.dragDrop(entityList(), src, target);
	    adapter().notifyDataSetChanged();
	}
	
	protected Entity.DragDropService getDragDropService()
	{
        return new Entity.EntityService(orm());
	}
	
    /**
     * Subclasses supply getEntityClass; this provider loads that class's records and wires the
     * adapter back to the enclosing activity.
     */
    abstract class BaseAdapterProvider extends AdapterProvider
    {
        //---------------------------------------------------------------
        // AdapterProvider interface
        //---------------------------------------------------------------
        
        @Override
        protected Promise<EntityList<Entity>> onCreateEntityListPromise() 
        {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<Entity>>("Select list with delay") { public void run() { 
                boolean isDelay = false;
                if (isDelay && SettingsNew.isDebug().get()) SystemClock.sleep(2000);
                
                Class<? extends Entity> entityClass = BaseAdapterProvider.this.getEntityClass();
                // Selects every record of the subclass's entity class and sets the list as the
                // promise value from inside the transaction.
                EntityList<Entity> listing = orm().select(Entity.class).from(entityClass).get();
                promise().set(listing);
            }});
        }
        
        @Override
        final protected MightyEntityListAdapter onCreateAdapter()
        {
            // onCreateAdapter is final so every listing adapter gets this observer; each
            // onChanged, including the notifyDataSetChanged calls from delete and drop, triggers
            // onListingUpdated.
            MightyEntityListAdapter adapter = new MightyEntityListAdapter(AbsListingEntityActivity.this.adapterProvider().getEntityClasses()); 
            adapter.registerDataSetObserver(new DataSetObserver() { public void onChanged() { super.onChanged();
                AbsListingEntityActivity.this.onListingUpdated();
            }});
            
            return adapter;
        }
        
        @Override
        public void forceRecreateAdapter()
        {
            // Does nothing before an adapter exists; otherwise the list state is saved, the
            // provider refreshed, and the state restored in finally, so it is restored even if
            // refresh throws.
            if (mAdapter != null)
            {
                AbsListingEntityActivity.this.onSaveListState();
                try
                {
                    AbsListingEntityActivity.this.adapterProvider().refresh();
                }
                finally
                {
                    AbsListingEntityActivity.this.onRestoreListState(); 
                }
            }
        }
    }
}
