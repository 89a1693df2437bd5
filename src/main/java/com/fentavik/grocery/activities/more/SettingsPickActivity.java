/*
 * Lists the pick-list settings as three rows, each with a title and a line of detail text, inside
 * the same more-style row screen. It also supplies a short title and a relative help path for this
 * screen. On tab changes it rebuilds its adapter.
 */
package com.fentavik.grocery.activities.more;

import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.TabManager;

public class SettingsPickActivity extends AbsMoreActivity implements TabManager.OnTabChangeListener {

	@Override
	protected void populateRows() {
		new MoreRow(getString(R.string.title_pick_presets)) {
			public void onClick(View v) {
			}
		}.setDetails(getString(R.string.title_pick_presets_details));

		new MoreRow(getString(R.string.title_pick_auto)) {
			public void onClick(View v) {
			}
		}.setDetails(getString(R.string.title_pick_auto_details));

		new MoreRow(getString(R.string.title_mypicks)) {
			public void onClick(View v) {
			}
		}.setDetails(getString(R.string.title_mypicks_details));
	}

	public String getTitleShortText() {
		return getString(R.string.title_picklist_settings_short);
	}
	
	/**
	 * Rebuilds the rows whenever the tab setup changes.
	 */
	public void onTabChangeListener() {
		recreateAdapter();
	}

	@Override
	public String getHelpLinkText() {
		// A path relative to the help site, not a full address.
		return "settings/#my-picks";
	}	

}
