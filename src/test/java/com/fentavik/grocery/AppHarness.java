/*
 * Drives the app under Robolectric as both the Android host and the user would. startApp resets
 * static state, points the app's settings at the servers StandIns starts, registers the content
 * provider, waits for the database and builds HomeActivity. After that, followNextStarted and
 * launch turn each Intent the app hands to Android into a built activity. Every user step finds
 * its view by id, row name or title, acts on it, then calls idle, so the main looper and the app's
 * executors are drained before the next step reads the screen. endWork runs after every test so no
 * queued work reaches the next one.
 */
package com.fentavik.grocery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.activities.HomeWelcomeController;
import com.fentavik.grocery.activities.MealPlanActivity;
import com.fentavik.grocery.activities.MealsActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.activities.TodoActivity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.MealDateEntity;
import com.fentavik.grocery.lite.GroceryProviderLite;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.MightyAsyncTaskQueue;
import com.fentavik.grocery.ui.MightyWidgetProvider;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.OperationQueue;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

import org.junit.After;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: starts the app as Android does (its provider, then its launcher activity) and
 * builds each activity that the app asks Android to start; and the user's taps that every area shares. The tests of
 * the app extend it, so that each ends only when the work it started has ended.
 */
public class AppHarness {
    /** The longest wait for the app's background work (database queue, servers), in real time: CI machines are slow. */
    static final long WAIT_MS = 60_000;

    /**
     * Runs the main looper (50 ms of its clock a turn) and lets the app's background work run until the condition
     * holds, for at most WAIT_MS of real time. Only for what is expected to happen: to see that something does NOT
     * happen, idle (the app's work ends) and look.
     */
    public static boolean waitUntil(BooleanSupplier condition) {
        // The deadline is in real nanoseconds (60 000 ms is 60 000 000 000 ns), while each turn
        // moves the looper's own clock by 50 ms; the two clocks are independent.
        long end = System.nanoTime() + WAIT_MS * 1_000_000;
        do {
            // A paused looper only runs messages whose time has come, so advancing its clock is
            // what lets delayed posts from the app fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is looked at only after a turn, so the main thread always gets at
            // least one turn before the first look.
            if (condition.getAsBoolean())
                return true;
            // Background threads run in real time, not on the looper's clock; this pause gives
            // them time between turns.
            sleep(10);
        } while (System.nanoTime() < end);
        // Callers that must fail on a timeout check the result, or look again themselves, as
        // followNextStarted and dialog do.
        return false;
    }

    /**
     * Runs the main looper (50 ms of its clock a turn) until the app has had nothing to do for ms of that clock in a
     * row: its background work idle too (isIdle), for at most WAIT_MS of real time; returns whether it got there. The
     * steps end with it, so that what a step set off has reached the database and the screen before the next step
     * reads them, however busy the machine.
     */
    public static boolean idle(long ms) {
        // A one-element array, since a lambda can only capture an effectively final local; it
        // holds the quiet time counted on the looper's clock.
        long[] quiet = {0};
        // Each idle look adds 50 and any busy look resets the count to 0. For ms = 150 the looks
        // go 50, 100, 150, so three idle looks in a row are needed. A busy look in between starts
        // the count again.
        return waitUntil(() -> (quiet[0] = isIdle() ? quiet[0] + 50 : 0) >= ms);
    }

    /**
     * Wraps the checked InterruptedException so callers, lambdas included, need not declare it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends the test only when the app's work has ended: its queues, its background tasks and the main looper have
     * nothing left to run (three looks in a row), as a process ends on a device. Work still under way would otherwise
     * reach the next test's app, whose database and settings the app's static accessors then return.
     */
    @After
    public void endWork() {
        // 150 ms is three idle looks in a row, each 50 ms apart on the looper's clock.
        if (!idle(150))
            throw new AssertionError("the app's background work did not end");
    }

    /**
     * Idle means every executor has no running task and nothing queued, the MightyAsyncTaskQueue
     * is empty, and the main looper has nothing due.
     */
    private static boolean isIdle() {
        MightyORM orm = orm();
        // Copied into an ArrayList because List.of is immutable and the queues' executors are
        // added next.
        List<ThreadPoolExecutor> executors = new ArrayList<>(List.of((ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR));
        // getDeclaredField sees only fields declared on the class it is called on, so the two
        // private queues are read through RenvaTro.class on the orm object. The executor inside
        // each queue is read through OperationQueue.class.
        for (Object queue : new Object[]{orm.queue(), get(RenvaTro.class, orm, "mBackupServiceQueue"), get(RenvaTro.class, orm, "mUriQueryQueue"),
                TaltaLioApp.app().backgroundQueue(), TaltaLioApp.app().sync().queue()})
            executors.add((ThreadPoolExecutor) get(OperationQueue.class, queue, "mExecutor"));
        // Both are checked because a task that has left the queue and is still running shows only
        // in the active count.
        for (ThreadPoolExecutor executor : executors)
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())
                return false;
        // Checked last, after the executors, so work they post to the main thread is counted on a
        // later look.
        return MightyAsyncTaskQueue.isQueueEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    public static MightyORM orm() {
        return TaltaLioApp.orm();
    }

    /** Starts the app from its launcher, as in a fresh process, and waits for Home to leave the splash page. */
    public static HomeActivity startApp() {
        // Runs first, so that the provider, Application code and activities created below see
        // reset statics.
        freshProcess();
        // The app's crash handler ends the process (and so the test run) without a word on the console: print the crash first.
        Thread.setDefaultUncaughtExceptionHandler(new com.fentavik.lib.MightyUncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                System.out.println("The app crashed on " + thread.getName());
                e.printStackTrace(System.out);
                super.uncaughtException(thread, e);
            }
        });
        servers.StandIns.start(); // the stand-in servers (stubs/servers), and the settings that point the app at them
        // commit writes synchronously, so the URLs are stored before the provider or any activity
        // reads them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apiUrl", servers.StandIns.syncApiUrl()).putString("s3Endpoint", servers.StandIns.objectStoreEndpoint()).commit();
        // Creates the provider and registers it for its authority with Robolectric's resolver.
        Robolectric.setupContentProvider(GroceryProviderLite.class);
        // Android makes the provider before the Application, in a fresh process. Here the JVM is shared by the tests, so
        // the ORM, opening as the Application starts, may have registered its URIs with the previous test's provider:
        // register them with this one too, as the ORM does when it opens (after that open, not beside it on its thread).
        waitUntil(() -> TaltaLioApp.app().databaseOpenPromise().isResolved());
        // Registers the ORM's URIs with the provider just created.
        GroceryProvider.getInstance().init(orm());
        // setup takes the activity through create, start, resume and visible, as a launch from the
        // home screen would.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The splash ends either way: Home shows its welcome controller, or it has already asked
        // Android for another activity.
        waitUntil(() -> home.delegate() instanceof HomeWelcomeController || peekNextStarted() != null);
        return home;
    }

    /**
     * Forgets what the app keeps in static fields, as a new process of the app would: Android starts each launch in a
     * fresh process, while the tests share one JVM, whose static fields keep what the previous test left there. (The
     * backup agent's flags are the exception: the database, opening as the Application starts, before any test code
     * runs, reads them; their test resets them when it ends.)
     */
    static void freshProcess() {
        ListEntity.clearSortOptionsCache(); // each list's sort options (the next test's lists have the same ids)
        TaltaLioDispatcher.mLastScreenIngredients = false; // "Recipes opens the ingredients"
        // Reset to 0, the value a fresh process would hold.
        TodoActivity._lastTodoId = 0;
        setStatic(HomeActivity.class, "mCurrentTask", null); // the task whose progress Home shows (a sign-up's sync)
        setStatic(RecipeIngredientsActivity.class, "_lastRecipeId", null);
        setStatic(MealsActivity.class, "mCurrentRange", null); // the week shown
        setStatic(MealPlanActivity.class, "mDefaultPlanForDays", 7);
        set(VersionService.instance(), "mCacheIsSpeechRecognizerAvailable", null); // is there a speech recognizer
        setStatic(MightyWidgetProvider.class, "mInstance", null); // the provider of the previous test's widgets
        try { // the background task queue, which may hold a task whose end the previous test's main looper never ran
            // The constructor is not public, so it is opened by reflection; the fresh instance
            // replaces the singleton held in _instance.
            java.lang.reflect.Constructor<MightyAsyncTaskQueue> queue = MightyAsyncTaskQueue.class.getDeclaredConstructor();
            queue.setAccessible(true);
            setStatic(MightyAsyncTaskQueue.class, "_instance", queue.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A null object makes Field.set write the static field.
     */
    private static void setStatic(Class<?> cls, String name, Object value) {
        set(cls, name, null, value);
    }

    /**
     * Uses the object's runtime class, so an inherited field would not be found; use get or the
     * four-argument set with the declaring class for those.
     */
    private static void set(Object object, String name, Object value) {
        set(object.getClass(), name, object, value);
    }

    /**
     * The declaring class is passed in, so private fields of a superclass (RenvaTro's queues) can
     * be read. A missing field fails the test with an AssertionError.
     */
    private static Object get(Class<?> cls, Object object, String name) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Shared by setStatic and the instance set; turns reflection failures into an AssertionError.
     */
    private static void set(Class<?> cls, String name, Object object, Object value) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app, taps Continue on the welcome page and returns the shopping list it opens. */
    public static Activity startWithLocalAccount() {
        HomeActivity home = startApp();
        // Continue is on the welcome page that startApp waited for.
        click(home, R.id.Continue);
        return followNextStarted();
    }

    public static Intent peekNextStarted() {
        // Peeking leaves the intent in the shadow's queue; followNextStarted consumes it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Waits for the app to ask Android for an activity, then creates and shows it as Android would. */
    public static <T extends Activity> T followNextStarted() {
        // The result is not used: the null check just below reports the timeout.
        waitUntil(() -> peekNextStarted() != null);
        // getNextStartedActivity removes the intent, so the next call sees the following start, if
        // any.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity was started");
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name its component explicitly; its class name gives the activity
            // class to build.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            // The activity's own start-up work (queries, posts) ends before the caller reads it.
            idle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // ---- views

    /** Clicks the visible view with this id, the way a tap does. */
    public static void click(Activity activity, int id) {
        // Searching from the decor view also finds views outside the content area, such as an
        // action bar.
        View v = visibleView(activity.getWindow().getDecorView(), id);
        if (v == null)
            throw new AssertionError("no visible view " + activity.getResources().getResourceEntryName(id));
        // performClick runs the listener at once; idle then lets what the listener posted or
        // queued finish.
        v.performClick();
        idle(100);
    }

    /**
     * Depth-first, in child order, returning the first match. A view that is not VISIBLE hides its
     * whole subtree, even children whose own flag is VISIBLE.
     */
    static View visibleView(View root, int id) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // The root's own id is checked before its children, so a visible group with the id wins
        // over a child with the same id.
        if (root.getId() == id)
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = visibleView(g.getChildAt(i), id);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    static boolean shows(Activity a, int id) {
        return visibleView(a.getWindow().getDecorView(), id) != null;
    }

    /** The text of the visible view with this id, or null. */
    static String text(Activity a, int id) {
        View v = visibleView(a.getWindow().getDecorView(), id);
        // EditText extends TextView, so fields are read here too; any other kind of view gives
        // null.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Types into the field with this id (it replaces what the field holds). */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // setText runs text watchers at once; idle lets the lookups or saves they start reach the
        // list.
        idle(300);
    }

    /** Taps the field block that shows the view with this id (a block without an id of its own), to edit the field. */
    static void tapField(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
        // Without idle, the editor dialog this opens might not show yet when the step that follows
        // looks for it.
        idle(200);
    }

    /** The Back key, pressed and released. */
    static void pressBack(Activity a) {
        // Down, then up: the Activity handles Back on the up event, so both are needed.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    /** Adds an item on an item list (shopping list, favorites, pantry, ingredients): +, the name, the panel's add. */
    static void addByLookup(Activity a, String name) {
        // + is tapped only while the lookup panel is hidden.
        if (!shows(a, R.id.ItemLookupWrapper))
            click(a, R.id.ButtonAddTop);
        type(a, R.id.EditItemLookup, name);
        click(a, R.id.ButtonAddItemLookup);
        // Returns only when the new row appears in the list's adapter, that is, once the item is
        // saved and the list has been reloaded.
        waitUntil(() -> rowNames(a).contains(name));
    }

    // ---- drawers: the left one (a tree of screens) and the overflow (the right one)

    /** Opens the left drawer and taps its top entry with this title. */
    static void tapDrawer(Activity a, String title) {
        // Nothing listed in the drawer depends on the animation, so it is skipped.
        drawers(a).openDrawer(Gravity.LEFT, false); // as a swipe or the drawer button does, without the animation
        idle(200);
        ExpandableListView tree = a.findViewById(R.id.LeftDrawerTree);
        // The tree's adapter may be filled after the drawer opens; an empty title list means it is
        // not there yet.
        waitUntil(() -> !drawerTitles(a).isEmpty());
        // g is the group's index in the adapter, the same order drawerTitles returns.
        int g = drawerTitles(a).indexOf(title);
        if (g < 0)
            throw new AssertionError("no drawer entry " + title + " in " + drawerTitles(a));
        // The flat position counts expanded children too, so the group's packed position is
        // converted instead of passing g. Group 2 under an expanded group 0 with 3 children, for
        // example, sits at flat position 5.
        tree.performItemClick(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), tree.getExpandableListAdapter().getGroupId(g));
        idle(200);
        drawers(a).closeDrawer(Gravity.LEFT, false);
        idle(100);
    }

    /** The titles of the left drawer's top entries. */
    static List<String> drawerTitles(Activity a) {
        // Before the adapter is set, the loop's null check gives an empty list.
        ExpandableListAdapter adapter = ((ExpandableListView) a.findViewById(R.id.LeftDrawerTree)).getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
            titles.add(title(adapter.getGroup(g)));
        return titles;
    }

    /** Opens the overflow drawer with its button and taps the entry with this title. */
    static void tapOverflow(Activity a, String title) {
        click(a, R.id.ButtonOverflow);
        ListView entries = a.findViewById(R.id.RightDrawer);
        waitUntil(() -> titles(entries).contains(title)); // the drawer is built anew as the list's state changes
        int i = titles(entries).indexOf(title);
        if (i < 0)
            throw new AssertionError("no overflow entry " + title + " in " + titles(entries));
        // The entry's index in the adapter is used as its position in the list.
        entries.performItemClick(entries, i, entries.getItemIdAtPosition(i));
        idle(300);
        // Not every screen has a DrawerLayout; findViewById then gives null.
        if (drawers(a) != null)
            drawers(a).closeDrawer(Gravity.RIGHT, false);
        idle(100);
    }

    static DrawerLayout drawers(Activity a) {
        return a.findViewById(R.id.DrawerLayout);
    }

    /** What an entry of a menu, a popup or a list shows as its title (a menu item's title, an entity's name). */
    static String title(Object item) {
        // The app's own menu items are checked first, then platform menu items, then entities,
        // then anything else through its string form.
        if (item instanceof MightyMenuItems.MenuItem)
            return ((MightyMenuItems.MenuItem) item).title();
        if (item instanceof android.view.MenuItem)
            return String.valueOf(((android.view.MenuItem) item).getTitle());
        if (item instanceof Entity)
            return ((Entity) item).hasField("name") ? ((Entity) item).formatField("name") : null;
        return item == null ? null : String.valueOf(item);
    }

    /** The titles of the entries of a list (a menu's, a popup's). */
    static List<String> titles(android.widget.AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        List<String> result = new ArrayList<>();
        // adapter may be null before the list is filled, giving an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            result.add(title(adapter.getItem(i)));
        return result;
    }

    // ---- the screen's list (android.R.id.list): entities, or a menu's rows

    static AbsListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    /** Group headers (an aisle's, a date's): rows that show no entity of their own. */
    static boolean isHeader(Object item) {
        // These rows are skipped by rowNames and position, but they still count in the flat
        // positions.
        return item instanceof ShoppingList.AisleEntityProjection || item instanceof MealDateEntity;
    }

    /** The names of the list's rows, top to bottom (all rows, not only those on screen; no group headers). */
    static List<String> rowNames(Activity a) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list(a).getAdapter();
        // Reads the adapter, not the child views, so rows scrolled off screen are included.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (!isHeader(adapter.getItem(i)) && title(adapter.getItem(i)) != null)
                names.add(title(adapter.getItem(i)));
        return names;
    }

    static int position(Activity a, String name) {
        // Returns the first match, or -1; the position counts header rows, as performItemClick and
        // rowAt expect.
        Adapter adapter = list(a).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (!isHeader(adapter.getItem(i)) && name.equals(title(adapter.getItem(i))))
                return i;
        return -1;
    }

    /** The row with this name (its entity's name, or its menu entry's title), scrolled onto the screen; or null. */
    static View row(Activity a, String name) {
        int position = position(a, name);
        return position < 0 ? null : rowAt(list(a), position);
    }

    /** The row at this (flat) position of a list, scrolled onto the screen. */
    static View rowAt(AbsListView list, int position) {
        // Scrolls only when the row is off screen; setSelection brings it into view, and idle lets
        // the list lay out again.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle(200);
        }
        // Children are indexed from the first visible row: position 12 with row 10 at the top is
        // child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null)
            throw new AssertionError("row " + position + " not on screen");
        return row;
    }

    /** Taps the row with this name. */
    static void tapRow(Activity a, String name) {
        int position = position(a, name);
        if (position < 0)
            throw new AssertionError("no row " + name + " in " + rowNames(a));
        // Passes the row's view, position and adapter id, as a tap through the list's click
        // listener does.
        list(a).performItemClick(rowAt(list(a), position), position, list(a).getItemIdAtPosition(position));
        idle(300);
    }

    /** Taps the view with this id (its checkbox, its delete button, ...) in the row with this name. */
    static void tapInRow(Activity a, String name, int id) {
        View row = row(a, name);
        // Searched only inside the row, so the same id in other rows is ignored.
        View v = row == null ? null : visibleView(row, id);
        if (v == null)
            throw new AssertionError("no visible " + a.getResources().getResourceEntryName(id) + " in a row " + name + " of " + rowNames(a));
        v.performClick();
        idle(300);
    }

    /** The text of the visible view with this id in the row with this name, or null. */
    static String rowText(Activity a, String name, int id) {
        View row = row(a, name);
        return row == null ? null : text(row, id);
    }

    /**
     * The same search as text(Activity, int), started from any view, such as one row.
     */
    static String text(View root, int id) {
        View v = visibleView(root, id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Long-presses the row with this name and taps the entry of its context menu with this title. */
    static void contextMenu(Activity a, String name, String title) {
        longPress(a, name);
        // choose waits for the context menu's dialog to show.
        choose(title);
    }

    /** Long-presses the row with this name, as a user does to open its context menu. */
    static void longPress(Activity a, String name) {
        int position = position(a, name);
        if (position < 0)
            throw new AssertionError("no row " + name + " in " + rowNames(a));
        longPress(list(a), position);
    }

    /** Long-presses the row at this (flat) position, as a user does to open its context menu. */
    static void longPress(AbsListView list, int position) {
        // The same path a long press takes to open the context menu for that row.
        list.showContextMenuForChild(rowAt(list, position));
        idle(200);
    }

    /** Drags the row with this name by its handle (edit mode) and drops it on the row with the other name. */
    static void drag(Activity a, String name, String onto) {
        AbsListView list = list(a);
        // target is found first and row second; finding row may scroll the list and reuse its
        // child views.
        View target = row(a, onto), row = row(a, name);
        // If the scroll for row moved the target, looking up onto again returns a different view,
        // so the two rows were never on screen together.
        if (target != row(a, onto))
            throw new AssertionError("rows " + name + " and " + onto + " are not on screen together");
        View handle = row.findViewById(android.R.id.icon2);
        if (handle.getVisibility() != View.VISIBLE)
            throw new AssertionError("no drag handle on " + name);
        // Screen locations are compared so the handle's x can be given relative to the list.
        int[] listAt = new int[2], handleAt = new int[2];
        list.getLocationOnScreen(listAt);
        handle.getLocationOnScreen(handleAt);
        // x is the handle's centre, measured from the list's left edge.
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        // getTop is measured from the list, the row's parent. A row with top 120 and height 60
        // gives y = 150.
        float y = row.getTop() + row.getHeight() / 2f;
        float toY = target.getTop() + target.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 10 ms apart, step evenly from y to toY. From 150 to 450 they go 210, 270,
        // 330, 390, 450.
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 5, 0));
        // Released at t + 100 over the target's centre.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        // A longer wait, giving the new order time to be saved and the list time to reload.
        idle(500);
    }

    // ---- dialogs

    static AlertDialog showing() {
        // Only the most recent alert dialog is looked at; once dismissed, null is returned even if
        // an older dialog still shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog that shows (once one shows). */
    static AlertDialog dialog() {
        waitUntil(() -> showing() != null);
        // waitUntil's result is not used; this second look reports the timeout.
        if (showing() == null)
            throw new AssertionError("no dialog showing");
        return showing();
    }

    /** The entries of the list (a menu, a single or multiple choice) of the dialog that shows. */
    static List<String> popupItems() {
        return titles(dialog().getListView());
    }

    /** Taps the entry with this text in the list of the dialog that shows (a multiple-choice entry toggles). */
    static void choose(String text) {
        AlertDialog dialog = dialog();
        // indexOf takes the first entry with this text.
        int i = popupItems().indexOf(text);
        if (i < 0)
            throw new AssertionError("no popup entry " + text + " in " + popupItems());
        // clickOnItem runs the dialog's item listener for this index.
        shadowOf(dialog).clickOnItem(i);
        idle(300);
    }

    /** Taps the entry with this title and this comment (the grey second line) in the popup list that shows now. */
    static void choose(String text, String comment) {
        ListView entries = dialog().getListView();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Every item in this list must be a MightyMenuItems.MenuItem, or the cast fails.
            MightyMenuItems.MenuItem item = (MightyMenuItems.MenuItem) entries.getAdapter().getItem(i);
            // Every title and comment seen is collected for the failure message.
            seen.add(item.title() + " / " + item.comment());
            if (text.equals(item.title()) && comment.equals(item.comment())) {
                shadowOf(dialog()).clickOnItem(i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no popup entry " + text + " / " + comment + " in " + seen);
    }

    /** Taps a button of the dialog that shows (AlertDialog.BUTTON_POSITIVE, ...). */
    static void answer(int button) {
        // The constant picks the button, for example AlertDialog.BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        dialog().getButton(button).performClick();
        idle(300);
    }

    /** Types into the one-field editor (SimpleTextEditor) that shows and taps OK. */
    static void typeAndOk(String text) {
        // Also waits for the field itself, since some other dialog may still be showing when the
        // step starts.
        waitUntil(() -> showing() != null && showing().findViewById(R.id.EditTextField) != null);
        AlertDialog editor = dialog();
        EditText field = editor.findViewById(R.id.EditTextField);
        if (field == null)
            throw new AssertionError("the dialog that shows is no one-field editor");
        field.setText(text);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into "null", so a list of messages never holds null.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The messages of the alert dialogs shown so far in this test. */
    static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        // Includes dialogs already dismissed, in the order they showed, so an earlier message is
        // still found after another dialog covers it.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog)
                messages.add(message((AlertDialog) d));
        return messages;
    }

    /** Waits until a dialog with this message has shown (another may show over it later), and checks that one did. */
    static void assertMessageShows(String message) {
        // Fails only after WAIT_MS has passed without the message; the failure lists every message
        // that did show.
        if (!waitUntil(() -> shownMessages().contains(message)))
            throw new AssertionError("no message " + message + "; shown: " + shownMessages());
    }
}
