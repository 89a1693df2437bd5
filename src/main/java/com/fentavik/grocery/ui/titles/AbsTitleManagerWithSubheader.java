/*
 * Extends the shopping title with a subheader naming the current list, plus menus for choosing a
 * source list and a destination list. The constructor reads the current list name into the
 * subtitle. It also wires click and long-click on the subtitle wrapper to onSubtitleClick, which
 * opens the source menu. Tapping the title opens the destination chooser directly while the
 * subheader is shown; otherwise it offers a menu with both choices. Subclasses supply the source
 * dataset and two string resources, and may react to a destination choice in
 * onDestinationListIdSelected.
 */
package com.fentavik.grocery.ui.titles;

import android.text.TextUtils;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightySingleChoiceMenu;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.AbsListingActivity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.renvatro.main.EntityList;

public abstract class AbsTitleManagerWithSubheader extends ShoppingTitleManager {
    public AbsTitleManagerWithSubheader(AbsListingActivity activity) {
        super(activity);

        // The base constructors do not draw, so this subtitle first appears on the next onUpdateUI
        // call.
        mSubtitle = orm().listService().getCurrentListName();

        initialize();
    }

    private void initialize() {
        View view = activity().findViewById(R.id.SubtitleWrapper);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubtitleClick();
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onSubtitleClick();
                    return true;
                }
            });
        }
    }

    public boolean isShowSubheader() {
        return true;
    }

    @Override
    public void onUpdateUI() {
        super.onUpdateUI();
        String name = subtitle();

        CharSequence formatter = Rx.string(subtitleFormatResId());

        // Replaces the %s token directly instead of calling String.format; for example, a format
        // "From %s" with subtitle "Home" yields "From Home".
        CharSequence title = TextUtils.replace(formatter, new String[]{"%s"}, new String[]{name});

        binder().ctrl(R.id.SubtitleText).setText(title.toString());
        binder().ctrl(R.id.Subtitle).show(isShowSubheader());
    }

    @Override
    protected MightyMenu createDropDownMenu() {
        // With the subheader visible, its own click already opens the source menu, so the title
        // goes straight to the destination chooser and returns null, leaving the base onClick
        // nothing to show.
        if(isShowSubheader()) {
            onSelectDestinationList();
            return null;
        }
        else {
            MightyMenu menu = new MightyMenu(activity(), R.string.title_select_list);
            menu.addItem(selectSourceResId(), new Runnable() {
                @Override
                public void run() {
                    onSelectSourceList();
                }
            });
    
            menu.addItem(R.string.title_select_shopping_list, new Runnable() {
                @Override
                public void run() {
                    onSelectDestinationList();
                }
            });
            menu.addCancel();
    
            return menu;
        }
    }

    public void onSubtitleClick() {
        onSelectSourceList();
    }

    protected void onSelectSourceList() {
        EntityList<ListEntity> dataset = createSourceListDataSet();

        // The selection calls setCurrentId, which in ShoppingTitleManager also saves the id as the
        // current list.
        MightyMenu menu = createMenuFromDataset(selectSourceResId(), dataset, currentId());

        menu.addCancel();

        menu.show();
    }

    protected void onSelectDestinationList() {
        EntityList<ListEntity> dataset = _listsSelector.open().get();

        MightySingleChoiceMenu menu = new MightySingleChoiceMenu(activity(), Rx.string(R.string.title_select_shopping_list));

        // A destination choice updates the stored current list id, not mCurrentId, then redraws
        // and passes the new id to the subclass hook.
        TaltaLioMenu.populateMenuFromDataset(menu, dataset, orm().currentListId(), new UIHelperMG.OnSelectorChanged() {
            @Override
            public void onSelectNewId(long newId) {
                orm().setCurrentListId(newId);
                onUpdateUI();
                onDestinationListIdSelected(newId);
            }


        });

        menu.addCancel();

        menu.show();
    }

    protected abstract EntityList<ListEntity> createSourceListDataSet();

    protected abstract int subtitleFormatResId();

    protected abstract int selectSourceResId();
    
    protected void onDestinationListIdSelected(long currentListId) {
    }


}
