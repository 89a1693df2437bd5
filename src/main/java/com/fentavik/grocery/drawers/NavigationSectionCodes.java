/*
 * Keeps the set of optional "navigate to" drawer sections as a comma-separated setting. An empty
 * value means every section is visible. setVisibleSections writes the setting and visibleSections
 * reads it back for the navigation drawer.
 */
package com.fentavik.grocery.drawers;

import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.R;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationSectionCodes implements NavigationSectionConsts {
    

    /**
     * title is resolved to text when the entry is constructed.
     */
    public static class SectionCode {
        public String title;
        public String code;
        protected SectionCode(int aTitle, String aCode) {
            title = Rx.string(aTitle);
            code = aCode;
        }
    }
    
    /**
     * Builds a new list of eight entries on every call, in the order the drawer shows them; its
     * size is also the reference count for "all selected".
     */
    public static List<SectionCode> allSectionCodes() {
        List<SectionCode> sectionCodes = new ArrayList<SectionCode>();
        sectionCodes.add(new SectionCode(R.string.title_pick_list, PICKLIST));
        sectionCodes.add(new SectionCode(R.string.title_history, HISTORY));
        sectionCodes.add(new SectionCode(R.string.title_recipes, RECIPES));
        sectionCodes.add(new SectionCode(R.string.title_meals, MEALS));
        sectionCodes.add(new SectionCode(R.string.title_plan, PLAN));
        sectionCodes.add(new SectionCode(R.string.title_search, SEARCH));
        sectionCodes.add(new SectionCode(R.string.title_settings, SETTINGS));
        sectionCodes.add(new SectionCode(R.string.title_help, HELP));
        return sectionCodes;
    }
    
    
    /**
     * The extra sentinel token that setVisibleSections appends lands in the result but matches no
     * section code, so it has no effect on the drawer.
     */
    public static List<String> visibleSections() {
        List<String> result = new ArrayList<String>();
        String sectionsStr = SettingsNew.navigateToSections().get();
        if (TextUtils.isEmpty(sectionsStr)) {
            for (SectionCode s : allSectionCodes()) result.add(s.code);
        } else {
            String[] tokens = TextUtils.split(sectionsStr, ",");
            result.addAll(Arrays.asList(tokens));  
        }
        return result;
    }
    
    public static void setVisibleSections(List<String> sectionCodes) {
        String result = "";
        
        // A full selection is stored as an empty string. An empty selection stores only the
        // sentinel, which hides every optional section.
        if (sectionCodes.size() == allSectionCodes().size()) {
            result = "";
        } else if (sectionCodes.size() < allSectionCodes().size()) {
            List<String> copy = new ArrayList<String>(sectionCodes); 
            // Keeps the stored value non-empty, since an empty value means all sections
            copy.add("anything_unspecific");
            // For example, ["picklist","help"] is stored as "picklist,help,anything_unspecific".
            result = TextUtils.join(",", copy);
        }
        
        SettingsNew.navigateToSections().set(result);
        MightyLog.g("NavigateToSections: %s", result);
    }
 

}
