package com.fentavik.grocery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.activities.HomeWelcomeController;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.lite.GroceryProviderLite;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: starts the app as Android does (its provider, then its launcher activity) and
 * builds each activity that the app asks Android to start.
 */
public class AppHarness {
    /** Runs the main looper and lets the app's background queues work until the condition holds (at most 20 s). */
    public static boolean waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            sleep(10);
        }
        return false;
    }

    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static MightyORM orm() {
        return TaltaLioApp.orm();
    }

    /** Starts the app from its launcher and waits for Home to leave the splash page. */
    public static HomeActivity startApp() {
        servers.StandIns.start(); // the stand-in servers (stubs/servers), and the settings that point the app at them
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apiUrl", servers.StandIns.syncApiUrl()).putString("s3Endpoint", servers.StandIns.objectStoreEndpoint()).commit();
        Robolectric.setupContentProvider(GroceryProviderLite.class);
        // Android makes the provider before the Application, in a fresh process. Here the JVM is shared by the tests, so
        // the ORM, opening as the Application starts, may have registered its URIs with the previous test's provider:
        // register them with this one too, as the ORM does when it opens.
        GroceryProvider.getInstance().init(orm());
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitUntil(() -> home.delegate() instanceof HomeWelcomeController || peekNextStarted() != null);
        return home;
    }

    /** Starts the app, taps Continue on the welcome page and returns the shopping list it opens. */
    public static Activity startWithLocalAccount() {
        HomeActivity home = startApp();
        click(home, R.id.Continue);
        return followNextStarted();
    }

    public static Intent peekNextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Waits for the app to ask Android for an activity, then creates and shows it as Android would. */
    public static <T extends Activity> T followNextStarted() {
        waitUntil(() -> peekNextStarted() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity was started");
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the visible view with this id, the way a tap does. */
    public static void click(Activity activity, int id) {
        View v = visibleView(activity.getWindow().getDecorView(), id);
        if (v == null)
            throw new AssertionError("no visible view " + activity.getResources().getResourceEntryName(id));
        v.performClick();
        idle(100);
    }

    static View visibleView(View root, int id) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root.getId() == id)
            return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = visibleView(g.getChildAt(i), id);
                if (v != null)
                    return v;
            }
        }
        return null;
    }
}
