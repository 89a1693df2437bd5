/*
 * Builds the settings screen's menu, grouped under cloud and customize section headers, with an
 * upgrade row that appears only in the lite version. Most rows start a transition to another
 * screen. Actions that change the whole look (a theme switch or license activation) call
 * createContentView to rebuild this screen and clear every other activity from the stack, so those
 * activities are recreated with the new state. Restoring a backup rebuilds only this screen. The
 * navigate-to dialog chooses which drawer sections are visible and then repopulates the drawers at
 * once.
 */
package com.fentavik.grocery.activities.more;

import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.drawers.NavigationSectionCodes;
import com.fentavik.grocery.ui.BackupUI;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UpgradeUI;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.ThisApp;

import java.util.List;

public class SettingsActivity extends AbsMoreActivity {

	@Override
	protected void onPopulateRows(MightyMenu menu) {
		menu.add(R.string.title_options).icon(R.attr.navOptions).action(new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toOptions();
			}
		});

		menu.add(R.string.title_change_design).icon(R.attr.navDesign).action(new Runnable() {
			public void run() {
				onChangeThemeClick();
			}
		});

		// Checked whenever the rows are rebuilt, so the row disappears on a later rebuild after an
		// upgrade.
		if (GroceryProvider.isLiteVersion()) {
			menu.add(R.string.title_upgrade).icon(R.attr.navUpgrade).action(new Runnable() {
				public void run() {
					UpgradeUI ui = new UpgradeUI(activity());
					ui.setListener(new UpgradeUI.UpgradeUIListener() {
						@Override
						public void onLicenseActivated() {
							// Ads are turned off before the rebuild so the rebuilt screen reflects
							// the activated license.
							SettingsWrapper.setShowAds(false);
							createContentView();
							// Keeps this activity and clears the others, so they are recreated
							// with the new state.
							ThisApp.activityStack().clearExcept(activity());
						}
					});
					ui.run();
				}
			});
		}

		menu.add(R.string.title_cloud).section(true);

		menu.add(R.string.title_accounts).icon(R.attr.navAccounts).action(new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toAccounts();
			}
		});

		menu.add(R.string.title_list_sync).icon(R.attr.navCloud).action(new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toListSyncSettings();
			}
		});

		menu.add(R.string.title_backups).icon(R.attr.navBackups).action(new Runnable() {
			public void run() {
				onBackupsClick();
			}
		});

		menu.add(R.string.title_customize).section(true);

		menu.add(R.string.title_aisles).icon(R.attr.navAisles).action(new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toAisles();
			}
		});

		menu.add(R.string.title_units).icon(R.attr.navUnits).action(new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toUnits();
			}
		});

		menu.add(R.string.title_pick_list).icon(R.attr.navPickList).action(new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toMyPicks();
			}
		});

		menu.add(R.string.title_barcodes_full).icon(R.attr.navBarcodes).action(new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toBarcodes();
			}
		});
		
		menu.add(R.string.title_navigate_to)
			.icon(R.attr.navAisles)
			.action(new Runnable() {
				public void run() {
					onNavigateToClick();
				}
			});		

	}

	protected void onChangeThemeClick() {
		DesignThemeManager.DesignThemeSwitchUI ui = new DesignThemeManager.DesignThemeSwitchUI(activity()) {
			@Override
			protected void onThemeChanged(String newTheme) {
				MightyLog.i("UI: changed theme to " + newTheme);
				// createContentView rereads the current theme, so this screen shows the new design
				// immediately.
				createContentView();
				ThisApp.activityStack().clearExcept(activity());
			}
		};
		ui.run();
	}

	protected void onBackupsClick() {
		BackupUI ui = new BackupUI(activity()) {
			@Override
			protected void onBackupRestored() {
				// The base restore handling runs first, and then the screen is rebuilt over the
				// restored data.
				super.onBackupRestored();
				createContentView();
			}
		};
		ui.showNewBackupOptions();
	}
	
	protected void onNavigateToClick() {
		MightyMultipleChoiceMenu<String> menu = new MightyMultipleChoiceMenu<String>(activity(), R.string.title_navigate_to);
		List<String> visibleSections = NavigationSectionCodes.visibleSections();
		for (NavigationSectionCodes.SectionCode s: NavigationSectionCodes.allSectionCodes()) {
			// Each section is preselected when its code is in the current visible list.
			menu.addItem(s.title, s.code, visibleSections.contains(s.code), null);
		}

		menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<String>() {
			public void run(List<String> selected, List<String> unselected) {
				// The selection is saved as given, and an empty selection saves an empty list. The
				// drawers are repopulated so the change shows without leaving the screen.
				NavigationSectionCodes.setVisibleSections(selected);
				contentController().populateDrawers();
			}
		});
		menu.addClose();	
		menu.show();
	}

	@Override
	public String getHelpLinkText() {
		// Help key for this screen, replacing the base class's empty string.
		return "settings";
	}

}
