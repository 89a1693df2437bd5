/*
 * Drives the home screen while the database is first set up, or while data is copied over from the
 * lite edition. onResume picks a path from static flags on DatabaseHelper and MightyDB. If work is
 * already running it only rebuilds the progress UI. Otherwise firstStartApp either asks the user
 * about migrating or goes straight to standard initialization. Both paths set the flags, queue the
 * work with TaltaLioCommands.doTaskInBackground and show the progress panels. Then
 * afterInitialized hands a restart to MightyAsyncTaskQueue.executeWhenQueueEmpty, which clears the
 * flags and restarts the activity. The static fields carry this state across delegate instances,
 * so a recreated activity joins the same run.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.db.MigrateData;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.MightyAsyncTaskQueue;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;

public class HomeActivityDelegateInit extends HomeActivity.AbsHomeActivityDelegate implements MigrateData.OnMigrateStatusListener {

    public HomeActivityDelegateInit(Activity homeActivity) {
        super(homeActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MightyLog.i("Starting initialization of Home Activity with design " + DesignThemeManager.getCurrentThemeName());
        //Setup theme
        activity().setTheme(DesignThemeManager.getCurrentTheme());
    }

    @Override
    public int getLayoutResId() {
        return R.layout.home_init;
    }

    /**
     * True both while a run is in progress and while MightyDB still reports that initialization
     * has not started, so callers treat both states as initializing.
     */
    public static boolean isInitializing() {
        return DatabaseHelper._isInitializing || MightyDB.isPendingInitialization();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A set flag means an earlier delegate (for example, before the activity was recreated)
        // already queued the work. Only the UI is rebuilt, and the static migrator's listener is
        // moved to this instance so progress text reaches the live activity.
        if (DatabaseHelper._isInitializing) {
            this.initializationUI();
            if (_migrator != null)
                _migrator.setMigrateStatusListener(this);
        } else if (MightyDB.isPendingInitialization()) {
            firstStartApp();
        } else {
            MightyLog.i("Error: starting init delegate when it's already been initialized");
        }

    }

    protected void standardInitialization() {

        // The flags are set before the task is queued, so an onResume that runs meanwhile takes
        // the first branch instead of starting a second run. _isCopyingData false selects the
        // plain message in initializationUI.
        DatabaseHelper._isInitializing = true;
        DatabaseHelper._isCopyingData = false;

        TaltaLioCommands.doTaskInBackground("Initialize Home", new Runnable() {

            @Override
            public void run() {
                MightyDB.doInitialization();
            }
        });

        // Runs right after queuing, not after the task finishes; completion is handled through
        // afterInitialized.
        initializationUI();
    }

    /**
     * Static so the migrator and its handler outlive this delegate; the queued restart in
     * afterInitialized sets both back to null.
     */
    protected static MigrateData _migrator = null;
    protected static Handler _migrationHandler = null;
    /**
     * Latest delegate to reach afterInitialized; the queued restart reads it, so it acts on the
     * activity current at that moment rather than the one that queued it.
     */
    private static HomeActivityDelegateInit _currentDelegate = null;
    /**
     * Keeps a second restart from being queued when initializationUI runs again on a later
     * onResume.
     */
    private static boolean _restartQueued = false;

    protected void migrationInitialization(final MigrateData migrator) {

        DatabaseHelper._isInitializing = true;
        DatabaseHelper._isCopyingData = true;

        // Created on the calling thread, so onMigrateStatusChanged, called during the background
        // migration, can post text updates back to that thread.
        _migrationHandler = new Handler();

        TaltaLioCommands.doTaskInBackground("Migrate tables", new Runnable() {

            @Override
            public void run() {
                migrator.migrateAllTables();
                // Runs only after migrateAllTables returns: ads are switched off and the current
                // version code is stored.
                SettingsWrapper.setShowAds(false);
                SettingsWrapper.setLastVersionCode(GenericUtils.getManifestVersionCode());
            }
        });

        initializationUI();
    }

    protected void initializationUI() {
        
        UIHelper.showView(activity(), R.id.HomeButtonsWrapper, false);
        UIHelper.showView(activity(), R.id.FirstStartMessageWrapper, true);
        // The copy path leaves TextMigrationProgress to onMigrateStatusChanged and embeds the
        // tutorial with false. The plain path fills it with a please-wait message and embeds the
        // tutorial with true.
        if (DatabaseHelper._isCopyingData) {
            UIHelper.bindView(Rx.string(R.string.msg_initializing_copy), activity().findViewById(R.id.TextInitializationMessage));
            UIHelper.showAnimated(activity(), R.id.PanelFirstStartInitializing, true);
            UIHelper.showView(activity(), R.id.PanelFirstStartWouldYouLikeToMigrate, false);
            TutorialActivity.embedInActivity(activity(), false);
        } else {
            UIHelper.bindView(Rx.string(R.string.msg_initializing), activity().findViewById(R.id.TextInitializationMessage));
            UIHelper.showAnimated(activity(), R.id.PanelFirstStartInitializing, true);
            UIHelper.showView(activity(), R.id.PanelFirstStartWouldYouLikeToMigrate, false);
            UIHelper.bindView(R.string.msg_please_wait_a_few_moments, activity(), R.id.TextMigrationProgress);
            UIHelper.showView(activity(), R.id.TextMigrationProgress, true);
            TutorialActivity.embedInActivity(activity(), true);
        }
        UIHelper.showView(activity(), R.id.TutorialButtonWrapper, true);

        // Storing the manifest code here stops HomeActivityDelegateNew.onResume, which embeds the
        // tutorial when the stored code is lower, from doing so again after the restart.
        int currentVersionCode = GenericUtils.getManifestVersionCode();
        SettingsWrapper.setLastVersionCode(currentVersionCode);
        
        afterInitialized();
    }

    protected void afterInitialized() {
        _currentDelegate = this;
        if (_restartQueued)
            return;
        _restartQueued = true;
        MightyAsyncTaskQueue.executeWhenQueueEmpty(new Runnable() {
            @Override
            public void run() {
                // Both statics are reset before the restart, so a later initialization can queue
                // its own restart. Clearing _isInitializing here ends the first branch of onResume
                // and of isInitializing.
                HomeActivityDelegateInit current = _currentDelegate;
                _currentDelegate = null;
                _restartQueued = false;
                UIHelper.showAnimated(current.activity(), R.id.FirstStartMessageWrapper, false);
                UIHelper.showView(current.activity(), R.id.TutorialButtonWrapper, false);
                DatabaseHelper._isInitializing = false;
                
                _migrationHandler = null;
                _migrator = null;
                current.closeActivityAndRestartAfterInitialized();
            }
        });
    }

    /**
     * Restarts at once when there is no HomeActivity or no embedded controller. Otherwise it
     * re-checks every 200 ms; for example, with a controller still open it checks at 200 ms, 400
     * ms and so on until the controller is gone.
     */
    protected void closeActivityAndRestartAfterInitialized() {
        if( homeActivity() == null) {
            HomeActivity.restartActivity(activity());
        } else if( homeActivity().getEmbeddedController() == null) {
            HomeActivity.restartActivity(activity());
        } else {
            ThisApp.handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HomeActivityDelegateInit.this.closeActivityAndRestartAfterInitialized();
                }
            },200);
        }
    }

    @Override
    public void onMigrateStatusChanged(final String status) {
        // Null when no migration handler exists, as on the standard path or after the restart
        // cleared it; status updates are then dropped.
        if (_migrationHandler != null) {
            final String message = status;
            _migrationHandler.post( new Runnable() {
                @Override
                public void run() {
                    UIHelper.bindView(message, activity(), R.id.TextMigrationProgress);
                    UIHelper.showView(activity(), R.id.TextMigrationProgress, true);
                } });
        }
    }

    //this is a special version of initialization code that tries to migrate lite version
    private void firstStartApp() {
        // Kept in the static field so onResume can re-point its listener and the queued restart
        // can clear it.
        _migrator = new MigrateData();
        _migrator.setMigrateStatusListener(this);

        boolean isFull = GroceryProvider.isFullVersion();
        boolean isLiteInstalled = _migrator.isLiteInstalled();

        // Migration is offered only when this is the full edition and the lite one is installed;
        // every other case goes straight to standard initialization.
        if (isFull && isLiteInstalled) {
            boolean isObsolete = _migrator.isLiteObsolete();
            askYesNoQuestion(isObsolete, _migrator);
        } else {
            standardInitialization();
        }
    }

    public void askYesNoQuestion(final boolean liteObsolete, final MigrateData migrator)
    {
        String formatMessage = Rx.string(liteObsolete ? R.string.msg_lite_is_outdated : R.string.msg_copy_from_lite_version);
        // The lite version name is substituted into the chosen message through String.format.
        String migrateMessage = String.format(formatMessage, migrator.getLiteVersionName());

        UIHelper.bindView(migrateMessage, activity(),R.id.TextMigrateMessage);

        UIHelper.showView(activity(), R.id.HomeButtonsWrapper, false);
        UIHelper.showView(activity(), R.id.FirstStartMessageWrapper, true);
        UIHelper.showView( activity(), R.id.PanelFirstStartInitializing, false );
        UIHelper.showView( activity(), R.id.PanelFirstStartWouldYouLikeToMigrate, true );

        assignYesNoListeners( liteObsolete, _migrator );
    }

    /**
     * When the lite edition is obsolete, Yes runs standard initialization and No closes the
     * activity. Otherwise Yes migrates and No runs standard initialization.
     */
    private void assignYesNoListeners( final boolean liteObsolete, final MigrateData migrator ) {
        View buttonYes = activity().findViewById( R.id.ButtonYes );
        View buttonNo = activity().findViewById( R.id.ButtonNo );
        View.OnClickListener standardListener = new View.OnClickListener() {
            @Override public void onClick( View v ) {
                standardInitialization();
            }
        };

        if( liteObsolete ) {
            buttonYes.setOnClickListener( standardListener );
            buttonNo.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activity().finish();
                }
            } );
        } else {
            buttonYes.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick(View v) {
                    migrationInitialization( migrator );
                }
            } );
            buttonNo.setOnClickListener( standardListener );
        }
    }

}
