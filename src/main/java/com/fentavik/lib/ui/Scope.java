/*
 * Wraps Android views in Control objects that are looked up by id inside a scope (an Activity or a
 * parent View) and cached per scope, so callers can chain show/hide, text, image, click and layout
 * changes. A Scope subclass only supplies findViewById. ctrl checks the SparseArray cache first
 * and otherwise calls findViewById, storing either a new Control or the scope's shared stub, whose
 * view is null. Control keeps its view weakly, so many of its methods test view() before touching
 * it. The text and image setters also hide the view when given empty input. Control.scope opens a
 * nested ScopeOfView for lookups under one control.
 */
package com.fentavik.lib.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.fentavik.lib.properties.StringProperty;

import java.lang.ref.WeakReference;

public abstract class Scope {

    /**
     * Looks up controls anywhere in the activity's content; a null activity makes every lookup
     * return null, so ctrl hands out the stub.
     */
    static public class ScopeOfActivity extends Scope {

        private Activity mActivity;

        public ScopeOfActivity(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected View findViewById(int ctrlId) {
            return mActivity == null ? null : mActivity.findViewById(ctrlId);
        }
    }

   /**
    * Restricts lookups to the subtree under one parent view; if that parent was not found,
    * mParentView is null and every ctrl call yields the stub.
    */
   static public class ScopeOfView extends Scope {

        private final View mParentView;

        public ScopeOfView(View view) {
            mParentView = view;
        }

        /**
         * The parent is resolved once, here; if viewId is not in the activity's hierarchy yet,
         * this scope stays empty even after the view appears.
         */
        public ScopeOfView(Activity activity, int viewId) {
            mParentView = activity.findViewById(viewId);
        }

       public ScopeOfView(View view, int viewId) {
           mParentView = view.findViewById(viewId);
       }

       @Override
        protected View findViewById(int ctrlId) {
            return mParentView == null ? null : mParentView.findViewById(ctrlId);
        }

        public View view() {
            return mParentView;
        }
    }

    static public class ScopeOfRow extends ScopeOfView {
        int viewType;
        public ScopeOfRow(View view) {
            super(view);
        }
    }
    
    /**
     * Handle around one view, or around none for the stub. The view is held only through a
     * WeakReference, so the Control does not keep it alive; once it is collected, view() returns
     * null and the guarded methods do nothing.
     */
    static public class Control {

        Scope mScope;
        final WeakReference<View> mView2;

        private Control(View view) {
            mView2 = new WeakReference<View>(view);
        }

        public View view() {
            return mView2.get();
        }

        public boolean exists() {
            return view() != null;
        }

        /**
         * Created on the first call and reused. On the stub, or after the view is gone, the nested
         * scope has a null parent and all of its controls are stubs.
         */
        public Scope scope() {
            if (mScope == null)
                mScope = new ScopeOfView(view());
            return mScope;
        }

        /**
         * Each call returns a new property object. Reading is true only for VISIBLE, so INVISIBLE
         * and GONE both read false; writing false uses GONE, so the view also gives up its layout
         * space.
         */
        public Properties.BooleanProperty visible() {
            return new Properties.BooleanProperty() {
                @Override
                public Boolean get() {
                    return view() != null && view().getVisibility() == View.VISIBLE;
                }

                @Override
                public void set(Boolean value) {
                    if (view() != null) {
                        view().setVisibility(value ? View.VISIBLE : View.GONE);
                    }
                }
            };
        }

        public boolean isVisible() {
            return view() != null && view().getVisibility() == View.VISIBLE;
        }

        public Control show(boolean visible) {
            if (view() != null)
                view().setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        public Control showAnimated(boolean visible) {
            UIHelper.showAnimated(view(), visible);
            return this;
        }

        public boolean isTextView() {
            return view() != null && view() instanceof TextView;
        }

        /**
         * Unchecked cast: call it only after isTextView() returns true, since another view type
         * throws ClassCastException; asImageView, asViewGroup and asLinearLayout return null
         * instead.
         */
        public TextView asTextView() {
            return (TextView) view();
        }

        public boolean isEditText() {
            return view() != null && view() instanceof EditText;
        }

        public EditText asEditText() {
            return (EditText) view();
        }

        public boolean isImageView() {
            return view() != null && view() instanceof ImageView;
        }

        public ImageView asImageView() {
            return !isImageView() ? null : (ImageView) view();
        }

        public boolean isListView() {
            return view() != null && view() instanceof ListView;
        }

        public ListView asListView() {
            return (ListView) view();
        }

        public boolean isViewGroup() {
            return view() != null && view() instanceof ViewGroup;
        }

        public ViewGroup asViewGroup() {
            return isViewGroup() ? (ViewGroup) view() : null;
        }

        public boolean isLinearLayout() {
            return view() != null && view() instanceof LinearLayout;
        }

        public LinearLayout asLinearLayout() {
            return isLinearLayout() ? (LinearLayout) view() : null;
        }

        /**
         * Reading gives null when the view is missing or not a TextView; writing goes through
         * bind, that is UIHelper.bindView, not setText.
         */
        public StringProperty text() {
            return new StringProperty() {

                @Override
                public String get() {
                    return isTextView() ? asTextView().getText().toString() : null;
                }

                @Override
                public void set(String value) {
                    bind(value);
                }
            };
        }

        /**
         * Hides the view (GONE) for null or empty text and shows it otherwise; for example
         * setText("") clears a label and hides it. Views that are not TextViews are left
         * untouched.
         */
        public Control setText(String text) {
            if ( isTextView() ) {
                asTextView().setText(text);
                show(!TextUtils.isEmpty(text));
            }
            return this;
        }

        public Control setText(int resId) {
            if ( isTextView() ) {
                // Only positive ids are treated as resources; 0 or a negative id clears the text
                // and hides the view.
                if (resId > 0)
                    asTextView().setText(resId);
                else
                    asTextView().setText("");
                show(resId > 0);
            }
            return this;
        }

        public void bind(String value) {
            UIHelper.bindView(value, view());
        }

        public void bind(int value) {
            UIHelper.bindView(value, view());
        }

        /**
         * Also toggles clickable, so clearing the listener with null leaves the view
         * non-clickable.
         */
        public Properties.OnClickProperty onClick() {
            return new Properties.OnClickProperty() {
                @Override
                public void set(View.OnClickListener value) {
                    if (view() != null) {
                        view().setOnClickListener(value);
                        view().setClickable(value != null);
                    }
                }
            };
        }
        public Properties.OnLongClickProperty onLongClick() {
            return new Properties.OnLongClickProperty() {
                @Override
                public void set(View.OnLongClickListener value) {
                    if (view() != null) {
                        view().setOnLongClickListener(value);
                    }
                }
            };
        }

        public void showAnimated(boolean show, int showAnimation, int hideAnimation) {
            UIHelper.showAnimated(view(), show, showAnimation, hideAnimation, null);
        }

        /**
         * The image is shown only for a positive resource id; 0 hides the view.
         */
        public Control setImage(int resId) {
            if ( isImageView() ) {
                UIHelper.setImage(asImageView(), resId);
                show(resId > 0);
            }
            return this;
        }

        public void setImage(Bitmap bmp) {
            if ( isImageView() ) {
                UIHelper.setImageBitmap(asImageView(), bmp);
                show(bmp != null);
            }
        }

        /**
         * Passing a null action removes any click listener; the wrapper listener is installed only
         * for a non-null action.
         */
        public void setAction(final Runnable action) {
            if (view() != null) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.run();
                    }
                };
                view().setOnClickListener(action == null ? null : clickListener);
            }
        }

        public Control setActionLongClick(final Runnable action) {
            if (view() != null) {
                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        action.run();
                        // Returning true consumes the long press, so Android does not also deliver
                        // a click for it.
                        return true;
                    }
                };
                view().setOnLongClickListener(action == null ? null : longClickListener);
            }
            return this;
        }

        /**
         * Applies a fixed alpha through a zero-length AlphaAnimation from alpha to alpha;
         * setFillAfter(true) keeps that alpha after the animation ends. For 0.5 the view is shown
         * first and stays half transparent; for 0 it is not shown, and the end listener sets it
         * GONE.
         */
        public Control setAlpha(final float alpha) {
            if (view() != null) {
                AlphaAnimation animation1 = new AlphaAnimation(alpha, alpha);
                animation1.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        boolean visible = alpha > 0.0f;
                        show(visible);
                    }
                });
                animation1.setDuration(0);
                animation1.setStartOffset(0);
                animation1.setFillAfter(true);

                // Makes a hidden view visible before the animation starts, so it appears at the
                // requested alpha; alpha 0 skips this and relies on the end listener to hide the
                // view.
                if (alpha > 0.0f)
                    show(true);
                view().startAnimation(animation1);
            }
            return this;
        }

        public Control clearAnimation() {
            if (view() != null) {
                view().setAnimation(null);
            }
            return this;
        }

        public Control setImageBackground(int resId) {
            UIHelper.setImageBackground(view(), resId);
            return this;
        }

        public Control setOnLongClickListener(View.OnLongClickListener listener) {
            if (view() != null) {
                view().setOnLongClickListener(listener);
            }
            return this;
        }

        public void selectAll() {
            if ( isEditText() )
                asEditText().selectAll();
        }

        public Control setMarginTop(int px) {
            UIHelper.setViewMarginTop(view(), px);
            return this;
        }

        /**
         * Moves the child's view into this control's ViewGroup, detaching it from any current
         * parent first, because ViewGroup.addView throws IllegalStateException for a view that
         * already has a parent. Does nothing if this is not a ViewGroup or the child has no view.
         */
        public void becomeParentOf(Control child) {
            if (!isViewGroup() || child.view() == null) return;
            
            ViewGroup placeholder = asViewGroup();
            
            View navWrapper = child.view();
            ViewGroup existingParent = (ViewGroup) navWrapper.getParent();
            if ( existingParent != null ) {
                existingParent.removeView(navWrapper);
            }
            placeholder.addView(navWrapper);
        }

        /**
         * Same move as becomeParentOf, with the target group given directly; a null target or a
         * missing view makes it a no-op.
         */
        public void addToParent(ViewGroup placeholder) {
            View child = view();
            if (placeholder == null || child == null) return;

            ViewGroup existingParent = (ViewGroup) child.getParent();
            if ( existingParent != null ) {
                existingParent.removeView(child);
            }
            placeholder.addView(child);
        }

        /**
         * set passes the value to the base property, then switches a LinearLayout to VERTICAL for
         * true and HORIZONTAL for false; other view types only get the base call.
         */
        public Properties.BooleanProperty isVertical() {
            return new Properties.BooleanProperty() {
                @Override
                public void set(Boolean value) {
                    super.set(value);
                    if ( isLinearLayout() ) {
                        asLinearLayout().setOrientation(value ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    }
                }
            };
        }

        public void click() {
            if ( view() != null) {
                view().performClick();
            }
        }
    }

    /**
     * Per-scope map from view id to Control. It holds stubs too, so a missing id is searched only
     * once until clearCache runs.
     */
    protected final SparseArray<Control> cache = new SparseArray<Control>();
    /**
     * Shared by all missing ids in this scope; its reference wraps null, so its guarded methods do
     * nothing.
     */
    protected final Control stub = new Control(null);

    protected abstract View findViewById(int viewId);

    /**
     * Example: a first call for an id with no matching view caches the stub; if that view is
     * inflated later, ctrl keeps returning the stub until clearCache is called.
     */
    public Control ctrl(int viewId) {
        Control ctrl = cache.get(viewId);
        if (ctrl == null) {
            View view = findViewById(viewId);
            if (view == null)
                ctrl = stub;
            else
                ctrl = new Control(view);
            cache.put(viewId, ctrl);
        }
        return ctrl;
    }

    /**
     * Makes the next ctrl call for each id search the views again, which is needed when views were
     * added or replaced after earlier lookups.
     */
    public void clearCache() {
        cache.clear();
    }
}
