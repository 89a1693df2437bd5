/*
 * Shows a paged walkthrough, either as its own activity or laid over another activity's content.
 * TutorialController picks one of two page sets depending on the tutorial flag and inflates a
 * title-and-image view for each page into a HorizontalPager. The pager's screen-switch callback
 * keeps the page dots and the Next/Finish label in step. Done, or Next on the last page, removes
 * the view and unregisters the controller from its host; the activity variant also finishes the
 * activity.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalio.lib.HorizontalPager;
import com.fentavik.grocery.R;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AbsActivity
  {
  /**
   * Intent extra that selects the first-run page set; when it is missing or false, the upgrade
   * pages are shown.
   */
  public static final String PARAM_IS_TUTORIAL = "com.taltalio.param.istutorial";
  private TutorialController _controller;
  
  @Override
  protected int getLayoutResId()
    {
    return R.layout.tutorial_view;
    }

  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    boolean isTutorial = false;
    if (getIntent() != null)
      isTutorial = getIntent().getBooleanExtra(PARAM_IS_TUTORIAL, false); 
    // The layout was already set from getLayoutResId, so the controller works on the activity's
    // content root.
    _controller = new TutorialControllerOfActivity(this, findViewById(android.R.id.content), isTutorial); 
    _controller.onCreate();
    }

  /**
   * Adds the tutorial layout on top of the host's existing content. The caller keeps the returned
   * controller, and closing it removes only this view.
   */
  public static TutorialController embedInActivity(Activity activity, boolean isTutorial)
    {
    ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
    View view = activity.getLayoutInflater().inflate(R.layout.tutorial_view, null);
    container.addView(view);
    TutorialController controller = new TutorialController(activity, view, isTutorial);
    controller.onCreate();
    return controller;
    }
  
  /**
   * Keeps one dot image per page and highlights the dot for the current page.
   */
  public static class PageDotsController
    {
    private int _totalPages;
    private int _currentPage = 0;
    List<ImageView> _dots = new ArrayList<ImageView>();
    private ViewGroup _dotsContainer;

    PageDotsController(ViewGroup dotsContainer)
      {
      _dotsContainer = dotsContainer;
      }

    /**
     * Only the dot at this index is drawn as selected; an out-of-range value leaves every dot
     * unselected.
     */
    public void setCurrentPage(int value)
      {
      _currentPage = value;
      for (int i = 0; i < _dots.size(); i++)
        {
        int res = _currentPage == i ? R.drawable.page_indicator_dot_selected_normal : R.drawable.page_indicator_dot_normal;
        _dots.get(i).setImageResource(res);
        }
      }

    /**
     * Rebuilds every dot from scratch. If the remembered page no longer fits, it falls back to 0:
     * page 5 with a new total of 4 becomes page 0.
     */
    public void setTotalPages(int value)
      {
      _totalPages = value;
      if (_currentPage >= _totalPages)
        _currentPage = 0;
      _dots.clear();
      _dotsContainer.removeAllViews();
      for (int i = 0; i < _totalPages; i++)
        {
        ImageView view = new ImageView(_dotsContainer.getContext());
        _dotsContainer.addView(view);        
        _dots.add(view);
        }
      setCurrentPage(_currentPage);
      }
    }

  public static class TutorialController implements EmbeddedController
    {
    private boolean _isTutorial;
    protected boolean _isLastPage;
    PageDotsController _dots;
    private HorizontalPager _pager;
    List<TutorialPage> _pages = new ArrayList<TutorialPage>();
    View _view;
    private Activity _activity;
    
    public TutorialController(Activity activity, View root, boolean isTutorial)
      {
      _view = root;
      _activity = activity;
      _isTutorial = isTutorial;
      
      // While registered, the host activity can reach this controller; close() clears the
      // registration.
      if (activity() instanceof AbsActivity)
        ((AbsActivity)activity()).setEmbeddedController(this);
      
      UIHelper.setOnClickListener(_view, R.id.ButtonDone, new View.OnClickListener() {
        public void onClick(View v)
          {
          onDoneClick(v);
          }
        });
      
      UIHelper.setOnClickListener(_view, R.id.ButtonNext, new View.OnClickListener() {
        public void onClick(View v)
          {
          onNextClick(v);
          }
        });
      }

    public View view()
      {
      return _view;
      }
    
    protected Activity activity()
      {
      return _activity;
      }
    
    /**
     * Pages must be populated first, because the dot count is taken from _pages.size().
     */
    public void onCreate()
      {
      populatePages(_isTutorial);
      
      _dots = new PageDotsController((ViewGroup) _view.findViewById(R.id.PagerDotsContainer));
      _dots.setTotalPages(_pages.size());

      _pager = (HorizontalPager) _view.findViewById(R.id.pager);
      
      _pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
        public void onScreenSwitched(int screen)
          {
          _dots.setCurrentPage(screen);      
          // With the nine first-run pages, screen 8 counts as last, and the Next button is
          // relabelled Finish.
          _isLastPage = screen >= _pages.size() - 1;
          UIHelper.bindView(_isLastPage ? R.string.title_finish : R.string.title_next, _view, R.id.ButtonNext);
          }
        });
            
      
      for (TutorialPage page : _pages)
        {
        View v = activity().getLayoutInflater().inflate(R.layout.tutorial_page, null);
        TextView text = (TextView) v.findViewById(R.id.TutorialUpperText);
        text.setText(page._titleResId);
        ImageView image = (ImageView) v.findViewById(R.id.TutorialPhoto);
        image.setImageResource(page._photoResId);
        _pager.addView(v);
        // Every image except the dashboard one gets a minimum height of 320 dp and a set height of
        // 400 dp.
        if (page._photoResId != R.drawable.th1_dashboard_android) {
          image.setMinimumHeight(UIHelper.dpToPixels(320));
          UIHelper.setViewHeight(image, UIHelper.dpToPixels(400));
        }
        }
      }

    @Override
    public void close()
      {
      ViewGroup parent = (ViewGroup)_view.getParent();
      // An embedded view is detached from whatever container it was added to; a view with no
      // parent is left alone.
      if (parent != null)
        parent.removeView(view());
      
      if (activity() instanceof AbsActivity)
        ((AbsActivity)activity()).setEmbeddedController(null);
      }

    protected void populatePages(boolean isTutorial)
      {
      if (isTutorial) {
        _pages.add(new TutorialPage(R.string.tutorial_welcome, R.drawable.th1_dashboard_android));
        _pages.add(new TutorialPage(R.string.tutorial_add, R.drawable.tutorial_photos));
        _pages.add(new TutorialPage(R.string.tutorial_voice, R.drawable.tutorial_edit_mode));
        _pages.add(new TutorialPage(R.string.tutorial_complete, R.drawable.tutorial_photos));
        _pages.add(new TutorialPage(R.string.tutorial_edit, R.drawable.tutorial_edit_item));
        _pages.add(new TutorialPage(R.string.tutorial_dragndrop, R.drawable.tutorial_dragndrop));
        _pages.add(new TutorialPage(R.string.tutorial_group_by_aisles, R.drawable.tutorial_aisles));
        _pages.add(new TutorialPage(R.string.tutorial_undo, R.drawable.tutorial_undo));
        _pages.add(new TutorialPage(R.string.tutorial_dashboard, R.drawable.tutorial_dashboard));
      } else {
            _pages.add(new TutorialPage(R.string.tutorial_upgraded, R.drawable.th1_dashboard_android));
            _pages.add(new TutorialPage(R.string.tutorial_pantry1, R.drawable.tutorial_pantry1));
            _pages.add(new TutorialPage(R.string.tutorial_pantry2, R.drawable.tutorial_pantry2));
            _pages.add(new TutorialPage(R.string.tutorial_todo, R.drawable.tutorial_todo));
      }
      }

    public void onDoneClick(View view)
      {
      close();
      }

    public void onNextClick(View view)
      {
      // Set only by the screen-switch callback, so it reflects the last page the pager reported.
      if (_isLastPage)
        {
        close(); 
        } 
      else
        {
        // Moves one screen forward with animation; the switch callback then updates the dots and
        // the label.
        _pager.setCurrentScreen(_pager.getCurrentScreen() + 1, true);
        }
      }
    
    }
  
  public static class TutorialControllerOfActivity extends TutorialController
    {
    public TutorialControllerOfActivity(Activity activity, View root, boolean isTutorial)
      {
      super(activity, root, isTutorial);
      }

    @Override
    public void close()
      {
      super.close();
      // The view is removed and unregistered first, then the hosting activity is finished as well.
      activity().finish();
      }
    
    }

  
  /**
   * Pairs a string resource for the page text with a drawable resource for its image.
   */
  public static class TutorialPage
    {
    int _titleResId;
    int _photoResId;

    TutorialPage(int titleResId, int photoResId)
      {
      _titleResId = titleResId;
      _photoResId = photoResId;
      }

    }

  }
