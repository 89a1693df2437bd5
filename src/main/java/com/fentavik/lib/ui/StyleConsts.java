package com.fentavik.lib.ui;

/**
 * Style keys used by StyleLayouts.
 */
public interface StyleConsts {
    String STYLE_DEFAULT = "default"; // default layout for list items
    String STYLE_SECTION = "section"; // section (for ListView) layout 
    String STYLE_CHILD = "child"; // child item (for ExpandableListView) layout 
    String STYLE_SMALLER = "small"; // a smaller size		
}
