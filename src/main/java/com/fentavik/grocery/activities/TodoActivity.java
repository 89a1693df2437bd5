package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.NavigationController;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.TodoItemEntity;
import com.fentavik.grocery.entities.TodoListEntity;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.selectors.TodoListing;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.lib.Promise;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.Params;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class TodoActivity extends ShoppingListActivityBase {
    
    /**
     * Static, so the chosen list outlives this instance; 0 means none has been chosen yet, which
     * makes lookups fall back to the system to-do list.
     */
    public static long _lastTodoId = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // For an intent without the extra, a previous id of 5 stays 5, while a previous id of 0
        // becomes the system list id; the id is updated before the base class handles the intent.
        _lastTodoId = intent.getLongExtra("com.fentavik.grocery.list_id", 
                _lastTodoId > 0 ? _lastTodoId : orm().todoService().systemTodoListId());
        super.onNewIntent(intent);
    }
    
    @Override
    protected Params onCreateParams() {
        return new TodoParams();
    }
    
    @Override
    protected AdapterProvider onCreateAdapterProvider() {
        return new TodoAdapterProvider();
    }
    
    @Override
    protected TodoTitleController titleController() {
        return (TodoTitleController)super.titleController();
    }
    
    @Override
    protected TodoTitleController onCreateTitleController() {
        TodoTitleController ctrl = new TodoTitleController();
        return ctrl;
    }
    
    @Override
    protected NavigationController createNavigationController() {
        return new TodoListNavigationController();
    }

    @Override
    protected boolean canResume() {
        // Resuming is allowed only while a to-do list with the current id still exists.
        return (Boolean)orm().isExists(TodoListEntity.class).whereId(getSourceId()).get();
    }
    
    @Override
    public Long getSourceId() {
        return _lastTodoId;
    }

    @Override
    public void onCurrentListChanged(long newlistId) {
        super.onCurrentListChanged(newlistId);
    }
    
    @Override
    protected String getSortOptionsCode() {
        return "todo";
    }
    
    @Override
    protected void onPopulateBundle(Bundle appSearchData) {
        // Passes the current list id as parent_id in the search data.
        appSearchData.putLong("com.fentavik.grocery.parent_id", getSourceId());        
    }
    
    @Override
    public void onAddItemButton(View view) {
        onAddRecordClick(view);
    }
    
    @Override
    protected int getNewRecordTitleResId() {
        return R.string.title_add_todo_item;
    }

    @Override
    protected void onBeforeInsertNewRecord(Entity newEntity,
            String productQuery) {
        super.onBeforeInsertNewRecord(newEntity, productQuery);
        // Attaches each new item to the list currently shown.
        newEntity.setField("list_id", getSourceId());
    }

    class TodoListNavigationController extends NavigationController{
        @Override
        protected EntityList.Matcher<ListEntity> getListFilter() {
            return new EntityList.SimpleMatcher<ListEntity>() {
                @Override
                public boolean isMatching(ListEntity entity) {
                    // The drawer keeps only lists whose isTodo is true.
                    return entity.isTodo();
                }
            };
        }
        
        @Override
        protected EntityList.TopNMatcher<ListEntity> getTopNFilter() {
            // Limits the drawer's top entries to getTopListCount.
            return new EntityList.TopNMatcher<ListEntity>(getTopListCount());
        }
    }
    
    class TodoParams extends LongParam {
        
        @Override
        public void initialize() {
            super.initialize();
            
            long defaultTodoId = _lastTodoId > 0 ? _lastTodoId : orm().todoService().systemTodoListId();
            // With no intent or no extras, the default is kept; the result then becomes the
            // params' current id.
            _lastTodoId = getIntent() == null || getIntent().getExtras() == null ? defaultTodoId :
                                getIntent().getLongExtra("com.fentavik.grocery.list_id", defaultTodoId); 
            currentId().set(getSourceId());
        }
    }
    
    class TodoTitleController extends DynamicTitleController.DynamicTitleControllerLong{
        public TodoTitleController() {
            super(params2());
        }
        @Override
        protected Promise<String> requestCurrentTitle(Long currentId) {
            // The title is the name of the list with the current id, loaded asynchronously.
            return orm().listService().selectListName(currentId);
        }
    }
    
    class TodoAdapterProvider extends ShoppingAdapterProvider {
        @Override
        public Class<? extends Entity> getEntityClass() {
            return TodoItemEntity.class;
        }
        
        @Override
        protected ShoppingList onCreateListing() {
            // Records the id again each time a listing is created, so the static value matches the
            // list that was loaded.
            _lastTodoId = getSourceId();
            return new TodoListing(orm(), getSourceId());
        }
    }
    
    @Override
    public String getHelpLinkText() {
        return "todo";
    }
}
