/*
 * Builds an overflow menu for an activity. populateOverflowMenu first lets a subclass fill the
 * menu through onPrepareOverflowMenu. Only when that leaves the menu empty does it add the
 * standard undo, settings and help commands. Each command's Runnable forwards to a public click
 * handler, which undoes through the shared MightyORM or opens a screen from the stored activity.
 */
package com.fentavik.grocery.drawers;

import android.app.Activity;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.MightyMenu;

public class OverflowMenuController {
    protected Activity mActivity;
    protected MightyORM mOrm;

    public OverflowMenuController(Activity activity_, MightyORM orm_) {
        mActivity = activity_;
        mOrm = orm_;
    }

    protected Activity activity() {
        return mActivity;
    }

    protected MightyORM orm() {
        return mOrm;
    }

    protected void populateStandardCommands(MightyMenu menu) {
        menu.add(R.string.command_undo).icon(R.attr.menuActionUndo).action(new Runnable() {
            @Override
            public void run() {
                // Handlers ignore their View argument, so the menu passes null.
                onUndoClick(null);
            }
        });
        menu.add(R.string.title_settings).icon(R.attr.menuActionSettings).action(new Runnable() {
            @Override
            public void run() {
                onSettingsClick(null);
            }
        });
        menu.add(R.string.title_help).icon(R.attr.menuActionHelp).action(new Runnable() {
            @Override
            public void run() {
                onHelpClick(null);
            }
        });
    }

    protected void populateOverflowMenu(TaltaLioMenu menu) {
        onPrepareOverflowMenu(menu);
        // The standard commands are only a fallback: a single item added by the hook suppresses
        // all three.
        if (menu.items().size() <= 0) populateStandardCommands(menu);
    }

    /**
     * Empty by default; subclasses override it to supply their own items.
     */
    protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
    }

    public void onUndoClick(View v) {
        orm().undo();
    }

    public void onSettingsClick(View v) {
        TaltaLioApp.transitionFrom(activity()).toSettings();
    }

    public void onHelpClick(View v) {
        TaltaLioApp.transitionFrom(activity()).toHelpInContext();
    }
}
