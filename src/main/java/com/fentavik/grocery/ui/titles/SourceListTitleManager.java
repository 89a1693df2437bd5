/*
 * Simple title manager that also puts the current list's name into the subtitle, which the base
 * class formats when drawing.
 */
package com.fentavik.grocery.ui.titles;

import android.app.Activity;

public class SourceListTitleManager<F extends Activity> extends SimpleTitleManager<F> {
    public SourceListTitleManager(F fragment, Activity activity) {
        super(fragment, activity);

        mTitle = activity().getTitle().toString();
        mSubtitle = orm().listService().getCurrentListName();
    }

}
