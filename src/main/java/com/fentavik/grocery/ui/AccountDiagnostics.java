/*
 * Runs a list of diagnostic routines in order inside one background task. After each routine, a
 * completion callback is posted through ThisApp.handler(). The routine list is protected and
 * starts empty, so subclasses fill it. Each routine records an OK flag and a result text.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;

import com.fentavik.grocery.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.lib.ThisApp;

import java.util.ArrayList;
import java.util.List;

public class AccountDiagnostics {
	private Activity _activity;
	private AccountModel _model;

	protected List<AbsDiagnosticsRoutine> _routines = new ArrayList<AbsDiagnosticsRoutine>();

	public Activity activity() {
		return _activity;
	}

	public AccountDiagnostics(Activity activity, AccountModel model) {
		_activity = activity;
		// Opens a fresh AccountModel by the given model's id instead of keeping the caller's
		// instance.
		_model = new AccountModel();
		_model.open(model.getId());
	}

	public void start() {
		TaltaLioCommands.doTaskInBackground("Account diagnostics", activity(), R.string.title_diagnostics, new Runnable() {
			@Override
			public void run() {
				for (AbsDiagnosticsRoutine r : _routines) {
					r.run(activity());
					// The post queues onRoutineFinished on the handler's thread while the loop
					// goes straight on to the next routine.
					afterRoutineFinished(activity(), r);
				}
			}
		});
	}

	protected final void afterRoutineFinished(final Activity activity, final AbsDiagnosticsRoutine r) {
		ThisApp.handler().post(new Runnable() {
			@Override
			public void run() {
				onRoutineFinished(activity, r);
			}
		});
	}

	protected void onRoutineFinished(Activity activity, AbsDiagnosticsRoutine r) {
	}

	public static class AbsDiagnosticsRoutine {
		protected boolean _isOK;
		protected String _result = "";

		public AbsDiagnosticsRoutine() {
		}

		public void run(Activity activity) {
			// The base run resets the state to OK with an empty result; subclasses override it to
			// do real checks.
			_isOK = true;
			_result = "";
		}

		public boolean isOK() {
			return _isOK;
		}

		public String getResult() {
			return _result;
		}

		public void fix(Activity activity) {
		}
	}
}
