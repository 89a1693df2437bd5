/*
 * Tracks which list type is selected and shows its name in the activity's title text view. The
 * selected id is kept both per instance and in a static field shared by every instance, and that
 * static field is seeded from the saved default list type when a manager is built. currentId()
 * reconciles the two copies, while setCurrentId() writes both and saves the type's code back to
 * settings. Selection comes either from a popup over all list types or from a single-choice menu
 * built from resource arrays. The title is redrawn on resume and after each selection.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.widget.TextView;

import com.taltalio.lib.ActivityStateListeners;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.ThisApp;

public class ListOfListsTitleManager extends AbsTitleManager implements ActivityStateListeners.OnActivityStateListener
{
  /**
   * Shared by every instance so a newly created manager starts on the last chosen type; any
   * non-positive value means it has not been loaded yet.
   */
  protected static long _globalCurrentId = -1;
  protected long _currentListTypeId = -1;
  
  public ListOfListsTitleManager(Activity activity,
      OnSelectorChangedListener listener)
  {
    super(activity, listener);  
    if (_activity instanceof ActivityStateListeners.OnActivityStateProvider)
      ((ActivityStateListeners.OnActivityStateProvider) _activity).registerStateListener(this);
    // Only a construction that finds the shared id still non-positive reads settings; later
    // instances reuse the shared value.
    if (ListOfListsTitleManager._globalCurrentId <= 0)
    {
      String defaultListType = SettingsWrapper.getDefaultListType();
      ListOfListsTitleManager._globalCurrentId = ListTypeModel.getIdByCode(defaultListType);
    }
  }

  public long currentId()
  {
    // An instance that has never chosen adopts the shared id; one that has chosen republishes its
    // own, so the last instance asked overwrites the shared value.
    if (_currentListTypeId <= 0)
    {
      _currentListTypeId = _globalCurrentId;
    } else
    {
      _globalCurrentId = _currentListTypeId;
    } 
    return _currentListTypeId;
  }
  
  protected void setCurrentId(long id)
  {
    _currentListTypeId = id;
    _globalCurrentId = id;
    // The code, not the numeric id, is what gets persisted, so it is the same key the constructor
    // reads back through getIdByCode.
    String newListType = ListTypeModel.getCodeById(id);
    SettingsWrapper.setDefaultListType(newListType);
  }

  public void onResume()
  {
    onUpdateTitle();
  }

  public void onPause()
  {
  }

  public void onStart()
  {
  }

  public void onStop()
  {
  }

  protected SingleChoicePopup createPopup()
  {
    return new SingleChoicePopup(_activity,
        ListTypeModel.openAll(), "_id",
        _activity.getString(R.string.title_select_list_type),
        "name");
  }
  
  protected MightyMenu createSelectionMenu()
  {
    MightyMenu.MightySingleChoiceMenu menu = new MightyMenu.MightySingleChoiceMenu(activity(), R.string.title_select_list_type);
    final String[] codes = ThisApp.context().getResources().getStringArray(R.array.listtypes);
    String[] names = ThisApp.context().getResources().getStringArray(R.array.listtype_names);
    // Bounded by the shorter array so a length mismatch between the two resources cannot index
    // past either. Item i is checked when currentId() equals i + 1; for example, id 2 checks the
    // second entry.
    for (int i = 0; i < Math.min(codes.length, names.length); ++i)
    {
      String code = codes[i];
      if (ListTypeModel.isSupported(code))
      {
        // Copied to a final local so the anonymous Runnable can capture it; on click the id is
        // looked up from the code and passed on as a string.
        final int idx = i;
        menu.addItem(names[i], currentId() == idx + 1, new Runnable() 
        { 
          @Override
          public void run()
          {
            long id = ListTypeModel.getIdByCode(codes[idx]);
            onSelectorChanged(String.valueOf(id));
          }
        });
      }
    }
    return menu;
  }
  
  protected String getCurrentSelection()
  {
    return String.valueOf(currentId());
  }

  public String getCurrentType()
  {
    long id = currentId();
    String code = ListTypeModel.getCodeById(id);
    return code;
  }

  public void setCurrentSelection(String newType)
  {
    setCurrentId(ListTypeModel.getIdByCode(newType));
    onUpdateTitle();
  }

  public void onUpdateTitle()
  {
    TextView view = (TextView) _activity.findViewById(_textViewId);
    // If the layout has no view with this id, the title update is skipped.
    if (view != null)
      view.setText(ListTypeModel.getNameById(currentId()));
  }
}
