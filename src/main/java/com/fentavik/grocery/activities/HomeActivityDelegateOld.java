/*
 * Runs the home screen through a delegate, mainly on resume: it shows the ads area only while the
 * display is taller than it is wide, refreshes the version and validation UI, attaches three
 * swipeable home buttons and, outside tests, queues ad preparation. Each home button is a
 * SwipeManager holding an ordered, wrapping list of SwipeButton choices. A horizontal swipe slides
 * the button out, switches its title and icon to the neighbouring choice, slides it back in, and
 * saves that choice's id under the manager's own setting name. Tap and long press go to the
 * current choice, which opens the matching screen. An ad banner fades in, stays for the banner's
 * duration and fades out, and an inverse view is hidden while the ad is visible.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.taltalio.lib.SimpleAnimationListener;
import com.taltalio.lib.SimpleSwipeManager;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.ui.AdManager;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.grocery.ui.UpgradeUI;
import com.fentavik.grocery.ui.ValidationHelper;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;

import java.util.ArrayList;

public class HomeActivityDelegateOld extends HomeActivity.AbsHomeActivityDelegate
  {
  /**
   * Created in onCreate; prepareAds dereferences it, so it must run after onCreate.
   */
  private AdManager _adManager;  
  /**
   * The view shown in place of the ad. prepareAds sets it and the ad animation listeners toggle
   * it.
   */
  private View _inverseAdView = null; 

  public HomeActivityDelegateOld(Activity homeActivity)
    {
    super(homeActivity);
    }

  
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    _adManager = new AdManager(activity());
    }
  
  @Override
  public int getLayoutResId()
    {
    return R.layout.home_activity;
    }

  private void prepareAds()
    {
    // Recomputed on every pass, so the discount button follows the current setting.
    UIHelperMG.showView(activity(), R.id.HonestDiscountButtonAd, SettingsWrapper.isHonestDiscounts());
    
    AdManager.AbsAdBanner banner = _adManager.getBanner();
    if (banner != null)
      {
      // The rotation is advanced right after the current banner is taken.
      _adManager.next();
      View view = banner.getView();
      _inverseAdView = banner.getInverseView(); 
      if (view != null)
        setAdAnimation(view, banner.getDuration());        
      }
    }
  
  private void postPrepareAds()
    {
    // Posting defers ad setup to a later message loop pass, so it runs after onResume has
    // returned.
    ThisApp.handler().post(new Runnable(){ 
      public void run() 
        {
        prepareAds();
        }
      });
    }
  
  @Override
  public void onResume()
    {
    super.onResume();
    checkIfEnoughSpaceForAndroid();
    validateVersion();
    initEventsListeners();
    
    if (!TestHelper.isInTests()) { // HACK: for tests to disable ads
      postPrepareAds();
    }
    }
  
  private void initEventsListeners()
    {
    // New managers are built on every resume, so list titles and their checked/total counts are
    // read fresh from the database each time.
    activity().findViewById(R.id.ButtonGroceryList).setOnTouchListener(getSwipeManager1());
      activity().findViewById(R.id.ButtonFavorites).setOnTouchListener(getSwipeManager2());
      activity().findViewById(R.id.ButtonHistory).setOnTouchListener(getSwipeManager3());
    }

  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
    {
    // Runs on rotation too, hiding the ads container when the screen turns landscape.
    checkIfEnoughSpaceForAndroid();
    }

  
  private void validateVersion()
    {
    if (homeActivity() != null)
      {
      homeActivity().updateVersionNameUI();
      homeActivity().updateValidationMessageUI();
      }

    // The new-version check is skipped until the database reports it is ready.
    if (MightyDB.isReadyToGo()) {
      ValidationHelper.CheckNewVersionUI.checkIfNewVersionWithDelay(activity(), false);
    }
  }

  protected void setAdAnimation(View view, int duration)
    {
    view.startAnimation(getAdAnimation(android.R.anim.fade_in, android.R.anim.fade_out, duration));
    }

  /**
   * The set runs fade-in, then fade-out on one timeline. With duration 5000, fade-in runs
   * 1000–2000 ms, fade-out starts at 1000 + 5000 + 1000 = 7000 ms and ends at 8000 ms. The offsets
   * and durations set here override those in the loaded animation resources.
   */
  protected Animation getAdAnimation(int resOpenAnimationId, int resCloseAnimationId, int duration)
    {
    int fadeInStartOffset = 1000;
    int fadeInDuration = 1000;
    AnimationSet set = new AnimationSet(true);
    Animation fadeIn = AnimationUtils.loadAnimation(activity(), resOpenAnimationId);
    fadeIn.setStartOffset(fadeInStartOffset);
    fadeIn.setDuration(fadeInDuration);
    Animation fadeOut = AnimationUtils.loadAnimation(activity(), resCloseAnimationId);
    fadeOut.setStartOffset(fadeInStartOffset + duration + 1000);
    fadeOut.setDuration(fadeInDuration);
    set.addAnimation(fadeIn);
    set.addAnimation(fadeOut);
    // The inverse view disappears once the ad has fully faded in and comes back only after the
    // fade-out ends.
    fadeIn.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation)
        {
        UIHelperMG.showViewOrInvisible(_inverseAdView, false);
        }
      });
    fadeOut.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation)
        {
        UIHelperMG.showViewOrInvisible(_inverseAdView, true);
        }
      });
    return set;
    }

  public SwipeManager getSwipeManager1()
    {
    return new SwipeManager1();
    }

  public SwipeManager getSwipeManager2()
    {
    return new SwipeManager2();
    }

  public SwipeManager getSwipeManager3()
    {
    return new SwipeManager3();
    }

  protected void checkIfEnoughSpaceForAndroid()
    {
    Display display = activity().getWindowManager().getDefaultDisplay();    
    int width = display.getWidth();
    int height = display.getHeight();
    // A square or landscape display gives false and hides the ads container.
    boolean showAds = width < height; 
    UIHelperMG.showView(activity(), R.id.AdsContainer, showAds);
    }

  /**
   * One choice a home button can show. Its _id is what gets saved and restored. The icon is loaded
   * on demand and dropped once it has been set on the button, so the object does not keep hold of
   * it.
   */
  public abstract class SwipeButton implements View.OnClickListener, View.OnLongClickListener
    {
    public int _resourceId;
    public String _title;
    public String _id;
    private Drawable _drawable = null;

    SwipeButton(String id, String title, int resourceId)
      {
      _id = id;
      _title = title;
      _resourceId = resourceId;
      }

    public void loadDrawable()
      {
      Resources res = activity().getResources();
      _drawable = res.getDrawable(_resourceId);
      }
    
    public Drawable getDrawable() 
      {
      if (_drawable == null)
        loadDrawable();
      return _drawable;
      }
    
    public void releaseDrawable()
      {
      _drawable = null;
      }
    
    /**
     * By default a long press acts like a tap and consumes the event; subclasses override it to
     * open a different screen.
     */
    public boolean onLongClick(View v)
      {
      onClick(v);
      return true;
      }

    public boolean isThisButton(String id)
      {
      return _id.equals(id);
      }

    public void onSelected()
      {
      // pass - template method
      }
    }

  class ShoppingListButton extends SwipeButton
    {
    private long _listId;

    /**
     * The generic title passed to super is replaced at once by the list name, which may include
     * item counts.
     */
    ShoppingListButton(String listName, long listId)
      {
      super("shoppinglist", Rx.string(R.string.title_list), R.drawable.home_list);
      _title = listName;
      _listId = listId;
      }

    public void onClick(View v)
      {
      TaltaLioCommands.startActivityForCurrentList(activity());
      }

    public boolean onLongClick(View v)
      {
      TaltaLioCommands.startActivityForListOfLists(activity());
      return true;
      }

    public void onSelected()
      {
      ListModel.setCurrentListId(_listId);
      }

    /**
     * The match needs both the shared id and the list being current. A saved "shoppinglist"
     * selection therefore restores to the button of the current list, and it matches nothing if
     * that list is not among the buttons.
     */
    public boolean isThisButton(String id)
      {
      return super.isThisButton(id) && _listId == ListModel.getCurrentListId();
      }

    }
  
  class AllListsButton extends SwipeButton
  {
    AllListsButton()
      {
      super("alllists", Rx.string(R.string.title_alllists), R.drawable.home_book);
      }

    public void onClick(View v)
      {
      TaltaLioCommands.startActivityForListOfLists(activity());
      }

    public boolean onLongClick(View v)
      {
      TaltaLioCommands.startActivityForCurrentList(activity());
      return true;
      }

    }

  class PickButton extends SwipeButton
    {
    PickButton()
      {
      super("pick", Rx.string(R.string.title_pick_list), R.drawable.home_pick);
      }

    public void onClick(View v)
      {
      TaltaLioCommands.startActivityForPick(activity());
      }

    }

  class FavoritesButton extends SwipeButton
    {
    FavoritesButton()
      {
      super("favorites", Rx.string(R.string.title_favorites), R.drawable.home_favorites);
      }

    public void onClick(View v)
      {
      TaltaLioCommands.startActivityForFavorites(activity());
      }

    }

  class RecipesButton extends SwipeButton
    {
    RecipesButton()
      {
      super("recipe", Rx.string(R.string.title_recipes), R.drawable.home_recipes);
      }

    public void onClick(View v)
      {
      TaltaLioCommands.startActivityForRecipes(activity());
      }

    }

  class HistoryButton extends SwipeButton
    {
    HistoryButton()
      {
      super("history", Rx.string(R.string.title_history), R.drawable.home_history);
      }

    public void onClick(View v)
      {
      TaltaLioCommands.startActivityForHistory(activity());
      }

    }

  class MoreButton extends SwipeButton
    {
    MoreButton()
      {
      super("more", Rx.string(R.string.title_more), R.drawable.home_more);
      }

    public void onClick(View v)
      {
      TaltaLioCommands.startActivityForMore(activity());
      }

    }

  class UpgradeButton extends SwipeButton
  {
  UpgradeButton()
    {
    super("upgrade", Rx.string(R.string.title_upgrade), R.drawable.home_android);
    }

  public void onClick(View v)
    {
    UpgradeUI.startActivityForUpgrade(activity(), new Runnable() {  
      public void run()
        {
        if (homeActivity() != null)
          {
          homeActivity().updateValidationMessageUI();
          homeActivity().updateVersionNameUI();
          }
        }
      });
    }

  }
  
  /**
   * Owns one home button view. Subclasses fill _buttons in init(), and the constructor then
   * restores the saved choice. Gestures arrive through the SimpleSwipeManager callbacks.
   */
  public abstract class SwipeManager extends SimpleSwipeManager
    {
    protected ArrayList<SwipeButton> _buttons = new ArrayList<SwipeButton>();
    protected SwipeButton _currentButton = null;
    private int _viewId;
    private String _settingName;
    private String _defButtonId;

    /**
     * The order matters: _view (inherited) must be found before init, and init must fill _buttons
     * before the saved id is looked up. If no button matches, _currentButton stays null and taps
     * do nothing.
     */
    SwipeManager(int viewId, String settingName, String defButtonId)
      {
      super();
      _viewId = viewId;
      _view = activity().findViewById(_viewId);
      _settingName = settingName;
      _defButtonId = defButtonId;
      init();
      setCurrentButton(SettingsWrapper.getCurrentButtonFor(_settingName, _defButtonId));
      }

    protected abstract void init();

    /**
     * The index wraps at both ends. With three buttons at index 0, a right swipe gives -1, which
     * becomes 2; at index 2, a left swipe gives 3, which becomes 0. With no current button,
     * indexOf gives -1, so a left swipe picks index 0.
     */
    public boolean swipeX(boolean isSwipeRight)
      {
      Animation out = AnimationUtils.loadAnimation(activity(), isSwipeRight ? R.anim.slide_out_right : R.anim.slide_out_left);
      final Animation in = AnimationUtils.loadAnimation(activity(), isSwipeRight ? R.anim.slide_in_left : R.anim.slide_in_right);
      int index = _buttons.indexOf(getCurrentButton());
      index += isSwipeRight ? -1 : 1;
      if (index < 0)
        index = _buttons.size() - 1;
      if (index >= _buttons.size())
        index = 0;
      final SwipeButton btn = _buttons.get(index);
      // Updated before the animation so a tap during the slide already goes to the new choice. The
      // icon is loaded now, and setCurrentButton uses and releases it when the slide-out ends.
      _currentButton = btn;
      _currentButton.loadDrawable();
      out.setAnimationListener(new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation)
          {
          setCurrentButton(btn);
          // The new title and icon are applied while the button is off screen, and then it slides
          // back in.
          _view.startAnimation(in);
          }
        });
      _view.startAnimation(out);

      return true;
      }

    /**
     * Assumes _view is a Button. The icon is released right after being set, then onSelected runs
     * (for a shopping list it makes that list current) and the choice is saved.
     */
    protected void setCurrentButton(SwipeButton newButton)
      {
      _currentButton = newButton;
      ((TextView) _view).setText(_currentButton._title);
      
      ((Button)_view).setCompoundDrawablesWithIntrinsicBounds(_currentButton.getDrawable(), null, null, null);
      _currentButton.releaseDrawable();
      newButton.onSelected();
      SettingsWrapper.saveSetting(_settingName, newButton._id);
      }

    /**
     * The first matching button wins; with no match the current selection is left unchanged.
     */
    public void setCurrentButton(String id)
      {
      for (SwipeButton btn : _buttons)
        {
        if (btn.isThisButton(id))
          {
          setCurrentButton(btn);
          break;
          }
        }
      }

    /**
     * Always consumes the tap, even when no button is selected.
     */
    public boolean onSingleTapConfirmed(MotionEvent e)
      {
      SwipeButton b = getCurrentButton();
      if (b != null)
        b.onClick(_view);
      return true;
      }

    public void onLongPress(MotionEvent e)
      {
      SwipeButton b = getCurrentButton();
      if (b != null)
        b.onLongClick(_view);
      }

    public SwipeButton getCurrentButton()
      {
      return _currentButton;
      }

    public int getCount()
      {
      return _buttons.size();
      }

    public void add(SwipeButton button)
      {
      _buttons.add(button);
      }

    }

  class SwipeManager1 extends SwipeManager
    {

    SwipeManager1()
      {
      super(R.id.ButtonGroceryList, "homeButton1selection", "shoppinglist");
      }

    protected void init()
      {
      try
        {
        // Each shopping list becomes one button. A list named "Weekly" with 3 of 10 items checked
        // gets the title "Weekly (3/10)"; an empty list shows just its name.
        ListModel lists = new ListModel();
        DataSet set = lists.openShoppingLists();
        while (set.moveToNext())
          {
          String name = set.getField("name");
          long totalChecked = set.getFieldLong("total_checked");
          long totalItems = set.getFieldLong("total_items");
          String title = totalItems > 0 ? String.format("%s (%d/%d)", name, totalChecked, totalItems) : name;
          long id = set.getId();
          add(new ShoppingListButton(title, id));
          }
        set.close();
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      // Added after the try block, so the manager still gets this button when the list query
      // throws.
      add(new AllListsButton());
      }

    }

  class SwipeManager2 extends SwipeManager
    {
    SwipeManager2()
      {
      super(R.id.ButtonFavorites, "homeButton2selection", "favorites");
      }

    protected void init()
      {
      add(new FavoritesButton());
      add(new PickButton());
      add(new RecipesButton());
      }

    }

  class SwipeManager3 extends SwipeManager
    {

    SwipeManager3()
      {
      super(R.id.ButtonHistory, "homeButton3selection", "history");
      }

    protected void init()
      {
      add(new HistoryButton());
      add(new MoreButton());
      // The upgrade choice is offered only while the noUpgrage feature is not enabled.
      if (!Features.noUpgrage().enabled())
        add(new UpgradeButton());
      }

    }

}
