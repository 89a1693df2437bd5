package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ListsSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;

import com.fentavik.grocery.activities.TodoItemEditActivity;
import com.fentavik.grocery.entities.TodoItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Reminders on to-do items: a due date sets an alarm (AlarmSignalReceiver.setAlarm); when the alarm goes off the
 * receiver posts a notification that opens the item. The app's own clock is the real one (the receiver drops an
 * alarm more than a minute away from its due time), so the reminder is set for the next minute, and Android's part,
 * firing the alarm, is played by the alarm manager's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppHarness {
    @Test
    public void aDueDateSetsAnAlarmWhoseNotificationOpensTheItem() {
        Activity todo = openTodoList();
        Activity edit = addTodo(todo, "Call plumber");
        Calendar due = remindNextMinute(edit);

        // peek leaves the alarm in the shadow's list, so the same object can be handed to
        // fireAlarm later and compared by identity.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("an alarm is set", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // This equals the calendar's millis exactly only because remindNextMinute zeroes seconds
        // and milliseconds: a call at 10:41:20 gives 10:42:00.000.
        assertEquals(due.getTimeInMillis(), alarm.triggerAtTime);
        // The editor is closed before firing, so the activity followed after the tap is one that
        // the notification started.
        edit.finish();
        idle(200);

        alarms().fireAlarm(alarm);
        // Polled rather than read once, since the test does not assume the notification is posted
        // before fireAlarm returns.
        assertTrue(waitUntil(() -> notifications().getActiveNotifications().length == 1));
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Grocery List", shadowOf(n).getContentTitle());
        assertEquals("Reminder: Call plumber", shadowOf(n).getContentText());
        // Tested as a bit mask, because other flags may be set alongside auto-cancel.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getDrawable resolves n.icon as a resource id, so this fails when the notification
        // carries an id that the app's resources lack.
        assertNotNull("its status bar icon", RuntimeEnvironment.getApplication().getDrawable(n.icon));

        // A tap on the notification opens the to-do item in its editor, which clears the notification.
        tap(n.contentIntent);
        Activity opened = followNextStarted();
        assertTrue(opened instanceof TodoItemEditActivity);
        // The name is polled because the opened editor fills its field after it starts.
        assertTrue(waitUntil(() -> "Call plumber".equals(text(opened, R.id.EditTextItemName))));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void aCheckedItemPostsNoNotificationAndAClearedDateCancelsTheAlarm() {
        Activity todo = openTodoList();
        Activity edit = addTodo(todo, "Water plants");
        // The returned time is not needed here; only the alarm it schedules is.
        remindNextMinute(edit);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        edit.finish();
        idle(300);

        // Checked off before the alarm goes off: the alarm posts nothing.
        tapInRow(todo, "Water plants", R.id.ImageButtonCheckbox);
        assertTrue(waitUntil(() -> todo("Water plants").isChecked().getBool()));
        alarms().fireAlarm(alarm);
        // There is no event to wait for when nothing should be posted, so a fixed idle gives the
        // receiver its time.
        idle(500);
        assertEquals(0, notifications().getActiveNotifications().length);

        // Clearing the reminder cancels its alarm.
        Activity again = addTodo(todo, "Pay rent");
        remindNextMinute(again);
        // The fired Water plants alarm is excluded by identity, since the test does not assume
        // firing removed it; exactly one other alarm, the one for Pay rent, must exist.
        assertEquals(1, alarms().getScheduledAlarms().stream().filter(a -> a != alarm).count());
        click(again, R.id.ImageButtonClearAlarmDateTime);
        assertTrue(waitUntil(() -> todo("Pay rent").getField("due_date") == null));
        // allMatch also holds on an empty list, so this passes whether or not the fired alarm is
        // still listed, and fails only while the Pay rent alarm remains.
        assertTrue(alarms().getScheduledAlarms().stream().allMatch(a -> a == alarm));
    }

    /** Starts the app and opens the to-do list from the drawer. */
    static Activity openTodoList() {
        tapDrawer(startWithLocalAccount(), "My to-do list");
        return followNextStarted();
    }

    /**
     * Sets the reminder in the editor to today at the next whole minute (the date, then the time), as a user
     * does; returns that time. Waits first when the minute is about to turn, so the time stays in the future.
     */
    static Calendar remindNextMinute(Activity edit) {
        Calendar now = Calendar.getInstance();
        // Ten seconds of margin keep the due minute ahead of the dialogs and idles. Example: at
        // 10:41:55 the sleep is (61 - 55) * 1000 = 6000 ms, landing at 10:42:01, and due becomes
        // 10:43:00; at 23:59:20 it waits 41 s until 00:00:01, so date and time fall on the same
        // day.
        if (now.get(Calendar.SECOND) >= 50 || (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59)) {
            sleep((61 - now.get(Calendar.SECOND)) * 1000L);
            now = Calendar.getInstance();
        }
        Calendar due = (Calendar) now.clone();
        due.add(Calendar.MINUTE, 1);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);

        click(edit, R.id.ReminderDateWrapper);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so it passes through unchanged.
        date.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the date's handling finish before the time row is clicked, so getLatestDialog then
        // returns the time picker.
        idle(300);
        click(edit, R.id.ReminderTimeWrapper);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // HOUR_OF_DAY is the 24-hour value that updateTime takes.
        time.updateTime(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        return due;
    }

    static TodoItemEntity todo(String name) {
        // Returns the first row with this name; the tests give every item a distinct name.
        return orm().select(TodoItemEntity.class).where("name = ?", name).get().get(0);
    }

    static ShadowAlarmManager alarms() {
        // The shadow records every alarm the app sets and lets the test fire one, standing in for
        // the system.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void tap(PendingIntent intent) {
        // send() throws the checked CanceledException for a canceled intent; it is rethrown as an
        // AssertionError so the test fails with the cause and callers need no throws clause.
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle(100);
    }
}
