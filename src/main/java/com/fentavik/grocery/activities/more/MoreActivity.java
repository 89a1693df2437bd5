/*
 * Builds the rows of the "more" menu. An upgrade row appears only while the noUpgrage feature is
 * off. It is followed by one tab-linked row per list screen and then rows for backups, settings
 * and help. Row objects are created and not stored here. When tabs change, the adapter is rebuilt
 * from these rows.
 */
package com.fentavik.grocery.activities.more;

import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.BackupUI;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UpgradeUI;

public class MoreActivity extends AbsMoreActivity implements TabManager.OnTabChangeListener {

	@Override
	protected void populateRows() {
		// The upgrade row is skipped entirely when the noUpgrage feature reports enabled.
		if ( !Features.noUpgrage().enabled() ) {
			new MoreRow(R.string.title_upgrade) {
				public void onClick(View v) {
					UpgradeUI.startActivityForUpgrade(MoreActivity.this);
				}
			};
		}
		new MoreRowWithTab(R.string.title_alllists);
		new MoreRowWithTab(R.string.title_list);
		new MoreRowWithTab(R.string.title_pantry);
		new MoreRowWithTab(R.string.title_todo);
		new MoreRowWithTab(R.string.title_pick);
		new MoreRowWithTab(R.string.title_favorites);
		new MoreRowWithTab(R.string.title_history);
		new MoreRowWithTab(R.string.title_search);
		// The three rows marked with setFull take two string ids instead of one, the first naming
		// the entry in full.
		new MoreRowWithTab(R.string.title_recipes_full, R.string.title_recipes).setFull();
		new MoreRowWithTab(R.string.title_recipe_ingredients, R.string.title_ingredients).setFull();
		new MoreRowWithTab(R.string.title_barcodes_full, R.string.title_barcodes).setFull();
		new MoreRow(getString(R.string.title_backups)) {
			public void onClick(View v) {
				BackupUI backup = new BackupUI(MoreActivity.this);
				backup.showSDCardOptions();
			}
			// A long press opens the full backup screen, but only after the backup feature check
			// passes; the check itself shows a message when it fails.
			@Override
			public boolean onLongClick(View view) {
				if ( Features.backup().checkWithMessage(MoreActivity.this) ) {
					BackupUI backup = new BackupUI(MoreActivity.this);
					backup.show();
				}
				// Returning true consumes the long press even when the feature check failed, so no
				// ordinary click follows it.
				return true;
			}
		};
		new MoreRow(getString(R.string.title_settings)) {
			public void onClick(View v) {
				TaltaLioCommands.startActivityForSettings(MoreActivity.this);
			}
		};
		
		new MoreRow(getString(R.string.title_help)) { 
			public void onClick(View v) {
				TaltaLioCommands.onMoreHelp(MoreActivity.this);
			}
		};
	}


	/**
	 * Tab changes rebuild the adapter so the tab-linked rows match the current tab setup.
	 */
	public void onTabChangeListener() {
		recreateAdapter();
	}
}
