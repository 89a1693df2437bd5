/*
 * Displays the chosen recipe's name in the subtitle view through a resource template and offers a
 * popup of all recipes to change it. The id is held per instance and turned into a title by
 * querying the model's name field for that id. setCurrentSelection and onResume both redraw the
 * title. A long click opens the recipes screen and consumes the event.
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
import com.fentavik.grocery.models.RecipeModel;

public class ListOfRecipesTitleManager extends AbsTitleManager implements ActivityStateListeners.OnActivityStateListener
{
  /**
   * Starts at id 1 rather than a looked-up default, so the first title shows whichever recipe has
   * that id, or a blank name if none does.
   */
  protected long _currentId = 1;
  protected RecipeModel _model = new RecipeModel();

  public ListOfRecipesTitleManager(Activity activity,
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
        _model.openAll(), "_id",
        _activity.getString(R.string.msg_select_recipe),
        "name");
  }

  protected String getCurrentSelection()
  {
    return String.valueOf(_currentId);
  }
  
  public long getCurrentId()
  {
    return _currentId;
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
    // If the layout lacks the subtitle view, nothing is queried or drawn.
    if (view != null)
    {
      Resources res = DatabaseHelper.getContext().getResources();
      String name = _model.queryField(_model.getUri(_currentId),
        "name", "");
      CharSequence format = res.getText(R.string.value_recipe_format);
      // The literal "%s" in the template is swapped for the name; for example, a template "Recipe:
      // %s" with the name Soup gives "Recipe: Soup".
      CharSequence title = 
        TextUtils.replace(format, new String[] { "%s" },
          new String[] { name });
      view.setText(title);
    }
  }

  @Override 
  public boolean onLongClick(View v)
  {
    TaltaLioCommands.startActivityForRecipes(_activity);
    return true;
  }
}
