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

import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.MightyWidgetProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device's part in the widget, reminder, voice and barcode tests: the home screen that holds the widget, the
 * speech recognizer and the barcode scanner app, each answering the app as it would on a phone.
 */
class DeviceSteps {
    static final String SCAN = "com.google.zxing.client.android.SCAN";

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The home screen adds the widget (the host calls the provider's onUpdate); returns its id once it shows a caption. */
    static int addWidget() {
        int id = widgets().createWidget(MightyWidgetProvider.class, R.layout.mighty_widget);
        waitUntil(() -> !widgetText(id, R.id.WidgetCaption).isEmpty());
        return id;
    }

    /** The home screen removes its widgets: the provider is told it is disabled (its static instance goes). */
    static void removeWidgets(int... ids) {
        for (int id : ids)
            widgets().getAppWidgetProviderFor(id).onDisabled(RuntimeEnvironment.getApplication());
    }

    static View widgetView(int id, int viewId) {
        return widgets().getViewFor(id).findViewById(viewId);
    }

    static String widgetText(int id, int viewId) {
        TextView t = (TextView) widgetView(id, viewId);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Taps the widget's view; returns the intent its PendingIntent asked Android to start. */
    static Intent tapWidget(int id, int viewId) {
        widgetView(id, viewId).performClick();
        idle(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the widget's button starts an activity", started);
        return started;
    }

    /**
     * The device has a speech recognizer. VersionService keeps what it found in a static (computed once per
     * process); a new process of the app would ask again, so the cache is forgotten here.
     */
    static void installRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.RecognitionService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.speech.RecognitionService"), recognizer);
        forgetRecognizerCheck();
    }

    static void forgetRecognizerCheck() {
        try {
            java.lang.reflect.Field cache = VersionService.class.getDeclaredField("mCacheIsSpeechRecognizerAvailable");
            cache.setAccessible(true);
            cache.set(VersionService.instance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The recognizer the app started for a result hears this phrase (its only result). */
    static ShadowActivity.IntentForResult speak(Activity activity, String phrase) {
        ShadowActivity.IntentForResult started = CloudSteps.nextStartedForResult(activity, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase))));
        idle(500);
        return started;
    }

    /** The device has a barcode scanner app (ZXing's), so the app's scan request finds it. */
    static void installScanner() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    /** On the first scan the app asks whether to install a scanner app: "No", there is one. */
    static void declineScannerInstall() {
        AlertDialog question = CloudSteps.waitForDialog(null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_barcode_scanner_required), CloudSteps.message(question));
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(200);
    }

    /** The scanner app the activity started for a result reads this code. */
    static void scanned(Activity activity, String code) {
        ShadowActivity.IntentForResult started = CloudSteps.nextStartedForResult(activity, SCAN);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        idle(500);
    }

    /** A code no test used before: the barcode server's stand-in lives as long as the test JVM. */
    static String newCode() {
        return String.valueOf(5000000000000L + System.nanoTime() % 1000000000000L);
    }
}
