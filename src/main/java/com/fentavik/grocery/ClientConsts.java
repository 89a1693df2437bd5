/*
 * Collects app-wide constants: time intervals, layout sizes in dp, web and help addresses,
 * list-filter values, pantry and undo limits. Two nested interfaces add the method names,
 * parameters, error codes and result keys of the cloud account protocol and the
 * device-registration operations.
 */
package com.fentavik.grocery;

import android.graphics.Color;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public interface ClientConsts {
	/**
	 * The L suffix makes each product long. ONE_DAY is 24*60*60 = 86,400 and ONE_DAY_MS is
	 * 24*60*60000 = 86,400,000, a factor of 1,000 apart.
	 */
	long ONE_DAY = 24 * 60 * 60L;
	long ONE_DAY_MS = 24 * 60 * 60000L;
	/**
	 * On the ONE_DAY_MS scale these are 300,000 (five minutes), 30,000 (thirty seconds) and
	 * 3,600,000 (one hour).
	 */
	long BACKUP_AGENT_DELAY_NOTIFICATION = 5 * 60000L;
	long BACKUP_AGENT_DELAY_NOTIFICATION_SHORT = 30000L;
	long BACKUP_AGENT_FORCE_NOTIFICATION = 60 * 60000L;

	int TABLET_WIDTH_THRESHOLD_DP	= 500;
	int COMMAND_BUTTON_WIDTH_DP	= 45;

	/**
	 * The debug interval is 60,000, one minute on the ONE_DAY_MS scale, against one day for the
	 * normal interval.
	 */
	long VALIDATE_ACCOUNT_INTERVAL_DEBUG = 60000L;
	long VALIDATE_ACCOUNT_INTERVAL = ONE_DAY_MS;

	/**
	 * The deprecated java.util.Date constructor counts the year from 1900 and the month from zero,
	 * and reads the fields in the device's default time zone.
	 */
	Date BETA_EXPIRY = new Date(115, 7,17, 14, 0);
	
	int KEEP_SD_CARD_BACKUPS = 5;
	
	/**
	 * Equals 21,600 and is built like ONE_DAY, without the 1,000 factor, so it shares ONE_DAY's
	 * unit rather than ONE_DAY_MS's.
	 */
	long BANNER_CHECK_INTERVAL = 6 * 60 * 60;
	
	String BANNER_URL = "https://docs.google.com/spreadsheet/pub?hl=en_US&hl=en_US&key=YOUR_SPREADSHEET_KEY&single=true&gid=0&output=csv";
	String ADMARVEL_PROBABILITY_URL = "https://docs.google.com/spreadsheet/pub?hl=en_US&hl=en_US&key=YOUR_SPREADSHEET_KEY&single=true&gid=1&output=csv";

	String FILTER_POSTPONED_ALL	= "all";
	String FILTER_POSTPONED_POSTPONED	= "postponed";
	String FILTER_POSTPONED_CURRENT	= "current";

	long EMERGENCY_BACKUP_INTERVAL = ONE_DAY_MS;
	
	String URL_USERS_GUIDE = "http://www.listapp.example/shopping-list-app-users-guide/";
	String URL_FORUM = "http://www.listapp.example/forum/";
	String URL_FAQ = "http://www.listapp.example/faq/";
	String URL_ABOUT = "http://www.listapp.example/";
	String URL_PRIVACY_POLICY = "http://www.listapp.example/privacy/";
	String URL_APP_PLANS = "http://www.listapp.example/plans-for-shopping-list-app/";
	String URL_APP_DOWNLOADS = "http://www.listapp.example/downloads/";
	String URL_WHATS_NEW = "http://www.listapp.example/whats-new-in-shopping-list-app/";
	
	String HELP_EDIT_ACTIVITY = "edit-item-details";
	String HELP_ITEM_LINKING = "edit-item-details/#item-linking";
	String HELP_PRICE_COMPARE = "price-compare";

	boolean isAutoscalePageTitle = false;
	String urlHelpPagePlaceholder = "%page-placeholder%";
	/**
	 * urlGuide ends with the placeholder token. Replacing the token with a page id such as
	 * HELP_PRICE_COMPARE, or HELP_ITEM_LINKING with its anchor, gives that page's address under
	 * the users guide.
	 */
	String urlGuide = URL_USERS_GUIDE + urlHelpPagePlaceholder;
	
	/**
	 * Color.rgb packs an opaque colour into a single ARGB int.
	 */
	int DARKGREEN = Color.rgb(0, 102, 0);
	/**
	 * A fraction, so 0.05 means five percent.
	 */
	float TOLERABLE_PLAN_DIFF = 0.05f;
	long LIMIT_UNDO_DEPTH = 10;
	int PANTRY_PERCENT_INCREMENT = 20;
	int PANTRY_HIGHLIGHT_THRESHOLD = 30;
	boolean IS_PROPAGATE_PICKLIST_TO_SHOPPING_LIST = false;
	boolean IS_PROPAGATE_FAVORITES_TO_SHOPPING_LIST = false;
	long LIMIT_CLOUD_RECEIVED_RECORDS_WITH_UNDO = 50;

	interface CloudConsts {
		long CLOUD_API_LEVEL5 = 5;
		/**
		 * TimeUnit converts seconds to milliseconds, so 86,400 s becomes 86,400,000, the same as
		 * ONE_DAY_MS, and the non-GCM interval becomes 60,000.
		 */
		long POLLING_INTERVAL_AUTO_GCM = TimeUnit.SECONDS.toMillis(24 * 60 * 60);
		long POLLING_INTERVAL_AUTO_NO_GCM = TimeUnit.SECONDS.toMillis(60);
		long POLLING_INTERVAL_AUTO_NO_GCM_IDLE = TimeUnit.SECONDS.toMillis(24 * 60 * 60);	    	
		

		String CLOUD_ACCOUNT_STATUS = "account_status";
		String CLOUD_ACCOUNT_UID = "account_uid";
		String CLOUD_ACCOUNT_ARCHIVE = "account_archive";
		String CLOUD_CREATE_ACCOUNT = "create_account";
		String CLOUD_SIGNIN_ACCOUNT = "account_signin";
		String CLOUD_SIGNOUT_ACCOUNT = "account_signout";
		String CLOUD_DELETE_ACCOUNT = "delete_account";
		String CLOUD_SYNC_CHANGES = "sync_changes";
		String CLOUD_REGISTER_DEVICE = "register_device";
		String CLOUD_RESTORE_PASSWORD = "restore_password";
		
		String PARAM_METHOD_NAME = "methodName";
		String PARAM_API_VERSION = "apiVersion";
		String PARAM_IS_REGISTERED = "is_registered";
		String PARAM_IS_FORCE_SYNC = "is_force_sync";
		String PARAM_IS_DONT_SEND_RECORDS = "is_dont_send_records";
		String PARAM_IS_APPLY_CHANGES = "is_apply_changes";
		String PARAM_IS_ACCOUNT_UPGRADED = "is_upgraded";
		String PARAM_IS_WILL_APPLY = "is_will_apply";
		String PARAM_ACCOUNT_API = "account_api";
		String PARAM_IS_PENDING = "is_pending";
		String PARAM_IS_FORCE_WIPE_OUT = "force_wipe_out";
		String PARAM_SESSION_ID = "session_id";
		
		String CLOUD_ERROR_CODE_REVISION_JUMP = "revisionjump";
		String CLOUD_ERROR_NEED_UPGRADE = "upgradecloud";
		String CLOUD_ERROR_NO_ACCOUNT = "noaccount";
		String CLOUD_ERROR_NEED_SIGNIN = "needsignin";
		String CLOUD_ERROR_CODE = "error_code";

		String CLOUD_API_LEVEL = "api";
		
		/**
		 * Holds the same key text as CLOUD_ERROR_CODE, so either constant names the same JSON
		 * field.
		 */
		String CLOUD_JSON_ERROR_CODE = "error_code";
		String CLOUD_JSON_MESSAGE = "message";
		String CLOUD_JSON_USER_MESSAGE = "user_message";
		String CLOUD_JSON_NEED_SIGNIN = "need_signin";
		String CLOUD_JSON_NEED_APP_UPDATE = "need_app_update";
		String CLOUD_RESULT = "result";
		String CLOUD_OK  = "OK";
		int SMALL_JSON_CHANGE_SIZE = 1000 * 4;
		int RECORDS_PER_JSON_PARTIAL = 30;
	}
	
	interface CloudDeviceRegisterConsts {
		String DEVICE_LISTING	= "list";
		String DEVICE_TEST	= "test";
		String DEVICE_ADD	= "add";
		String DEVICE_FORCE_ADD	= "force_add";
		String DEVICE_REMOVE	= "remove";
	}
}
