/*
 * The start: plays the game's part under Robolectric, since Unity itself can't run here. It hands
 * an activity to UnityPlayer.currentActivity as the Unity player does, schedules two
 * notifications, fires their alarms as Android would, prints what is posted and clears them.
 * Run it with: mvn -q test -Dtest=UnityGameExample
 */
package net.telreza.android.localnotificationplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void playTheGame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is published as the Unity player would publish it, before the plugin is
        // created.
        UnityPlayer.currentActivity = activity;
        String game = activity.getPackageName();

        Unity3DLocalNotification plugin = new Unity3DLocalNotification();
        plugin.shedule(1, game, "Energy full", "Your energy is back, come and play!", 60000);
        plugin.shedule(2, game, "Daily reward", "Your daily chest is waiting.", 120000);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // getScheduledAlarms lists the alarms without removing them, so the loop below still finds
        // both.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("alarm set: id " + intent.getIntExtra("notificationId", -1) + " at " + Instant.ofEpochMilli(alarm.getTriggerAtMs()));
        }
        ScheduledAlarm alarm;
        // Each call removes the alarm it returns, so the loop ends once both alarms have fired.
        // Idling the looper lets the receiver post before the lookup.
        while ((alarm = shadowOf(alarms).getNextScheduledAlarm()) != null) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // The id is read back from the broadcast so the lookup uses the same id the receiver
            // posted under. Because the receiver cancels earlier notifications, id 1 is gone once
            // id 2 fires, but the notification just posted is still found.
            int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("notificationId", -1);
            Notification posted = shadowOf(notifications).getNotification(id);
            System.out.println("notification posted: id " + id
                + ", title \"" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\", text \"" + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\", tap action " + shadowOf(posted.contentIntent).getSavedIntent().getAction());
        }

        plugin.clearNotification();
        // Since the receiver keeps only its latest notification, at most one was active before
        // clearing. A count of 0 is expected.
        System.out.println("notifications left after clearNotification(): " + notifications.getActiveNotifications().length);
    }
}
