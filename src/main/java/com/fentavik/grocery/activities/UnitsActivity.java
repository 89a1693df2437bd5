/*
 * Lists unit entities and lets the user toggle each unit's visibility. Checking a row flips
 * visibility inside a uiUpdate labelled "Change unit visibility". A Reset overflow entry opens a
 * menu of ten language choices. Each choice runs an ImportUnitsRunnable that asks the units
 * service to import units from the matching raw resource, always passing false as the second
 * argument.
 */
package com.fentavik.grocery.activities;

import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.lib.MightyMenu;
import com.renvatro.main.Entity;

public class UnitsActivity extends AbsListingEntityActivity<UnitEntity> {

	@Override
	protected AdapterProvider onCreateAdapterProvider() {
		return new UnitsAdapterProvider();
	}
	
	@Override
	protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
	    return new ContentController.ContentViewLayoutProvider(){
            @Override
            public int getFragmentLayoutResId() {
                return R.layout.listing_units_fragment;
            }
            @Override
            public int getActionbarLayoutResId() {
                return R.layout.listing_units_actionbar;
            }
        };
	}
	
	@Override
    protected OverflowMenuController getOverflowMenuProvider() {
	    return new OverflowMenuController(activity(), orm()) {
            @Override
            protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
                super.onPrepareOverflowMenu(menu);
                menu.add(R.string.title_reset).action(new Runnable(){
                    public void run() {
                        onResetClick(null);
                    }
                });
            }
        };
    }
	
	@Override
	protected void onCheckEntity(Entity entity) {
		// The cast holds because the adapter provider lists UnitEntity rows.
		final UnitEntity units = (UnitEntity)entity;
		// The toggle runs inside uiUpdate with a label, rather than directly on the entity.
		units.uiUpdate("Change unit visibility", new Runnable(){
			public void run() {
				units.toggleVisibility();
			}
		});
	}
	
	public void onResetClick(View view){
        MightyMenu menu = new MightyMenu(activity(), R.string.title_units);
        // Each entry carries its own raw resource id, and the import runs only when that entry is
        // chosen.
        menu.addItem(R.string.command_import_en, new ImportUnitsRunnable(R.raw.units_eng));
        menu.addItem(R.string.command_import_esp, new ImportUnitsRunnable(R.raw.units_esp));
        menu.addItem(R.string.command_import_fra, new ImportUnitsRunnable(R.raw.units_fra));
        menu.addItem(R.string.command_import_de, new ImportUnitsRunnable(R.raw.units_deu));
        menu.addItem(R.string.command_import_ita, new ImportUnitsRunnable(R.raw.units_ita));
        menu.addItem(R.string.command_import_pl, new ImportUnitsRunnable(R.raw.units_pol));
        menu.addItem(R.string.command_import_po, new ImportUnitsRunnable(R.raw.units_por));
        menu.addItem(R.string.command_import_ru, new ImportUnitsRunnable(R.raw.units_rus));
        menu.addItem(R.string.command_import_sw, new ImportUnitsRunnable(R.raw.units_swe));
        menu.addItem(R.string.command_import_fin, new ImportUnitsRunnable(R.raw.units_fin));
        menu.addCancel();
        menu.show();
    }
	
	class ImportUnitsRunnable implements Runnable{
	    /**
	     * Raw resource id of the units file to import.
	     */
	    int _resId;
	    
	    ImportUnitsRunnable(int resId) {
	        _resId = resId;
	    }
	    
        public void run() {
            orm().unitsService().importUnits(_resId, false);
        }
	}
	
	/**
	 * Supplies UnitEntity as the listed class and keeps the base query behaviour.
	 */
	class UnitsAdapterProvider extends BaseAdapterProvider {
		@Override
		public Class<? extends Entity> getEntityClass() {
			return UnitEntity.class;
		}
	}
}
