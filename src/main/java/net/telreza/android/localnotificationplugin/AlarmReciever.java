/*
 * Turns an alarm broadcast into a status-bar notification, using the id, package name, title and
 * message extras that Unity3DLocalNotification.shedule packs into the intent; tapping it launches
 * the game's wake-up activity action.
 */
package net.telreza.android.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReciever extends BroadcastReceiver {
    private static final int DEFAULT_NOTIFICATION_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("applicationBundleIdentifier");
        // The extra names the package whose drawable called app_icon becomes the small icon.
        int identifier = context.getResources().getIdentifier("app_icon", "drawable", packageName);
        Notification.Builder builder = new Notification.Builder(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent activityIntent = new Intent("net.telreza.newage.WAKE_UP_GAME_ACTION");
        // Clear-top with single-top reuses a running instance of the target activity instead of
        // stacking a new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
        Notification notification = builder
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("message"))
            .setSmallIcon(identifier)
            .setContentIntent(contentIntent)
            .getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Cancelling everything first leaves at most this one notification from the app; a missing
        // id extra falls back to 1000.
        manager.cancelAll();
        manager.notify(intent.getIntExtra("notificationId", DEFAULT_NOTIFICATION_ID), notification);
    }
}
