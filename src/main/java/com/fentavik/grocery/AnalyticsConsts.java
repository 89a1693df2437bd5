/*
 * Gathers the fixed text used for analytics categories, actions and labels as constants of one
 * interface, which a class can use without qualifying them by implementing it, as AnalyticsMG
 * does. The values are literal English strings, not string resources, so they stay the same
 * whatever locale the device uses.
 */
package com.fentavik.grocery;

public interface AnalyticsConsts {
	/**
	 * CATEGORY_CLOUD is the only category constant here; the other constants carry either an
	 * ACTION_ prefix or no prefix.
	 */
	String	CATEGORY_CLOUD	= "Cloud Action";
	String	ACTION_CREATE_ACCOUNT_ON_CLOUD	= "Create account on Cloud";
	String	ACTION_SIGN_IN_TO_ACCOUNT	= "Sign in to account";
	String	ACTION_PUSH_ACCOUNT	= "Push account";
	String	ACTION_PULL_ACCOUNT	= "Pull account";
	String	ACTION_DELETE_ACCOUNT_FROM_CLOUD	= "Delete account from Cloud";
	
	String	HISTORY	= "History";
	String	BARCODE	= "Barcode";
	String	VOICE	= "Voice";
	String	ADD_BUTTON	= "Add button";
	String	FAVORITE	= "Favorite";
	
	/**
	 * SUCCESS and ERROR are generic outcome words that the code here does not tie to any one
	 * action.
	 */
	String	SUCCESS	= "Success";
	String	ERROR	= "Error";
	
	String	ACTION_SHOW_ADS_OFFER_DETAILS	= "Ads offer details";
	String	ACTION_CHOOSE_BETWEEN_ADMOB_ADMARVEL	= "Choose AdMob vs. AdMarvel";
	String	ACTION_UPDATE_ADMARVEL_PROBABILITY	= "Update probability";
	String	ACTION_CONVERT_FROM_LITE_TO_FULL	= "Convert from Lite to Full";
	String	ACTION_DATA_UPGRADE	= "Data upgrade";
	String	ACTION_APP_UPGRADE	= "App upgrade";
	String	ACTION_GCM_MESSAGE	= "GCM message";
	String	ACTION_ADD_ITEM	= "Add item";
	String	ACTION_DELETE_ITEM	= "Delete item";
	String	ACTION_CLEAR_SELECTION	= "Clear selection";
	String	ACTION_SELECT_ALL	= "Select All";
	String	ACTION_NEED_TO_UPGRADE_PRESS_UPGRADE	= "Need to upgrade - press Upgrade";
	String	ACTION_NEED_TO_UPGRADE	= "Need to upgrade";
	String	ACTION_AD_HEIGHT	= "Ad size";
	String	ACTION_LABEL_PROMO	= "Promo";
	String	ACTION_LABEL_FULL	= "Full";
	String	ACTION_PREMIUM_FOR_ADS_YES	= "Ads offer: Yes";
	String	ACTION_PREMIUM_FOR_ADS_NO	= "Ads offer: No";
	String	ACTION_CREATE_ACCOUNT	= "Create account";
	String	ACTION_SYNC_NOW	= "Sync now";
	String	ACTION_SHARE	= "Share";
	String	ACTION_FILTER	= "Filter";
	String	NO_BACKUP_MANAGER	= "No BackupManager on device";
	String	BANNER	= "Banner";
	String ACTION_TOGGLE_FULL_SCREEN	= "Toggle Full screen";

}
