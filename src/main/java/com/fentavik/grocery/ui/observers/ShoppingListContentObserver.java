/*
 * Refreshes the shopping-list screen from the activity's state. onUpdateUI, reached through the
 * base class's updateUI, sets the checkout status bar first, then the tabs and header, then the
 * edit-mode button background and the sidebar. Last, it hides the title when the edit toolbar
 * leaves too little width. The binder is a Scope over the whole activity. The adapter's edit mode
 * drives both the button background and the title decision.
 */
package com.fentavik.grocery.ui.observers;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.ShoppingListActivityBase;
import com.fentavik.grocery.db.MightyEntityListAdapter;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.ui.Scope;

public class ShoppingListContentObserver extends ContentObserver<ShoppingListActivityBase> {
    public ShoppingListContentObserver(ShoppingListActivityBase activity) {
        super(activity, new Scope.ScopeOfActivity(activity));
    }

    public MightyEntityListAdapter adapter() {
        return activity().adapter();
    }

    @Override
    protected void onUpdateUI() {
        updateStatusBar();

        updateUIForFullScreen();

        int resId = R.attr.listToolButtonBackground;
        if (adapter().isEditMode()) {
            resId = R.attr.listToolButtonBackground2;
        }
        binder().ctrl(R.id.ButtonEditModeTop).setImageBackground(resId);
        final boolean showEditToolbar = adapter().isEditMode();
        activity().sidebarManager().updateUI(showEditToolbar);

        {
            int titleMinWidth = UIHelper.dpToPixels(200);
            int buttonWidth = UIHelper.dpToPixels(50);
            int screenWidth = UIHelper.getScreenWidth();

            // In edit mode six tool buttons share the bar with the title
            boolean hideTitle = false;
            if (showEditToolbar) {
                // Example at density 1: a 360-pixel screen minus six 50-pixel buttons leaves 60,
                // below the 200 minimum, so the title is hidden; a 600-pixel screen leaves 300 and
                // keeps it.
                int spaceAvailableForTitle = screenWidth - buttonWidth * 6;
                if (spaceAvailableForTitle < titleMinWidth) {
                    hideTitle = true;
                }
            }

            UIHelper.showView(activity(), R.id.ViewTitle, !hideTitle);
        }
    }

    protected void updateStatusBar() {
        boolean addMode = activity().isAddMode();
        boolean showToolbar = activity().isShowCheckoutToolbar();
        ShoppingList.ListStats stats = activity().listing().formatStats();

        boolean showStatusBar = false;
        // The bar shows only when the checkout toolbar is enabled, add mode is off, stats exist
        // and at least one of the two lines has text; the null check on stats protects the reads
        // below.
        if (showToolbar && !addMode && stats != null && (!TextUtils.isEmpty(stats.line1) || !TextUtils.isEmpty(stats.line2))) {
            showStatusBar = true;
        }

        Scope.Control statusbar = binder().ctrl(R.id.StatusBar);
        statusbar.visible().set(showStatusBar);
        if (showStatusBar) {
            // The two lines are bound through the status bar's own scope, so their ids resolve
            // inside that bar.
            Scope binder = statusbar.scope();
            binder.ctrl(R.id.CheckoutLine1).bind(stats.line1);
            binder.ctrl(R.id.CheckoutLine2).bind(stats.line2);
        }
    }

    private boolean _fullScreen = false;

    protected void updateUIForFullScreen() {
        boolean hideElements = _fullScreen;

        binder().ctrl(R.id.Tabs).show(!hideElements);
        binder().ctrl(R.id.Header).show(!hideElements);
    }

    public void registerShakeListener() {
    }


    public boolean isFullScreen() {
        return false;
    }

}
