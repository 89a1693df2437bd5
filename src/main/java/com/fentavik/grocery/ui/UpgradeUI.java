/*
 * Shows an upgrade menu with two paths: open the store link in an external app, falling back to a
 * fixed download page if that throws, or type in a license key. An entered key is saved to
 * settings and then activated through ValidationHelper.LicenseActivateRunnable, run against the
 * held activity. When that runnable's postExecute finishes, the listener set through setListener
 * is notified if one is present.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;

public class UpgradeUI
{
	public static interface UpgradeUIListener
	{
		public abstract void onLicenseActivated();
	}
	
	protected Activity		_activity;
	protected UpgradeUIListener mSuccessListener;
	
	public UpgradeUI(Activity activity)
	{
		_activity = activity;
	}
	
	protected Activity activity()
	{
		return _activity;
	}	
	
	/**
	 * This shortcut never sets a listener, so a license activation started from it is not reported
	 * to anyone.
	 */
	public static void startActivityForUpgrade(Activity activity)
	{
		UpgradeUI ui = new UpgradeUI(activity);
		ui.run();
	}
	
	public void run()
	{
		// Each item runs its Runnable when chosen, and the cancel item only dismisses the menu.
		MightyMenu menu = new MightyMenu(activity(), R.string.title_upgrade);
		
		menu.addItem(R.string.title_upgrade_from_android_market, new Runnable() { public void run() {
			doUpgradeFromApplicationStore();
		}});
		
		menu.addItem(R.string.title_activate_license, new Runnable() { public void run() {
			onActivateLicense();
		}});
		
		menu.addCancel();

		menu.show();
	}
	
	protected void doUpgradeFromApplicationStore()
	{
		try
		{
			String marketUrl = Rx.string(R.string.app_download_link);
			TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp(marketUrl);
		}
		catch (Exception e)
		{
			// Any exception from opening the store link is logged and leads to the download page
			// instead.
			MightyLog.i("Upgrade error: " + e.getMessage());
			doUpgradeDownload();
		}
	}
	
	protected void doUpgradeDownload()
	{
		TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp("http://www.shopapp.example/downloads/");
	}
	
	protected void onActivateLicense()
	{
		// The anonymous subclass sends the saved text on to the key overload of onActivateLicense.
		SimpleTextEditor editor = new SimpleTextEditor(_activity) {
			public void onSaveNewValue(String newValue)
			{
				onActivateLicense(newValue);
			}
		};
		editor.setTitle(R.string.title_activate_license);
		editor.setDetails(_activity.getString(R.string.title_activate_license_details));
		editor.show();
	}
	protected void onActivateLicense(String licenseKey)
	{
		// The key and the bad-license flag are written before the remote call, so this method
		// keeps them whatever the activation result.
		SettingsNew.licenseKey().set(licenseKey);
		SettingsWrapper.setIsBadLicense(true);
		
		ValidationHelper.LicenseActivateRunnable r = new ValidationHelper.LicenseActivateRunnable(licenseKey)
		{
			protected void postExecute()
			{
				// The base completion handling runs first; the listener is then called after every
				// postExecute, whether or not activation succeeded.
				super.postExecute();
				onLicenseActivated();
			}
		};
				
		r.runInUI(_activity);
	}
	
	final protected void onLicenseActivated()
	{
		if(mSuccessListener != null)
			mSuccessListener.onLicenseActivated();
	}

	public void setListener(UpgradeUIListener listener)
	{
		mSuccessListener = listener;
	}
	
}
