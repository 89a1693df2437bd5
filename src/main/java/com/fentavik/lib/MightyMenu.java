/*
 * Builds a list of titled menu items with optional actions and shows them as an AlertDialog, or
 * hands them to list and tree adapters. Items are added first. show posts the dialog build to the
 * app handler, which skips an empty menu, can run a lone item directly, and attaches optional
 * positive and negative buttons. An activity implementing OnShowMenuListener is notified before
 * showing and on dismissal. Item clicks run the action and report it to analytics under the menu
 * title.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fentavik.lib.ui.MightyMenuAdapter;
import com.fentavik.lib.ui.MightyMenuTreeAdapter;

import java.util.ArrayList;
import java.util.List;

public class MightyMenu
{
    protected MightyMenuItems mMenuItems = new MightyMenuItems();
    protected MightyMenuAdapter mAdapter;
    private String _title;
    private String _positiveButtonTitle = null;
    private Runnable _positiveButtonAction = null;
    private String _negativeButtonTitle = null;
    private Runnable _negativeButtonAction = null;
    protected Activity _activity;
    private boolean _isExecuteIfHasOnlyOneOption = false;
    /**
     * Index of the item marked current, or -1 when none was marked.
     */
    protected int _currentIndex = -1;

    public MightyMenu(Activity activity, String title)
    {
        _activity = activity;
        _title = title;
    }

    /**
     * No activity is attached here; the title resource goes through the (Activity, int)
     * constructor and Rx.string.
     */
    public MightyMenu(int title)
    {
        this(null, title);
    }

    public MightyMenu(Activity activity, int titleResId)
    {
        this (activity, Rx.string(titleResId));
    }

    public Activity activity()
    {
        return _activity;
    }

    public int size()
    {
        return mMenuItems.size();
    }

    public MightyMenuItems items()
    {
        return mMenuItems;
    }

    public MightyMenuItems.MenuItem add(int title)
    {
        return mMenuItems.add(title);
    }

    public MightyMenuItems.MenuItem add(String title)
    {
        return mMenuItems.add(title);
    }

    /**
     * Returns the new item's index, or -1 when the title is null and nothing is added. actionResId
     * is stored as the analytics id reported when the item is clicked.
     */
    public int addItem(String title, final int actionResId, final Runnable action)
    {
        if (title == null)
        {
            return -1;
        }

        add(title).action(action).analytics(actionResId);

        return this.size() - 1;
    }

    public void addItem(final int titleResId, final Runnable action)
    {
        // getString prefers the activity's resources and falls back to Rx.string when there is no
        // activity.
        addItem(getString(titleResId), titleResId, action);
    }

    protected void addPositiveButton (String title, Runnable action)
    {
        _positiveButtonTitle = title;
        _positiveButtonAction = action;
    }

    public void addNegativeButton(String title, Runnable action)
    {
        _negativeButtonTitle = title;
        _negativeButtonAction = action;
    }

    public void addCancel()
    {
        addNegativeButton(Rx.r().title_cancel(), null);
    }

    public void addClose()
    {
        addNegativeButton(Rx.r().title_close(), null);
    }

    public void onBeforeShow()
    {
        MightyLog.i("UI Show menu: " + _title);
        if (activity() instanceof OnShowMenuListener)
        {
            ((OnShowMenuListener) activity()).onShowMenu(this);
        }
    }

    public void onDismissed()
    {
        MightyLog.i("UI Dismiss menu: " + _title);
        if (activity() instanceof OnShowMenuListener)
        {
            ((OnShowMenuListener) activity()).onDismissMenu(this);
        }
    }

    public void show()
    {
        // Marks the adapter as a popup before posting. show() passes 0, so an empty menu shows no
        // message.
        adapter().setIsPopup(true);
        show(0);
    }

    public void show(final int nullMessageResId)
    {
        // The dialog is built later on the app handler, from the items present when the runnable
        // runs rather than when show is called.
        ThisApp.handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                _show (nullMessageResId);
            }
        });
    }

    private void _show(int nullMessageResId)
    {
        if (size() <= 0)
        {
            // The empty-menu message appears only for a positive resource id, and it is titled
            // with the app name.
            if (nullMessageResId > 0)
            {
                UIHelper.showMessage(activity(), Rx.string(nullMessageResId), Rx.about().appName(), null);
            }
            return;
        }

        // With the flag set, a single item that has an action runs directly and no dialog appears.
        // A single item without an action still gets a dialog.
        if (this._isExecuteIfHasOnlyOneOption && size() == 1)
        {
            if (size() == 1)
            {
                MightyMenuItems.MenuItem item = mMenuItems.get(0);
                Runnable action = item.action();
                if (action != null)
                {
                    action.run();
                    return;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(_title);
        setItems(builder);
        if (hasPositiveButton())
        {
            builder.setPositiveButton(_positiveButtonTitle, new MightyMenuButtonClickListener(_positiveButtonAction));
        }
        if (hasNegativeButton())
        {
            builder.setNegativeButton(_negativeButtonTitle, new MightyMenuButtonClickListener(_negativeButtonAction));
        }

        // Listeners are told before the dialog is created; the dismiss listener pairs this with
        // onDismissed.
        onBeforeShow();
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onDismissed();
            }
        });

        // A finishing activity gets no dialog, yet onBeforeShow has already run and the analytics
        // event below is still sent.
        if (!activity().isFinishing())
        {
            alert.show();
        }

        Analytics.trackAction("Mighty Menu", _title);
    }

    protected CharSequence[] getItemListing()
    {
        List<String> items = new ArrayList<String>();
        for (MightyMenuItems.MenuItem item: mMenuItems)
        {
            items.add(item.title());
        }
        return items.toArray (new CharSequence[] {});
    }

    protected DialogInterface.OnClickListener getListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // An index outside the item list is ignored, but the dismiss rule below still
                // applies.
                if (item >= 0 && item < mMenuItems.size())
                {
                    MightyMenuItems.MenuItem menuItem = mMenuItems.get(item);
                    Runnable action = menuItem.action();
                    if (action != null)
                    {
                        action.run();

                        // @Analytics
                        int resid = menuItem.analytics();
                        // Without an analytics resource the index is reported: clicking item 2 of
                        // menu "Sort" tracks "Sort > 2". Otherwise the resource's English string
                        // is used.
                        String itemTitle = String.valueOf(item);
                        if (resid != 0)
                        {
                            itemTitle = Rx.stringEn(resid);
                        }
                        Analytics.trackAction("Mighty Menu", _title + " > " + itemTitle);
                    }
                }
                // With a positive button, an item click leaves the dialog open; without one, the
                // dialog closes at once.
                if (!hasPositiveButton())
                {
                    dialog.dismiss();
                }
            }
        };
    }

    protected boolean hasPositiveButton()
    {
        return _positiveButtonTitle != null;
    }

    protected boolean hasNegativeButton()
    {
        return _negativeButtonTitle != null;
    }

    protected void setItems (AlertDialog.Builder builder)
    {
        CharSequence[] itemListing = getItemListing();
        builder.setItems(itemListing, getListener());
    }

    public void setExecuteIfHasOnlyOneOption(boolean value)
    {
        _isExecuteIfHasOnlyOneOption = value;
    }

    protected String getString(int resId)
    {
        return _activity != null ? _activity.getString(resId) : Rx.string(resId);
    }

    public int addItem(int titleResId, boolean isCurrent, final Runnable action)
    {
        return addItem(Rx.string(titleResId), isCurrent, action);
    }

    public int addItem(String title, boolean isCurrent, final Runnable action)
    {
        // Items added this way have analytics id 0, so their clicks report the item index.
        int result = addItem(title, 0, action);
        if (isCurrent)
        {
            // The item just added becomes current. A null title adds nothing but still sets the
            // index to the last existing item, or -1 if there are none.
            _currentIndex = size() - 1;
        }
        return result;
    }

    public int currentIndex()
    {
        return _currentIndex;
    }

    public void setCurrentIndex(int value)
    {
        _currentIndex = value;
    }

    public final MightyMenuAdapter adapter()
    {
        // Created once through onCreateAdapter, which subclasses can override; later calls reuse
        // it.
        if (mAdapter == null)
        {
            mAdapter = onCreateAdapter();
        }

        return mAdapter;
    }

    protected MightyMenuAdapter onCreateAdapter()
    {
        return new MightyMenuAdapter(mMenuItems);
    }

    /**
     * Unlike adapter(), this builds a new tree adapter on every call.
     */
    public MightyMenuTreeAdapter treeAdapter()
    {
        MightyMenuTreeAdapter adapter = new MightyMenuTreeAdapter(mMenuItems);
        return adapter;
    }

    /**
     * A button click always dismisses the dialog and calls onDismissed directly, in addition to
     * the dialog's own dismiss listener.
     */
    class MightyMenuButtonClickListener implements DialogInterface.OnClickListener
    {
        private Runnable _action;

        public MightyMenuButtonClickListener(Runnable action)
        {
            _action = action;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (_action != null)
            {
                _action.run();
            }
            dialog.dismiss();
            onDismissed();
        }
    }

    public interface OnShowMenuListener
    {
        void onShowMenu(MightyMenu menu);
        void onDismissMenu(MightyMenu menu);
    }
}
