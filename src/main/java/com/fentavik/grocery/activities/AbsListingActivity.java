/*
 * An abstract base for list screens that feeds Android lifecycle callbacks to a set of state
 * listeners and to a MightyActivityLifeCycle, which carries the adapter provider's lifecycle along
 * with it. The content view comes from a ContentController, which is rebuilt only when the current
 * design theme changes. Params, the adapter provider and the scope are created lazily on first
 * access, and subclasses supply the layout and the adapter provider. Intent extras can name an
 * item to highlight. Each activity class keeps its list scroll state in a static map, so the state
 * survives recreation.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;

import com.taltalio.lib.ActivityStateListeners;
import com.taltalio.lib.KeyGuardHelper;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.db.MightyEntityListAdapter;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.NavigationController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.settings.CustomLocaleSetting;
import com.fentavik.grocery.ui.AnimationManager;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.properties.Params;
import com.fentavik.lib.ui.Scope;
import com.fentavik.sync.CloudSync;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.Set;

public abstract class AbsListingActivity extends ListActivity
        implements ActivityStateListeners.OnActivityStateProvider, AnimationManager.OnAnimationManagerProvider, OnGetHelpLinkText, LifeCycle.LifeCycleProvider {

    protected ActivityStateListeners _stateListeners = new ActivityStateListeners();
    /**
     * Static, so it outlives activity instances for the whole process; keyed by
     * getActivityInstanceName(), so every instance of one class shares a single slot unless a
     * subclass overrides that name.
     */
    protected static HashMap<String, Parcelable> _listViewStates = new HashMap<String, Parcelable>();
    protected AnimationManager _animationManager;
    /**
     * Both flags are read through their getters in onResume and onPause; subclasses set them to
     * keep the screen on or lock the orientation while in the foreground.
     */
    protected boolean _disableScreenLock = false;
    protected boolean _disableScreenRotation = false;
    protected ContentController mContentController;
    protected Scope mBinder;
    /**
     * Only used when canResume() returns false: the runnable runs first, then the message is
     * toasted, then the activity finishes.
     */
    protected Runnable mCantResumeRunnable;
    protected String mCantResumeErrorMessage;
    /**
     * Created lazily by params() and adapterProvider(); read through those accessors, since these
     * fields may still be null.
     */
    Params mParams;
    AdapterProvider mAdapterProvider;
    /**
     * Built eagerly so lifeCycle() is never null, even for calls made during super.onCreate.
     */
    final MightyActivityLifeCycle mLifeCycle = new MightyActivityLifeCycle(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelperMG.fixKeyboardPan(activity());
        CustomLocaleSetting.configureLocale();
        initializeParams();
        createContentController();
        activity().setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        // Registered here so the animation manager gets the same start/resume/pause/stop/destroy
        // calls as the other state listeners.
        registerStateListener(_animationManager = new AnimationManager());

        Intent intent = getIntent();
        scheduleSelectItem(intent);

        getListView().setOnCreateContextMenuListener(this);

        // The adapter provider's lifecycle is attached before lifeCycle().onCreate() runs at the
        // end of this method.
        lifeCycle().addFollower(adapterProvider().lifeCycle());

        // Any params change requeries the adapter, so subclasses only need to change params to
        // refresh the list.
        params().listeners().add(new Params.OnParamChangedListener() {
            public void onParamChanged(Params params) {
                adapterProvider().requeryAdapter();
            }
        });

        lifeCycle().onCreate();
    }

    /**
     * On a second call (from onNewIntent) the existing controller is kept if its theme still
     * matches the current one; otherwise it is told it will be discarded and a new one is built.
     */
    protected void createContentController() {

        if(mContentController!=null){
            int controllerThemeId = contentController().getThemeId();
            int currentTheme = DesignThemeManager.getCurrentTheme();
            if (controllerThemeId==currentTheme) return;

            mContentController.willBeDiscarded();
        }


        // The theme must be set before setContentView inflates the new layout, or the views would
        // use the old theme.
        activity().setTheme(DesignThemeManager.getCurrentTheme());

        mContentController = new ContentController(
                activity(),
                getLayoutProvider(),
                onCreateTitleController(),
                createNavigationController(),
                getOverflowMenuProvider());
        setContentView(mContentController.createContentView());

        // Re-registered because the new content view may hold a new list view.
        registerForContextMenu(getListView());
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    public Activity activity() {
        return this;
    }

    public AbsListingActivity fragment() {
        return this;
    }

    public Scope binder() {
        if (mBinder == null) mBinder = new Scope.ScopeOfActivity(activity());
        return mBinder;
    }

    public ContentController contentController() {
        return mContentController;
    }

    public MightyActivityLifeCycle lifeCycle() {
        return mLifeCycle;
    }

    /**
     * While the lifecycle reports it can't finish, finishing is deferred to it instead of closing
     * the activity now.
     */
    @Override
    public void finish() {
        if (!lifeCycle().canFinish()) {
            lifeCycle().finishWhenPossible();
        } else {
            super.finish();
        }
    }

    /**
     * Lazy so that onCreateParams() can be overridden and still be used from onCreate.
     */
    public Params params() {
        if (mParams == null) {
            mParams = onCreateParams();
        }

        return mParams;
    }

    protected Params onCreateParams() {
        return new Params();
    }

    protected final void initializeParams() {
        params().initialize();
    }

    protected abstract ContentController.ContentViewLayoutProvider getLayoutProvider();

    protected TitleController titleController() {
        return mContentController.titleController();
    }

    protected TitleController onCreateTitleController() {
        return new TitleController();
    }

    protected void inBackground(Promise<?> promise) {
        TaltaLioApp.app().inBackground(activity(), promise);
    }

    protected NavigationController createNavigationController() {
        return new NavigationController();
    }

    protected OverflowMenuController getOverflowMenuProvider() {
        return new OverflowMenuController(activity(), orm());
    }

    /**
     * An item id of 0 or below means no selection (0 is the default when the extra is missing),
     * and an empty URI string also skips it. Old highlights for that URI are cleared before the
     * new id is marked. Any exception while parsing or highlighting is swallowed, so bad extras
     * never stop onCreate or onNewIntent.
     */
    protected void scheduleSelectItem(Intent intent) {
        if (intent == null) return;
        long itemId = intent.getLongExtra("com.fentavik.grocery.param.select_item_id", 0);
        if (itemId > 0) {
            String uriString = intent.getStringExtra("com.fentavik.grocery.param.select_item_uri");
            if (!TextUtils.isEmpty(uriString)) {
                try{
                    Uri uri = Uri.parse(uriString);
                    orm().highlightEntities().cleanFor(uri);
                    orm().highlightEntities().notifyEntity(uri, itemId);
                }catch (Exception ex){
                }
            }
        }
    }


    public AnimationManager getAnimationManager() {
        return _animationManager;
    }


    protected abstract AdapterProvider onCreateAdapterProvider();

    /**
     * Order matters: setIntent must come before initializeParams so that getParam* reads the new
     * extras, and the controller is rebuilt only if the theme changed.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        scheduleSelectItem(intent);

        setIntent(intent);
        initializeParams();
        createContentController();

        lifeCycle().onNewIntent();
    }


    public AdapterProvider adapterProvider() {
        if (mAdapterProvider == null) {
            mAdapterProvider = onCreateAdapterProvider();
        }
        return mAdapterProvider;
    }


    @Deprecated public MightyEntityListAdapter adapter() {
        return adapterProvider().adapter();
    }

    protected boolean getDisableScreenLock() {
        return _disableScreenLock;
    }

    protected boolean getDisableScreenRotation() {
        return _disableScreenRotation;
    }


    /**
     * Null-safe: returns false when there is no intent or it has no extras.
     */
    public boolean isParamContained(String paramName) {
        return getIntent() != null &&
                getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(paramName);
    }

    /**
     * The default is returned only when the key is missing; a key that holds another type still
     * goes to Bundle.getLong, which gives 0.
     */
    public long getParamLong(String paramName, long def) {
        return isParamContained(paramName) ? getIntent().getExtras().getLong(paramName) : def;
    }

    public String getParamString(String paramName, String def) {
        return isParamContained(paramName) ? getIntent().getExtras().getString(paramName) : def;
    }

    /**
     * Binds the adapter only when a different one is set, so the same adapter is not reset on
     * every resume.
     */
    protected void resumeListingActivity() {
        if (getListAdapter() != adapterProvider().adapter()) {
            setListAdapter(adapterProvider().adapter());
        }
    }

    protected boolean canResume() {
        return true;
    }

    protected String getActivityInstanceName() {
        return getClass().getName();
    }

    protected void onSaveListState() {
        _listViewStates.put(getActivityInstanceName(), getListView().onSaveInstanceState());
    }

    protected void onRestoreListState() {
        if (_listViewStates.containsKey(getActivityInstanceName())) {
            getListView().onRestoreInstanceState(_listViewStates.get(getActivityInstanceName()));
        }
    }

    public void registerStateListener(ActivityStateListeners.OnActivityStateListener listener) {
        _stateListeners.registerListener(listener);
    }

    public void unregisterStateListener(ActivityStateListeners.OnActivityStateListener listener) {
        _stateListeners.unregisterListener(listener);
    }

    /**
     * If canResume() fails, none of the listeners, adapter binding or sync setup run and the
     * activity finishes instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        UIHelperMG.fixKeyboardPan(activity());
        if (canResume()) {
            _stateListeners.onResume();

            lifeCycle().onResume();

            resumeListingActivity();
            // Restored after the adapter is bound, so the saved scroll position applies to the
            // current list.
            onRestoreListState();

            if (getDisableScreenLock()) {
                KeyGuardHelper.disableLock();
                getListView().setKeepScreenOn(true);
            }


            if (getDisableScreenRotation()) {
                // Portrait is 1 in both Configuration and ActivityInfo, so only the landscape case
                // needs mapping.
                int currentOrientation = getResources().getConfiguration().orientation;
                // Configuration orientation values differ from ActivityInfo ones for landscape
                activity().setRequestedOrientation(currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : currentOrientation);

                MightyLog.dd("debug", "Current orientation: " + currentOrientation);
            }

            // Set on resume and cleared in onPause, so only the foreground activity shows
            // instant-sync status.
            TaltaLioApp.app().sync().setListener(new ActivityInstantSyncListener());
        } else {
            MightyLog.e("AbsListingActivity: Could not resume: %s", getClass().getSimpleName());
            if (mCantResumeRunnable != null) {
                mCantResumeRunnable.run();
            }
            if (mCantResumeErrorMessage != null) {
                UIHelper.toast(mCantResumeErrorMessage);
            }
            finish();
        }
    }

    /**
     * Undoes the onResume steps: sync listener cleared, orientation unlocked, screen lock
     * restored, then list state saved while the list view still holds its position.
     */
    @Override
    public void onPause() {
        TaltaLioApp.app().sync().setListener(null);

        if (getDisableScreenRotation()) {
            activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (getDisableScreenLock()) {
            getListView().setKeepScreenOn(false);
            KeyGuardHelper.reenableLock();
        }

        onSaveListState();

        lifeCycle().onPause();

        _stateListeners.onPause();

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        _stateListeners.onStart();

        lifeCycle().onStart();

        Analytics.activityStart(this);
    }

    @Override
    public void onStop() {
        // Lifecycle and listeners are stopped before super.onStop, the reverse of onStart, where
        // they start after super.
        lifeCycle().onStop();

        _stateListeners.onStop();

        super.onStop();

        Analytics.activityStop(this);
    }


    @Override
    public void onDestroy() {
        _stateListeners.onDestroy();
        lifeCycle().onDestroy();
        ThisApp.handler().post(new Runnable(){
            @Override
            public void run() {
                try {
                    finalize();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The custom locale is applied again before super handles the new configuration.
        CustomLocaleSetting.configureLocale();
        super.onConfigurationChanged(newConfig);
        _stateListeners.onConfigurationChanged(newConfig);
        lifeCycle().onConfigurationChanged(newConfig);
    }


    /**
     * Hook for subclasses when list contents change; it refreshes the drawer contents.
     */
    protected void onListingUpdated() {
        mContentController.populateDrawers();
    }

    protected int getContextMenuResId() {
        return R.menu.default_context_menu;
    }


    protected int getOptionsMenuResId() {
        return R.menu.default_options_menu;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = activity().getMenuInflater();
        inflater.inflate(getContextMenuResId(), menu);
    }


    /**
     * Returns null by default, meaning no extra params for child activities.
     */
    protected TaltaLioDispatcher.OnPopulateIntent getChildActivityParamsPopulator() {
        return null;
    }

    /**
     * This and the next two click handlers do nothing by default; subclasses override them for
     * their own toolbars.
     */
    public void onSelectAllClick(View view) {

    }

    public void onClearSelectionClick(View view) {

    }

    public void onShareClick(View view) {

    }

    /**
     * Final, so the confirm dialog can't be skipped; nothing happens unless canDeleteAllRecords()
     * returns true (false by default), and answering No does nothing.
     */
    public final void onDeleteAllClick(View view) {
        if(canDeleteAllRecords())UIHelper.showYesNoQuestion(activity(), R.string.title_confirm_delete_all, R.string.msg_deleting_all, new Runnable() {
            public void run() {
                doDeleteAllRecords();
            }
        }, null);
    }

    protected boolean canDeleteAllRecords(){
        return false;
    }

    protected void doDeleteAllRecords(){
    }

    /**
     * Blank input is ignored, so cancelling or saving an empty value creates nothing.
     */
    public void onAddRecordClick(View view) {
        SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            public void onSaveNewValue(String newValue) {
                super.onSaveNewValue(newValue);
                if (!TextUtils.isEmpty(newValue)) {
                    onCreateNewRecord(newValue);
                }
            }
        };
        editor.setTitle(getNewRecordTitleResId());
        editor.show();
    }

    /**
     * The entity type comes from the adapter provider. The creator fills the entity through
     * onBeforeInsertNewRecord, and once the promise resolves its value goes to
     * onAfterInsertNewRecord, which treats null as a failed insert.
     */
    protected void onCreateNewRecord(final String newValue) {
        Class<? extends Entity> type = adapterProvider().getInsertEntityClass();
        orm().newEntityGeneric(type, new RenvaTro.EntityCreator<Entity>() {
            public void populate(Entity entity) {
                onBeforeInsertNewRecord(entity, newValue);
            }
        }).then(new Promise.PromisedRunnable<Entity>() {
            public void run() {
                onAfterInsertNewRecord((Entity) promise().get());
            }
        });
    }

    /**
     * Default fill sets only the name to the entered text; override to set other fields before the
     * insert.
     */
    protected void onBeforeInsertNewRecord(Entity entity, String newValue) {
        entity.name().set(newValue);
    }

    /**
     * On success it opens the new entity's screen; on null it only shows an error toast.
     */
    protected void onAfterInsertNewRecord(Entity entity) {
        if (entity == null) {
            UIHelper.toast(R.string.msg_error_inserting_record);
        } else {
            TaltaLioApp.transitionFrom(activity()).toEntity(entity);
        }

    }

    protected int getNewRecordTitleResId() {
        return R.string.title_add_new_record;
    }

    protected EntityList<Entity> entityList() {
        return adapter().list();
    }

    /**
     * Finds the highest list position whose _id is among the new ids highlighted for the
     * provider's entity classes. A negative result means none are in the list, and then nothing
     * scrolls.
     */
    public void scrollToTopNewItem() {
        Set<Long> newItems = orm().highlightEntities().getNewIdsFor(adapterProvider().getEntityClasses());
        int position = entityList().findTopPositionOfIds("_id", newItems);
        if (position >= 0) {
            scrollTo(position);
        }
    }

    /**
     * Posted to the handler so it runs after pending list updates. The bound is checked again when
     * it runs because the list may have shrunk in between. Example: position 3 puts row 3 at 50dp
     * below the top.
     */
    protected void scrollTo(final int position) {
        ThisApp.handler().post(new Runnable() {
            public void run() {
                if (position < entityList().size())
                   getListView().setSelectionFromTop(position, UIHelper.dpToPixels(50));
            }
        });
    }



    /**
     * The content controller sees each key first; a true result consumes the key before the
     * default activity handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MightyLog.i("UI: Back button");

        if (contentController().onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * A null status hides the sync status view; any other value shows it with that text.
     */
    class ActivityInstantSyncListener implements CloudSync.OnInstantSyncListener {
        public void onStatus(String status) {
            UIHelper.showView(activity(), R.id.sync_status, status != null);
            UIHelper.bindView(status, activity(), R.id.sync_status);
        }
    }

    @Override
    public String getHelpLinkText() {
        return "";
    }

    /**
     * When any drawer is open, a tap only closes the drawers and does not open the overflow menu.
     */
    public void onOverflowMenuClick(View view) {
        if(contentController().isAnyDrawerOpen()){
            contentController().closeDrawers();
        }else {
            mContentController.onOverflowMenuClick(view);
        }
    }
}
