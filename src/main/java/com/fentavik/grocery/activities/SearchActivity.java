/*
 * Shows a searchable listing of items drawn from several scopes, with a query field, a scope
 * dialog and a switch between two price columns. At creation, bind() loads the last query and
 * scope from settings, and any intent extras override them. An intent query also locks the field
 * and stops settings from being saved. The comma-joined scope is split into _searchScope. Each
 * text edit, scope change or column switch requeries the adapter, and its provider builds a fresh
 * SearchItemService from _conditionType, _overrideConditionColumn, the query and _searchScope.
 * onPause writes the query and scope back to settings only while _saveFilters is still true.
 */
package com.fentavik.grocery.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.SearchItemEntity;
import com.fentavik.grocery.models.SearchItemService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AbsListingEntityActivity<Entity> {
    
    /**
     * Intent extra keys: the query, filter and condition type are read in bind, and the query and
     * generic name are read again each time the adapter provider builds a search.
     */
    public static final String PARAM_SEARCH_QUERY = "com.fentavik.grocery.query.name";
    public static final String PARAM_SEARCH_FILTER = "com.fentavik.grocery.query.filter";
    public static final String PARAM_GENERIC_NAME = "com.fentavik.grocery.query.generic_name";
    public static final String PARAM_CONDITION_TYPE = "com.fentavik.grocery.condition_type";
    
    /**
     * Cleared whenever the intent supplies a query or filter, so a search opened from elsewhere
     * does not overwrite the stored query and scope.
     */
    private boolean _saveFilters = true;
    // 0 = total price column, 1 = price compare column
    private int _conditionType = 0; 
    /**
     * -1 means no override, so _conditionType decides the column; the context menu commands set it
     * to 1 or 0, and that value then wins in isPriceCompareColumn.
     */
    private int _overrideConditionColumn = -1;
    
    /**
     * Joined with commas as the fallback for the stored "searchFilter" setting; its keys match the
     * ones offered in onSelectScope.
     */
    public static final String[] _defaultScope = new String[] {
        "lists",
        "pantry",
        "favorites",
        "picklist",
        "recipes",
        "history"
    };
    
    public static final String[] _priceCompareScope = new String[] {
        "lists",
        "favorites"
    };
    
    public static final String[] _priceHistoryScope = new String[] {
        "history"
    };
    
	/**
	 * Current scope keys: rebuilt in bind, replaced by the scope dialog's OK button, passed to the
	 * search service and saved comma-joined in saveFilters.
	 */
	ArrayList<String> _searchScope = new ArrayList<String>();
                                                                    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bind();
    }

    @Override
    protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider(){
            @Override
            public int getFragmentLayoutResId() {
                return R.layout.listing_search_fragment;
            }
            @Override
            public int getActionbarLayoutResId() {
                return R.layout.listing_search_actionbar;
            }
        };
    }
    
    @Override
    protected OverflowMenuController getOverflowMenuProvider() {
        return new OverflowMenuController(activity(), orm()) {
            @Override
            protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
                super.onPrepareOverflowMenu(menu);
                menu.add(R.string.title_filter)
                    .icon(R.attr.menuActionFilter)
                    .action(new Runnable(){
                        public void run() {
                            onFilterClick(null);
                        }
                    });
            }
        };
    }
    
    @Override
    protected int getContextMenuResId() {
        return R.menu.search_context_menu;
    }
    
    @Override
    protected AdapterProvider onCreateAdapterProvider() {
        return new SearchAdapterProvider();
    }
    
    @Override
    protected void onListingUpdated() {
        super.onListingUpdated();
        // Hides the progress bar that onSearchTextChanged shows, once the listing has refreshed.
        binder().ctrl(R.id.SearchProgressBar).visible().set(false);
    }
    
    private void bind() {
        EditText view = (EditText) binder().ctrl(R.id.SearchQuery).view();
        view.addTextChangedListener(new SearchFieldListener());
        
        // Stored query and scope are the defaults; with no stored scope, every key of
        // _defaultScope is used.
        String searchQuery = SettingsWrapper.getSettingString("searchQuery", "");
        String defaultScope = TextUtils.join(",", _defaultScope);
        String currentScope = SettingsWrapper.getSettingString("searchFilter", defaultScope);
        boolean editableSearchField = true;
        
        // An intent query takes precedence over the stored one and makes the field read-only.
        if (getIntent().hasExtra(PARAM_SEARCH_QUERY)){
            _saveFilters = false;
            searchQuery = getIntent().getStringExtra(PARAM_SEARCH_QUERY);
            editableSearchField = false;
        }
        
        if (getIntent().hasExtra(PARAM_SEARCH_FILTER)){
            _saveFilters = false;
            currentScope = getIntent().getStringExtra(PARAM_SEARCH_FILTER);
        }
        
        if (getIntent().hasExtra(PARAM_CONDITION_TYPE)){
            // Falls back to 0, the total price column, if the extra is not an int.
            _conditionType = getIntent().getIntExtra(PARAM_CONDITION_TYPE, 0);
        }

        binder().ctrl(R.id.SearchQuery).text().set(searchQuery);
        _searchScope.clear();
        
        // The same comma format that saveFilters writes; for example "lists,pantry" gives two
        // keys, while an empty string gives a single empty key.
        for (String s : currentScope.split(",")){
        	_searchScope.add(s);
        }
        
        TextView searchBoxTextView = (TextView) binder().ctrl(R.id.SearchQuery).view();
        
        if (searchBoxTextView != null){
            searchBoxTextView.setEnabled(editableSearchField);
            // A read-only field is also made non-focusable, so the user cannot edit the fixed
            // intent query.
            if (!editableSearchField){
                searchBoxTextView.setFocusable(false);
            }            
        }
    }
    
    /**
     * The progress bar stays visible until onListingUpdated hides it after the requery.
     */
    public void onSearchTextChanged(){
        binder().ctrl(R.id.SearchProgressBar).visible().set(true);
        adapterProvider().requeryAdapter(300);
    }
    
    /**
     * Persists the field's current text and the scope joined with commas, which bind splits back
     * apart on the next start.
     */
    private void saveFilters(){
        if (_saveFilters){
            SettingsWrapper.saveSetting("searchQuery", getSearchQuery());
            String currentScope = TextUtils.join(",", _searchScope);
            SettingsWrapper.saveSetting("searchFilter", currentScope);
        }
    }
    
    @Override
    public void onPause() {
        saveFilters();
        super.onPause();
    }
    
    @Override
    protected boolean isAvailableMenuItem(MenuItem item, Entity entity) {
        // Each switch item appears only when the other column is active; with _conditionType 1 and
        // no override, only "switch to total price" is offered.
        return item.getItemId() == R.id.MenuItemSwitchToPriceCompare ? !isPriceCompareColumn() :
               item.getItemId() == R.id.MenuItemSwitchToTotalPrice ? isPriceCompareColumn() :
               super.isAvailableMenuItem(item, entity);
    }
    
    protected boolean isPriceCompareColumn(){
        // With the override at -1, the intent's condition type decides: _conditionType 1 gives
        // true. With the override at 0, the result is false whatever the condition type is.
        return _overrideConditionColumn == -1 ? _conditionType == 1 :
                                                _overrideConditionColumn == 1;
    }
    
    @Override
    protected boolean internalHandleCommand(int commandId,
                                            ContextMenu.ContextMenuInfo menuInfo, Entity entity) {
        // Commands handled here report true; all others go to the base class, which decides the
        // result.
        boolean handled = true;
        if (commandId == R.id.MenuItemShowOriginal){
            onShowOriginal(entity);
        }else if (commandId == R.id.MenuItemSwitchToPriceCompare){
            // Sets the override before requerying, so the new search service is built with the
            // chosen column.
            _overrideConditionColumn = 1;
            adapterProvider().requeryAdapter();
        }else if (commandId == R.id.MenuItemSwitchToTotalPrice){
            _overrideConditionColumn = 0;
            adapterProvider().requeryAdapter();
        }else {
            handled = super.internalHandleCommand(commandId, menuInfo, entity);
        }
        return handled;
    }
    
    /**
     * Does nothing unless the row is a SearchItemEntity; otherwise it opens the related entity's
     * URI together with this row's id.
     */
    protected void onShowOriginal(Entity entity) {
        if (entity == null || entity.as(SearchItemEntity.class) == null){
                return;
        }
        Uri innerEntityUri = entity.as(SearchItemEntity.class).relatedEntity().getUriOfClass();
        
        TaltaLioDispatcher.showOriginal(activity(), innerEntityUri, entity.getId());
    }

    protected void onAddToList(long originalItemId) {
    }

    private String getSearchQuery(){
        TextView searchBox = (TextView) binder().ctrl(R.id.SearchQuery).view();
        // Returns an empty query when the field view is missing.
        return searchBox == null ? "" : searchBox.getText().toString();
    }

    public void onFilterClick(View v){
        onSelectScope();
    }
    
    /**
     * Offers one checkbox per scope key, each pre-checked if it is in _searchScope. OK replaces
     * the scope with the checked keys and requeries, while cancel leaves the scope unchanged. The
     * new scope reaches settings only in onPause.
     */
    private void onSelectScope(){
        MightyMultipleChoiceMenu<String> menu = new MightyMultipleChoiceMenu<String>(activity(), R.string.title_search_in);
        menu.addItem(getString(R.string.title_list), "lists", _searchScope.contains("lists"), null);
        menu.addItem(getString(R.string.title_pantry), "pantry", _searchScope.contains("pantry"), null);
        menu.addItem(getString(R.string.title_favorites), "favorites", _searchScope.contains("favorites"), null);
        menu.addItem(getString(R.string.title_pick_list), "picklist", _searchScope.contains("picklist"), null);
        menu.addItem(getString(R.string.title_recipes), "recipes", _searchScope.contains("recipes"), null);
        menu.addItem(getString(R.string.title_history), "history", _searchScope.contains("history"), null);
        
        menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<String>() {
			public void run(List<String> checked, List<String> unchecked) {
				_searchScope.clear();
				_searchScope.addAll(checked);
				adapterProvider().requeryAdapter();
			}        	
        });
        
        menu.addCancel();
        menu.show();
    }
    
    class SearchFieldListener implements TextWatcher {

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        /**
         * Only the after-change callback acts, so every edit starts a requery.
         */
        public void afterTextChanged(Editable s) {
            onSearchTextChanged();
        }
        
    }
    
    class SearchAdapterProvider extends BaseAdapterProvider {

        @Override
        public Class<? extends Entity> getEntityClass() {
            return SearchItemEntity.class;
        }
        
        @Override
        protected Promise<EntityList<Entity>> onCreateEntityListPromise(){
            // A new service is built on every requery, so it picks up the current column, query
            // and scope fields.
            SearchItemService search = new SearchItemService(orm(), _conditionType);
            
            search.setConditionType(_conditionType);
            search.setOverrideConditionColumn(_overrideConditionColumn);
            
            String searchQuery;
            
            // An intent query is used directly instead of the field text, matching the read-only
            // field set up in bind.
            if (getIntent().hasExtra(PARAM_SEARCH_QUERY)){
                searchQuery = getIntent().getStringExtra(PARAM_SEARCH_QUERY);
            }else {
                searchQuery = getSearchQuery();
            }
            
            search.setQuery(searchQuery);
            
            // The generic name filter comes only from the intent and is never stored in settings.
            if (getIntent().hasExtra(PARAM_GENERIC_NAME)){
                String genericName = getIntent().getStringExtra(PARAM_GENERIC_NAME);
                search.setGenericName(genericName);
            }

            search.setScope(_searchScope);

            return search.open();
        }
        
        @Override
        protected void onFinishedQueries() {
            super.onFinishedQueries();
        }
        
    }

    @Override
    public String getHelpLinkText() {
        return "search";
    }
}
