/*
 * Gives the app one static place to read and write its stored preferences: each public String
 * constant is a storage key, and the typed getters and setters pair a key with its parsing and
 * fallback. Reads go through the single-argument getSettingBool/String/Int/Long, which ask
 * SettingsWrapperSerialize for that key's default, or through the two-argument forms when a method
 * fixes its own fallback; writes go through saveSetting. A few methods add logic on top of plain
 * lookups: counters that read, add one and write back, strings built from the default Locale, a
 * currency template for web pages, and values that are filled in on first read. Apart from the
 * stored settings, the only state here is the IS_SHOW_ORDER_IDX flag.
 */
package com.fentavik.grocery.ui;

import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.R;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.sync.CloudSync;

import java.util.Locale;

/**
 * The constant values are the names the data is stored under, so changing a value leaves anything
 * already saved under the old name unread and falls back to defaults.
 */
public class SettingsWrapper extends AbsSettingsWrapperOld implements SettingConsts {
    /**
     * Plain static field, never saved: it starts as false in every new process and is shared by
     * every caller in that process.
     */
    public static boolean IS_SHOW_ORDER_IDX = false;

    public static final String SETTING_AISLE_GROUPING = "aisleGrouping";
    public static final String SETTING_AUTOMATIC_PICKS = "automaticPicks";

    public static final String SETTING_KEEP_AUTOMATIC_PICKS = "keepAutomaticPicks";

    public static final String SETTING_CART_SEPARATOR = "cartSeparator";
	public static final String SETTING_PRODUCT_SORT_OPTIONS = "productSortOptions";
	public static final String SETTING_SHOW_COMMENTS = "showCommentsInShoppingList";
    public static final String SETTING_SORT_BY_NAME = "sortByName";

    public static final String SETTING_AUTO_APPROVE_VOICE = "autoApproveVoiceItems";
    public static final String SETTING_AUTO_APPROVE_MANUAL = "autoApproveKeyboardItems";
    public static final String SETTING_AUTO_APPROVE_BARCODE = "autoApproveBarcodeScans";

    public static final String SETTING_BACKUP_REMINDERS = "backupReminders";

	/**
	 * Set to 'yes' or 'no' or 'auto'
	 */
	public static final String SETTING_AUTO_FULL_SCREEN = "autoFullScreen";

    public static final String SETTING_TAB_CONFIGURATION = "tabConfiguration";

    public static final String SETTING_CURRENCY_FORMAT_PATTERN_PHONE_FOR_WEB_UI = "phoneCurrencyPattern";

    public static final String SETTING_DETAILS_MODE = "detailsMode";
    public static final String SETTING_DASHBOARD_BUTTONS = "dashboardButtons";

    public static final String SETTING_ITEM_TAP_ACTION = "itemTapAction";
    public static final String SETTING_BARCODE_PUBLISHING = "barcodePublishing";
    public static final String SETTING_BARCODE_PUBLISHING_APPROVED = "barcodePublishingApproved";

    public static final String SETTING_ASKED_IF_PREMIUM_FOR_ADS = "askedIfPremiumForAds";

    public static final String SETTING_SHOW_SUMMARY_SUBTOTALS = "showSummarySubtotal";
    public static final String SETTING_CHECKOUT_WITH_LONG_CLICK = "checkoutWithLongClick";
    public static final String SETTING_SHOW_CHECKOUT_SUMMARY = "showCheckoutSummary";

    /**
     * Possible stored values of SETTING_ITEM_TAP_ACTION; the isItemTapAction* methods compare
     * against them with exact, case-sensitive String.equals.
     */
    public static final String SETTING_ITEM_TAP_ACTION_EDITDETAILS = "editdetails";
    public static final String SETTING_ITEM_TAP_ACTION_NONE = "none";
    public static final String SETTING_ITEM_TAP_ACTION_CROSSOUT = "crossout";
    public static final String SETTING_ITEM_TAP_ACTION_LONGTAPCROSSOUT = "longtapcrossout";

    public static final String SETTING_HOME_BUTTON_1 = "homeButton1selection";
    public static final String SETTING_HOME_BUTTON_2 = "homeButton2selection";
    public static final String SETTING_HOME_BUTTON_3 = "homeButton3selection";
    public static final String SETTING_SHOW_ADS = "showAds2";
    public static final String SETTING_LAST_REMINDER_TIMESTAMP = "backupWarningTimestamp";
    public static final String SETTING_DEFAULT_SERVINGS = "defaultServings";

    public static final String SETTING_DEFAULT_LIST_TYPE = "defaultListType";

    public static final String YES = "yes";
    public static final String NO = "no";

    public static final String AUTO = "auto";
    public static final String SETTING_IS_DEBUG = "akfhkjashfdbwf";
    public static final String SETTING_IS_DEV_SERVER = "iuhwfejisdf";
    public static final String SETTINGS_IS_BAD_LICENSE = "kajfhkjsahfuwee";
    public static final String SETTING_LAST_VERSION_CODE = "lastVersionCode";
    public static final String SETTING_SYNC_STATUS_DETAILS = "syncStatusDetails";
    /**
     * Possible values of SETTING_SYNC_STATUS_DETAILS; getSyncStatusDetails uses the simple one
     * when nothing is stored.
     */
    public static final String SYNC_STATUS_DETAILS_NONE = "none";
    public static final String SYNC_STATUS_DETAILS_SIMPLE = "simple";

    public static final String SETTING_TAX_RATES = "taxRates";
    public static final String SETTING_TAX_RATE_DEFAULT = "taxRateDefault";
    public static final String SETTING_ALWAYS_SHOW_PRICE_COMPARE_ROW = "alwaysShowPriceCompareRow";
    public static final String SETTING_PANTRY_MODE = "pantryModeStr";
    public static final String SETTING_SHOW_GENERIC_NAME_IN_LIST = "showGenericNameInList";
    public static final String SETTING_LANGUAGE = "language";
    public static final String SETTING_CURRENCY_SYMBOL = "currencySymbol";
    public static final String SETTING_FIRST_CHECK_UNIX_TIME = "ksjdhfjurhncbs";

    public static final String SETTING_SHOW_BUTTON_UNDO = "showButtonAddUndo";
    public static final String SETTING_SHOW_BUTTON_ADD = "showButtonAddTop";
    public static final String SETTING_SHOW_BUTTON_MIC = "showButtonMicTop";
    public static final String SETTING_SHOW_BUTTON_BARCODE = "showButtonBarcodeTop";
    public static final String SETTING_SHOW_BUTTON_EDITMODE = "showButtonEditModeTop";
    public static final String SETTING_SHOW_BUTTON_CHECKOUT = "showButtonCheckoutTop";

    public static final String SETTING_ACTIVE_FILTER_POSTPONED = "filterPostponed";
    public static final String SETTING_SEARCH_FILTER = "searchFilter";
    public static final String SETTING_SEARCH_QUERY = "searchQuery";

    public static final String SETTING_FULL_SCREEN_ON_SHAKE = "fullScreenOnShake";
    public static final String SETTING_DISABLE_SCREEN_ROTATION = "disableScreenRotation";

    public static final String SETTING_ADMARVEL_LAST_CHECKED_FOR = "lastAdMarvelCheckTimestamp";
    public static final String SETTING_ADMARVEL_PROBABILITY = "admarvelProbability";
    public static final String SETTING_DISABLE_SCREEN_LOCK = "disableScreenLock";

    public static final String SETTING_WIDGET_CAPTION = "widgetCaption";
    public static final String SETTING_WIDGET_ACTION = "widgetAction";

    public static final String SETTING_OPEN_CURRENT_LIST = "openCurrentList";

    public static final String SETTING_BANNERS_LASTSHOWN = "bannersLastShown";
    public static final String SETTING_BANNERS_CSV = "bannersCSV";
    public static final String SETTING_BANNERS_LAST_CHECKED_FOR = "lastBannerCheckTimestamp";
    public static final String SETTING_BANNERS_HIDDEN = "bannersHidden";

    public static final String SETTING_HIDE_1EACH = "hide1each";

    public static final String SETTING_REVISION_CODE_PRE_MG_4_0 = "revisionCode";

    public static final String SETTING_LATEST_AVAILABLE_VERSION_CODE = "afgvhbjnk";
    public static final String SETTING_NEW_VERSION_DOWNLOAD_URL = "bibnqewfjm";

    public static final String SETTINGS_IS_ATM = "isATM";

    public static final String SETTINGS_AD_INDEX = "adIndexInt";

    public static final String SETTING_SEQUENCE_ID = "sequenceID";
    public static final String SETTING_TOTAL_UNREAD_ITEMS = "totalUncheckedItems";

    public static final String SETTING_SPEECH_CURRENCY = "voiceCurrency";
    public static final String SETTING_SPEECH_CENTS = "voiceCents";
    public static final String SETTING_SPEECH_ARTICLES = "voiceArticles";
    public static final String SETTING_SPEECH_PREPOSITIONS = "voiceIgnorePrepositions";
    public static final String SETTING_SPEECH_NEWLINE_KEYWORD = "voiceNewlineKeyword";
    public static final String SETTING_SPEECH_RESET = "resetSpeechRecognitionPreferences";

    /**
     * The single-argument readers keep each key's default in SettingsWrapperSerialize, so changing
     * a default there changes it for every caller that does not pass an explicit fallback.
     */
    public static boolean getSettingBool(String key) {
        return getSettingBool(key, SettingsWrapperSerialize.getDefaultBool(key));
    }

	public static String getSettingString(String key) {
        return getSettingString(key, SettingsWrapperSerialize.getDefaultString(key));
	}

    public static int getSettingInt(String key) {
        return getSettingInt(key, SettingsWrapperSerialize.getDefaultInt(key));
    }

    public static long getSettingLong(String key) {
        // The fallback comes from getDefaultInt and is widened from int to long, so the per-key
        // default table holds it as an int.
        return getSettingLong(key, SettingsWrapperSerialize.getDefaultInt(key));
    }

    public static String getTaxRates() {
        return getSettingString(SETTING_TAX_RATES);
    }

    public static String getTaxRateDefault() {
        return getSettingString(SETTING_TAX_RATE_DEFAULT);
    }

    public static void setTaxRateDefault(String defaultTax) {
        saveSetting(SETTING_TAX_RATE_DEFAULT, defaultTax);
    }

    public static String getCurrencyFormat() {
        return getSettingString(SETTING_CURRENCY_SYMBOL);
    }

    public static String getCurrencyFormatPatternForWeb() {
        // Formats the fixed amount 12.34 with the app's money format and turns it into a template;
        // for example "$12.34" becomes "$%" and "12,34 €" becomes "% €".
        String money1234 = FormatHelper.formatMoney(12.34f);
        String formatter = formatCurrencyPattern(money1234);
        return formatter;
    }

    public static String formatCurrencyPattern(String money1234) {
        // Both decimal separators are tried, so comma-decimal and dot-decimal formats give a
        // template; if the formatted text contains neither exact digit run, the string comes back
        // unchanged, without a "%".
        String[] possibleFormats = {"12,34", "12.34"};
        for (String s : possibleFormats) {
            money1234 = money1234.replace(s, "%");
        }
        return money1234;
    }

    public static boolean isAisleGrouping() {
        return getSettingBool(SETTING_AISLE_GROUPING);
    }

    public static void setAisleGrouping(boolean value) {
        saveSetting(SETTING_AISLE_GROUPING, value);
    }
    public static boolean isSortByName() {
        return getSettingBool(SETTING_SORT_BY_NAME);
    }

    public static void setSortByName(boolean value) {
        saveSetting(SETTING_SORT_BY_NAME, value);
    }

    public static boolean isShowCheckboxes() {
        return getSettingBool("isShowCheckbox");
    }

    public static float getTextSize() {
        // The size is stored as a string, so it is parsed here, with 18 passed to
        // FormatHelper.parseFloat as the fallback.
        return FormatHelper.parseFloat(getSettingString("itemTextSize"), 18);
    }

    public static String getCustomLocaleCode() {
        return getSettingString(SETTING_LANGUAGE);
    }

    public static boolean isDoneItemStrikeout() {
        return getSettingBool("strikeoutDoneItems");
    }

    public static boolean isCartSeparator() {
        return getSettingBool(SETTING_CART_SEPARATOR);
    }

    public static void setCartSeparator(boolean value) {
        saveSetting(SETTING_CART_SEPARATOR, value);
    }

    public static String getProductSortOptions() {
        return getSettingString(SETTING_PRODUCT_SORT_OPTIONS);
    }

    public static void saveProductSortOptions(String value) {
        saveSetting(SETTING_PRODUCT_SORT_OPTIONS, value);
    }

    public static boolean isShowComments() {
        return getSettingBool(SETTING_SHOW_COMMENTS);
    }

    public static boolean isAutomaticPicks() {
        return getSettingBool(SETTING_AUTOMATIC_PICKS);
    }

    @Deprecated
    public static boolean isAutoApproveVoice() {
        // Ignores the stored SETTING_AUTO_APPROVE_* values and always reports true; the same holds
        // for the two methods below.
        return true;
    }

    @Deprecated
    public static boolean isAutoApproveManual() {
        return true;
    }

    @Deprecated
    public static boolean isAutoApproveBarcode() {
        return true;
    }

    public static boolean isDetailsMode() {
        return getSettingBool(SETTING_DETAILS_MODE);
    }

    public static boolean isHide1each() {
        return getSettingBool(SETTING_HIDE_1EACH);
    }

    public static boolean isShowSummarySubtotals() {
        return getSettingBool(SETTING_SHOW_SUMMARY_SUBTOTALS);
    }

    public static boolean isCheckoutWithLongClick() {
        return getSettingBool(SETTING_CHECKOUT_WITH_LONG_CLICK);
    }

    public static boolean isShowCheckoutSummary() {
        return getSettingBool(SETTING_SHOW_CHECKOUT_SUMMARY);
    }

    public static String getItemTapAction() {
        return getSettingString(SETTING_ITEM_TAP_ACTION);
    }

    public static boolean isItemTapActionNone() {
        // The constant is the receiver of equals, so a null stored action simply yields false
        // instead of throwing.
        return SETTING_ITEM_TAP_ACTION_NONE.equals(getItemTapAction());
    }

    public static boolean isItemTapActionCrossout() {
        return SETTING_ITEM_TAP_ACTION_CROSSOUT.equals(getItemTapAction());
    }

    public static boolean isItemTapActionEditDetails() {
        return SETTING_ITEM_TAP_ACTION_EDITDETAILS.equals(getItemTapAction());
    }

    public static boolean isItemTapActionLongTapCrossout() {
        return SETTING_ITEM_TAP_ACTION_LONGTAPCROSSOUT.equals(getItemTapAction());
    }

    public static boolean isShowButtonUndo() {
        return getSettingBool(SETTING_SHOW_BUTTON_UNDO);
    }

    public static boolean isShowButtonAdd() {
        return getSettingBool(SETTING_SHOW_BUTTON_ADD);
    }

    public static boolean isShowButtonMic() {
        return getSettingBool(SETTING_SHOW_BUTTON_MIC);
    }

    public static boolean isShowButtonBarcode() {
        return getSettingBool(SETTING_SHOW_BUTTON_BARCODE);
    }

    public static boolean isShowButtonEditMode() {
        return getSettingBool(SETTING_SHOW_BUTTON_EDITMODE);
    }

    public static boolean isShowButtonCheckout() {
        return getSettingBool(SETTING_SHOW_BUTTON_CHECKOUT);
    }

    public static boolean isDisableScreenLock() {
        return getSettingBool(SETTING_DISABLE_SCREEN_LOCK);
    }

    public static boolean isDisableScreenRotation() {
        return getSettingBool(SETTING_DISABLE_SCREEN_ROTATION);
    }

    public static boolean isFullScreenOnShake() {
        return getSettingBool(SETTING_FULL_SCREEN_ON_SHAKE);
    }

	public static String isAutoFullScreen() {
        // Returns the raw string, one of YES, NO or AUTO, and AUTO when nothing is stored, not a
        // boolean as the name suggests.
        String value = getSettingString(SETTING_AUTO_FULL_SCREEN, AUTO);
        return value;
    }

    public static String getTabConfiguration() {
        return getSettingString(SETTING_TAB_CONFIGURATION);
    }

    public static void setTabConfiguration(String configuration) {
        saveSetting(SETTING_TAB_CONFIGURATION, configuration);
    }

    public static String getCurrentDesignTheme() {
        return getSettingString("currentDesignTheme");
    }

    public static void setCurrentDesignTheme(String theme) {
        saveSetting("currentDesignTheme", theme);
    }

    public static boolean hasCurrentDesignTheme() {
        // Tells a never-saved theme apart from a saved one, which getCurrentDesignTheme cannot do
        // because it returns the per-key default when the key is absent.
        return containsSetting("currentDesignTheme");
    }

    public static String getSpeechCurrencies() {
        return getSettingString(SETTING_SPEECH_CURRENCY);
    }

    public static String getSpeechCents() {
        return getSettingString(SETTING_SPEECH_CENTS);
    }

    public static String getSpeechArticles() {
        return getSettingString(SETTING_SPEECH_ARTICLES);
    }

    public static String getSpeechPrepositions() {
        return getSettingString(SETTING_SPEECH_PREPOSITIONS);
    }

    public static String getSpeechNewlineKeyword() {
        return getSettingString(SETTING_SPEECH_NEWLINE_KEYWORD);
    }

    public static void ensureSpeechRecognitionSettings() {
        // The empty fallback makes a missing key and an empty value look the same, and the
        // currency key alone decides whether the speech settings need filling in.
        String speechCurrency = getSettingString(SETTING_SPEECH_CURRENCY, "");
        if (TextUtils.isEmpty(speechCurrency)) {
            // Resets all five speech keys, so any of the other four that were customised are
            // overwritten too whenever the currency entry is empty.
            resetSpeechSettings();
        }
    }

    public static void resetSpeechSettings() {
        // Writes each speech key from its string resource, one after another; calling this
        // discards whatever the user had stored for all five.
        saveSetting(SETTING_SPEECH_CURRENCY, Rx.string(R.string.value_speech_currencies));
        saveSetting(SETTING_SPEECH_CENTS, Rx.string(R.string.value_speech_cents));
        saveSetting(SETTING_SPEECH_ARTICLES, Rx.string(R.string.value_speech_articles));
        saveSetting(SETTING_SPEECH_PREPOSITIONS, Rx.string(R.string.value_speech_prepositions));
        saveSetting(SETTING_SPEECH_NEWLINE_KEYWORD, Rx.string(R.string.value_speech_newline));
    }

    public static String getSessionID() {
        // The stored session ID is always read first, then replaced whenever
        // CloudSync.overrideSessionId holds a non-null value, so the override wins even if the
        // stored ID is empty.
        String sessionID = SettingsNew.sessionId().get();
        if (CloudSync.overrideSessionId != null) {
            sessionID = CloudSync.overrideSessionId;
        }
        return sessionID;
    }

	/**
	 * Each next API call should has a unique sequence ID. This function generates,
	 * saves and returns next ID.
	 * @return Next sequence ID.
	 */
	public static String nextApiSequenceID() {
		// Kept as a string: a missing key reads as "0", so the first call returns "1"; a stored
		// "41" becomes 42, is saved as "42" and returned as "42".
		int result = FormatHelper.parseInt(getSettingString(SETTING_SEQUENCE_ID, "0")) + 1;
        // Saved before returning so the next call continues from this value; the read and the
        // write are two separate steps, not one combined operation.
        saveSetting(SETTING_SEQUENCE_ID, String.valueOf(result));
		return String.valueOf(result);
	}

    /**
     * Unlike SETTING_SEQUENCE_ID, this counter is stored as an int, so the two counters must keep
     * their own read and write types.
     */
    private static final String SETTING_VALIDATION_SEQUENCE_ID = "nqwkjnsdfywef";

    /**
	 * Generates, saves and returns the next validation sequence ID.
	 * @return Next sequence ID.
	 */
	public static int nextValidationSequenceID() {
		// A missing key counts as 0, so the first call returns 1; a stored 7 gives and saves 8.
		int result = getSettingInt(SETTING_VALIDATION_SEQUENCE_ID, 0) + 1;
        saveSetting(SETTING_VALIDATION_SEQUENCE_ID, result);
		return result;
	}

    public static boolean isBarcodePublishingApproved() {
        // Explicit false fallback: it stays false until setBarcodePublishing has been called once.
        return getSettingBool(SETTING_BARCODE_PUBLISHING_APPROVED, false);
    }

    public static boolean isBarcodePublishing() {
        return getSettingBool(SETTING_BARCODE_PUBLISHING, false);
    }

    public static void setBarcodePublishing(boolean value) {
        // Any call, whether it enables or disables publishing, also sets the approved flag to
        // true, so that flag records that a choice has been made and not which choice.
        saveSetting(SETTING_BARCODE_PUBLISHING, value);
        saveSetting(SETTING_BARCODE_PUBLISHING_APPROVED, true);
    }

    public static boolean isHonestDiscounts() {
        // Fixed result, not backed by any stored key.
        return false;
    }

    public static boolean isAskedAdsConfirmation() {
        return getSettingBool(SETTING_ASKED_IF_PREMIUM_FOR_ADS);
    }

    public static void setAskedIfWantAdsForPremiumFeatures(boolean value) {
        saveSetting(SETTING_ASKED_IF_PREMIUM_FOR_ADS, value);
    }

    public static boolean isShowAds() {
        // Only the stored value true, or a version whose VersionService reports that ads cannot be
        // disabled, makes this true; false is returned only when the setting is false and
        // canDisableAds is true.
        boolean isShowAds = getSettingBool(SETTING_SHOW_ADS);
        if (isShowAds) {
            isShowAds = true;
        } else if (!VersionService.instance().canDisableAds()) {
            isShowAds = true; // always show ads when this version can't disable them
        }
        return isShowAds;
    }

    public static void setShowAds(boolean value) {
        saveSetting(SETTING_SHOW_ADS, value);
    }

    public static int getCurrentAdIndex() {
        // Defaults to 0 when unset; callers work with the index as a plain counter, and nothing
        // here keeps it inside a range.
        return getSettingInt(SETTINGS_AD_INDEX, 0);
    }

    public static void setCurrentAdIndex(int currentIndex) {
        saveSetting(SETTINGS_AD_INDEX, currentIndex);
    }

    public static void nextCurrentAdIndex() {
        // Read, add one, write: there is no wrap-around, so after Integer.MAX_VALUE the next
        // stored value becomes negative through int overflow.
        setCurrentAdIndex(getCurrentAdIndex() + 1);
    }

    public static boolean isDebug() {
        // Both this flag and the dev-server flag default to false unless explicitly saved.
        return getSettingBool(SETTING_IS_DEBUG, false);
    }

    public static void setDebug(boolean value) {
        saveSetting(SETTING_IS_DEBUG, value);
    }

    public static boolean isDevServer() {
        return getSettingBool(SETTING_IS_DEV_SERVER, false);
    }

    public static void setDevServer(boolean value) {
        saveSetting(SETTING_IS_DEV_SERVER, value);
    }

    public static boolean isBadLicense() {
        // Defaults to true, so until setIsBadLicense(false) has been saved the license counts as
        // bad.
        return getSettingBool(SETTINGS_IS_BAD_LICENSE, true);
    }

    public static void setIsBadLicense(boolean value) {
        saveSetting(SETTINGS_IS_BAD_LICENSE, value);
    }

    public static long getFirstCheckForUpdatesTime() {
        // Filled in lazily: a stored value of 0 or less counts as unset, so the first call saves
        // the current unix time and later calls return that same saved time.
        long savedValue = getSettingLong(SETTING_FIRST_CHECK_UNIX_TIME, 0);
        if (savedValue <= 0) {
            savedValue = FormatHelper.getUnixTime();
            saveSetting(SETTING_FIRST_CHECK_UNIX_TIME, savedValue);
        }
        return savedValue;
    }

    public static long getLatestAvailableVersionCode() {
        // 0 means no newer version has been recorded yet.
        return getSettingLong(SETTING_LATEST_AVAILABLE_VERSION_CODE, 0);
    }

    public static void setLatestAvailableVersionCode(long value) {
        saveSetting(SETTING_LATEST_AVAILABLE_VERSION_CODE, value);
    }

    public static String getNewVersionDownloadUrl() {
        // Empty string when no download URL has been saved.
        return getSettingString(SETTING_NEW_VERSION_DOWNLOAD_URL, "");
    }

    public static void setNewVersionDownloadUrl(String value) {
        saveSetting(SETTING_NEW_VERSION_DOWNLOAD_URL, value);
    }

    public static String getGCMRegistrationId() {
        return getSettingString("cloudRegistrationId", "");
    }

    public static void setCloudRegistrationId(String regId) {
        saveSetting("cloudRegistrationId", regId);
    }

    public static String getSyncStatusDetails() {
        // Falls back to SYNC_STATUS_DETAILS_SIMPLE, so with nothing stored
        // isSyncStatusDetailsSimple is true and isSyncStatusDetailsNone is false.
        String value = getSettingString(SETTING_SYNC_STATUS_DETAILS, SYNC_STATUS_DETAILS_SIMPLE);
        return value;
    }

    public static boolean isSyncStatusDetailsNone() {
        return SYNC_STATUS_DETAILS_NONE.equals(getSyncStatusDetails());
    }

    public static boolean isSyncStatusDetailsSimple() {
        return SYNC_STATUS_DETAILS_SIMPLE.equals(getSyncStatusDetails());
    }

    public static long getUnreadItems() {
        // Stored as a long under SETTING_TOTAL_UNREAD_ITEMS and 0 when unset.
        return getSettingLong(SETTING_TOTAL_UNREAD_ITEMS, 0);
    }

    public static void setUnreadItems(long unreadItems) {
        saveSetting(SETTING_TOTAL_UNREAD_ITEMS, unreadItems);
    }

    public static String getWidgetCaption() {
        // The caption defaults to the app_name string resource, and the action below defaults to
        // "home", each until a value is saved.
        return getSettingString(SETTING_WIDGET_CAPTION, Rx.string(R.string.app_name));
    }

    public static void setWidgetCaption(String widgetCaption) {
        saveSetting(SETTING_WIDGET_CAPTION, widgetCaption);
    }

    public static String getWidgetAction() {
        return getSettingString(SETTING_WIDGET_ACTION, "home");
    }

    public static void setWidgetAction(String widgetAction) {
        saveSetting(SETTING_WIDGET_ACTION, widgetAction);
    }

    public static String getCurrentButtonFor(String buttonSetting, String defButtonId) {
        // A general lookup for any key where the caller passes its own default button ID instead
        // of using the per-key default table.
        return getSettingString(buttonSetting, defButtonId);
    }

    public static long getPantryMode() {
        String value = getSettingString(SETTING_PANTRY_MODE);
        // Parsed with Long.parseLong and no fallback, unlike getDefaultServings, so the stored
        // text must be a number such as setPantryMode writes or this call throws
        // NumberFormatException.
        return Long.parseLong(value);
    }

    public static void setPantryMode(long value) {
        // Written as a decimal string, the form that getPantryMode parses back.
        saveSetting(SETTING_PANTRY_MODE, String.valueOf(value));
    }

    public static boolean isATM() {
        return getSettingBool(SETTINGS_IS_ATM, false);
    }

    public static void setATM(boolean isATM) {
        saveSetting(SETTINGS_IS_ATM, isATM);
    }

    public static String getCountry() {
        Locale locale = Locale.getDefault();
        // Joins the three-letter and two-letter country codes of the default Locale, for example
        // "USA,US" for en_US; getISO3Country throws MissingResourceException for a country with no
        // three-letter code.
        return locale.getISO3Country() + "," + locale.getCountry();
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Same shape for the language, for example "eng,en" for English.
        return locale.getISO3Language() + "," + locale.getLanguage();
    }

    public static String getLocaleDetails() {
        Locale locale = Locale.getDefault();
        // The variant is often empty, giving for example ",English (United States)"; the display
        // name comes out in the default locale's own language.
        return locale.getVariant() + "," + locale.getDisplayName();
    }

    /**
     * @return Revision code saved by app versions before MG 4.0.
     */
    public static long getRevisionCodeOfOldVersionPreMG40() {
        // No explicit fallback, so an absent key yields the per-key default from
        // SettingsWrapperSerialize.
        return getSettingLong(SETTING_REVISION_CODE_PRE_MG_4_0);
    }

    @Deprecated
    public static String getBannersCSV() {
        // Empty string when unset; the last-shown value below also defaults to empty.
        return getSettingString(SETTING_BANNERS_CSV, "");
    }

    public static void setBannersCSV(String csv) {
        saveSetting(SETTING_BANNERS_CSV, csv);
    }

    public static String getBannersLastShown() {
        return getSettingString(SETTING_BANNERS_LASTSHOWN, "");
    }

    public static void setBannersLastShown(String json) {
        saveSetting(SETTING_BANNERS_LASTSHOWN, json);
    }

    public static boolean isShowPriceCompareRow() {
        return getSettingBool(SETTING_ALWAYS_SHOW_PRICE_COMPARE_ROW);
    }

    public static boolean isShowGenericNameInList() {
        // Explicit false fallback instead of the per-key default.
        return getSettingBool(SETTING_SHOW_GENERIC_NAME_IN_LIST, false);
    }

    public static String getActiveFilterPostponed() {
        return getSettingString(SETTING_ACTIVE_FILTER_POSTPONED);
    }

    public static void setActiveFilterPostponed(String value) {
        saveSetting(SETTING_ACTIVE_FILTER_POSTPONED, value);
    }

    public static int getLastVersionCode() {
        // Returns 0 when unset, so callers comparing with the current version code see any stored
        // value as older until one is saved.
        return getSettingInt(SETTING_LAST_VERSION_CODE, 0);
    }

    public static void setLastVersionCode(int version) {
        saveSetting(SETTING_LAST_VERSION_CODE, version);
    }

    public static int getAdMarvelProbability() {
        return getSettingInt(SETTING_ADMARVEL_PROBABILITY, 0);
    }

    public static void setAdMarvelProbability(int value) {
        saveSetting(SETTING_ADMARVEL_PROBABILITY, value);
    }

    public static String getDefaultListType() {
        // Defaults to "all" when no list type has been saved.
        return getSettingString(SETTING_DEFAULT_LIST_TYPE, "all");
    }

    public static void setDefaultListType(String value) {
        saveSetting(SETTING_DEFAULT_LIST_TYPE, value);
    }

    public static float getDefaultServings() {
        String value = getSettingString(SETTING_DEFAULT_SERVINGS, "1");
        // Starts at 1 so that an empty, null or non-numeric stored value still yields one serving.
        float f = 1f;
        try {
            // Catching Exception covers both NumberFormatException for text such as "abc" and
            // NullPointerException for a null value; "2.5" gives 2.5.
            f = Float.parseFloat(value);
        } catch (Exception ex) {
            // unparsable stored value: keep the default
        }
        return f;
    }

    public static void setDefaultServings(float value) {
        saveSetting(SETTING_DEFAULT_SERVINGS, String.valueOf(value));
    }

    public static boolean isLanguageChanged() {
        return getSettingBool("isLanguageChanged", false);
    }

    public static void setIsLanguageChanged(boolean value) {
        saveSetting("isLanguageChanged", value);
    }

    public static boolean isFirstLaunch() {
        // Defaults to true, so the app counts as on its first launch until setIsFirstLaunch(false)
        // has been saved.
        return getSettingBool("isFirstLaunch", true);
    }

    public static void setIsFirstLaunch(boolean value) {
        saveSetting("isFirstLaunch", value);
    }

    public static String getCloudPasscode() {
        // Empty string when no passcode has been saved.
        return getSettingString("passLJKJDFwesdfcode", "");
    }

    public static String getCloudPasscodeEncrypted() {
        String passcode = getCloudPasscode();
        // An empty passcode gives back an empty string instead of being hashed; any other passcode
        // is passed through SecurityUtils.md5.
        return !TextUtils.isEmpty(passcode) ? SecurityUtils.md5(passcode) : "";
    }
}
