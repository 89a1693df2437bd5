/*
 * Sort-and-filter dialog whose behaviour depends on the source code passed to the constructor,
 * which selects one SortOptionsProvider subclass. When the layout is populated, the provider loads
 * its state, decides which option groups are visible and supplies the initial checkbox and radio
 * values. On dismissal, the provider saves the postponed filter, the pick source and the sort
 * options. The base provider reads and writes global settings. The shopping-based providers
 * instead store a comma-separated tag string through onLoad and onSave, which SortOptionsReader
 * parses back.
 */
package com.taltalio.lib;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.MyPicksActivity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.EntityFields;

import java.util.ArrayList;
import java.util.List;

public class SortingOptionsDialog extends StaticLayoutView implements ModelFields.ProductModelConsts {
    public static final String PROVIDER_CODE_SHOPPING = "shopping";
    public static final String PROVIDER_CODE_TODO = "todo";
    public static final String PROVIDER_CODE_FAVORITES = "favorites";
    public static final String PROVIDER_CODE_GENERAL = "general";    
    public static final String PROVIDER_CODE_PANTRY = "pantry";
    public static final String PROVIDER_CODE_RECIPES = "recipes";
    public static final String PROVIDER_CODE_MYPICKS = "mypicks";

    /**
     * Base strategy, used for unmatched source codes: it shows no postponed, source or
     * default-sort controls, and reads and saves the sort flags in global settings.
     */
    class SortOptionsProvider {
        boolean isShowPostponedFilter() { return false; };
        boolean isShowPickSourceFilter() { return false; };
        boolean isShowDefaultSort() { return false; };
        public boolean isShowGroupByAisles() { return true; }
        public boolean isShowMoveToBottom() { return true; }
        /**
         * Always true, but because isShowDefaultSort is false the default box stays hidden and
         * never disables the other checks.
         */
        boolean isDefaultSort() { return true; };
        boolean isAisleGrouping() { return SettingsWrapper.isAisleGrouping(); }
        boolean isSortByName() { return SettingsWrapper.isSortByName(); }
        boolean isCartSeparator() { return SettingsWrapper.isCartSeparator(); }
        String getPostponedCode() { return SettingsWrapper.getActiveFilterPostponed(); }
        void savePostponedCode() {
            // Writes nothing unless the postponed group is shown. If neither Current nor Postponed
            // is checked, the stored value is all.
            if(isShowPostponedFilter()) {
                if (_radioButtonCurrent.isChecked())
                    SettingsWrapper.setActiveFilterPostponed("current");
                else if (_radioButtonPostponed.isChecked())
                    SettingsWrapper.setActiveFilterPostponed("postponed");
                else
                    SettingsWrapper.setActiveFilterPostponed("all");
            }
        }
        long getSourceId() {
            return MyPicksActivity.sourceId();
        }
        void saveSourceId() {
            // Inverse of setPickSource: Preset saves 1, Autopicks 4, Mypicks 5 and anything else
            // -1, which setPickSource maps back to Any Source. Runs only when the source group is
            // shown.
            if(isShowPickSourceFilter()) {
                if (_radioButtonPreset.isChecked())
                    MyPicksActivity.setSourceId(1L);
                else if (_radioButtonAutopicks.isChecked())
                    MyPicksActivity.setSourceId(4L);
                else if (_radioButtonMypicks.isChecked())
                    MyPicksActivity.setSourceId(5L);
                else
                    MyPicksActivity.setSourceId(-1L);

            }
        }
        public void loadFilter() {
        }
        public void saveFilter() {
            //Save settings within provider! Its usually overridden.
            SettingsWrapper.saveSetting("aisleGrouping", _checkboxGroupByAisles.isChecked());
            SettingsWrapper.saveSetting("sortByName", _checkboxSortByName.isChecked());
            SettingsWrapper.saveSetting("cartSeparator", _checkboxMoveToBottom.isChecked());
            SettingsNew.instance().clearCache();
        }
    }
    
    /**
     * Keeps sort options per list instead of globally. loadFilter parses the string from onLoad,
     * and the sort getters report the parsed values; the postponed code still uses global
     * settings.
     */
    class ShoppingSortOptionsProvider extends SortOptionsProvider {
        /**
         * Before loadFilter runs, the reader holds its own defaults: default sort, aisle grouping
         * on, name sort off, cart separator on.
         */
        SortOptionsReader _reader = new SortOptionsReader();
        
        boolean isShowPostponedFilter() { return true; };
        boolean isShowDefaultSort() { return true; };

        boolean isDefaultSort() { return _reader.isDefaultSort(); }        
        boolean isAisleGrouping() { return _reader.isAisleGrouping(); }
        boolean isSortByName() { return _reader.isSortByName(); }
        boolean isCartSeparator() { return _reader.isCartSeparator(); }

        @Override
        public void loadFilter() {
            String sortOptions = onLoad();
            _reader.read(sortOptions);
        }
        
        @Override
        public void saveFilter() {
            List<String> tags = new ArrayList<String>();
            // With the default box checked, no tags are added, so an empty string is saved and
            // reads back as default. Example: with default unchecked, aisles and name checked and
            // move unchecked, the saved string is custom,group-by-aisles,sort-by-name.
            if(!_checkboxIsDefault.isChecked()) {
                tags.add(SortingOptionsDialog.TAG_CUSTOM);
                if(_checkboxGroupByAisles.isChecked())
                    tags.add(SortingOptionsDialog.TAG_GROUP_BY_AISLES);
                if(_checkboxSortByName.isChecked())
                    tags.add(SortingOptionsDialog.TAG_SORT_BY_NAME);
                if(_checkboxMoveToBottom.isChecked())
                    tags.add(SortingOptionsDialog.TAG_MOVE_TO_BOTTOM);
            }
            onSave(TextUtils.join(TAG_SEPARATOR, tags));
        }
    }

    /**
     * Hides the aisle checkbox, but its checked state is still included in the saved tags.
     */
    class TodoSortOptionsProvider extends ShoppingSortOptionsProvider {
        @Override
        public boolean isShowGroupByAisles() { return false; }
    }

    class FavoritesSortOptionsProvider extends ShoppingSortOptionsProvider {
        @Override
        boolean isShowPostponedFilter() { return false; };
        @Override
        public boolean isShowMoveToBottom() { return false; }
    }

    /**
     * Behaves exactly like favorites: the postponed filter and move-to-bottom are hidden.
     */
    class PantrySortOptionsProvider extends FavoritesSortOptionsProvider {
    }

    class RecipesSortOptionsProvider extends ShoppingSortOptionsProvider {
        @Override
        boolean isShowPostponedFilter() { return false; }
        @Override
        public boolean isShowGroupByAisles() { return false; }
        @Override
        public boolean isShowMoveToBottom() { return false; }
    }

    /**
     * Recipes options plus the pick source filter, which saveSourceId persists on dismissal.
     */
    class MyPicksSortOptionsProvider extends RecipesSortOptionsProvider {
        @Override
        boolean isShowPickSourceFilter() {
            return true;
        }
    }

    /**
     * Stays the base provider unless the constructor matches a source code.
     */
    private SortOptionsProvider     _provider = new SortOptionsProvider();;
    
    public SortingOptionsDialog(Activity activity, String source) {
        super(activity, R.string.title_sort_and_filter, R.layout.dlg_sorting_options, null);
        // source must not be null, since equals is called on it. The codes are distinct, so at
        // most one branch replaces the provider; general or any unknown code keeps the base one.
        if(source.equals(PROVIDER_CODE_SHOPPING))
            _provider = new ShoppingSortOptionsProvider();
        if(source.equals(PROVIDER_CODE_PANTRY))
            _provider = new PantrySortOptionsProvider();
        if(source.equals(PROVIDER_CODE_TODO))
            _provider = new TodoSortOptionsProvider();
        if(source.equals(PROVIDER_CODE_FAVORITES))
            _provider = new FavoritesSortOptionsProvider();
        if(source.equals(PROVIDER_CODE_RECIPES))
            _provider = new RecipesSortOptionsProvider();
        if(source.equals(PROVIDER_CODE_MYPICKS))
            _provider = new MyPicksSortOptionsProvider();
            
        _populator = new StaticLayoutViewPopulator() {
            @Override
            public void onPopulateFields(View layoutRoot) {
                _radioButtonAll        = (RadioButton)layoutRoot.findViewById(R.id.RadioButtonAll);
                _radioButtonCurrent    = (RadioButton)layoutRoot.findViewById(R.id.RadioButtonCurrent);
                _radioButtonPostponed  = (RadioButton)layoutRoot.findViewById(R.id.RadioButtonPostponed);
                _radioButtonAnySource  = (RadioButton)layoutRoot.findViewById(R.id.RadioButtonAnySource);
                _radioButtonPreset     = (RadioButton)layoutRoot.findViewById(R.id.RadioButtonPreset);
                _radioButtonAutopicks  = (RadioButton)layoutRoot.findViewById(R.id.RadioButtonAutopicks);
                _radioButtonMypicks    = (RadioButton)layoutRoot.findViewById(R.id.RadioButtonMypicks);
                _checkboxIsDefault     = (CheckBox)layoutRoot.findViewById(R.id.CheckboxUseDefaultSettings);
                _checkboxGroupByAisles = (CheckBox)layoutRoot.findViewById(R.id.CheckboxGroupByAisles);
                _checkboxSortByName    = (CheckBox)layoutRoot.findViewById(R.id.CheckboxSortByName);
                _checkboxMoveToBottom  = (CheckBox)layoutRoot.findViewById(R.id.CheckboxMoveToBottom);
                
                // Must run before the getters below, since the shopping-based providers answer
                // from the reader that loadFilter fills.
                _provider.loadFilter();
                
                // Hidden views are still checked and unchecked below, so their state is saved too.
                UIHelper.showView(layoutRoot, R.id.RadioGroupPostponeFilter, _provider.isShowPostponedFilter());
                UIHelper.showView(layoutRoot, R.id.RadioGroupPickSourceFilter, _provider.isShowPickSourceFilter());
                UIHelper.showView(layoutRoot, R.id.UseDefaultSettingsWrapper, _provider.isShowDefaultSort());
                UIHelper.showView(_checkboxGroupByAisles, _provider.isShowGroupByAisles());
                UIHelper.showView(_checkboxMoveToBottom, _provider.isShowMoveToBottom());
                
                _checkboxIsDefault.setChecked(_provider.isDefaultSort());
                _checkboxGroupByAisles.setChecked(_provider.isAisleGrouping());
                _checkboxSortByName.setChecked(_provider.isSortByName());
                _checkboxMoveToBottom.setChecked(_provider.isCartSeparator());
                setPostponed(_provider.getPostponedCode());
                setPickSource(_provider.getSourceId());
                // Runs after the checks are set, so the enabled state matches the loaded default
                // flag; the click listener repeats it on each toggle.
                updateEnabledChecks();
                
                UIHelper.setOnClickListener(layoutRoot, R.id.CheckboxUseDefaultSettings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateEnabledChecks();
                    }
                });
            }
        };
    }

    public static final String TAG_CUSTOM = "custom";
    public static final String TAG_GROUP_BY_AISLES = "group-by-aisles";
    public static final String TAG_SORT_BY_NAME = "sort-by-name";
    public static final String TAG_MOVE_TO_BOTTOM = "move-to-bottom";

    /**
     * Parses a sort-options tag string by substring search, not by splitting on TAG_SEPARATOR, so
     * tag order does not matter.
     */
    public static class SortOptionsReader implements EntityFields {
        boolean                 _isDefaultSort = true;
        boolean                 _isAisleGrouping = true,
        						_isSortByName = false,
        						_isCartSeparator = true;
        
        public void read(String sortOptions) {
            // The result is default when the string is null, empty or lacks custom, and the flags
            // then come from global settings. Example: custom,sort-by-name gives aisle grouping
            // false, name sort true and cart separator false.
            _isDefaultSort = TextUtils.isEmpty(sortOptions) || !sortOptions.contains(TAG_CUSTOM);
            if(!_isDefaultSort) {
                _isAisleGrouping = sortOptions.contains(TAG_GROUP_BY_AISLES);
                _isSortByName = sortOptions.contains(TAG_SORT_BY_NAME);
                _isCartSeparator = sortOptions.contains(TAG_MOVE_TO_BOTTOM);
            } else {
                _isAisleGrouping = SettingsWrapper.isAisleGrouping();
                _isSortByName = SettingsWrapper.isSortByName();
                _isCartSeparator = SettingsWrapper.isCartSeparator();
            }
        }

        public boolean isDefaultSort() { return _isDefaultSort; }
        public boolean isAisleGrouping() { return _isAisleGrouping; }
        public boolean isSortByName() { return _isSortByName; }
        public boolean isCartSeparator() { return _isCartSeparator; }
        
        public void setIsAisleGrouping(boolean value) { _isAisleGrouping = value; }
        public void setIsCartSeparator(boolean value) { _isCartSeparator = value; }
        public void setIsSortByName(boolean value) { _isSortByName = value; }
        
        /**
         * With name sort the result is name COLLATE NOCASE. Otherwise order_idx comes first and
         * name breaks ties. It calls the overridable getter.
         */
        public String getOrderBySQL() {
            String result = "name COLLATE NOCASE";
            if (!isSortByName())
                result = "order_idx, " + result;
            return result;
        }
    }

    /**
     * Forces aisle grouping on and cart separator off whatever read parsed. Only the getters
     * change; the fields still hold the parsed values.
     */
    public static class SortOptionsReaderPickList extends SortOptionsReader {
        public boolean isAisleGrouping() { return true; }
        public boolean isCartSeparator() { return false; }
    }
    public static final String TAG_SEPARATOR = ",";
    
    public void setPostponed(String value) {
        // TextUtils.equals accepts null, so a null or unknown code selects All.
        if(TextUtils.equals(value, "current"))
            _radioButtonCurrent.setChecked(true);
        else if(TextUtils.equals(value, "postponed"))
            _radioButtonPostponed.setChecked(true);
        else
            _radioButtonAll.setChecked(true);
    }

    protected void setPickSource(long sourceId) {
        if (sourceId == 1L)
            _radioButtonPreset.setChecked(true);
        else if (sourceId == 4L)
            _radioButtonAutopicks.setChecked(true);
        else if (sourceId == 5L)
            _radioButtonMypicks.setChecked(true);
        else
            _radioButtonAnySource.setChecked(true);
    }

    protected void updateEnabledChecks() {
        // The checks are disabled only when the default box is both checked and shown, so with the
        // base provider they are never disabled.
        boolean enabled = !(_checkboxIsDefault.isChecked() && _provider.isShowDefaultSort());
        _checkboxGroupByAisles.setEnabled(enabled);
        _checkboxSortByName.setEnabled(enabled);
        _checkboxMoveToBottom.setEnabled(enabled);
    }

    /**
     * Subclasses supply and persist the per-list tag string. The defaults load an empty string,
     * which reads as default sort, and save nothing.
     */
    protected String        onLoad() { return ""; }
    protected void          onSave(String sortOptions) {}
    
    /**
     * Every view field is assigned in onPopulateFields and is null before it runs.
     */
    protected RadioButton 	_radioButtonAll, _radioButtonPostponed;
    private RadioButton 	_radioButtonCurrent;
	protected CheckBox 		_checkboxIsDefault;
	protected CheckBox 		_checkboxGroupByAisles, _checkboxSortByName, _checkboxMoveToBottom;

    @Override
    protected void onDismiss() {
        // Each save reads the views bound in onPopulateFields; the two radio saves write only when
        // their groups are shown.
        _provider.savePostponedCode();
        _provider.saveSourceId();
        _provider.saveFilter();
        super.onDismiss();
    }

    protected RadioButton _radioButtonMypicks;
    protected RadioButton _radioButtonAutopicks;
    protected RadioButton _radioButtonPreset;
    protected RadioButton _radioButtonAnySource;
}
