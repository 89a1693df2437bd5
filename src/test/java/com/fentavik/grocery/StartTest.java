/*
 * Tests the first start: a fresh database and the welcome page, and the local account that
 * Continue creates with its seeded lists, units, products and aisles. They also check that the
 * seed data follows the default locale, and that a list opened before any account exists redirects
 * to home.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.activities.HomeWelcomeController;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.UnitEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
    @Test
    public void startCreatesTheDatabaseAndShowsTheWelcomePage() {
        HomeActivity home = startApp();
        assertTrue(home.delegate() instanceof HomeWelcomeController);
        // A fresh database records schema version 187 in the schema row with _id 1, and dual holds
        // exactly one row.
        assertEquals(187L, orm().valueOf("SELECT schema_version FROM schema WHERE _id = 1").getLong(0L));
        assertEquals(1L, orm().valueOf("SELECT COUNT(*) FROM dual").getLong(0L));
        assertNotNull(visibleView(home.getWindow().getDecorView(), R.id.Continue));
    }

    @Test
    public void continueCreatesALocalAccountAndOpensGroceries() {
        Activity list = startWithLocalAccount();
        assertTrue(list instanceof ShoppingListActivity);
        assertNotNull(orm().account());
        assertEquals("Groceries", orm().selectOne(ListEntity.class, orm().currentListId()).get().name().get());
        assertTrue(orm().countOf(UnitEntity.class).get() > 1);
        // Exactly twelve catalog products are seeded for the default locale.
        assertEquals(12, orm().countOf(ProductEntity.class).get().intValue());
        assertTrue(orm().countOf(AisleEntity.class).where("name = ?", "Other").get() > 0);
        assertTrue(orm().countOf(ListEntity.class).where("listtype = ?", "pantry").get() > 0);
        assertTrue(orm().countOf(ListEntity.class).where("listtype = ?", "todo").get() > 0);
    }

    @Test
    public void aSpanishDeviceGetsTheSpanishUnitsAndCatalog() {
        Locale before = Locale.getDefault();
        // The locale is changed before the app starts, so seeding picks the Spanish data; finally
        // restores it, so later tests in the same JVM keep their own locale.
        Locale.setDefault(new Locale("es"));
        try {
            startWithLocalAccount();
            assertTrue(orm().countOf(UnitEntity.class).where("fullname = ?", "kilogramo").get() > 0);
            assertTrue(orm().countOf(ProductEntity.class).where("name = ?", "Manzanas").get() > 0);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aListOpenedBeforeAnyAccountExistsSendsTheUserHome() {
        startApp();
        launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShoppingListActivity.class));
        // Only the next started intent is peeked, so the check is which activity the list asked to
        // open, not that it ran.
        Intent next = peekNextStarted();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
