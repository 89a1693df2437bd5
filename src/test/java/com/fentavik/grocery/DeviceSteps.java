/*
 * Robolectric shadows play the device. ShadowAppWidgetManager hosts the widget, the shadow package
 * manager gets resolve entries so the app finds a recognizer or a scanner, and ShadowActivity
 * hands results to activities the app started for a result. A speech or scan step first finds the
 * intent the app started, through nextStartedForResult, then returns a result for it through
 * receiveResult and idles while the app handles it. installRecognizer and installScanner must run
 * before the app looks for those apps.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.ui.MightyWidgetProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device's part in the widget, reminder, voice, barcode and photo tests: the home screen that holds the widget,
 * and the apps that answer the app's requests (speech recognizer, barcode scanner, gallery) as they would on a phone.
 */
class DeviceSteps {
    /**
     * The action both the scanner's resolve entry and nextStartedForResult match on.
     */
    static final String SCAN = "com.google.zxing.client.android.SCAN";

    static ShadowAppWidgetManager widgets() {
        // All widget calls go through the shadow of the application's widget manager.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The home screen adds the widget (the host calls the provider's onUpdate); returns its id once it shows this caption. */
    static int addWidget(String caption) {
        // Creates a widget instance with this provider and layout, then waits until its caption
        // reads as given.
        int id = widgets().createWidget(MightyWidgetProvider.class, R.layout.mighty_widget);
        waitUntil(() -> caption.equals(widgetText(id, R.id.WidgetCaption)));
        return id;
    }

    static View widgetView(int id, int viewId) {
        // Looks the view up inside the widget view the shadow manager built for this id.
        return widgets().getViewFor(id).findViewById(viewId);
    }

    static String widgetText(int id, int viewId) {
        TextView t = (TextView) widgetView(id, viewId);
        // Only a VISIBLE caption returns its text. INVISIBLE and GONE both read as "", so an empty
        // string also means hidden.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Taps the widget's view; returns the intent its PendingIntent asked Android to start. */
    static Intent tapWidget(int id, int viewId) {
        widgetView(id, viewId).performClick();
        idle(100);
        // The PendingIntent's start goes to the application's queue of started activities, not to
        // any one activity's queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the widget's button starts an activity", started);
        return started;
    }

    /** The next activity started for a result with this action (the host's part: another app answers it). */
    static ShadowActivity.IntentForResult nextStartedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        do {
            // Each call removes one intent from the activity's queue, so intents with other
            // actions that come before the match are dropped.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !action.equals(started.intent.getAction()));
        // A null here means the queue ran out without an intent carrying this action.
        assertNotNull("no activity started for " + action, started);
        Intent next; // the host takes it: it is no activity of this app
        do {
            // Removes the matching request, and anything before it, from the application's queue
            // as well, so later checks of started activities do not see it.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        return started;
    }

    /** The device has a speech recognizer (before the app starts, which asks once whether there is one). */
    static void installRecognizer() {
        // Registered as a service for the RecognitionService action, which is the service lookup
        // Android's speech recognition check makes.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.RecognitionService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.speech.RecognitionService"), recognizer);
    }

    /** The recognizer the app started for a result hears this phrase (its only result). */
    static ShadowActivity.IntentForResult speak(Activity activity, String phrase) {
        ShadowActivity.IntentForResult started = nextStartedForResult(activity, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // EXTRA_RESULTS holds a list of candidate phrases. Here it has one, so the app can only
        // take this phrase.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase))));
        idle(500);
        return started;
    }

    /** The device has a barcode scanner app (ZXing's), so the app's scan request finds it. */
    static void installScanner() {
        // Unlike the recognizer, the scanner is an activity. Implicit activity intents resolve
        // with CATEGORY_DEFAULT, so the entry is added under that category.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    /** On the first scan the app asks whether to install a scanner app: "No", there is one. */
    static void declineScannerInstall() {
        // The open dialog must show the scanner-required message before "No" is answered.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_barcode_scanner_required), message(dialog()));
        answer(AlertDialog.BUTTON_NEGATIVE);
    }

    /** The first scan of the app: Scan barcode in the screen's overflow, "No" to a scanner install, and this code read. */
    static void firstScan(Activity activity, String code) {
        tapOverflow(activity, "Scan barcode");
        // The install question comes before the scan request, so it must be answered before
        // scanned looks for that request.
        declineScannerInstall();
        scanned(activity, code);
    }

    /** The scanner app the activity started for a result reads this code. */
    static void scanned(Activity activity, String code) {
        ShadowActivity.IntentForResult started = nextStartedForResult(activity, SCAN);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        idle(500);
    }

    /** A code no test used before: the barcode server's stand-in lives as long as the test JVM. */
    static String newCode() {
        // The result is 5000000000000 plus nanoTime modulo 10^12. For example, a nanoTime of
        // 123456789012345 gives 456789012345 and so 5456789012345, a thirteen-digit code.
        return String.valueOf(5000000000000L + System.nanoTime() % 1000000000000L);
    }
}
