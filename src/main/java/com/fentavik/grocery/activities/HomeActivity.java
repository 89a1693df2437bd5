/*
 * The activity shows one home screen at a time by swapping delegate controllers (splash, busy,
 * welcome, free-version question, just-updated) and forwarding resume, pause, configuration and
 * key events to whichever is current. It starts on the splash controller, which waits for the
 * database and then calls back through onDatabaseOpened so onAfterDBOpened can choose the next
 * screen. The layout provider reads the layout id and cached view from the current delegate, so a
 * delegate must be set before any content view is created. A running task is kept in the static
 * mCurrentTask so that a later splash screen can return to its progress display.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AccountCreateService;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.services.MigrateService;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ui.Scope;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;

/**
 * Inner navigation is based on delegate controllers.
 */
public class HomeActivity extends AbsActivity implements OnGetHelpLinkText {

	// Task in progress, kept static so it survives across activity instances
	static Promise<?> mCurrentTask;

	/**
	 * Set in onPause and cleared only by the static getter below.
	 */
	static boolean isJustPausedHomeScreen;

	/**
	 * Read-and-reset: only the first call after a pause returns true, and later calls return false
	 * until onPause runs again.
	 */
	public static boolean isJustPausedHomeScreen() {
		boolean res = isJustPausedHomeScreen;
		isJustPausedHomeScreen = false;
		return res;
	}

	AbsHomeController mDelegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MightyLog.g("HomeActivity: onCreate");

		// Assigned before super.onCreate so the layout provider already has a controller to ask
		// for the layout id and cached view.
		mDelegate = new HomeSplashController(orm(), activity());
		// This screen is where a local account gets created, so it turns off the valid-account
		// requirement.
		lifeCycle().setIsRequiresValidAccount(false);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected int onGetTheme() {
		return R.style.DefaultThemeLight;
	}

	public AbsHomeController delegate() {
		return mDelegate;
	}

	public Scope scope() {
		return contentController().binder();
	}

	/**
	 * Base for the home screen delegates, holding the owning HomeActivity and the view built for
	 * it; onResume and onConfigurationChanged both run updateLayout, and the other hooks do
	 * nothing unless overridden.
	 */
	public abstract static class AbsHomeController extends RenvaTroService {
		private HomeActivity mActivity;
		View mView;

		public AbsHomeController(RenvaTro orm, Activity act) {
			super(orm);
			// The cast requires act to be a HomeActivity; any other Activity throws
			// ClassCastException here.
			mActivity = (HomeActivity) act;
		}

		public abstract int getLayoutResId();

		public View getView() {
			return mView;
		}

		public void setView(View v) {
			mView = v;
		}

		@Override
		public MightyORM orm() {
			return (MightyORM) super.orm();
		}

		protected HomeActivity activity() {
			return mActivity;
		}

		public Scope scope() {
			return activity().scope();
		}

		public void onResume() {
			updateLayout();
		}

		public void onPause() {

		}

		public void onConfigurationChanged(Configuration newConfig) {
			updateLayout();
		}

		protected void updateLayout() {

		}

		/**
		 * Returning true consumes the key, and HomeActivity.onKeyDown then skips its own default
		 * handling.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return false;
		}

	}

	@Override
	protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
		return new HomeContentViewProvider();
	}

	/**
	 * Reports the current delegate's layout and cached view, so the content shown follows whatever
	 * mDelegate is at the time of asking.
	 */
	class HomeContentViewProvider extends ContentController.ContentViewLayoutProvider {
		public int getLayoutResId() {
			return delegate().getLayoutResId();
		}

		public View getCachedView() {
			return delegate().getView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		delegate().onResume();
	}

	@Override
	protected void onPause() {
		// The delegate pauses before the activity does, and the flag is raised only after both.
		delegate().onPause();
		super.onPause();

		isJustPausedHomeScreen = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		delegate().onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mDelegate.onKeyDown(keyCode, event)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    /**
     * Handed to the promise from orm().requestIsReadyToGo() by the splash controller.
     */
    final Runnable onDatabaseOpened = new Runnable() {
		@Override
		public void run() {
			MightyLog.g("HomeActivity: Database became available on splash screen.");
			onAfterDBOpened();
		}
    };

	/**
	 * Three outcomes: if the ORM is ready and an update screen is due, show it; if ready
	 * otherwise, go to the primary activity; if not ready, look for a free version to migrate
	 * from.
	 */
	protected void onAfterDBOpened() {

		//
		// Decide what should happen after DB has been opened.
		//

		if (isFastForwardToPrimaryAppActivity()) {

            if (VersionService.instance().isShowUpdatedScreen()) {
                navigateToJustUpgraded();
            }
            else {
                navigateToPrimaryAppActivity();
            }
		} else {
			navigateToAttemptToContactFreeVersion();
		}
	}

	protected void navigateToAttemptToContactFreeVersion() {
		// The full version asks MigrateService whether the free version is installed before
		// choosing a screen; any other build goes straight to welcome.
		if (GroceryProvider.isFullVersion()) {
			MigrateService s = new MigrateService(orm());
			s.getAppVersionInfo(false).then(
					new Promise.PromisedRunnable<MigrateService.AppVersionInfo>() {
						public void run() {
							navigateAfterContactingFreeVersion(promise().get());
						}
					});
		} else {
			navigateToWelcome();
		}
	}

    //
    // Navigation UI state machine. (by delegates)
    //

    void navigateToPrimaryAppActivity() {

		final Runnable continuer = new Runnable() {
			public void run() {
				TaltaLioApp.transitionFrom(activity()).toPrimaryAppActivity();
			}
		};
		// The transition runs as the continuation given to lifeCycle().finishWhenPossible rather
		// than immediately.
		lifeCycle().finishWhenPossible(continuer);
	}

	boolean isFastForwardToPrimaryAppActivity() {
		boolean isDatabaseOpened = TaltaLioApp.app()
				.databaseOpenPromise().isResolved();
		// Yields false while the database-open promise is unresolved, without consulting the ORM.
		boolean res = !isDatabaseOpened ? false : orm().isReadyToGo();
		return res;
	}

	void navigateToDelegate(AbsHomeController d) {
		// Navigating to the current instance does nothing. Otherwise the old delegate pauses,
		// mDelegate changes before createContentView so the provider reports the new layout, the
		// view is cached on the new delegate, and only then does it resume.
		if (mDelegate != d) {
			delegate().onPause();

			mDelegate = d;

			View view = contentController().createContentView();
			mDelegate.setView(view);
			setContentView(view);

			delegate().onResume();
		}
	}

	void navigateToProgressOfTask(final Promise<?> promise) {

        mCurrentTask = promise;
		promise.then(new Runnable() {
			public void run() {
				// Clears only if no newer task has replaced this one, so an earlier task finishing
				// cannot wipe a later one.
				if (mCurrentTask == promise) {
					mCurrentTask = null;
				}
			}
		});

		// An existing busy screen is reused; only the busy indicator is pointed at the new
		// promise.
		if (!(mDelegate instanceof HomeBusyController)) {
			HomeBusyController d = new HomeBusyController(orm(), activity());
			navigateToDelegate(d);
		}

		contentController().busyIndicator().notifyBusy(promise);
	}

	public void navigateToProgressOfTask() {
		// A promise already set to true, used to show the busy screen while a navigation is
		// pending.
		Promise<Boolean> promise = new Promise<Boolean>().set(true);
		navigateToProgressOfTask(promise);
	}

	void navigateAfterContactingFreeVersion(final MigrateService.AppVersionInfo freeAppInfo) {
		if (freeAppInfo.isInstalled()) {
			navigateToDelegate(new HomeFreeAppController(orm(), activity(),
					freeAppInfo));
		} else {
			navigateToWelcome();
		}
	}

	void navigateToWelcome() {
		navigateToDelegate(new HomeWelcomeController(orm(), activity()));
	}

    void navigateToJustUpgraded() {
        navigateToDelegate(new HomeUpdatedController(orm(), activity()));
    }

	void performCreatingNewLocalAccount() {
		AccountCreateService s = new AccountCreateService(orm());
		final Promise<AccountEntity> promise = s.createAccount();

		// Navigation on success is attached before the progress screen is shown for the same
		// promise.
		promise.then(new Promise.PromisedRunnable<AccountEntity>() {
			@Override
			public void run() {
				navigateToPrimaryAppActivity();
			}
		});

		navigateToProgressOfTask(promise);
	}

	void migrateExistingDataFromFreeApp() {
		MigrateService s = new MigrateService(orm());
        final Promise<Boolean> promise = s.migrateDataFromLiteToFull();

        promise.then(new Promise.PromisedRunnable<Boolean>() {

            @Override
            public void run() {
                // Once migration from the free version resolves, ads are switched off before
                // leaving for the primary activity.
                SettingsWrapper.setShowAds(false);
                navigateToPrimaryAppActivity();
            }
        });

		navigateToProgressOfTask(promise);
	}

	public String getHelpLinkText() {
		return "home-screen";
	}

}
