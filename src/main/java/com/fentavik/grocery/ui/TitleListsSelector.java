/*
 * Chooses which lists to load. Flags on the instance are combined into a bit filter passed to the
 * list service, while the customized subclass asks the aisle service for lists with customized
 * aisles and ignores the flags.
 */
package com.fentavik.grocery.ui;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Promise;
import com.renvatro.main.EntityList;

public class TitleListsSelector implements ModelFields.ListModelFilters {
  public boolean _showAllLists = false;
  public boolean _showFavorites = false;
  public boolean _showPantry = false;
  public boolean _showTodo = false;

  public static class CustomizedListsSelector extends TitleListsSelector {
    @Override
    public Promise<EntityList<ListEntity>> open() {
      return orm().aisleService().selectListsWithCustomizedAisles();
    }
  }

  MightyORM orm() {return TaltaLioApp.orm();}

  /**
   * Bit 1 is always set, so with all lists and pantry enabled the filter is 1|2|8 = 11.
   */
  public Promise<EntityList<ListEntity>> open() {
    // Bit flags: 1 active shopping lists, 2 all lists, 4 favorites, 8 pantry, 16 to-do
    int filter = 1;
    if (_showAllLists) filter |= 2;
    if (_showFavorites) filter |= 4;
    if (_showPantry) filter |= 8;
    if (_showTodo) filter |= 16;
    return orm().listService().selectListsWithFilter(filter);
  }
}
