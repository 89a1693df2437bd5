package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CatalogSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void searchFindsAnItemEverywhereAndShowsItsOriginal() {
        Activity groceries = startGroceries();
        PickHistoryTest.checkOut("Milk");
        orm().itemService().createNewItem("Milk", orm().currentListId(), ItemEntity.class).get();
        orm().itemService().createNewItem("Milk", orm().pantryService().systemPantryListId(), PantryItemEntity.class).get();
        orm().itemService().createNewItem("Milk", orm().favoritesListId(), FavoriteItemEntity.class).get();
        RecipeEntity pancakes = orm().newEntity(RecipeEntity.class, new com.renvatro.main.RenvaTro.EntityCreator<RecipeEntity>() {
            @Override
            public void populate(RecipeEntity recipe) {
                recipe.setName("Pancakes");
                recipe.listtype().set("recipe");
            }
        }).get();
        orm().itemService().createNewItem("Milk", pancakes.getId(), RecipeItemEntity.class).get();
        idle(300);

        tapDrawer(groceries, null, "Search");
        SearchActivity search = followNextStarted();
        ((TextView) search.findViewById(R.id.SearchQuery)).setText("Milk");
        ListView list = search.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 7);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            paths.add(((TextView) rowView(list, i).findViewById(R.id.text5)).getText().toString());
        assertTrue(paths.toString(), paths.contains("List > Groceries"));
        assertTrue(paths.toString(), paths.contains("Pantry > My pantry"));
        assertTrue(paths.toString(), paths.contains("Favorites > Favorites"));
        assertTrue(paths.toString(), paths.contains("Pick list > Dairy"));
        assertTrue(paths.toString(), paths.contains("Recipe > Pancakes"));
        assertTrue(paths.toString(), paths.stream().anyMatch(p -> p.startsWith("History > Groceries > ")));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertEquals("Milk", ((TextView) rowView(list, i).findViewById(android.R.id.text1)).getText().toString());

        contextMenu(list, paths.indexOf("Pick list > Dairy"), "Show original");
        PickActivity pick = followNextStarted();
        ExpandableListView tree = pick.findViewById(android.R.id.list);
        int dairy = group(tree, "Dairy");
        waitUntil(() -> tree.isGroupExpanded(dairy));
        assertTrue(tree.isGroupExpanded(dairy));
        child(tree, dairy, "Milk");
    }

    @Test
    public void searchInNarrowsTheResultsToTheChosenPlaces() {
        Activity groceries = startGroceries();
        PickHistoryTest.checkOut("Milk");
        orm().itemService().createNewItem("Milk", orm().currentListId(), ItemEntity.class).get();
        tapDrawer(groceries, null, "Search");
        SearchActivity search = followNextStarted();
        ((TextView) search.findViewById(R.id.SearchQuery)).setText("Milk");
        ListView list = search.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);

        tapOverflow(search, "Filter");
        AlertDialog scope = ShadowAlertDialog.getLatestAlertDialog();
        for (String place : new String[] {"List", "Pantry", "Favorites", "Pick list", "Recipes"})
            shadowOf(scope).clickOnItem(java.util.Arrays.asList(shadowOf(scope).getItems()).indexOf(place));
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) rowView(list, 0).findViewById(R.id.text5)).getText().toString().startsWith("History > Groceries > "));
    }
}
