/*
 * Application entry point that sets up library providers, opens the database through the ORM and
 * runs the rest of startup only after that open completes. onCreate registers resource, about and
 * debug providers before the base class starts, then creates the ORM and CloudSync. It holds the
 * database open behind a condition that it releases as its very last step, after analytics and
 * advertising are ready. onORMOpened then handles version upgrades, GCM registration, the
 * first-launch flag and the repeating task loop, and at the end resolves the initialization
 * promise that GCM messages wait on. Test hooks switch ORM queueing and automatic UI transactions
 * off and back on.
 */
package com.fentavik.grocery;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.taltalio.lib.LazyBitmapLoader;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.advertising.MightyAdvertisingFactory;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.ResourceAllocationTracker;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.services.AccountValidator;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyAsyncTask;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.DebugUtils;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.Promise;
import com.fentavik.lib.PromisedCondition;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.advertising.Advertising;
import com.fentavik.lib.services.GcmDispatcher;
import com.fentavik.sync.AppParamsRefreshScheduler;
import com.fentavik.sync.BackupAgentScheduler;
import com.fentavik.sync.BackupEmergencyScheduler;
import com.fentavik.sync.CloudRequest;
import com.fentavik.sync.CloudSync;
import com.fentavik.sync.MightyGcmService;
import com.renvatro.main.CursorAllocationTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TaltaLioApp extends ThisApp implements AnalyticsConsts {
    /**
     * Created in onCreate before the database opens, so sync work can be wired up early; sync()
     * also builds one from orm() if this is still null.
     */
    private CloudSync mSync;

    // TODO taltalio - these shouldn't be referenced from outside.
    protected Promise<MightyORM> ormPromise = new Promise<MightyORM>();
    /**
     * Null until onCreate runs, then resolved by the ORM once the database has opened; onORMOpened
     * is chained onto it with then.
     */
    protected Promise<Boolean> openPromise;
    protected LazyBitmapLoader _bitmapLoader = new LazyBitmapLoader();

    /**
     * Set to true only on the last steps of onORMOpened, after upgrades, GCM registration and task
     * scheduling; GcmListenerForSync blocks on it before touching sync.
     */
    Promise<Boolean> mPromiseInitializationFinish = new Promise<Boolean>();

    // Runs all registered repeating tasks and re-posts itself every SCHEDULED_TASKS_INTERVAL_MS.
    final Runnable executeRepeatingTasks = new Runnable() {
        public void run() {
            // Tasks run one after another in registration order on the handler's thread. If one
            // throws, the rest of this pass and the re-post below are skipped.
            for(Runnable r : mRepeatingTasks) {
                r.run();
            }
            // unit tests would request runnable call'ed
            // asynchronously, and would create an infinite loop
            if (!TestHelper.isCallPostOnCurrentThread()) {
                handler().postDelayed(this, SCHEDULED_TASKS_INTERVAL_MS);
            }
        }
    };

    // TODO taltalio - replace with a Scheduler
    public static final long SCHEDULED_TASKS_INTERVAL_MS = 1*60*1000;
    /**
     * Filled by onScheduleRepeatingTasks before executeRepeatingTasks is first posted. Example:
     * with an interval of 1*60*1000 = 60000 ms, each task runs about once a minute.
     */
    List<Runnable> mRepeatingTasks = new ArrayList<Runnable>();

    /**
     * Casts the shared ThisApp instance, so it works only when this class or a subclass is the
     * running application.
     */
    public static TaltaLioApp app() {
        return (TaltaLioApp) ThisApp.instance();
    }

    /**
     * Returns a new dispatcher bound to the given context on every call; nothing is cached.
     */
    public static TaltaLioDispatcher transitionFrom(Context context) {
        return new TaltaLioDispatcher(context);
    }


    @Override
    public void onCreate() {
        SettingsNew.init();

        // The handler is installed before the rest of startup, so exceptions thrown later in
        // onCreate already pass through it.
        MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();
        
        // * Initializing MightyLib resources
        // resourceProvider and aboutProvider -
        //  since they need to provide resources from this App.
        Rx.setR(new TaltaLioR());
        Rx.setAbout(new TaltaLioAbout());
        DebugUtils.setDebugger(new TaltaLioDebugProvider());
        
        // The base onCreate runs only after the resource, about and debug providers are set, so
        // anything it does through Rx or DebugUtils sees this app's implementations.
        super.onCreate();

        // sync listener to GCM events
        GcmDispatcher.instance().addListener(new GcmListenerForSync());

        // * ORM
        MightyORM orm = new MightyORM();

        // * sync
        // created right away, before the database is opened
        mSync = new CloudSync(orm);

        // The condition is handed to holdDatabaseOpen and set true only on the last line of
        // onCreate. This keeps the open, and so onORMOpened, from running ahead of the sync,
        // analytics tracker and advertising factory set up below.
        PromisedCondition allowDatabaseOpen = new PromisedCondition();
        orm.holdDatabaseOpen(allowDatabaseOpen);
        DatabaseHelper opener = new DatabaseHelper(getApplicationContext());
        // openDatabase returns a promise rather than a result; the then callback below runs
        // onORMOpened when it resolves.
        openPromise = orm.openDatabase(opener);

        // wait for ORM to open and initialize the rest
        openPromise.then(new Runnable() {
            public void run() {
                onORMOpened();
            }
        });

        // Set after the open is requested but before the hold is released, so orm() already
        // returns this instance when onORMOpened runs.
        ormPromise.set(orm);

        Analytics.EasyTracker.createInstance(R.xml.analytics);

        prepareAdvertisingFactory();
        
        MightyLog.g("Finished onCreate in [%s]%s via TaltaLioApp", started(), (VersionService.instance().isAmazon() ? " AMAZON" : ""));

        allowDatabaseOpen.setTrue();
    }


    /**
     * Registers the ad key read from string resources with AdRegistration, then installs the app's
     * ad factory on the Advertising singleton.
     */
    private void prepareAdvertisingFactory() {
        String key = Rx.string(R.string.amazon_ads_key);

        AdRegistration.setAppKey(key);
        
        MightyAdvertisingFactory factory = new MightyAdvertisingFactory();
        Advertising.instance().setFactory(factory);
    }

    // when db is opened and ready - it will call this method
    protected void onORMOpened() {
        MightyLog.g("TaltaLioApp.onORMOpened");
        
        int lastVersionCode = SettingsWrapper.getLastVersionCode();
        int currentVersionCode = GenericUtils.getManifestVersionCode();
        // An upgrade counts only when a stored code exists above zero and is lower than the
        // manifest code. Example: stored 103 and manifest 124 calls onUpgrading(103, 124); a
        // stored 0, equal codes or a downgrade skip it.
        boolean isUpgrading = lastVersionCode < currentVersionCode && lastVersionCode > 0;

        if (isUpgrading)
            onUpgrading(lastVersionCode, currentVersionCode);

        // Written on every start so the next start compares against this version, which makes each
        // upgrade step run once per version change.
        SettingsWrapper.setLastVersionCode(currentVersionCode);


        // * GCM
        // No GCM registration while under tests.
        if (!TestHelper.isUnderTests()) {
            // Runs after onUpgrading, which clears the stored GCM registration id, so an upgraded
            // install registers again.
            MightyGcmService.instance().register();
        }

        // * onFirstLaunch
        if (SettingsWrapper.isFirstLaunch())
            onFirstLaunch();


        // * periodical tasks
        onScheduleRepeatingTasks();
        // posted, so that the first run happens after the current startup work
        handler().post(executeRepeatingTasks);


        // * Analytics
        AnalyticsMG.sendUserSettingsToAnalytics();

        // full initialization finished
        mPromiseInitializationFinish.set(true);
        MightyLog.g("TaltaLioApp.onORMOpened Finished. Full initialization finished.");

        // Log the API info
        MightyLog.g("Api: [%s] %s", CloudRequest.credentials().url(), SettingsNew.sessionId().get());
    }

    /**
     * Use this promise if you need to perform server synchronization, etc.
     */
    public Promise<Boolean> promiseAppInitializationFinish() {
        // Resolves to true when onORMOpened finishes; awaiting it guarantees the ORM, sync and
        // scheduled tasks are in place.
        return mPromiseInitializationFinish;
    }

    protected void onFirstLaunch() {
        // Clearing the flag makes later starts skip onFirstLaunch; an override should call super
        // to keep that.
        SettingsWrapper.setIsFirstLaunch(false);
    }

    protected void onUpgrading(int from, int to) {
        MightyLog.i("TaltaLioApp: Upgrading from %s  to %s", from, to);
        
        // So after upgrading re-registration is needed.
        MightyGcmService.instance().clearGcmRegistrationId();

        // Each block is a one-time migration that runs when the jump crosses its boundary.
        // Example: 100 to 130 meets both 100 <= 103 && 130 >= 104 and 100 <= 123 && 130 >= 124, so
        // both blocks run in order, while 110 to 130 runs only the second.
        if (from <=103 && to >= 104) {
            if (GroceryProvider.isLiteVersion()) {
                SettingsWrapper.setShowAds(true);
            }

            // reset the device settings and set the upgrade values manually
            SettingsNew.resetDeviceSettingsToDefaults();
            // The reset comes first and these two are set afterwards, so both end up true whatever
            // the defaults are.
            SettingsNew.isBackTrack().set(true);
            SettingsNew.isRevealDrawerOnStart().set(true);
        }
        
        if (from <=123 && to >= 124) {
            // clear banners planner.
            SettingsWrapper.setBannersCSV("");
        }

        // Example: an upgrade from 103 to 124 is tracked with the label "103 > 124".
        String action = String.format("%s > %s", from, to);
        Analytics.trackAction("Cloud Action", "App upgrade", action);
    }

    // to be overriden
    // *must* call super()
    // continue add scheduled tasks.
    protected void onScheduleRepeatingTasks() {
        // The order of these calls is the order executeRepeatingTasks runs the tasks on each pass;
        // overrides add theirs after calling super.
        scheduleRepeatingTask(new BackupEmergencyScheduler());
        scheduleRepeatingTask(new BackupAgentScheduler());
        
        // The license validation task is scheduled only in the lite build.
        if (GroceryProvider.isLiteVersion())
            scheduleRepeatingTask(new VersionService.LicenseValidationScheduler());
        
        scheduleRepeatingTask(new AppParamsRefreshScheduler());
        
        scheduleRepeatingTask(new AccountValidator.ValidateAccountScheduler());
    }
    
    public void scheduleRepeatingTask(Runnable task) {
        mRepeatingTasks.add(task);
    }

    public boolean isSpecialEdition() {
        return false;
    }

    public boolean isBeta() {
        return false;
    }

    public String getVersionType() {
        return Rx.string(R.string.app_version_type);
    }

    public String getMarket() {
        // Picks the alternative market string when isVodafone finds the extra store package
        // installed, and the default market string otherwise.
        return isVodafone() ? Rx.string(R.string.vodafone_app_market) : Rx.string(R.string.app_market);
    }

    public static MightyORM orm() {
        // Returns whatever ormPromise holds; onCreate sets it, so callers should not rely on it
        // before that.
        return app().ormPromise.get();
    }

    public Promise<Boolean> databaseOpenPromise() {
        return openPromise;
    }

    public CloudSync sync() {
        // Normally already set in onCreate; this branch only covers a call made while mSync is
        // still null.
        if (mSync == null) {
            mSync = new CloudSync(TaltaLioApp.orm());
        }
        return mSync;
    }

    public LazyBitmapLoader bitmapLoader() {
        // TODO taltalio - move it down to the Mighty Lib.
        return _bitmapLoader;
    }
    
    /**
     * modify the email subject or body before it is sent to server
     */
    @Override
    public String onSendEmailToServer(String email, String subject, String usageScenario) {
        // Only the body is built: the email and usage scenario are joined by a blank line, and the
        // subject is not used.
        String body = email + "\n\n" + usageScenario;
        return body;
    }

    /**
     * Maps the library's generic resource lookups to this app's string, layout and view ids;
     * registered through Rx.setR in onCreate.
     */
    static class TaltaLioR extends Rx.AbsResourceProvider {
        public int title_yes_id() {
            return R.string.title_yes;
        }

        public int title_no_id() {
            return R.string.title_no;
        }

        public int title_ok_id() {
            return R.string.title_ok;
        }
        
        public int title_cancel_id() {
            return R.string.title_cancel;
        }

        public int title_close_id() {
            return R.string.title_close;
        }

        public int title_enter_text_id() { return R.string.title_enter_text; }

        public int single_field_editor_id() { return R.layout.dlg_single_field_editor; }

        public int EditTextField_id() { return R.id.EditTextField; }

        public int LabelDetails_id() { return R.id.LabelDetails; }

        public int ButtonCalc_id() { return R.id.ButtonCalc; }

        public int ButtonATM_id() { return R.id.ButtonATM; }

        public int msg_please_share_error_report_id() { return R.string.msg_please_share_error_report; }

        public int msg_share_error_report_id() { return R.string.msg_share_error_report; }

        public int msg_oops_id() { return R.string.msg_oops; }

        @Override
        public void onCalculatorNotFoundError(Activity activity) {
            // Shows a message dialog on the given activity with the calculator-not-found text and
            // the calculator title.
            UIHelper.showMessage(activity, Rx.string(R.string.msg_calculator_not_found), Rx.string(R.string.title_calc), null);
        }
    }
    
    
    /**
     * Supplies app identity strings to the library through Rx.setAbout; appVersionFull resolves
     * the resource id returned by Features.getAppVersionName.
     */
    static class TaltaLioAbout extends Rx.AbsAboutProvider {
        public String appCode() {
            return "TaltaLio";
        }
        
        public String appName() {
            return Rx.string(R.string.app_name);
        }
        public String appVersion() {
            return Rx.string(R.string.app_version);
        }
        public String appVersionFull() {
            return Rx.string(Features.getAppVersionName());
        }
        
        public String errorEmails() {
            return "error.reports@app-vendor.example";
        }
    }
    
    /**
     * Adds memory use and the open cursor count to the library's resource usage report.
     */
    static class TaltaLioDebugProvider extends DebugUtils {
        @Override
        protected void populateResourceUsage(List<String> tokens) {
            tokens.add(getMemoryUsage());
            tokens.add(getDataSetUsage());
        }
        
        private String getDataSetUsage() {
            // Example: with 3 open cursors the token is "3c".
            return String.format("%dc", CursorAllocationTracker.openCursors);
        }
    }

    // Checks if current device running this app is Vodafone branded and needs an additional app-market
    public static boolean isVodafone() {
        // Detection depends only on whether the package is installed: getPackageInfo throws
        // NameNotFoundException when it is absent, which leaves packageInfo null and the result
        // false.
        PackageManager pm = context().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Using 128 (api.GET_META_DATA) to get meta in the app's manifest
            packageInfo = pm.getPackageInfo("com.vodafone.shop", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }

        return packageInfo != null;
    }

    @Override
    public void onEnterTests() {
        super.onEnterTests();
        // Tests need a live ORM because the steps below reconfigure it.
        if (orm() == null)
            throw new RuntimeException("ORM should be initialized before starting tests.");


        // Clears tracked allocations so onExitTests reports only cursors opened during the tests.
        ResourceAllocationTracker.clear();
        // A fixed US locale keeps formatted output the same on any device.
        FormatHelper.setLocale(Locale.US);
        ListEntity.ListService.notifyListUpdatedForTests(null);
        SettingsWrapper.clearOverrides();

        // Automatic UI transactions and the operation queue are switched off for tests;
        // onExitTests turns both back on.
        orm().setAutoStartUITransaction(false);
        orm().queue().setIsIgnoreQueue(true);
    }

    @Override
    public void onExitTests() {
        super.onExitTests();

        orm().queue().setIsIgnoreQueue(false);
        orm().setAutoStartUITransaction(true);
        // Highlight and unit caches are cleared so state from the tests does not carry over.
        orm().highlightEntities().cleanAll();

        SettingsWrapper.clearOverrides();

        orm().unitsService().clearUnitsCache();

        // Any entry still tracked here is logged as a cursor left open, together with the tracker
        // status.
        if (ResourceAllocationTracker.size() > 0) {
            Log.e("TaltaLio", "MIGHTY Tests --> Not all cursors were closed: " + ResourceAllocationTracker.status());
        }

        RevisionManager.saveCurrentRevision();
    }

    @Override
    public boolean isATM() {
        return SettingsWrapper.isATM();
    }

    @Override
    public void setATM(boolean isATM) {
        SettingsWrapper.setATM(isATM);
    }


    @Override
    public void fixKeyboardPan(Activity activity) {
        super.fixKeyboardPan(activity);
        UIHelperMG.fixKeyboardPan(activity);
    }

    /** Awaits the promise in a MightyAsyncTask and shows its success or error message */
    public void inBackground(final Activity activity, final Promise<?> promise) {
        // A task name id of zero or less falls back to the app name for the background task.
        int taskNameId = promise.taskNameId();
        if (taskNameId <=0)
            taskNameId = R.string.app_name;

        // The handlers are attached before the task is scheduled, so they are in place when the
        // promise settles. A null success message shows nothing; otherwise the promise's flag
        // picks a toast or a dialog.
        promise.onSuccess(new Runnable() { public void run() {
            String msg = promise.successMsg();
            if (msg != null) {
                if (promise.isToastSuccessMsg())
                    UIHelper.toast(msg);
                else
                    UIHelper.showMessage(activity, msg, Rx.about().appName(), null);
            }
        }});
        
        promise.onFail(new Runnable() { public void run() {
            String msg = promise.errorMsg();
            if (msg != null) {
                String errorDetails = promise.errorDetailsMsg();
                if (!TextUtils.isEmpty(errorDetails)) {
                    // Error details, when present, are appended after the localized details label
                    // and a space.
                    msg += Rx.string(R.string.msg_error_details) + " " + errorDetails;
                }
                UIHelper.showMessage(activity, msg, Rx.about().appName(), null);
            }
        }});

        MightyAsyncTask task = new MightyAsyncTask(activity, taskNameId, new Runnable() {
            public void run() {
                // The background work only waits for the promise; the messages come from the
                // onSuccess and onFail handlers above.
                promise.awaitSafe();
            }
        }, null);
        
        task.setLogName("MG.inBackground: " + promise.name());
        
        task.scheduleExecution();
    }

    // GCM messages are listened to on this class.
    // And if it is directed to CloudSync - then CloudSync processes the message
    class GcmListenerForSync extends GcmDispatcher.SimpleGcmMessageListener {
        @Override
        public void onMessage(String packedMessage) {
            // Must run off the UI thread because it blocks twice: first until full startup has
            // finished so sync and the ORM are ready, then until the message's sync promise
            // completes.
            ThisApp.shouldNotBeUIThread();
            promiseAppInitializationFinish().awaitSafe();

            Promise sync = sync().processGCMMessage(packedMessage);
            sync.awaitSafe();
        }
    }
}
