/*
 * Names the title bar's controls as properties: visibility of the drop-down icon, drawer indicator
 * and back button, click handlers on the title view, and the text of the two title lines.
 * Subheader properties resolve through a separate subheader scope when one is set, and through the
 * main scope otherwise. This lets a subheader laid out outside the title view still be reached.
 */
package com.fentavik.grocery.ui.titles;

import com.fentavik.grocery.R;
import com.fentavik.lib.properties.Properties;
import com.fentavik.lib.properties.StringProperty;
import com.fentavik.lib.ui.Scope;

public class TitleScope extends Partial {
    public TitleScope(Scope binder) {
        super(binder);
    }

    public Scope subheaderBinder() {
        // A null subheader binder, the default, falls back to the title scope; passing null to
        // setSubheaderBinder restores that.
        return mSubheaderBinder == null ? binder() : mSubheaderBinder;
    }

    public void setSubheaderBinder(Scope binderOfSubheader) {
        mSubheaderBinder = binderOfSubheader;
    }

    protected Scope mSubheaderBinder;


    public Properties.BooleanProperty isDropDown() {
        // This property is the icon's visibility itself, so no separate drop-down flag is stored.
        return binder().ctrl(R.id.TitleDropDownIcon).visible();
    }

    public Properties.BooleanProperty isDrawerIndicator() {
        return binder().ctrl(R.id.DrawerIndicatorInTitle).visible();
    }

    public Properties.BooleanProperty isBackButton() {
        return binder().ctrl(R.id.ButtonBack).visible();
    }

    public Properties.OnClickProperty onClick() {
        return binder().ctrl(R.id.ViewTitle).onClick();
    }

    public Properties.OnLongClickProperty onLongClick() {
        return binder().ctrl(R.id.ViewTitle).onLongClick();
    }

    public StringProperty title() {
        return binder().ctrl(R.id.TitleText1).text();
    }

    public StringProperty subtitle() {
        return binder().ctrl(R.id.TitleText2).text();
    }

    public Properties.BooleanProperty isShowSubheader() {
        return subheaderBinder().ctrl(R.id.Subtitle).visible();
    }

    public StringProperty subheader() {
        return subheaderBinder().ctrl(R.id.SubtitleText).text();
    }

    public Properties.OnClickProperty onClickSubheader() {
        return subheaderBinder().ctrl(R.id.SubtitleWrapper).onClick();
    }

    public Scope.Control subheaderIcon() {
        return subheaderBinder().ctrl(R.id.SubheaderIcon);
    }

    public Scope.Control subheaderBackButton() {
        return subheaderBinder().ctrl(R.id.SubheaderBackButton);
    }


}
