/*
 * Answers app-wide version questions from settings, resource strings and the manifest version
 * code. These cover whether an update notice is due, beta expiry, license state and ad removal,
 * store build, version compatibility and speech recognizer availability. One shared instance is
 * created on the first call to instance(), and it caches the compatible version code and
 * recognizer availability after their first lookup. The nested LicenseValidationScheduler runs
 * ValidationHelper's validation in the background when a license key is stored. hasValidLicense
 * reads the stored key and SettingsWrapper's bad-license flag.
 */
package com.fentavik.grocery.services;

import android.annotation.SuppressLint;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.ValidationHelper;
import com.fentavik.lib.AbsSettings;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.app.RepeatingRunnable;

import java.util.Date;

public class VersionService
{
	static VersionService mInstance;

	/**
	 * Created lazily on the first call; later calls return the same instance.
	 */
	public static VersionService instance()
	{
		if ( mInstance == null )
			mInstance = new VersionService();

		return mInstance;
	}

	/** ================================ new version added ================================ */

	public boolean isShowUpdatedScreen()
	{
		// True while the version last confirmed by confirmUpdated is below the resource's
		// significant-change code; e.g. confirmed 40 with significant change 42 gives true.
		int lastApproved = SettingsNew.confirmedVersionCode().get();
		// A resource value that is not an integer makes parseInt throw NumberFormatException to
		// the caller.
		int lastSignificantChange = Integer.parseInt( Rx.string(R.string.app_last_significant_change) );
		return ( lastApproved < lastSignificantChange );
	}

	/**
	 * Stores the installed manifest code as confirmed. With code 45 and significant change 42,
	 * isShowUpdatedScreen then returns false until the resource value rises above 45.
	 */
	public void confirmUpdated()
	{
		int currentVersionCode = GenericUtils.getManifestVersionCode();
		SettingsNew.confirmedVersionCode().set( currentVersionCode );
	}

	/** =============================== beta =============================== */


	public boolean isBeta()
	{
		return TaltaLioApp.app().isBeta();
	}

	/**
	 * True only for a beta build whose BETA_EXPIRY time is already in the past; a non-beta build
	 * is never reported as expired.
	 */
	public boolean isBetaExpired()
	{
		boolean valid = true;
		Date expiry = ClientConsts.BETA_EXPIRY;

		// A negative remaining time in milliseconds means the expiry instant has passed; a
		// remaining time of exactly zero counts as not expired.
		boolean expired = ( (expiry.getTime() - System.currentTimeMillis()) < 0 );
		return ( !isBeta() || !expired ) ? false : valid;
	}


	/** ================================ validation ================================ */


	public boolean hasValidLicense()
	{
		boolean valid = true;
		boolean notValid = false;

		// Valid only when a license key is stored and SettingsWrapper does not flag it as bad;
		// with no key the result is false regardless of the flag.
		boolean hasLicense = !SettingsNew.licenseKey().isNull();
		return ( hasLicense ) ? ( !SettingsWrapper.isBadLicense() ? valid : notValid ) : notValid;
	}

	/**
	 * Either a full-version build or a valid license is enough to disable ads.
	 */
	public boolean canDisableAds()
	{
		return ( GroceryProvider.isFullVersion() || hasValidLicense() );
	}

	/**
	 * Hands the stored last-validation timestamp setting and a one-day interval to
	 * RepeatingRunnable; internalRun does the actual work.
	 */
	public static class LicenseValidationScheduler extends RepeatingRunnable
	{
		static AbsSettings.SettingValueTimestamp lastLicenseValidationTimestamp()
		{
			return SettingsNew.lastLicenseValidationTimestamp();
		}

		/**
		 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
		 */
		public static final long LICENSE_VALIDATION_INTERVAL_MS = 1000 * 60 * 60 * 24; // 24 hours

		public LicenseValidationScheduler()
		{
			super( lastLicenseValidationTimestamp(), LICENSE_VALIDATION_INTERVAL_MS );
		}

		@Override protected void internalRun()
		{
			// Without a stored key nothing is validated; otherwise validation runs through
			// TaltaLioApp's inBackground instead of on the calling thread.
			if ( !SettingsNew.licenseKey().isNull() )
			{
				MightyLog.i( "Start License Validation" );

				TaltaLioApp.instance().inBackground( new Runnable() {
					public void run()
					{
						ValidationHelper.ValidationRunnable validate = new ValidationHelper.ValidationRunnable();
						validate.run();
					}
				});
			}
		}
	}

	/** ================================ amazon ================================ */

	public boolean isAmazon()
	{
		// True only when the app_is_amazon resource is exactly "y"; any other value, including
		// "Y", gives false.
		return TextUtils.equals( "y", Rx.string(R.string.app_is_amazon) );
	}

	/**
	 * Inclusive range from the compatible version code up to the installed manifest code. With 30
	 * and 45, codes 30 and 45 pass while 29 and 46 fail.
	 */
	public boolean isCompatibleWithVersionCode( int appVersionCode )
	{
		return ( getCompatibleVersionCode() <= appVersionCode && appVersionCode <= GenericUtils.getManifestVersionCode() );
	}

	/**
	 * Null until getCompatibleVersionCode first runs; after that it holds the parsed or fallback
	 * value.
	 */
	Integer mCompatibleVersionCode;

	protected int getCompatibleVersionCode()
	{
		if ( mCompatibleVersionCode == null )
		{
			try {
				mCompatibleVersionCode = Integer.parseInt( Rx.string(R.string.app_compatible_version_code) );
			} catch ( Exception e ) {
				// An unparsable resource falls back to the manifest code, which narrows
				// isCompatibleWithVersionCode to that single code.
				mCompatibleVersionCode = GenericUtils.getManifestVersionCode();
			}
		}

		return mCompatibleVersionCode;
	}

	/** ================================ real time voice recognition ================================ */

	Boolean mCacheIsSpeechRecognizerAvailable;

	public boolean isSpeechRecognizerAvailable()
	{
		// Null means not yet checked. The result, including false after any exception, is kept for
		// the life of this instance.
		if ( mCacheIsSpeechRecognizerAvailable == null )
		{
			try {
				mCacheIsSpeechRecognizerAvailable = internalGetSpeechRecognizerAvailability();
			} catch ( Exception e ) {
				MightyLog.e( "Recognizer error: %s", e );
				mCacheIsSpeechRecognizerAvailable = false;
			}
		}
		return mCacheIsSpeechRecognizerAvailable;
	}

	@SuppressLint("NewApi")
	protected boolean internalGetSpeechRecognizerAvailability()
	{
		boolean available = true;

		// When isCompatibleWithApi(FROYO) is false, the recognizer is not queried and the method
		// reports true.
		if ( GenericUtils.isCompatibleWithApi( Build.VERSION_CODES.FROYO ) )
		{
			try {
				// Any exception from the platform query counts as unavailable.
				available = SpeechRecognizer.isRecognitionAvailable( ThisApp.context() );
			} catch ( Exception e ) {
				MightyLog.e( "Recognizer error: %s", e );
				available = false;
			}
		}

		return available;
	}

}
