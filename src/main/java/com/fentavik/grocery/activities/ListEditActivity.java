/*
 * Edit screen for a single list. Its click handlers open related screens (the shopping list,
 * aisles, favorites), edit the name and comments, toggle the list-specific favorites and
 * master-list flags, and choose a master list's sublists in a dialog. The photo manager is
 * registered as a state listener for the activity's lifetime. The overflow menu adds debug entries
 * on top of the base edit menu.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ShoppingListEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.DebugServiceUI;
import com.fentavik.lib.Rx;
import com.renvatro.main.EntityList;

import java.util.ArrayList;

public class ListEditActivity extends AbsEditActivity<ListEntity>
    implements ModelFields.ListModelFields
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerStateListener(_photoManager);
    }

    @Override
    protected void onDestroy() {
        // The photo manager is unregistered before super.onDestroy, which mirrors its registration
        // just after super.onCreate.
        unregisterStateListener(_photoManager);

        super.onDestroy();
    }

    @Override
    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            @Override public int getFragmentLayoutResId() { return R.layout.edit_list_fragment; };
        };
    }

    @Override
    protected OverflowMenuController createOverflowMenuProvider() {
        return new ListEntityOverflowMenuController(activity(), orm());
    }

    public void onOpenClick(View v) {
        TaltaLioApp.transitionFrom(activity()).toShoppingList(entity().getId());
    }

    public void onNameClick(View v) {
        // The first argument is the field's key and the second is the label resource shown by the
        // editor.
        onEditField("name", R.string.field_list_name);
    }

    public void onListSpecificFavoritesClick(View v) {
        entity().toggleListSpecificFavorites();
    }

    public void onMasterListClick(View v) {
        entity().toggleMasterList();
    }

    public void onConfigureAislesClick(View v) {
        long listId = entity().getId();
        TaltaLioApp.transitionFrom(activity()).toAisles().listId(listId);
    }

    public void onFavoritesClick(View v) {
        // Favorites is opened without a list id, so this list is first stored as the current list.
        orm().setCurrentListId(entity().getId());
        TaltaLioApp.transitionFrom(activity()).toFavorites();
    }

    public void onConfigureMasterListClick(View v) {
        // Builds three parallel arrays indexed by candidate position: labels, ids and initial
        // check states. For example, with three candidates where only the second has is_selected
        // equal to 1, the checks are {false, true, false}. Ticking row 2 then calls
        // addSublist(ids[2]).
        EntityList<ShoppingListEntity> children = entity().sublistCandidates();
        int childrenCount = children.size();

        ArrayList<CharSequence> items = new ArrayList<>(childrenCount);
        final long[] ids = new long[childrenCount];
        boolean[] selected = new boolean[childrenCount];
        int index = 0;

        for (ShoppingListEntity e: children) {
            items.add(e.getNameForUI());
            ids[index] = e.getId();
            selected[index] = e.getFieldLong("is_selected") == 1;
            ++index;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_select_sublists);
        builder.setMultiChoiceItems(items.toArray(new CharSequence[0]), selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Each tap changes the sublists at once. The dialog has no confirm or cancel step.
                if (isChecked) {
                    //Checked list becomes a sublist
                    entity().addSublist(ids[which]);
                } else {
                    //Unchecked list is removed from the sublists
                    entity().removeSublist(ids[which]);
                }
            }
        });

        // Close takes no listener, so it only dismisses the dialog. Changes already made stay.
        builder.setNegativeButton(Rx.r().title_close(), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onCommentsClick(View v) {
        onEditField("comments", R.string.field_comments);
    }

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();
    }

    @Override
    public String getHelpLinkText() {
        // This is the help topic key, not a full URL.
        return "manage-shopping-lists";
    }

    //OVERFLOW MENU

    public class ListEntityOverflowMenuController extends EditOverflowMenuController
    {
        public ListEntityOverflowMenuController(Activity activity, MightyORM orm) {
            super(activity, orm);
        }

        @Override
        protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
            // The base edit menu items are prepared first, and the debug list entries are added
            // after them.
            super.onPrepareOverflowMenu(menu);
            DebugServiceUI service = new DebugServiceUI(activity());
            service.populateEditListDebugMenu(menu);
        }
    }

}
