/*
 * Validates or activates the app's license against a separate validation server, using XML-RPC
 * with a user name and password. The parameters carry the session, a validation sequence number,
 * an MD5 of a device identifier, a trial flag and a runs count, signed in the same way as the
 * barcode calls. ValidationRemoteCall2 writes the outcome into settings after each run.
 * LicenseActivateRemoteCall adds a license key and calls the activate method instead.
 */
package com.fentavik.grocery.rpc;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.lib.ThisApp;

import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;

abstract public class ValidationRemoteCall extends AbsRemoteCall {
	public final static String RESPONSE_BAD = "bad";
	public final static String RESPONSE_OK = "OK";
	
	protected final static String VALIDATION_SERVER_URL = "http://api.validation-service.example/validate/1.0/validate.php"; 
	
	@Override
	protected XMLRPCClient newXMLRPCClient() {
		// A new client is built on every run, unlike the cached client in the base class.
		return new XMLRPCClient(getServerURL(), "api", "YOUR_API_PASSWORD");
	}	

	@Override
	protected String getServerURL() {
		return VALIDATION_SERVER_URL;
	}	
	
	@Override
	protected String getMethodName() {
		return "validate";
	}
	
	@Override
	protected void prepareParams(Map<String, Object> paramMap) {
		paramMap.put("session_id", SettingsWrapper.getSessionID());
		paramMap.put("seq_id", String.valueOf(SettingsWrapper.nextValidationSequenceID()));
		paramMap.put("app_key", String.valueOf(getDeviceKey()));
		paramMap.put("is_trial", String.valueOf(0));
		// The runs_count field is sent the value of getFirstCheckForUpdatesTime.
		paramMap.put("runs_count", String.valueOf(SettingsWrapper.getFirstCheckForUpdatesTime()));
	}

	@Override
	protected String getStringToSign(Map<String, Object> paramMap) {
		return (String)paramMap.get("session_id") +
	    "a" + (String)paramMap.get("seq_id") +
	    "a" + (String)paramMap.get("app_key") + 
	    "a" + (String)paramMap.get("is_trial") + 
	    "a" + (String)paramMap.get("runs_count");
	}

	public String getDeviceKey() {
		return getHashedDeviceID();
	}
	
	/**
	 * Falls back in order from the telephony device ID to ANDROID_ID to the session ID, taking the
	 * first value that is non-empty. A failing fallback lookup is logged, and the previous empty
	 * value is kept.
	 */
	private static String getDeviceID() {
		TelephonyManager telephonyManager = (TelephonyManager) ThisApp.context().getSystemService(Context.TELEPHONY_SERVICE );
    	String result = telephonyManager.getDeviceId();
		MightyLog.i("Device ID = " + result);
		
    	if (TextUtils.isEmpty(result)) {
    		MightyLog.i("telephonyManager.getDeviceId returned null. Using ANDROID_ID.");
    		try {
				result = Settings.Secure.getString(ThisApp.context().getContentResolver(), Settings.Secure.ANDROID_ID);
				MightyLog.i("ANDROID_ID = " + result);
				
			} catch(Exception ex) {
				ex.printStackTrace();
			}
    	}
    	
    	if (TextUtils.isEmpty(result)) {
    		MightyLog.i("ANDROID_ID is null. Using local id.");
			try {
				result = SettingsWrapper.getSessionID();
				MightyLog.i("session_id = " + result);
				
			} catch(Exception ex) {
				ex.printStackTrace();
			}			    		
    	}

    	return result;
	}

	public static String getHashedDeviceID() {
		String imeiHash = "invalidDeviceID";		
		try {
			// The ID is read twice; differing reads give no hash at all.
			String str1  = getDeviceID();
			String str2  = getDeviceID();
			// Differing reads return null rather than the invalidDeviceID default. prepareParams
			// then sends app_key as the text null, through String.valueOf.
			if (!TextUtils.equals(str1, str2)) {
				imeiHash = null;
			} else {
				imeiHash = SecurityUtils.md5(str1, "invalidmd5Hash");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imeiHash;
	}
	
	public String getResult() {
		return getValue("result");
	}
	
	public String getResponse() {
		return getValue("response");
	}

	public static class ValidationRemoteCall2 extends ValidationRemoteCall {
		@Override
		protected void onAfterRun() {
			super.onAfterRun();
			// Settings change only when the reply has a non-empty result. The license is marked
			// bad unless the response is exactly OK.
			if (!TextUtils.isEmpty(getResult())) {
				SettingsWrapper.setIsBadLicense(!RESPONSE_OK.equals(getResponse()));
				SettingsWrapper.setLatestAvailableVersionCode(FormatHelper.parseLong(getValue("version_code")));
				SettingsWrapper.setNewVersionDownloadUrl(getValue("update_url"));

				// Timestamp
				SettingsNew.lastLicenseValidationTimestamp().setCurrentTime();
			}
		}		
	}	

	public static class LicenseActivateRemoteCall extends ValidationRemoteCall {
		@Override
		protected String getMethodName() {
			return "activate";
		}
		
		/**
		 * The key is put into _params before run and stays in the map for any later run of this
		 * instance.
		 */
		public boolean activateLicense(String licenseKey) {
			_params.put("license_key", licenseKey);
			return run();
		}
	}

	
}
