/*
 * Checks the notifications MyBroadcastReceiver posts on its polling loop, using a Hotspot device
 * whose data file each test rewrites between polls. start brings Wi-Fi up, creates MainActivity so
 * its broadcast runs the first poll, and settles. poll then fires the alarm the previous poll
 * scheduled and asserts it targets the receiver, which shows the loop re-arms itself. The ids
 * asserted here are 1 for the battery and user-count status, 2 for connect and disconnect notices,
 * and 3 for battery alerts.
 */
package com.evmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evmefen.recievers.MyBroadcastReceiver;
import com.evmefen.utils.SharedData;

import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The receiver's polling loop, started by MainActivity, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PollingLoopTest {
    /**
     * A phone and a PC, giving a user count of 2.
     */
    static final String TWO_CLIENTS = "android-phone,AA:BB:CC:00:00:01,192.168.1.2,00:02:00;HOME-PC,AA:BB:CC:00:00:02,192.168.1.3,01:30:00";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    Hotspot hotspot;

    @After
    public void stopDevice() {
        // The getTime test never starts a device, so hotspot may still be null here.
        if (hotspot != null) hotspot.stop();
    }

    /** Starts the device and the app with Wi-Fi up, and runs the first poll. */
    void start(String battery, String status, String clients) throws Exception {
        hotspot = new Hotspot("JMR540", battery, status, clients, "");
        // Wi-Fi is up before the activity is created because the tests expect no status
        // notification without it.
        wifi(NetworkInfo.State.CONNECTED);
        Robolectric.buildActivity(MainActivity.class).setup();
        hotspot.settle();
    }

    void wifi(NetworkInfo.State state) {
        // Replaces the shadow's Wi-Fi NetworkInfo; the detailed state is looked up by the same
        // enum name as the given state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Fires the alarm that the last poll set, and runs that poll. */
    void poll() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Proves the previous poll scheduled the next one for the receiver before firing it.
        assertEquals(MyBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        hotspot.settle();
    }

    static String text(Notification notification) {
        // Title and body joined with a bar, as the assertions compare them.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void statusNotificationFollowsTheDevice() throws Exception {
        start("57%", "Charging", TWO_CLIENTS);
        Notification status = shadowOf(notifications).getNotification(1);
        assertEquals("EvmeFen | Bettery:57%(Charging) Users:2", text(status));
        assertEquals(R.drawable.battery57, status.getSmallIcon().getResId());

        hotspot.write("JMR540", "56%", "Discharging", TWO_CLIENTS, "");
        poll();
        status = shadowOf(notifications).getNotification(1);
        assertEquals("EvmeFen | Bettery:56%(Discharging) Users:2", text(status));
        assertEquals(R.drawable.battery56, status.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), opens(status));
    }

    @Test
    public void eachPollHoldsItsBroadcastOpenUntilItEnds() throws Exception {
        start("57%", "Charging", TWO_CLIENTS);
        // Fires the alarm but runs only the main looper, so the receiver's background work is
        // still queued.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().get(0).getBroadcastReceiver();
        // The receiver went async, and its pending result stays unfinished until settle runs the
        // queued work.
        assertTrue(shadowOf(receiver).wentAsync());
        Future<?> broadcast = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        assertFalse(broadcast.isDone());
        hotspot.settle();
        assertTrue(broadcast.isDone());
    }

    @Test
    public void withoutWifiTheStatusIsCancelledAndTheLoopGoesOn() throws Exception {
        start("57%", "Charging", TWO_CLIENTS);
        wifi(NetworkInfo.State.DISCONNECTED);
        poll();
        assertNull(shadowOf(notifications).getNotification(1));
        poll();
    }

    @Test
    public void lowBatteryAlertOpensTheBatteryScreenThenWaitsOutTheThrottle() throws Exception {
        start("18%", "Discharging", TWO_CLIENTS);
        Notification alert = shadowOf(notifications).getNotification(3);
        assertEquals("18% Battery Left | Device battery about to die in 1 Hour .", text(alert));
        assertEquals(BatteryActivity.class.getName(), opens(alert));
        assertEquals(18, BatteryActivity.batteryPercent);
        assertEquals("Discharging", BatteryActivity.chargingStatus);

        notifications.cancel(3);
        poll();
        assertNull(shadowOf(notifications).getNotification(3));
        assertEquals("30", SharedData.getBatteryAlertNotificationTime(app));
        SharedData.setBatteryAlertNotificationTime("1800", app);
        poll();
        assertEquals("18% Battery Left | Device battery about to die in 1 Hour .", text(shadowOf(notifications).getNotification(3)));
        assertEquals("10", SharedData.getBatteryAlertNotificationTime(app));

        // Charging at a low level raises no alert and resets the counter.
        notifications.cancel(3);
        hotspot.write("JMR540", "18%", "Charging", TWO_CLIENTS, "");
        poll();
        assertNull(shadowOf(notifications).getNotification(3));
        assertEquals("0", SharedData.getBatteryAlertNotificationTime(app));
    }

    @Test
    public void fullChargeAlert() throws Exception {
        // A full charge raises the alert under id 3, opening BatteryActivity with 100 as the
        // percentage.
        start("100%", "Fully Charged", TWO_CLIENTS);
        Notification alert = shadowOf(notifications).getNotification(3);
        assertEquals("100 % Battery Charged | Please remove a device from charging.", text(alert));
        assertEquals(BatteryActivity.class.getName(), opens(alert));
        assertEquals(100, BatteryActivity.batteryPercent);
    }

    @Test
    public void clientNoticesFollowTheCount() throws Exception {
        start("57%", "Charging", TWO_CLIENTS);
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals("2", SharedData.getUserCount(app));

        hotspot.write("JMR540", "57%", "Charging", TWO_CLIENTS + ";NEW-PHONE,AA:BB:CC:00:00:07,192.168.1.7,00:00:30", "");
        poll();
        Notification notice = shadowOf(notifications).getNotification(2);
        assertEquals("User Notification | Someone is connected with your device.", text(notice));
        assertEquals(ConnectedUsersActivity.class.getName(), opens(notice));

        hotspot.write("JMR540", "57%", "Charging", "HOME-PC,AA:BB:CC:00:00:02,192.168.1.3,01:30:00", "");
        poll();
        assertEquals("User Notification | Someone is disconnected from your device.", text(shadowOf(notifications).getNotification(2)));
        assertEquals("1", SharedData.getUserCount(app));
    }

    @Test
    public void settingsTurnEachNotificationOff() throws Exception {
        SharedData.setBatteryStatusNotification("false", app);
        SharedData.setBatteryAlertNotification("false", app);
        SharedData.setUserConnectNotification("false", app);
        SharedData.setUserDisConnectNotification("false", app);
        start("10%", "Discharging", TWO_CLIENTS);
        hotspot.write("JMR540", "10%", "Discharging", TWO_CLIENTS + ";NEW-PHONE,AA:BB:CC:00:00:07,192.168.1.7,00:00:30", "");
        poll();
        assertEquals("3", SharedData.getUserCount(app));
        hotspot.write("JMR540", "10%", "Discharging", "", "");
        poll();
        assertEquals("0", SharedData.getUserCount(app));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void getTimeGivesTheHoursElseTheMinutes() {
        MyBroadcastReceiver receiver = new MyBroadcastReceiver();
        assertEquals("6 Hours ", receiver.getTime(100, 216));
        assertEquals("1 Hour ", receiver.getTime(20, 216));
        assertEquals("36 Mins ", receiver.getTime(10, 216));
        assertEquals("1 Min ", receiver.getTime(1, 60));
        assertEquals("", receiver.getTime(0, 216));
    }
}
