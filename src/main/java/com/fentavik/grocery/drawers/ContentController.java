/*
 * Builds an activity's content view and wires its interface around it. When the layout provider
 * returns the drawer layout, it inflates the fragment and action-bar layouts into placeholders. It
 * then binds the left and right drawers, the account selector headers, and the overflow and action
 * buttons; with any other layout it only inflates the view. createContentView must run before the
 * other methods, since it sets the binder, busy indicator and ad controller they read, and it adds
 * the title, navigation and ad controllers as lifecycle followers until willBeDiscarded removes
 * them. Back-key handling shares the mBackTappedOnce flag with drawer callbacks, so a first back
 * press can close a drawer or show a quit hint instead of leaving.
 */
package com.fentavik.grocery.drawers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMenuWithIcons;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.advertising.AdvertisingController;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.TouchInterceptor;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.grocery.ui.WidgetAction;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.grocery.ui.titles.TitleScope;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.ui.MightyMenuAdapter;
import com.fentavik.lib.ui.Scope;

import java.util.HashSet;
import java.util.Set;

public class ContentController implements LifeCycle.LifeCycleProvider {
    /**
     * Subscribed to the activity in createContentView; the title, navigation and ad controllers
     * are added to it as followers there and removed in willBeDiscarded.
     */
    final LifeCycle mLifeCycle = new LifeCycle();

    public interface OnBackButtonClick {
        void onBackClick(View v);
    }

    public interface OnDrawerButtonLongClick {
        void onDrawerButtonLongClick(View v);
    }

    protected Activity mActivity;
    protected ContentViewLayoutProvider mLayoutIdProvider;
    protected OverflowMenuController mOverflowMenuController;
    protected Scope mBinder;
    protected View mContentView;
    protected DrawerLayout mDrawerLayout;
    protected ListView mLeftDrawer;
    protected ListView mRightDrawer;
    protected ExpandableListView mLeftDrawerTree;
    protected NavigationController mNavigationController;
    protected TitleController mTitleController;
    protected AdvertisingController mAdViewController;
    /**
     * Theme is read once at construction from DesignThemeManager, so a later theme change does not
     * alter this instance's value.
     */
    protected int mThemeId;



    public ContentController(Activity activity, ContentViewLayoutProvider layoutIdProvider,
            TitleController titleController, NavigationController navigationController, OverflowMenuController overflowMenuController) {
        mActivity = activity;
        mLayoutIdProvider = layoutIdProvider;
        mTitleController = titleController;
        mNavigationController = navigationController;
        mOverflowMenuController = overflowMenuController;
        mThemeId = DesignThemeManager.getCurrentTheme();
    }

    public Activity activity() {
        return mActivity;
    }

    public ContentViewLayoutProvider layoutProvider() {
        return mLayoutIdProvider;
    }

    public Scope binder() {
        return mBinder;
    }

    public AdvertisingController adViewController() {
        return mAdViewController;
    }

    public TitleController titleController() {
        return mTitleController;
    }

    public NavigationController navigationController() {
        return mNavigationController;
    }

    public int getThemeId() {
        return mThemeId;
    }

    public LifeCycle lifeCycle() {
        return mLifeCycle;
    }

    /**
     * Rebuilds the view on each call and resets the back-press flag. Order matters here: mBinder
     * must exist before any binder() lookup, and the drawers are bound before the account headers
     * and title. The busy indicator and ad controller are created here, so their getters return
     * null until the first call.
     */
    public View createContentView() {
        mContentView = null;
        mBackTappedOnce = false;

        // Drawer mode is chosen only by comparing the provider's layout id with
        // activity_with_drawers. Any other layout skips fragment and action-bar inflation and
        // drawer binding.
        final boolean isUsingDrawers = layoutProvider().getLayoutResId() == R.layout.activity_with_drawers;
        if (isUsingDrawers) {
            mContentView = inflateContentView();
            mBinder = new Scope.ScopeOfView(mContentView);
            // --- fragment content layout
            LayoutInflater inflater = activity().getLayoutInflater();
            ViewGroup wrapper = (ViewGroup) binder().ctrl(R.id.ActivityContentPlaceholder).view();
            // attachToRoot is true, so the fragment layout becomes a child of the content
            // placeholder; the action bar below is attached to its placeholder the same way.
            inflater.inflate(layoutProvider().getFragmentLayoutResId(), wrapper, true);

            // --- action bar layout
            ViewGroup headerPlaceholder = (ViewGroup) binder().ctrl(R.id.ActionBarPlaceholder).view();
            inflater.inflate(layoutProvider().getActionbarLayoutResId(), headerPlaceholder, true);
            
            bindDrawers();
            // headers (locked and opened state)
            bindAccountSelector(R.id.OpenActionBar);
            bindAccountSelector(R.id.LockedNavigationDrawerHeader);
        } else {
            mContentView = inflateContentView();
            mBinder = new Scope.ScopeOfView(mContentView);
        }

        mTitleController.onBindTo(activity(), mContentView, R.id.ActionBarPlaceholder);
        if (isUsingDrawers) {
            // showBackButton(false) further down sets the title click listener again. When the
            // drawer is locked, it replaces this listener with null.
            mTitleController.binder().onClick().set(onDrawerButtonClickWithoutBackButton);
        }

        mBusyIndicator = new BusyIndicatorController(binder().ctrl(R.id.BusyIndicator));
        mAdViewController = new AdvertisingController();
        mAdViewController.createAdView(activity(), mContentView);

        // The argument is never read, so null is passed just to apply the action-bar heights once
        // at startup.
        onConfigurationChanged(null);
        showBackButton(false);
        // Subscribing and adding followers come last, after every controller in
        // getLifeCycleFollowers has been created.
        lifeCycle().subscribeTo(activity());
        lifeCycle().addFollowers(getLifeCycleFollowers());
        return mContentView;
    }

    /**
     * Removes the followers added in createContentView. The array is rebuilt from the current
     * getters rather than kept from the add.
     */
    public void willBeDiscarded() {
        lifeCycle().removeFollowers(getLifeCycleFollowers());
    }

    Object[] getLifeCycleFollowers() {
        return new Object[] {
                titleController(),
                navigationController(),
                adViewController()
        };
    }

    /**
     * Prefers a view cached by the provider. Otherwise it inflates with a null root, so the root
     * element's layout params are not resolved against a parent.
     */
    protected View inflateContentView() {
        final View contentView;
        if(layoutProvider().getCachedView() != null) {
            contentView = layoutProvider().getCachedView();
        } else {
            LayoutInflater inflater = activity().getLayoutInflater();
            contentView = inflater.inflate(layoutProvider().getLayoutResId(), null);
        }
        return contentView;
    }

    /**
     * Default provider: the drawer layout and the standard action bar, fragment layout id 0 and no
     * cached view. Subclasses override these to change the mode and layouts.
     */
    public static class ContentViewLayoutProvider {
        public int getLayoutResId() {
            return R.layout.activity_with_drawers;
        }

        public int getActionbarLayoutResId() {
            return R.layout.activity_actionbar;
        }

        public int getFragmentLayoutResId() {
            return 0;
        }

        public View getCachedView() {
            return null;
        }
    }

    /**
     * Looks up the drawer widgets, binds the navigation controller to this controller, then wires
     * the drawer listeners and buttons. If no DrawerLayout is found, isDrawerSupported reports
     * false and the listener block is skipped, but the button bindings below still run.
     */
    public ContentController bindDrawers() {
        mDrawerLayout = (DrawerLayout)binder().ctrl(R.id.DrawerLayout).view();
        mLeftDrawer = (ListView)binder().ctrl(R.id.LeftDrawer).view();
        mLeftDrawerTree = (ExpandableListView)binder().ctrl(R.id.LeftDrawerTree).view();
        mRightDrawer = (ListView)binder().ctrl(R.id.RightDrawer).view();

        mNavigationController.bindTo(this);
        if (isDrawerSupported()) {
            boolean isLockNavigationDrawer = isLockNavigationDrawer();
            // On wide screens the left drawer's wrapper is moved into the always-visible locked
            // panel instead of sliding in.
            if (isLockNavigationDrawer) {
                binder().ctrl(R.id.LockedNavigationDrawer).show(true);
                Scope.Control placeholderCtrl = binder().ctrl(R.id.LockedNavigationDrawerPlaceholder);
                placeholderCtrl.becomeParentOf(binder().ctrl(R.id.LeftDrawerWrapper));
            }

            mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View view) {
                    // Drawers are told apart by identity with the left wrapper view. Any other
                    // drawer is treated as the right action menu.
                    if (view == binder().ctrl(R.id.LeftDrawerWrapper).view()) {
                        onNavigationDrawerOpened(true);
                    } else {
                        onActionMenuOpened(true);
                    }
                    UIHelper.hideKeyboard(activity());
                }
                @Override
                public void onDrawerClosed(View view) {
                    if (view == binder().ctrl(R.id.LeftDrawerWrapper).view()) {
                        onNavigationDrawerOpened(false);
                    } else {
                        onActionMenuOpened(false);
                    }
                }
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Only the left drawer's slide drives the action-bar cross-fade.
                    if (drawerView == binder().ctrl(R.id.LeftDrawerWrapper).view()) {
                        onNavigationSlide(slideOffset);
                    }
                }
            });
        }

        binder().ctrl(R.id.ButtonDrawer).setAction(new Runnable() {
            @Override
            public void run() {
                openNavigationDrawer();
            }
        });

        // The open action bar and the right drawer both contain ButtonSettings and ButtonHelp, so
        // each set is looked up through a scope built on its own container id.
        Scope openActionbarBinder = new Scope.ScopeOfView(mContentView, R.id.OpenActionBar);
        openActionbarBinder.ctrl(R.id.ButtonSettings).setAction(new Runnable() {
            @Override
            public void run() {
                TaltaLioApp.transitionFrom(activity()).toSettings();
            }
        });
        openActionbarBinder.ctrl(R.id.ButtonHelp).setAction(new Runnable() {
            @Override
            public void run() {
                TaltaLioApp.transitionFrom(activity()).toHelp();
            }
        });
        openActionbarBinder.ctrl(R.id.ButtonSettings).onLongClick().set(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Outside debug builds, returning false leaves the long click unhandled. In debug
                // builds it flips the debug setting and toasts the new value.
                if (!GenericUtils.isDebugBuild())
                    return false;
                SettingsNew.isDebug().toggle();
                UIHelper.toast("Is debug: " + SettingsNew.isDebug().get());
                return true;
            }
        });

        Scope overflowBinder = new Scope.ScopeOfView(mContentView, R.id.RightDrawerWrapper);
        overflowBinder.ctrl(R.id.ButtonUndo).setAction(new Runnable() {
            @Override
            public void run() {
                mOverflowMenuController.onUndoClick(null);
            }
        });
        overflowBinder.ctrl(R.id.ButtonSettings).setAction(new Runnable() {
            @Override
            public void run() {
                mOverflowMenuController.onSettingsClick(null);
            }
        });
        overflowBinder.ctrl(R.id.ButtonHelp).setAction(new Runnable() {
            @Override
            public void run() {
                mOverflowMenuController.onHelpClick(null);
            }
        });
        overflowBinder.ctrl(R.id.ButtonClose).setAction(new Runnable() {
            @Override
            public void run() {
                closeDrawers();
            }
        });

        Scope.Control list = binder().ctrl(android.R.id.list);
        // Runs only when the main list is a TouchInterceptor. While a drag is in progress both
        // drawers are locked closed, and they are unlocked when it finishes, so drawer swipes
        // cannot start mid-drag.
        if (list.view() instanceof TouchInterceptor) {
            TouchInterceptor iList = (TouchInterceptor)list.view();
            iList.addDragDropListener(new TouchInterceptor.OnDragDropListener() {
                @Override
                public void onDragging(TouchInterceptor view, boolean isFinished) {
                    mDrawerLayout.setDrawerLockMode(isFinished ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            });
        }
        return this;
    }

    /**
     * Points the shared account selector at the given bar. It gets the app name as title,
     * drop-down styling, a click that toggles the account list, and the current account as
     * subtitle.
     */
    protected void bindAccountSelector(int containingBarId) {
        mAccountSelector.onBindTo(activity(), mContentView, containingBarId);
        TitleScope scope = accountSelector().binder();
        scope.title().set(Rx.about().appName());
        scope.isDropDown().set(true);
        scope.onClick().set(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountSelectorClick();
            }
        });
        updateAccountTitle(scope);
    }

    /**
     * Subtitle is "-" when there is no account. Otherwise it is the account name, followed by the
     * formatted login in parentheses when a login is set, e.g. "Home (<formatted login>)".
     */
    protected void updateAccountTitle(TitleScope scope) {
        String accountTitle = "-";
        AccountEntity account = orm().account();
        if (account != null) {
            accountTitle = account.name().get();
            if (!account.login().isNull())
                accountTitle += String.format(" (%s)", AccountEntity.AccountService.formatLogin(account.login().get()));
        }
        scope.subtitle().set(accountTitle);
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    protected void onAccountSelectorClick() {
        navigationController().toggleShowAccounts();
    }

    /**
     * Created at field initialisation, so it already exists when bindAccountSelector runs; one
     * instance serves both header bars.
     */
    TitleController mAccountSelector = new TitleController();
    public TitleController accountSelector() {
        return mAccountSelector;
    }

    /**
     * Screens whose width converts to at least 640 dp keep the drawer locked open: a width of 640
     * dp locks it, 639 dp does not.
     */
    protected boolean isLockNavigationDrawer() {
        return UIHelper.pxToDp(UIHelper.getScreenWidth()) >= 640;
    }

    /**
     * Returns early when the layout has no action-bar placeholder. Otherwise the regular, open and
     * locked bars all get the same pixel height, taken from the small or normal dimension
     * depending on screen height.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (binder().ctrl(R.id.ActionBarPlaceholder).view() == null)
            return;
        boolean isSmallBar = UIHelperMG.isScreenHasSmallHeight();
        int dimenId = isSmallBar ? R.dimen.actionbarHeightSmall : R.dimen.actionbarHeight;
        int px = (int) ThisApp.context().getResources().getDimension(dimenId);

        ViewGroup actionBar = (ViewGroup) binder().ctrl(R.id.ActionBarPlaceholder).view();
        UIHelper.setViewHeight(actionBar, px);

        ViewGroup actionBarOpen = (ViewGroup) binder().ctrl(R.id.OpenActionBar).view();
        UIHelper.setViewHeight(actionBarOpen, px);

        ViewGroup actionBarLocked = (ViewGroup) binder().ctrl(R.id.LockedNavigationDrawerHeader).view();
        UIHelper.setViewHeight(actionBarLocked, px);
    }

    protected void onNavigationDrawerOpened(boolean isOpen) {
        // Swaps the regular and open action bars, clearing animations so a fade in progress does
        // not override the final visibility. The account subtitle is refreshed on every open and
        // close.
        binder().ctrl(R.id.ActionBarPlaceholder).show(!isOpen).clearAnimation();
        binder().ctrl(R.id.OpenActionBar).show(isOpen).clearAnimation();
        updateAccountTitle(accountSelector().binder());
    }

    protected void onNavigationSlide(float slideOffset) {
        // Below API 13 no fade happens; the bars still swap through onDrawerOpened and
        // onDrawerClosed.
        if(!GenericUtils.isCompatibleWithApi(13))
            return;
        // An offset of exactly 0 or 1 means fully closed or fully open, so the bars are swapped
        // outright. Example: offset 0.6 gives the regular bar getAlpha(0.4) = 0.3 and the open bar
        // getAlpha(0.6) = 0.7.
        if (slideOffset != 0 && slideOffset != 1)
        {
            binder().ctrl(R.id.ActionBarPlaceholder).setAlpha(getAlpha(1.f - slideOffset));
            binder().ctrl(R.id.OpenActionBar).setAlpha(getAlpha(slideOffset));
        } else {
            onNavigationDrawerOpened(slideOffset == 1);
        }
    }

    /**
     * Opening or closing the right drawer resets the double-back state, so the next back press
     * starts over.
     */
    protected void onActionMenuOpened(boolean isOpen) {
        mBackTappedOnce = false;
    }

    /**
     * Alpha is 0 below 0.25, 1 above 0.75, and linear with slope 2 in between. For example 0.5
     * maps to 0.5, and 0.75 maps to 1 as well, so there is no jump.
     */
    protected float getAlpha(float offset) {
        return offset < 0.25 ? 0 : (offset > 0.75 ? 1 : (offset - 0.25f) * 2);
    }

    /**
     * Does nothing without drawers, or when the drawer is locked open and already visible.
     * Otherwise the open is posted on the app handler 100 ms later rather than done at once.
     */
    public void openNavigationDrawer() {
        if (!isDrawerSupported())
            return;
        if (isLockNavigationDrawer())
            return;
        ThisApp.handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        }, 100);
    }

    /**
     * Title click when no back button is shown: opens the navigation drawer.
     */
    final View.OnClickListener onDrawerButtonClickWithoutBackButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openNavigationDrawer();

        }
    };

    /**
     * Title click when a back button is shown: delegates to an activity implementing
     * OnBackButtonClick, otherwise finishes the activity.
     */
    final View.OnClickListener onDrawerButtonClickWithBackButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activity() instanceof OnBackButtonClick)
                ((OnBackButtonClick) activity()).onBackClick(v);
            else
                activity().finish();
        }
    };

    /**
     * Returns true only when the activity handles the long click, so otherwise it stays unhandled.
     */
    final View.OnLongClickListener onDrawerButtonLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (activity() instanceof OnDrawerButtonLongClick) {
                ((OnDrawerButtonLongClick) activity()).onDrawerButtonLongClick(v);
                return true;
            }
            return false;
        }
    };


    /**
     * The drawer indicator shows only when there is no back button and the drawer is not locked.
     * In locked mode without a back button the title gets no click listener, since the drawer is
     * already on screen.
     */
    public void showBackButton(boolean visibleBack) {
        titleController().binder().isBackButton().set(visibleBack);
        titleController().binder().isDrawerIndicator().set(!visibleBack && !isLockNavigationDrawer());

        View.OnClickListener listener =  visibleBack ? onDrawerButtonClickWithBackButton  : ( isLockNavigationDrawer() ? null : onDrawerButtonClickWithoutBackButton );
        titleController().binder().onClick().set(listener);
        titleController().binder().onLongClick().set(onDrawerButtonLongClick);

    }

    public void showOverflow(boolean visible) {
        // Resolved through a scope of the whole activity rather than the content binder.
        Scope.Control overflow = new Scope.ScopeOfActivity(activity()).ctrl(R.id.ButtonOverflow);
        overflow.show(visible);
    }

    /**
     * mDrawerLayout is assigned only in bindDrawers, which runs only in drawer mode. In other
     * layouts it stays null and the open-state checks below return false.
     */
    protected boolean isDrawerSupported() {
        return mDrawerLayout != null;
    }

    public boolean isAnyDrawerOpen() {
        return isDrawerSupported() && (isRightDrawerOpen() || isLeftDrawerOpen());
    }

    public boolean isLeftDrawerOpen() {
        return !isDrawerSupported() ? false : mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    public boolean isRightDrawerOpen() {
        return !isDrawerSupported() ? false : mDrawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    public void closeDrawers() {
        MightyLog.g("ContentController: Close drawers");
        mDrawerLayout.closeDrawers();
    }

    /**
     * Without drawers, a popup menu is built and shown, filled first with the controller's own
     * items and then the standard commands. With drawers, the right drawer is opened on a later
     * handler turn.
     */
    public void onOverflowMenuClick(View view) {
        if (!isDrawerSupported()) {
            MightyMenuWithIcons menu = new MightyMenuWithIcons(activity(), R.string.title_actions);
            mOverflowMenuController.onPrepareOverflowMenu(menu);
            mOverflowMenuController.populateStandardCommands(menu);
            menu.show();
        } else {
            ThisApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            });
        }
    }

    protected void populateLeftDrawer() {
        if (isDrawerSupported()) {
            mNavigationController.populate();
        }
    }

    /**
     * Fills the right drawer from a new menu; the same adapter supplies the list rows and the
     * items that clicks are looked up in by position.
     */
    protected void populateRightDrawer() {
        if (isDrawerSupported()) {
            TaltaLioMenu menu = new TaltaLioMenu(activity(), R.string.title_actions);
            mOverflowMenuController.populateOverflowMenu(menu);
            MightyMenuAdapter adapter = menu.adapter();
            mRightDrawer.setAdapter(adapter);
            mRightDrawer.setOnItemClickListener(getDrawerItemClickListener(adapter.items()));
        }

    }

    /**
     * The list position is used directly as the item index. Null items and items without an action
     * are ignored.
     */
    protected AdapterView.OnItemClickListener getDrawerItemClickListener(final MightyMenuItems menuItems) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MightyMenuItems.MenuItem item = menuItems.get(position);
                if (item == null || item.action() == null)
                    return;
                item.action().run();
            }
        };
    }

    /**
     * Always returns true, marking the click as handled so the group's default expand or collapse
     * does not run, even for items without an action.
     */
    protected ExpandableListView.OnGroupClickListener getDrawerGroupClickListener(final MightyMenuItems menuItems) {
        return new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MightyMenuItems.MenuItem item = menuItems.get(groupPosition);
                if (item == null || item.action() == null)
                    return true;
                item.action().run();
                return true;
            }
        };
    }

    protected ExpandableListView.OnChildClickListener getDrawerChildClickListener(final MightyMenuItems menuItems) {
        return new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child items come from the clicked group's submenu. Returning true marks the
                // click as handled, including when nothing runs.
                MightyMenuItems.MenuItem item = menuItems.get(groupPosition).submenu().get(childPosition);
                if (item == null || item.action() == null)
                    return true;

                item.action().run();
                return true;
            }
        };
    }

    /**
     * True when the intent carries the widget boolean extra or its action equals the shortcut
     * action; either one is enough.
     */
    protected boolean isActivityStartedFromWidget() {
        boolean result = false;
        Intent intent = activity().getIntent();
        boolean isWidgetInitiated = intent.getBooleanExtra("com.fentavik.grocery.isWidget", false);
        boolean isShortcutAction = TextUtils.equals(intent.getAction(), WidgetAction.SHORTCUT_ACTION);
        if (isWidgetInitiated || isShortcutAction)
            result = true;
        return result;
    }

    /**
     * Set when a back press was absorbed, either because the left drawer stayed open or because
     * the quit hint was shown. Reset by createContentView, populateDrawers and right-drawer open
     * or close.
     */
    boolean mBackTappedOnce;

    /**
     * Back priority: an open right drawer is closed; an open left drawer is closed on a first
     * press. On the root activity not launched from a widget, a first press shows a "tap again"
     * toast; anything else returns false so the activity handles it. The menu key opens the
     * overflow.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isRightDrawerOpen()) {
                closeDrawers();
                return true;
            }

            if (isLeftDrawerOpen() && ! mBackTappedOnce) {
                closeDrawers();
                // If the left drawer still reports open right after closeDrawers, the flag is set
                // so the next back press skips this branch instead of being absorbed again.
                if (isLeftDrawerOpen())
                    mBackTappedOnce = true;
                return true;
            }

            boolean notFromWidget = !isActivityStartedFromWidget();
            if (isActivityRoot() && ! mBackTappedOnce && notFromWidget)
            {
                UIHelper.toast(R.string.msg_tap_back_again_to_quit, 0);
                mBackTappedOnce = true;
                // The reveal-on-start setting also decides whether this first back press opens the
                // navigation drawer.
                Boolean isUsersChoice = SettingsNew.isRevealDrawerOnStart().get();
                boolean isRevealDrawerOnBack = isUsersChoice;
                if (isRevealDrawerOnBack) {
                    openNavigationDrawer();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            onOverflowMenuClick(null);
            return true;
        }
        return false;
    }

    public boolean isActivityRoot() {
        // Root means this is the only activity on the app's own activity stack.
        return ThisApp.activityStack().size() == 1;
    }

    protected ListView rightDrawer() {
        return mRightDrawer;
    }

    /**
     * Resets the back state, then after 200 ms fills both drawers. If the user enabled
     * reveal-on-start and the home screen was just paused, it also opens the navigation drawer and
     * records that in mIsDrawerRevealedOnStart.
     */
    public void populateDrawers() {
        mBackTappedOnce = false;

        if (GenericUtils.isDebugBuild()) {
        }

        ThisApp.handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                populateLeftDrawer();
                populateRightDrawer();

                Boolean isUserEnabledReveal = SettingsNew.isRevealDrawerOnStart().get();
                boolean isOpenedFromHomeScreen = HomeActivity.isJustPausedHomeScreen();
                boolean shouldRevealDrawer = isUserEnabledReveal && isOpenedFromHomeScreen;
                if (shouldRevealDrawer) {
                    openNavigationDrawer();
                    mIsDrawerRevealedOnStart = true;
                }
            }
        }, 200);
    }

    /**
     * Set only when the delayed reveal in populateDrawers opens the drawer; nothing in this class
     * clears it.
     */
    public boolean mIsDrawerRevealedOnStart = false;

    BusyIndicatorController mBusyIndicator;
    public BusyIndicatorController busyIndicator() {
        return mBusyIndicator;
    }

    /**
     * Tracks pending promises by their cleanup runnables; the indicator is visible while the set
     * is non-empty. Example: two notifyBusy calls show it, it stays shown after the first promise
     * completes, and it hides after the second.
     */
    public static class BusyIndicatorController {
        Set<Runnable> mWaitingForCompletion = new HashSet<Runnable>();

        final Scope.Control mIndicator;
        public BusyIndicatorController(Scope.Control ctrl) {
            mIndicator = ctrl;
            updateUI();
        }

        public void notifyBusy(Promise<?> promise) {
            Runnable cleanup = new Runnable() {
                @Override
                public void run() {
                    // "this" is the cleanup runnable itself, the same instance that is added to
                    // the set below.
                    mWaitingForCompletion.remove(this);
                    updateUI();
                }
            };
            // Completion of the promise runs the cleanup, which removes this runnable and
            // refreshes the visibility.
            promise.thenWeak(cleanup);
            mWaitingForCompletion.add(cleanup);
            updateUI();
        }

        /**
         * A null control is allowed: pending promises are still tracked, but nothing is shown.
         */
        public void updateUI() {
            if (mIndicator != null)
                mIndicator.show(mWaitingForCompletion.size() > 0);
        }
    }
}
