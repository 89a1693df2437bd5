/*
 * Shows the selected pantry's name, filled into a resource template, in the activity's subtitle
 * view and lets the user pick another pantry. The selected id lives only in this instance:
 * setCurrentSelection stores a new id and redraws, and onResume redraws when the activity comes
 * back. The popup lists rows from the model's "pantry" query keyed by _id. A long click opens the
 * list-of-lists screen instead.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taltalio.lib.ActivityStateListeners;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.PantryListModel;

public class ListOfPantriesTitleManager extends AbsTitleManager implements ActivityStateListeners.OnActivityStateListener
{
  /**
   * Starts on the system pantry so a title can be drawn before any selection is made.
   */
  protected long _currentId = PantryListModel.systemPantryListId();
  protected PantryListModel _model = new PantryListModel();

  public ListOfPantriesTitleManager(Activity activity,
      OnSelectorChangedListener listener)
  {
    super(activity, listener, 
      R.id.Subtitle, 
      R.id.SubtitleSelectorText, 
      R.id.SubtitleSelectorImage);
    if (_activity instanceof ActivityStateListeners.OnActivityStateProvider)
      ((ActivityStateListeners.OnActivityStateProvider) _activity).registerStateListener(this);
  }

  protected SingleChoicePopup createPopup()
  {
    return new SingleChoicePopup(_activity,
        _model.openAll("pantry"), "_id",
        _activity.getString(R.string.msg_select_pantry),
        "name");
  }

  public long getCurrentId()
  {
    return _currentId;
  }

  protected String getCurrentSelection()
  {
    return String.valueOf(_currentId);
  }

  public void setCurrentSelection(long newId)
  {
    _currentId = newId;
    onUpdateTitle();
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

  public void onUpdateTitle()
  {
    TextView view = (TextView) _activity.findViewById(_textViewId);
    if (view != null)
    {
      Resources res = DatabaseHelper.getContext().getResources();
      // An id with no matching row yields the empty default, so the title becomes the template
      // with a blank name.
      String name = _model.queryField(_model.getUri(_currentId),
        "name", "");
      CharSequence format = res.getText(R.string.title_pantry_format);
      // TextUtils.replace returns a CharSequence, so styling in the resource text survives the
      // substitution of the literal "%s".
      CharSequence title = 
        TextUtils.replace(format, new String[] { "%s" },
          new String[] { name });
      view.setText(title);
    }
  }
  
  @Override 
  public boolean onLongClick(View v)
  {
    TaltaLioCommands.startActivityForListOfLists(_activity);
    // Returning true consumes the long click so no further handling follows it.
    return true;
  }
}
