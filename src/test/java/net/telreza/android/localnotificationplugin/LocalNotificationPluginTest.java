/*
 * Tests run under Robolectric and check three things: scheduling through the plugin sets a wake-up
 * alarm that carries the notification details, firing that alarm posts the notification through
 * the receiver, and clearing removes posted notifications but leaves pending alarms in place.
 * Before each test, startGame builds a fresh activity, publishes it in UnityPlayer.currentActivity
 * and creates the plugin. The shadow alarm and notification managers then show what was scheduled
 * and what was posted. The helpers read an alarm's saved broadcast, find an alarm by id and fire
 * it, draining the main looper so the receiver has run before the assertions.
 */
package net.telreza.android.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    private Activity activity;
    private String game;
    private Unity3DLocalNotification plugin;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field is static and so shared across tests, so each test overwrites it with its own
        // activity before the plugin is built.
        UnityPlayer.currentActivity = activity;
        // The package name is passed to shedule as the bundle identifier and is also what the
        // icon's resource package is compared against.
        game = activity.getPackageName();
        plugin = new Unity3DLocalNotification();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The PendingIntent's shadow keeps the Intent it was made from, so the extras given to shedule
     * can be read back.
     */
    private static Intent broadcastOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * This is a linear search on the "notificationId" extra and returns null when nothing matches.
     * An alarm without the extra reads as -1, so it matches only a request for -1.
     */
    private ScheduledAlarm alarmFor(int notificationId) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (broadcastOf(alarm).getIntExtra("notificationId", -1) == notificationId) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * send only queues the broadcast, so idling the main looper is what makes the receiver run
     * before the caller asserts.
     */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sheduleSetsWakeUpAlarmForTheReceiverWithTheNotification() {
        // Bracketing the call gives a window for the trigger time. With a 60000 ms delay it must
        // fall between before+60000 and after+60000.
        long before = System.currentTimeMillis();
        plugin.shedule(7, game, "Energy full", "Come and play", 60000);
        long after = System.currentTimeMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        Intent broadcast = broadcastOf(alarm);
        assertEquals(AlarmReciever.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(7, broadcast.getIntExtra("notificationId", -1));
        assertEquals(game, broadcast.getStringExtra("applicationBundleIdentifier"));
        assertEquals("Energy full", broadcast.getStringExtra("title"));
        assertEquals("Come and play", broadcast.getStringExtra("message"));
    }

    @Test
    public void firedAlarmPostsTheNotificationThatWakesTheGame() throws Exception {
        plugin.shedule(7, game, "Energy full", "Come and play", 60000);
        // getNextScheduledAlarm removes the alarm as it returns it, unlike peekNextScheduledAlarm
        // above.
        fire(alarms.getNextScheduledAlarm());

        Notification posted = notifications.getNotification(7);
        assertNotNull(posted);
        assertEquals("Energy full", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come and play", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0x7f020001, posted.getSmallIcon().getResId());
        assertEquals(game, posted.getSmallIcon().getResPackage());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("net.telreza.newage.WAKE_UP_GAME_ACTION", tap.getAction());
        // The flags are compared for equality, so any extra flag on the tap intent also fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    @Test
    public void clearNotificationRemovesPostedNotifications() throws Exception {
        plugin.shedule(7, game, "Energy full", "Come and play", 60000);
        fire(alarms.getNextScheduledAlarm());
        assertEquals(1, notifications.size());

        plugin.clearNotification();

        assertEquals(0, notifications.size());
    }

    @Test
    public void reschedulingAnIdReplacesOnlyThatIdsAlarm() {
        plugin.shedule(1, game, "First", "one", 60000);
        plugin.shedule(2, game, "Second", "two", 120000);
        // The count stays at 2, so id 1's second alarm replaced its first. Its 300000 ms delay
        // places it after id 2's 120000 ms one.
        plugin.shedule(1, game, "First again", "one more", 300000);

        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm first = alarmFor(1);
        assertEquals("First again", broadcastOf(first).getStringExtra("title"));
        assertEquals("one more", broadcastOf(first).getStringExtra("message"));
        assertTrue(first.triggerAtTime > alarmFor(2).triggerAtTime);
        assertEquals("Second", broadcastOf(alarmFor(2)).getStringExtra("title"));
    }

    @Test
    public void receiverRules() {
        Intent broadcast = new Intent(activity, AlarmReciever.class)
            .putExtra("applicationBundleIdentifier", game)
            .putExtra("title", "No id")
            .putExtra("message", "falls back");
        // The receiver is called directly with no alarm involved, to test how it handles the
        // intent by itself.
        new AlarmReciever().onReceive(activity, broadcast);
        // A broadcast without the id extra posts under 1000.
        assertEquals("No id", notifications.getNotification(1000).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // putExtra changes the same Intent and returns it, so this broadcast keeps the game and
        // message and now carries id 3 and a new title.
        new AlarmReciever().onReceive(activity, broadcast.putExtra("notificationId", 3).putExtra("title", "Latest"));
        // A newly posted notification cancels the ones posted before it.
        assertEquals(1, notifications.size());
        assertNull(notifications.getNotification(1000));
        assertNotNull(notifications.getNotification(3));
    }

    @Test
    public void clearingLeavesAlarmsAlreadySetToFire() throws Exception {
        plugin.shedule(5, game, "Later", "still comes", 60000);

        // Clearing happens while the alarm is still pending, so the check below shows the alarm
        // survives it.
        plugin.clearNotification();

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        fire(alarm);
        assertNotNull(notifications.getNotification(5));
    }
}
