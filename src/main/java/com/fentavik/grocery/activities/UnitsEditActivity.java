/*
 * Edit screen for one unit. Its click handlers open text editors for the name, full name,
 * increment, base ratio and synonyms, open a lookup for the base units, and toggle visibility. The
 * name and synonyms editors have capitalization turned off. In debug builds, the overflow menu
 * gains a section that clears the unit's system flag.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.SimpleTextEditor;
import com.renvatro.main.EntityList;

public class UnitsEditActivity extends AbsEditActivity<UnitEntity> implements ModelFields.UnitModelConsts, ModelFields.UnitsModelFields {

    @Override
    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            @Override
            public int getFragmentLayoutResId() {
                return R.layout.edit_units_fragment;
            }
        };
    }
    
    @Override
    protected OverflowMenuController createOverflowMenuProvider() {
    	return new UnitsOverflowMenuController(activity(), orm());
    }
    
    public class UnitsOverflowMenuController extends EditOverflowMenuController {
        public UnitsOverflowMenuController(Activity activity, MightyORM orm) {
            super(activity, orm);
        }
        
        @Override
        protected void populateOverflowMenu(TaltaLioMenu menu) {
            super.populateOverflowMenu(menu);
            // The Debug section and its entry are added only in debug builds.
            if (GenericUtils.isDebugBuild()){
                menu.add("Debug").section(true);
                menu.add("Make non-system").action(new Runnable(){
                    public void run() {
                        entity().isSystem().set(false);
                    }
                });
            }
        }
    }
    
    @Override
    protected void onPrepareEditor(String fieldname, SimpleTextEditor editor) {
    	super.onPrepareEditor(fieldname, editor);
    	
    	// Name and synonyms keep the case the user types, so their editors use no automatic
    	// capitalization.
    	if ("name".equals(fieldname) || "synonyms".equals(fieldname)){
    		editor.setCapitalization("none");
    	}
    }
    
    public void onNameClick(View v){
        onEditField("name", R.string.field_name);
    }
    
    public void onFullnameClick(View v){
        onEditField("fullname", R.string.field_fullname);
    }

    public void onVisibleClick(View v){
		// Same labelled uiUpdate toggle as the check action in the units listing.
		entity().uiUpdate("Change unit visibility", new Runnable(){
			public void run() {
				entity().toggleVisibility();
			}
		});
    }

    public void onIncrementClick(View v) {
        onEditField("increment", R.string.field_increment);
    }

    public void onBaseunitsClick(View v) {
        // The choices come from a select of UnitEntity and are shown by fullname in the base_units
        // lookup.
        EntityList<UnitEntity> options = (EntityList) orm().select(UnitEntity.class).get();
        onLookupField("base_units", R.string.title_select_units, options, "fullname", new String[]{ "name" });
    }

    public void onBaseRatioClick(View v) {
        onEditField("base_ratio", R.string.title_baseratio);
    }

    public void onSynonymsClick(View v) {
        onEditField("synonyms", R.string.field_synonyms);
    }
}
