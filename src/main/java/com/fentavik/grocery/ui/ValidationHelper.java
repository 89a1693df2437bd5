/*
 * Background tasks built on MightyRunnable for license work, each setting inherited fields for its
 * title and result. LicenseActivateRunnable sends the key through a remote call and, when the
 * server answers "OK", runs a ValidationRunnable synchronously inside its own execute.
 * ValidationRunnable runs a validation request and keeps a static flag set while a run is in
 * progress.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;

import com.fentavik.grocery.R;
import com.fentavik.grocery.rpc.ValidationRemoteCall;

public class ValidationHelper
{

	public static class LicenseActivateRunnable extends MightyRunnable
	{
		
		protected ValidationRemoteCall.LicenseActivateRemoteCall _request;
		protected String _licenseKey;

		public LicenseActivateRunnable(String key)
		{
			_request = new ValidationRemoteCall.LicenseActivateRemoteCall();
			_titleResId = R.string.title_activate_license;
			_licenseKey = key;
		}

		protected void execute()
		{
			// _result only says whether the call went through; the response text "OK" then
			// separates an accepted key from a refused one. On a failed call no success message id
			// is chosen.
			_result = _request.activateLicense(_licenseKey);
			if (_result)
			{
				_toastSuccessMessage = false;
			
				if ("OK".equals(_request.getResponse()))
				{
					_successResId = R.string.msg_successfully_activated_license;
					ValidationRunnable validate = new ValidationRunnable();
					// run is called directly, so validation happens on the same thread inside
					// activation and has no activity.
					validate.run();
				}
				else
				{
					_successResId = R.string.msg_error_activating_license;
				}
			}
		}

	}

	// Helper to run validation process
	public static class ValidationRunnable extends MightyRunnable
	{
		/**
		 * Static, so it is shared by every instance: execute sets it and postExecute clears it.
		 */
		public static boolean _isRunning = false;

		protected ValidationRemoteCall _request;
		protected boolean _isManualMode = false;

		public ValidationRunnable(Activity activity)
		{
			_titleResId = R.string.title_check_for_updates;
			_activity = activity;
		}

		public ValidationRunnable()
		{
			this(null);
		}

		public void setManualMode(boolean value)
		{
			_isManualMode = value;
		}

		protected void execute()
		{
			_isRunning = true;
			_request = createRequest();
			_result = _request.run();
		}

		/**
		 * Override point for supplying a different request type.
		 */
		protected ValidationRemoteCall createRequest()
		{
			return new ValidationRemoteCall.ValidationRemoteCall2();
		}

		@Override
		protected void postExecute()
		{
			super.postExecute();
			_isRunning = false;
		}
	}
}
