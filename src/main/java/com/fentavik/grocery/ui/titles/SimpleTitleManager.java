/*
 * Concrete title manager that shows the activity's own title and adds no drop-down or subtitle.
 */
package com.fentavik.grocery.ui.titles;

import android.app.Activity;

public class SimpleTitleManager<F extends Activity> extends AbsTitleManager<F> {
    public SimpleTitleManager(F fragment, Activity activity) {
        super(fragment, activity);
        mTitle = activity().getTitle().toString();
    }
}
