/*
 * Covers the ad area on the shopping list and what the content provider answers. The list's
 * searchable meta-data and the suggestions Android would show are both reached through hidden
 * framework methods by reflection, so the test asks the provider exactly as the search dialog
 * does. A direct ContentResolver then queries and updates list and item URIs under the provider's
 * authority.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.fentavik.grocery.activities.ShoppingListActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The lite edition's ad area (advertising/AdvertisingController) and the search suggestions of GroceryProvider. */
@RunWith(RobolectricTestRunner.class)
public class AdsSearchTest extends AppHarness {
    @Test
    public void anAdShowsInTheAdAreaAndHidesWhileTheLookupPanelIsOpen() {
        Activity list = startWithLocalAccount();
        View area = list.findViewById(R.id.adViewWrapper);
        // The area starts shown and its placeholder holds exactly one AdView.
        assertEquals(View.VISIBLE, area.getVisibility());
        ViewGroup placeholder = list.findViewById(R.id.adPlaceholder);
        assertEquals(1, placeholder.getChildCount());
        assertTrue(placeholder.getChildAt(0) instanceof AdView); // the AdMob banner (its stand-in)

        click(list, R.id.ButtonAddTop); // the add-item panel
        // Opening the lookup panel hides the whole area, and closing the panel shows it again.
        assertEquals(View.GONE, area.getVisibility());
        click(list, R.id.ButtonCloseItemLookup);
        assertEquals(View.VISIBLE, area.getVisibility());
    }

    @Test
    public void searchSuggestionsComeFromTheProductCatalog() throws Exception {
        startWithLocalAccount();
        SearchableInfo searchable = searchableOfTheList();
        // The suggestion query goes to this URI, and each row's intent data id is added to it when
        // a suggestion is picked.
        assertEquals("content://com.fentavik.grocery.lite.GroceryData/productsft/name", searchable.getSuggestIntentData());

        // Each row reads text 1, text 2 and intent data id joined by "|".
        assertEquals(List.of("Milk|2%|Milk\n2%"), suggestions(searchable, "mil"));
        // Names that start with the text come first, then other words that do.
        assertEquals(List.of("Bread|whole wheat|Bread\nwhole wheat", "Chicken breast|null|Chicken breast"), suggestions(searchable, "br"));
        // Nothing in the catalog: the one suggestion adds the text as a new item.
        assertEquals(List.of("Kumquats|Add new item|Kumquats"), suggestions(searchable, "Kumquats"));
    }

    @Test
    public void theProviderAnswersEntityUrisForOtherApps() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Honey");
        // The new item's id, used to address it by URI.
        long honey = ShoppingSteps.item("Honey").getId();
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String root = "content://com.fentavik.grocery.lite.GroceryData/";

        List<String> lists = new ArrayList<>();
        // Sorted by name, and only Groceries being among the list names is asserted.
        try (Cursor c = resolver.query(android.net.Uri.parse(root + "lists"), null, null, null, "name")) {
            while (c.moveToNext())
                lists.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        assertTrue(lists.toString(), lists.contains("Groceries"));
        try (Cursor c = resolver.query(android.net.Uri.parse(root + "items/" + honey), null, null, null, null)) {
            // An id URI answers with exactly one row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Honey", c.getString(c.getColumnIndexOrThrow("name")));
        }

        android.content.ContentValues values = new android.content.ContentValues();
        values.put("comments", "raw");
        // update returns the number of rows changed, and the value lands in the item's comments
        // field.
        assertEquals(1, resolver.update(android.net.Uri.parse(root + "items/" + honey), values, null, null));
        assertEquals("raw", ShoppingSteps.item("Honey").getField("comments"));
    }

    /** What Android reads from the list's searchable meta-data (xml/searchable), as the search dialog does. */
    static SearchableInfo searchableOfTheList() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityInfo info = ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, ShoppingListActivity.class), PackageManager.GET_META_DATA);
        // getActivityMetaData is a hidden static method, so it is reached by reflection and
        // invoked with a null receiver. The last argument is the user id 0.
        java.lang.reflect.Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
        read.setAccessible(true);
        // A null result means the activity declares no searchable meta-data, which the next assert
        // reports.
        SearchableInfo searchable = (SearchableInfo) read.invoke(null, ctx, info, 0);
        assertNotNull("the list declares itself searchable", searchable);
        return searchable;
    }

    /** The suggestions the search dialog shows for the typed text: Android's own query of the provider. */
    static List<String> suggestions(SearchableInfo searchable, String typed) throws Exception {
        SearchManager search = (SearchManager) RuntimeEnvironment.getApplication().getSystemService(Context.SEARCH_SERVICE);
        // The hidden getSuggestions method runs the same provider query the search dialog makes,
        // here capped at 10 rows.
        java.lang.reflect.Method query = SearchManager.class.getDeclaredMethod("getSuggestions", SearchableInfo.class, String.class, int.class);
        query.setAccessible(true);
        List<String> rows = new ArrayList<>();
        try (Cursor c = (Cursor) query.invoke(search, searchable, typed, 10)) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
                        + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)) + "|"
                        + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        }
        return rows;
    }
}
