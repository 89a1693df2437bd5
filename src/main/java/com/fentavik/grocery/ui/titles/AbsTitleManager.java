/*
 * Drives a title area made of a title text, a formatted subtitle and a drop-down icon. The setters
 * for id, title and subtitle store the value and redraw at once via onUpdateUI, which also runs on
 * resume when the activity provides state listeners. The constructor takes the initial title from
 * the activity and wires clicks on the title view. A click opens the subclass's drop-down menu
 * only while mIsDropDown is true, and a menu built by createMenuFromDataset feeds the chosen entry
 * back into setCurrentId.
 */
package com.fentavik.grocery.ui.titles;

import android.app.Activity;
import android.view.View;

import com.taltalio.lib.ActivityStateListeners;
import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightySingleChoiceMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ui.Scope;
import com.renvatro.main.EntityList;

public abstract class AbsTitleManager<F extends Activity> implements View.OnClickListener, View.OnLongClickListener, ActivityStateListeners.OnActivityStateListener {
    /**
     * -1 marks that no id was passed; ShoppingTitleManager.currentId falls back to the stored
     * current list id in that case.
     */
    protected long mCurrentId = -1;

    protected String mTitle;
    protected String mSubtitle;
    protected boolean mIsDropDown;

    public AbsTitleManager(F fragment, Activity activity) {
        this(fragment, activity, -1);
    }

    /**
     * initializeUI runs inside this constructor, so it executes before subclass field initializers
     * and constructor bodies; ShoppingTitleManager's _listsSelector is still null at that point.
     */
    public AbsTitleManager(F fragment, Activity activity, int currentId) {
        mFragment = fragment;
        mActivity = activity;
        mCurrentId = currentId;
        mTitle = activity().getTitle().toString();

        initializeUI();
    }

    protected F mFragment;

    protected F fragment() {
        return mFragment;
    }

    protected Activity mActivity;

    protected Activity activity() {
        return mActivity;
    }

    /**
     * A new ScopeOfActivity is built on every call rather than kept in a field.
     */
    protected Scope binder() {
        return new Scope.ScopeOfActivity(activity());
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    protected final boolean isDropDown() {
        return mIsDropDown;
    }

    protected final String title() {
        return mTitle;
    }

    protected final String subtitle() {
        return mSubtitle;
    }

    protected String formatTitle2() {
        return String.format(Rx.string(R.string.title_format_subtitle), subtitle());
    }

    public long currentId() {
        return mCurrentId;
    }

    public void setCurrentId(long newId) {
        this.mCurrentId = newId;
        onUpdateUI();
    }

    public void setTitle(String title) {
        mTitle = title;
        onUpdateUI();
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        onUpdateUI();
    }

    protected void initializeUI() {
        View titleView = binder().ctrl(R.id.ViewTitle).view();

        // Click listeners are always attached; onClick checks isDropDown() when the title is tapped,
        // so mIsDropDown may be set after the constructor runs.
        if (titleView != null) {
            titleView.setOnClickListener(this);
            titleView.setOnLongClickListener(this);
        }

        // Only activities implementing OnActivityStateProvider get this manager registered, and
        // only for them does onResume redraw the title.
        if (activity() instanceof ActivityStateListeners.OnActivityStateProvider) {
            ((ActivityStateListeners.OnActivityStateProvider) activity()).registerStateListener(this);
        }
    }

    public void onUpdateUI() {
        binder().ctrl(R.id.TitleDropDownIcon).show(isDropDown());

        binder().ctrl(R.id.TitleText1).setText(title());
        binder().ctrl(R.id.TitleText2).bind(formatTitle2());
    }

    public void onClick(View v) {
        // Taps do nothing unless drop-down is enabled, and the default createDropDownMenu returns
        // null, so nothing is shown.
        if (isDropDown()) {
            MightyMenu menu = createDropDownMenu();
            if (menu != null) {
                menu.show();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed, so Android still delivers the click on
        // release and onClick handles it.
        return false;
    }

    protected MightyMenu createDropDownMenu() {
        return null;
    }

    protected MightyMenu createMenuFromDataset(int titleResId, EntityList<ListEntity> dataset, long currentId) {
        MightySingleChoiceMenu menu = new MightySingleChoiceMenu(activity(), Rx.string(titleResId));
        // The choice goes through setCurrentId, so subclass overrides such as
        // ShoppingTitleManager's, which also stores the current list id, take part.
        TaltaLioMenu.populateMenuFromDataset(menu, dataset, currentId, new UIHelperMG.OnSelectorChanged() {
            @Override
            public void onSelectNewId(long id) {
                AbsTitleManager.this.setCurrentId(id);

            }
        });

        menu.addCancel();

        return menu;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        onUpdateUI();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }


}
