/*
 * Robolectric tests drive the app through the static steps of AppHarness, DeviceSteps, ListsSteps
 * and ShoppingSteps, then read the widget's rendered views and the intents its buttons produce.
 * Each test first starts the app or opens all lists and builds its data, then adds a widget or
 * launches MightyShortcutConfigActivity. Where the widget must react to a change in the app, the
 * test polls with waitUntil instead of asserting at once. Configuration outcomes are read back
 * from the activity's Robolectric shadow as a result code and result intent.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.DeviceSteps.*;
import static com.fentavik.grocery.ListsSteps.*;
import static com.fentavik.grocery.ShoppingSteps.item;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;

import com.fentavik.grocery.activities.FavoritesActivity;
import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.activities.more.MightyShortcutConfigActivity;
import com.fentavik.grocery.ui.WidgetAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget, its configuration, and home-screen shortcuts (MightyShortcutConfigActivity). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppHarness {
    @Test
    public void theWidgetShowsTheCurrentListAndItsButtonsOpenIt() {
        installScanner();
        installRecognizer();
        Activity list = startWithLocalAccount();
        addByLookup(list, "Bread");
        addByLookup(list, "Cheese");
        addByLookup(list, "Eggs");
        tapInRow(list, "Cheese", R.id.ImageButtonCheckbox);
        // Three items were added and Cheese is now checked, so Bread and Eggs remain and the
        // unread count below is expected as "2".
        assertTrue(waitUntil(() -> item("Cheese").isChecked().getBool()));

        int widget = addWidget("Groceries");
        // The caption is the name of the current list, which is Groceries right after startup.
        assertEquals("Groceries", widgetText(widget, R.id.WidgetCaption));
        assertEquals("2", widgetText(widget, R.id.UnreadCount));

        // The icon opens the configured action (Home until one is chosen).
        assertEquals(HomeActivity.class.getName(), tapWidget(widget, R.id.icon).getComponent().getClassName());

        // + opens the list with its add-item panel open.
        Activity adding = launch(tapWidget(widget, R.id.AddItem));
        assertTrue(adding instanceof ShoppingListActivity);
        assertTrue(shows(adding, R.id.ItemLookupWrapper));

        // The barcode button opens the list and starts a scan.
        Activity scanning = launch(tapWidget(widget, R.id.Barcode));
        // The scanner-install prompt is declined, and a scan request is still expected afterward.
        declineScannerInstall();
        assertNotNull(nextStartedForResult(scanning, SCAN));

        // The microphone opens the list and starts voice input.
        Activity listening = launch(tapWidget(widget, R.id.Microphone));
        // The request code 1001 is the same one the shortcut path checks at the end of the
        // shortcut test, so both entries reach the same voice request.
        assertEquals(1001, nextStartedForResult(listening, RecognizerIntent.ACTION_RECOGNIZE_SPEECH).requestCode);
    }

    @Test
    public void theWidgetFollowsCheckedItemsAndTheCurrentList() {
        Activity all = openAllLists();
        addList(all, "Shopping list", "Hardware").finish();
        // Idles for 300 so the newly added list is processed before the widget is created.
        idle(300);
        int widget = addWidget("Groceries");
        assertEquals("Groceries", widgetText(widget, R.id.WidgetCaption));
        assertEquals("", widgetText(widget, R.id.UnreadCount)); // nothing to buy: no count

        tapRow(all, "Hardware"); // opening a list makes it current
        Activity hardware = followNextStarted();
        // The caption switches only after the app reacts to the list being opened, so it is
        // polled.
        assertTrue(waitUntil(() -> "Hardware".equals(widgetText(widget, R.id.WidgetCaption))));

        addByLookup(hardware, "Nails");
        addByLookup(hardware, "Glue");
        // Two unchecked items give "2"; checking Glue leaves only Nails, giving "1".
        assertTrue(waitUntil(() -> "2".equals(widgetText(widget, R.id.UnreadCount))));
        tapInRow(hardware, "Glue", R.id.ImageButtonCheckbox);
        assertTrue(waitUntil(() -> "1".equals(widgetText(widget, R.id.UnreadCount))));
    }

    @Test
    public void aNarrowWidgetShowsOnlyTheButtonsThatFit() {
        startWithLocalAccount();
        int widget = addWidget("Groceries");
        // Resized on the home screen to 180 dp: the host stores the new size and tells the provider.
        Bundle options = new Bundle();
        // At a minimum width of 180 dp the provider is expected to hide Barcode while AddItem and
        // Microphone stay visible.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidgetOptions(widget, options);
        // The stored options and the provider callback carry the same bundle, so whichever one the
        // provider reads, it sees 180.
        widgets().getAppWidgetProviderFor(widget).onAppWidgetOptionsChanged(context, manager, widget, options);

        // Barcode is polled because the relayout follows the callback; the other two buttons are
        // checked once it has happened.
        assertTrue(waitUntil(() -> widgetView(widget, R.id.Barcode).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, widgetView(widget, R.id.AddItem).getVisibility());
        assertEquals(View.VISIBLE, widgetView(widget, R.id.Microphone).getVisibility());
    }

    @Test
    public void theWidgetsConfigurationSavesItsCaptionAndTheActionItsIconOpens() {
        Activity list = startWithLocalAccount();
        int widget = addWidget("Groceries");

        // The home screen opens the configuration as the widget's configure activity.
        Activity config = launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(list, MightyShortcutConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        tapRow(config, "Title");
        typeAndOk("Kitchen");
        tapRow(config, "Action");
        // The action list is read before a choice is made, while the popup is still open.
        assertFalse("a widget offers no action that needs a list", popupItems().contains("Speech recognition"));
        choose("Favorites");
        tapRow(config, "Save");

        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result must carry the same widget id back, or the value -1 from the default would
        // fail the check.
        assertEquals(widget, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The typed caption is stored in the app settings rather than only in the widget view.
        assertEquals("Kitchen", com.fentavik.grocery.ui.SettingsWrapper.getWidgetCaption());
        idle(300);
        // Both the icon and the caption are expected to open the chosen action, here Favorites
        // instead of the default Home.
        assertEquals(FavoritesActivity.class.getName(), tapWidget(widget, R.id.icon).getComponent().getClassName());
        assertEquals(FavoritesActivity.class.getName(), tapWidget(widget, R.id.WidgetCaption).getComponent().getClassName());
    }

    @Test
    public void aShortcutCarriesItsCaptionAndOpensItsListWithVoiceInput() {
        installRecognizer();
        Activity all = openAllLists();
        addList(all, "Shopping list", "Hardware").finish();
        idle(300);

        // The launcher asks the app for a shortcut.
        Activity config = launch(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(all, MightyShortcutConfigActivity.class));
        tapRow(config, "Title");
        typeAndOk("Talk to shop");
        tapRow(config, "Action");
        choose("Speech recognition");
        // Choosing Speech recognition leads to a second choice, the list the shortcut will open.
        choose("Hardware"); // the list it opens
        tapRow(config, "Action");
        answer(AlertDialog.BUTTON_NEGATIVE); // a second look at the actions, cancelled: the list stays
        tapRow(config, "Save");

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Intent result = shadowOf(config).getResultIntent();
        // The launcher reads the title from EXTRA_SHORTCUT_NAME and the intent to fire from
        // EXTRA_SHORTCUT_INTENT.
        assertEquals("Talk to shop", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut intent carries the app's own WidgetAction action, which launching it below
        // must resolve to the list.
        assertEquals(WidgetAction.SHORTCUT_ACTION, shortcut.getAction());

        // A tap on the shortcut: Hardware opens as the current list and voice input starts.
        Activity opened = launch(shortcut);
        // Launching the shortcut makes its list the current one, which the database then reports.
        assertEquals(listId("Hardware"), orm().currentListId().longValue());
        assertEquals("Hardware", text(opened, R.id.TitleText1));
        assertEquals(1001, nextStartedForResult(opened, RecognizerIntent.ACTION_RECOGNIZE_SPEECH).requestCode);
    }

    @Test
    public void aConfigurationWithoutAWidgetIdClosesAtOnce() {
        Activity list = startWithLocalAccount();
        Activity config = launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(list, MightyShortcutConfigActivity.class).putExtra("other", 1));
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }
}
