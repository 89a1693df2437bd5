/*
 * Maps list item style names to layout resource ids and to stable view type numbers for a list
 * adapter; unknown styles fall back to the default style.
 */
package com.fentavik.lib.ui;

import java.util.HashMap;
import java.util.Map;

public class StyleLayouts implements StyleConsts {
    protected Map<String,Integer> mStyleLayouts = new HashMap<String, Integer>();
    
    protected Map<String,Integer> mStyleViewType = new HashMap<String, Integer>();

    public StyleLayouts() {
        // Default and section are registered first, so they get view types 0 and 1.
        setLayoutForStyle(STYLE_DEFAULT, android.R.layout.simple_list_item_1);
        setLayoutForStyle(STYLE_SECTION, android.R.layout.simple_list_item_2);
    }

    public int size() {
    	return mStyleLayouts.size();
    }
    
    /**
     * 
     * @param style
     * @return view type for style
     */
    public int getViewType(String style) {
    	Integer result = mStyleViewType.get(style);
    	return result != null ? result : 0;
    }
    
    public int getLayoutId(String style) {
        Integer result = mStyleLayouts.get(style);
        // Unknown styles fall back to the default layout, which the constructor sets.
        return result != null ? result : getLayoutId(STYLE_DEFAULT);
    }

    public void setItemLayoutId(int layoutId) {
        setLayoutForStyle(STYLE_DEFAULT, layoutId);
    }
    
    public void setSectionLayoutId(int layoutId) {
        setLayoutForStyle(STYLE_SECTION, layoutId);
    }
    
    public void setLayoutForStyle(String style, int layoutId) {
        mStyleLayouts.put(style, layoutId);
        // A style's view type is fixed when the style is first registered, as the count of styles
        // before it; for example a new "child" style gets 2. Registering the same style again only
        // swaps its layout.
        if ( !mStyleViewType.containsKey(style) )
        	mStyleViewType.put(style, mStyleViewType.size());
    }

}
