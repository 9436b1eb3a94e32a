/*
 * Schedules notifications from Unity by setting an alarm that later fires AlarmReciever with the
 * notification data as extras, and clears posted ones. The context comes from Unity's current
 * activity, so that activity must exist before construction.
 */
package net.telreza.android.localnotificationplugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.GregorianCalendar;

public class Unity3DLocalNotification {
    private final Context context;

    public Unity3DLocalNotification() {
        context = UnityPlayer.currentActivity.getBaseContext();
    }

    public void shedule(int notificationId, CharSequence packageName, CharSequence title, CharSequence message, long delayInMilliseconds) {
        // Absolute wall-clock time: a delay of 60000 fires one minute from now.
        long notificationTime = new GregorianCalendar().getTimeInMillis() + delayInMilliseconds;
        Intent intent = new Intent(context, AlarmReciever.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("applicationBundleIdentifier", packageName);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The id as request code with FLAG_UPDATE_CURRENT makes rescheduling an id reuse one
        // pending intent with fresh extras, replacing its earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime, pending);
    }

    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only removes posted notifications; alarms already set still fire.
        notificationManager.cancelAll();
    }
}
