/*
 * Hands out Feature objects that gate parts of the UI by name and can show an upgrade dialog when
 * a feature is off. Each accessor builds a new object through feature(), which picks FeatureBeta
 * when the app reports beta. Because enabled() is final and returns true, checkWithMessage returns
 * true for every feature and shows no dialog.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.lib.Analytics;

public class Features {
	/**
	 * Names passed to feature() and kept in each Feature's _name.
	 */
	private static final String NO_UPGRADE = "noupgrade";
	private static final String BARCODE = "barcode";
	private static final String BACKUP = "backup";
	private static final String SYNC = "sync";
	private static final String PRICE_COMPARE = "priceCompare";
	private static final String RECIPES = "recipes";
	private static final String PANTRY = "pantry";
	private static final String TODO = "todo";
	private static final String ALL_DESIGNS = "all_designs";
	private static final String TAB_CONFIGURE = "tabconfigure";
	private static final String BETA = "beta";
	private static final String DISABLE_SCREEN_LOCK = "disablescreenlock";
	private static final String MEAL_PLANNER = "mealPlanner";
	private static final String NO_ADS = "noads";
	private static final String PHOTOS = "photos";

	/**
	 * Returns a string resource id, not text: the beta or the regular version label, chosen by the
	 * app's beta flag.
	 */
	public static int getAppVersionName() {
		return TaltaLioApp.app().isBeta() ? R.string.beta_app_version : R.string.app_version;
	}
	
	private static Feature feature(String featurename) {
		return TaltaLioApp.app().isBeta() ? new FeatureBeta(featurename) : new Feature(featurename);
	}
	
	public static Feature barcode() {
		return feature(BARCODE);
	}
	
	public static Feature tabConfigure() {
		return feature(TAB_CONFIGURE);
	}

	public static Feature disableScreenLockAndRotation() {
		return feature(DISABLE_SCREEN_LOCK);
	}
	
	public static Feature priceCompare() {
		return feature(PRICE_COMPARE);
	}
	
	public static Feature pantry() {
		return feature(PANTRY);
	}
	
	public static Feature todo() {
		return feature(TODO);
	}
	
	public static Feature recipes() {
		return feature(RECIPES);
	}
	
	public static Feature mealPlanner() {
		return feature(MEAL_PLANNER);
	}
	
	public static Feature photos() {
		return feature(PHOTOS);
	}

	public static Feature sync() {
		return feature(SYNC);
	}
	
	public static Feature backup() {
		return feature(BACKUP);
	}
	
	public static Feature allDesigns() {
		return feature(ALL_DESIGNS);
	}
	
	public static Feature beta() {
		return feature(BETA);
	}
	
	public static boolean internetAccess() {
		return true;
	}
	
	
	
	/**
	 * Shows the same dialog as Feature but with only a close button, no upgrade action and no
	 * analytics call.
	 */
	public static class FeatureBeta extends Feature {
		
		public FeatureBeta(String name) {
			super(name);
		}
		
		@Override
		public void showUserUpgradeMessage(final Activity context) {
			int msgResId = R.string.msg_full_version_only_long;
			int titleResId = R.string.msg_oops;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(titleResId)
				.setMessage(msgResId)
				.setNegativeButton(R.string.title_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create();
			builder.show();
		}
	}
	
	
	
	public static class Feature {
		protected String _name;
		
		public Feature(String name) {
			_name = name;
		}
		
		/**
		 * Final, so FeatureBeta cannot change it. The name in _name is not consulted.
		 */
		public final boolean enabled() {
			return true;
		}
		
		/**
		 * When the feature is disabled, this shows the upgrade dialog and returns false. Callers
		 * act only on true, as the theme menu does.
		 */
		public boolean checkWithMessage(final Activity context) {
			if (!enabled()) {
				showUserUpgradeMessage(context);
				return false;
			}
			return true;
		}
		
		public void showUserUpgradeMessage(final Activity context) {
			int msgResId = R.string.msg_full_version_only_long;
			int titleResId = R.string.msg_oops;
			
			// Upgrade opens UpgradeUI and records the press, while close only dismisses. The
			// showing of the dialog is tracked right after show().
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(titleResId)
				.setMessage(msgResId)
				.setPositiveButton(R.string.title_upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UpgradeUI.startActivityForUpgrade(context);
						Analytics.trackAction("UI Action", "Need to upgrade - press Upgrade", "Full");
					}
				}).setNegativeButton(R.string.title_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create();
			builder.show();
			Analytics.trackAction("UI Action", "Need to upgrade", "Full");
		}
	}
}
