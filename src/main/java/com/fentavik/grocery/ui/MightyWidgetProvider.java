package com.fentavik.grocery.ui;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;

import java.util.HashSet;
import java.util.Set;

public class MightyWidgetProvider extends AppWidgetProvider {
    public static class WidgetData {
        ListEntity list;
        long unread;
    }

    /**
     * Static handle to the last provider instance that was enabled or updated, so the static
     * onUpdate methods can refresh from outside the widget callbacks; null means no refresh
     * happens.
     */
    protected static MightyWidgetProvider mInstance = null;

    /**
     * Ids are kept only in this instance's memory, so a refresh from the static methods covers
     * only the widgets this instance has already seen.
     */
    protected Set<Integer> mWidgetIds = new HashSet<>();
    int mWidth;
    int mHeight;
    WidgetData mWidgetData;
    MightyORM orm() { return TaltaLioApp.orm(); }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        mInstance = this;
        MightyLog.g("MightyWidgetProvider enabled.");
    }

    @Override
    public void onDisabled(final Context context) {
        MightyLog.g("MightyWidgetProvider disabled.");
        mInstance = null;
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(final Context context,
                         final AppWidgetManager widgetManager,
                         final int[] appWidgetIds) {
        // Also set here because onEnabled is not called again for later updates of an already
        // enabled widget.
        mInstance = this;
        for (int x : appWidgetIds) {
            addWidget(x);
        }
        internalUpdate(context, widgetManager);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for(int x : appWidgetIds) {
            mWidgetIds.remove(x);
        }
    }

    private void addWidget(int widgetId) {
        mWidgetIds.add(widgetId);
    }

    /**
     * Registers a widget id that this instance may not have seen through onUpdate before
     * refreshing all known widgets.
     */
    public static void onUpdate(Context context, int widgetId) {
        if (mInstance != null) {
            mInstance.addWidget(widgetId);
            onUpdate(context);
        }
    }

    public static void onUpdate(Context context) {
        if (mInstance != null)  {
            Timing t = new Timing();
            mInstance.internalUpdate(context, AppWidgetManager.getInstance(context));
            MightyLog.g("Updated widgets in %s", t);
        }
    }

    protected void internalUpdate(final Context context,
                                  final AppWidgetManager widgetManager) {
        // Data is loaded in a transaction and the views are built on a background thread; a null
        // result leaves the widgets as they are.
        requestWidgetData().thenBackground(new Promise.PromisedRunnable<WidgetData>(){
            public void run() {
                mWidgetData = promise().get();
                populateWidget(context, widgetManager);
            }
        });
    }

    void populateWidget(Context context, AppWidgetManager widgetManager) {
        if (mWidgetData != null) {
            // Copied into a local so every widget in this pass gets the same data even if
            // mWidgetData is replaced meanwhile.
            WidgetData widgetData = mWidgetData;

            Timing t = new Timing();

            for (int appWidgetId : mWidgetIds) {
                updateWidgetViews(context, widgetManager, widgetData, appWidgetId);
            }

            MightyLog.g("Widget refresh timing: %s", t);
        }
    }

    protected void updateWidgetViews(Context context, AppWidgetManager widgetManager,
                                     WidgetData widgetData, int appWidgetId) {
        if (widgetData != null) {
            PendingIntent pendingIntent = getCurrentIntent(context);

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.mighty_widget);

            views.setTextViewText(R.id.WidgetCaption, SettingsWrapper.getWidgetCaption());

            views.setOnClickPendingIntent(R.id.icon, pendingIntent);
            views.setOnClickPendingIntent(R.id.AddItem, getAddItemIntent(context));
            views.setOnClickPendingIntent(R.id.Barcode, getBarcodeIntent(context));
            views.setOnClickPendingIntent(R.id.Microphone, getMicrophoneIntent(context));
            views.setOnClickPendingIntent(R.id.WidgetCaption, pendingIntent);

            // Width is shared instance state and is overwritten for each widget in the loop, so
            // read it only right after this call.
            populateWidgetSize(widgetManager, appWidgetId);
            // A width of 0 means unknown size (old API or failed lookup), which shows all buttons;
            // otherwise buttons appear at widths over 124, 172 and 220.
            final boolean isShowAdd = mWidth == 0 || mWidth > 124;
            final boolean isShowVoice = mWidth == 0 || mWidth > 172;
            final boolean isShowBarcode = mWidth == 0 || mWidth > 220;

            views.setViewVisibility(R.id.AddItem, isShowAdd ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.Microphone, isShowVoice ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.Barcode, isShowBarcode ? View.VISIBLE : View.GONE);
            MightyLog.e("Widget width: %s. Barcode: %s", mWidth, isShowBarcode);

            long unread = widgetData.unread;
            String unreadTitle = String.valueOf(unread);
            views.setTextViewText(R.id.UnreadCount, unreadTitle);
            views.setViewVisibility(R.id.UnreadCount,
                    unread > 0 ? View.VISIBLE : View.GONE);

            // The list name, when there is one, replaces the caption set from settings above.
            if (widgetData.list != null) {
                views.setTextViewText(R.id.WidgetCaption, widgetData.list.name().get());
            }

            widgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Below API 16 the width and height are left unchanged from the previous widget or run.
     */
    @TargetApi(16)
    protected void populateWidgetSize(AppWidgetManager widgetManager, int appWidgetId) {
        if (GenericUtils.isCompatibleWithApi(16)) {
            try {
                Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);
                mWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                mHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
            catch (Exception e) {
                MightyLog.e("Crashed while getting Widget options: %s", e);
                mWidth = 0;
                mHeight = 0;
            }
        }
    }

    protected PendingIntent getCurrentIntent(Context context) {
        Intent intent = WidgetAction.getCurrentWidgetIntent(context);
        // Each intent gets a distinct data URI; PendingIntents differing only in extras would be
        // merged and, with FLAG_UPDATE_CURRENT, overwrite each other's extras.
        intent.setData(Uri.parse("http://current/" + SettingsWrapper.getWidgetAction()));
        return wrapIntent(context, intent);
    }

    protected PendingIntent wrapIntent(Context context, Intent intent) {
        intent.putExtra("com.fentavik.grocery.isRoot", true);
        intent.putExtra("com.fentavik.grocery.isWidget", true);
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    protected PendingIntent getAddItemIntent(Context context) {
        TaltaLioDispatcher.DispatchRequest request = TaltaLioApp.transitionFrom(context).toCurrentList().hold();
        Intent intent = request.getIntent();
        intent.putExtra("com.fentavik.grocery.addItem", true);
        intent.setData(Uri.parse("http://additem"));
        return wrapIntent(context, intent);
    }

    protected PendingIntent getBarcodeIntent(Context context) {
        TaltaLioDispatcher.DispatchRequest request = TaltaLioApp.transitionFrom(context).toCurrentList().hold();
        Intent intent = request.getIntent();
        intent.putExtra("com.fentavik.grocery.barcodeScan", true);
        intent.setData(Uri.parse("http://scan"));
        return wrapIntent(context, intent);
    }

    protected PendingIntent getMicrophoneIntent(Context context) {
        TaltaLioDispatcher.DispatchRequest request = TaltaLioApp.transitionFrom(context).toCurrentList().hold();
        Intent intent = request.getIntent();
        intent.putExtra("com.fentavik.grocery.voiceRecognition", true);
        intent.setData(Uri.parse("http://voice"));
        return wrapIntent(context, intent);
    }

    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager,
                appWidgetId, newOptions);
        MightyLog.g("Widget options changed");
        // Refreshes every known widget, not only the one whose options changed.
        onUpdate(ThisApp.context());
    }

    protected Promise<WidgetData> requestWidgetData() {
        return orm().inTransaction(new MightyORM.MightyTransactionRunnable<WidgetData>("Request widget data"){
            public void run() {
                // When the ORM is not ready the promise resolves to null, which populateWidget
                // skips.
                if (!orm().isReadyToGo()) {
                    promise().set(null);
                    return;
                }
                WidgetData result = new WidgetData();
                result.list = orm().selectOne(ListEntity.class, orm().currentListId()).get();
                // Counts unchecked items in the account's non-system shopping and master lists,
                // summed over all those lists.
                result.unread = orm().valueOf(
                    "SELECT COUNT(*) AS item_count "
                 +  "FROM lists L INNER JOIN "
                 +  "	items I ON I.list_id = L._id "
                 + "WHERE L.listtype IN ('shopping', 'master') "
                 + "  AND L.is_system = 0 "
                 + "  AND I.is_checked = 0 "
                 + "  AND I.account_id = ?", orm().accountId()).getLong(0);

                promise().set(result);
            }});
    }
}
