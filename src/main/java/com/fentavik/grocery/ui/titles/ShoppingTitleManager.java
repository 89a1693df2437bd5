/*
 * Title manager whose id is the shopping list. currentId falls back to the stored current list
 * when no id was given, and setCurrentId saves the new id as the current list before redrawing.
 * The drop-down copies the four show flags into the lists selector, opens its dataset and builds a
 * single-choice menu from it.
 */
package com.fentavik.grocery.ui.titles;

import android.widget.TextView;

import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.AbsListingActivity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.TitleListsSelector;
import com.fentavik.lib.MightyMenu;
import com.renvatro.main.EntityList;

@Deprecated
public class ShoppingTitleManager extends AbsTitleManager<AbsListingActivity> implements ModelFields.ListModelFilters {

    public boolean _showAllLists = false;
    public boolean _showFavorites = false;
    public boolean _showPantry = false;
    boolean _showTodo = false;

    protected TitleListsSelector _listsSelector = new TitleListsSelector();

    public void setTitleListsSelector(TitleListsSelector obj) {
        _listsSelector = obj;
    }

    public TitleListsSelector getCustomizedListsSelector() {
        return new TitleListsSelector.CustomizedListsSelector();
    }

    public ShoppingTitleManager(AbsListingActivity activity) {
        // The activity serves both as the generic F argument and, through activity(), as the
        // Android activity.
        super(activity, activity.activity());
        // This runs after the base constructor, so currentId already applies the -1 fallback to
        // the stored current list.
        mTitle = orm().listService().getListName(currentId());
    }

    @Override
    protected MightyMenu createDropDownMenu() {
        // The flags are copied each time the menu is built, so changes to the public fields take
        // effect on the next open.
        _listsSelector._showAllLists = _showAllLists;
        _listsSelector._showFavorites = _showFavorites;
        _listsSelector._showPantry = _showPantry;
        _listsSelector._showTodo = _showTodo;
        EntityList<ListEntity> dataset = _listsSelector.open().get();

        return createMenuFromDataset(R.string.title_select_shopping_list, dataset, currentId());
    }

    @Override
    public long currentId() {
        return mCurrentId == -1 ? orm().currentListId() : mCurrentId;
    }

    public void setCurrentId(long newId) {
        orm().setCurrentListId(newId);
        super.setCurrentId(newId);
    }

    public void onUpdateUI() {
        super.onUpdateUI();

        TextView text = (TextView) activity().findViewById(R.id.TitleText1);
        showTextInFullScreenMode();
    }

    public void showTextInFullScreenMode() {
    }


}
