package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fentavik.grocery.activities.HomeActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Steps of the cloud tests, as a user takes them. */
public class CloudSteps {
    /** Starts the app, signs up on the welcome page and returns the screen it opens. */
    public static Activity signUp(String email, String password) {
        HomeActivity home = startApp();
        click(home, R.id.SignUp);
        type(home, R.id.SignUpWrapper, email, password);
        click(home, R.id.SignUp);
        return followNextStartedLong();
    }

    /** Starts the app, signs in on the welcome page; returns Home (the sign-in is under way). */
    public static HomeActivity signIn(String login, String password) {
        HomeActivity home = startApp();
        click(home, R.id.SignIn);
        type(home, R.id.SignInWrapper, login, password);
        click(home, R.id.SignIn);
        return home;
    }

    static void type(Activity activity, int section, String login, String password) {
        View wrapper = activity.findViewById(section);
        ((EditText) wrapper.findViewById(R.id.UserName)).setText(login);
        ((EditText) wrapper.findViewById(R.id.Password)).setText(password);
    }

    /**
     * Like waitUntil, but gives work that runs on background threads against the servers up to a minute of real time
     * (the app's clock moves on meanwhile, as it would).
     */
    public static boolean waitLong(BooleanSupplier condition) {
        long end = System.nanoTime() + 60_000_000_000L;
        do {
            if (waitUntil(condition))
                return true;
        } while (System.nanoTime() < end);
        return false;
    }

    /** Waits (long) for the app to ask Android for an activity, then creates it as Android would. */
    public static <T extends Activity> T followNextStartedLong() {
        waitLong(() -> peekNextStarted() != null);
        return followNextStarted();
    }

    /** Waits for a dialog that is showing and is not the given one. */
    public static AlertDialog waitForDialog(AlertDialog other) {
        assertTrue("a dialog shows", waitLong(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != other && d.isShowing();
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the item with this title in the list of the showing dialog (a menu). */
    public static void chooseItem(AlertDialog menu, String title) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Types into the single-field editor dialog and taps OK. */
    public static void enterText(AlertDialog editor, String text) {
        ((EditText) editor.findViewById(R.id.EditTextField)).setText(text);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Waits until a dialog with this message has shown (another may show over it later), and checks that one did. */
    public static void assertMessageShows(String message) {
        waitLong(() -> shownMessages().contains(message));
        assertTrue("shown: " + shownMessages(), shownMessages().contains(message));
    }

    /** The messages of the alert dialogs shown so far in this test. */
    public static java.util.List<String> shownMessages() {
        java.util.List<String> messages = new java.util.ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog)
                messages.add(message((AlertDialog) d));
        return messages;
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The next activity started for a result with this action (the host's part: the app that answers it). */
    public static ShadowActivity.IntentForResult nextStartedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !action.equals(started.intent.getAction()));
        assertNotNull("no activity started for " + action, started);
        Intent next; // the host takes it: it is no activity of this app
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        return started;
    }

    public static String uniqueEmail(String name) {
        return name + "-" + java.util.UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }
}
