/*
 * Checks the search screen. The first test puts the same item name into the current list, the
 * pantry, favorites and a recipe, and calls checkOut beforehand; it then expects one result row
 * per place with the place's path in text5, opens the pick-list result at its original, and
 * narrows the results with the filter dialog. The second test searches under an Arabic default
 * locale and restores the previous locale in finally, so later tests in the same JVM see it
 * unchanged.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CatalogSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.SearchActivity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppHarness {
    @Test
    public void searchFindsAnItemEverywhereShowsItsOriginalAndNarrowsToTheChosenPlaces() {
        Activity groceries = startWithLocalAccount();
        checkOut("Milk");
        // Each place is chosen by its list id together with the entity class that the item is
        // stored as.
        orm().itemService().createNewItem("Milk", orm().currentListId(), ItemEntity.class).get();
        orm().itemService().createNewItem("Milk", orm().pantryService().systemPantryListId(), PantryItemEntity.class).get();
        orm().itemService().createNewItem("Milk", orm().favoritesListId(), FavoriteItemEntity.class).get();
        // The recipe's id then serves as the list id of its own Milk item.
        RecipeEntity pancakes = orm().newEntity(RecipeEntity.class, new com.renvatro.main.RenvaTro.EntityCreator<RecipeEntity>() {
            @Override
            public void populate(RecipeEntity recipe) {
                recipe.setName("Pancakes");
                recipe.listtype().set("recipe");
            }
        }).get();
        orm().itemService().createNewItem("Milk", pancakes.getId(), RecipeItemEntity.class).get();
        idle(300);

        tapDrawer(groceries, "Search");
        SearchActivity search = followNextStarted();
        type(search, R.id.SearchQuery, "Milk");
        ListView list = search.findViewById(android.R.id.list);
        // Polled until the adapter is set and holds the rows; only then are the paths read from
        // text5, in adapter order.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 7));
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            paths.add(text(rowAt(list, i), R.id.text5));
        assertTrue(paths.toString(), paths.contains("List > Groceries"));
        assertTrue(paths.toString(), paths.contains("Pantry > My pantry"));
        assertTrue(paths.toString(), paths.contains("Favorites > Favorites"));
        assertTrue(paths.toString(), paths.contains("Pick list > Dairy"));
        assertTrue(paths.toString(), paths.contains("Recipe > Pancakes"));
        // The history path ends in a part the test does not fix, so it is matched by prefix only.
        assertTrue(paths.toString(), paths.stream().anyMatch(p -> p.startsWith("History > Groceries > ")));
        // Every row shows the searched name itself, so the results are one per place rather than
        // several distinct names.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertEquals("Milk", text(rowAt(list, i), android.R.id.text1));

        // paths was filled in adapter order, so indexOf gives the adapter position of the
        // pick-list row.
        longPress(list, paths.indexOf("Pick list > Dairy"));
        choose("Show original");
        PickActivity pick = followNextStarted();
        ExpandableListView tree = pick.findViewById(android.R.id.list);
        int dairy = group(tree, "Dairy");
        // The original opens with the item's group expanded; child then asserts that Milk is in
        // that group.
        assertTrue(waitUntil(() -> tree.isGroupExpanded(dairy)));
        child(tree, dairy, "Milk");

        // Search in: only History stays chosen.
        tapOverflow(search, "Filter");
        // The loop relies on every place being chosen when the dialog opens, since each choose
        // toggles one place.
        for (String place : new String[] {"List", "Pantry", "Favorites", "Pick list", "Recipes"})
            choose(place);
        answer(AlertDialog.BUTTON_POSITIVE);
        // A single row remains: the history entry.
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 1));
        assertTrue(text(rowAt(list, 0), R.id.text5).startsWith("History > Groceries > "));
    }

    @Test
    public void searchWorksWhereTheDeviceWritesOtherDigits() {
        Locale before = Locale.getDefault();
        // Set before startWithLocalAccount, so the app starts and formats under this locale.
        Locale.setDefault(new Locale("ar"));
        try {
            Activity groceries = startWithLocalAccount();
            orm().itemService().createNewItem("Milk", orm().currentListId(), ItemEntity.class).get();
            tapDrawer(groceries, "Search");
            SearchActivity search = followNextStarted();
            type(search, R.id.SearchQuery, "Milk");
            ListView list = search.findViewById(android.R.id.list);
            assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        } finally {
            // Restored even when an assertion fails, since the default locale is JVM-wide.
            Locale.setDefault(before);
        }
    }
}
