/*
 * Schedules, cancels and delivers reminder notifications for list items. setAlarm registers a
 * wakeup alarm that broadcasts back to this receiver with the item Uri as intent data. onReceive
 * loads that item through the ORM in the background, and onReceivedAlarmForEntity posts a
 * status-bar notification that opens the item editor. The item id, cast to int, is the
 * notification id, so clearNotifications can later cancel the same notification from the item Uri.
 */
package com.fentavik.grocery.activities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

import java.util.Date;

public class AlarmSignalReceiver extends BroadcastReceiver implements ModelFields.ItemModelFields {

	public static String ALARM_URI_PARAM = "com.taltalio.alarm_uri";
	
	/**
	 * Because the Uri is the intent's data and intent matching compares data, each item gets its
	 * own PendingIntent even though every call uses request code 100. A null date cancels the
	 * alarm for that Uri only.
	 */
	public static void setAlarm(Date when, Uri uri) {
		AlarmManager mgr = (AlarmManager)ThisApp.context().getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(ThisApp.context(), AlarmSignalReceiver.class);
		intent.setData(uri);
		
		PendingIntent pi = PendingIntent.getBroadcast(ThisApp.context(), 100, intent, 0);
		if(when == null) {
			mgr.cancel(pi);
		} else {
			long alarmTime = when.getTime();
			// A time already in the past is only logged, so no alarm fires right away for stale
			// reminders.
			if(alarmTime < System.currentTimeMillis()) {
				MightyLog.i("Alarm is not set because date/time is in the past: " + when);
			} else {
				mgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
				MightyLog.i("Set alarm for: " + uri + ", on: " + when);
			}
		}
	}
	
	public static void clearNotifications(Uri uri) {
		NotificationManager notificationManager = (NotificationManager) ThisApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// A null Uri cancels every notification of the app, while a Uri cancels the one posted for
		// that item.
		if(uri == null) {
			notificationManager.cancelAll();
		} else {
			Entity model = GroceryProvider.getInstance().getEntitySample(uri);
			// Only item entities ever get notifications, so any other Uri type is ignored.
			if(model instanceof AbsItemEntity == false)
				return;
	
			// Matches the notification id used in onReceivedAlarmForEntity, which also casts the
			// item id to int.
			int id = (int) RenvaTro.getIdFromUri(uri);
			notificationManager.cancel(id);
		}
	}

	protected MightyORM orm() {
		return TaltaLioApp.orm();
	}

	@Override
	public void onReceive(final Context context, Intent alarmIntent) {
		MightyLog.i("Alarm signal received in broadcast!");
		final Uri uri = alarmIntent.getData();
		// A broadcast without data cannot be traced back to an item, so it is dropped before any
		// lookup.
		if(uri == null) {
			// Nothing to display without an item Uri
			return;
		}
		
		MightyLog.i("Alarm uri: " + uri);
		Class<? extends Entity> itemType = GroceryProvider.getInstance().getEntityClass(uri);
		Long id = RenvaTro.getIdFromUri(uri);
		// The select finishes later, so context and uri are captured as finals, and a missing row
		// or a non-item entity ends quietly in the callback.
		orm().selectOne(itemType, id).then((Runnable) new Promise.PromisedRunnable<Entity>() {
			@Override
			public void run() {
				Entity e = promise().get();
				if(e instanceof AbsItemEntity == false)
					return;
				onReceivedAlarmForEntity(context, uri, (AbsItemEntity) e);
			}
		});
	}
	
	/**
	 * The alarm is checked against the item's current state before anything is shown, because the
	 * item may have changed after setAlarm ran.
	 */
	protected void onReceivedAlarmForEntity(Context context, Uri itemUri, AbsItemEntity item) {
		String message = item.formatReminder();
		
		boolean isChecked = item.getFieldLong(IS_CHECKED) == 1; 
				
		// Set up the notification to display to the user
		int notificationId = (int)item.getId();
		int icon = R.drawable.icon_notification;
		long when = System.currentTimeMillis();

		Date scheduled = FormatHelper.parseDbDate(item.getField(DUE_DATE));
		
		// Skipped when the item is checked, has no due date, or its due date lies more than 60000
		// ms from now. For example, an alarm set for 10:00 on an item later moved to 10:30 fires
		// 30 minutes early and is dropped.
		if(isChecked || scheduled == null || Math.abs(scheduled.getTime() - when) > 60000) {
			MightyLog.i("Alarm signal will not be displayed because it was cancelled: " + message);
			return;
		}
		
		// Create the intent to be triggered
		Intent notificationIntent = new Intent(context, TodoItemEditActivity.class);
		notificationIntent.setData(itemUri);
		// Reuses an editor already on top of the stack instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// Set up the displayed object
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		
		String title = context.getString(R.string.app_name);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		// Send the notification to the status bar
		notificationManager.notify(notificationId, notification);
	}
}
