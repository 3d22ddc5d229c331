/*
 * Robolectric tests that build the app's screens in a simulated Android runtime and check their
 * wiring from outside. The start test drains the main looper and then reads the alarm manager's
 * shadow to see that a broadcast reached MyBroadcastReceiver and that it re-armed itself. The
 * settings test checks the switches by reading SharedData and the notification manager's shadow,
 * not the switches themselves. The battery test sets BatteryActivity's static fields before the
 * screen is built. Navigation checks read started intents from each activity's shadow.
 */
package com.evmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.evmefen.recievers.MyBroadcastReceiver;
import com.evmefen.utils.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAndScreensTest {

    @Test
    public void startArmsThePollingLoopAndLeadsToBothScreens() {
        // setup() takes the activity through create, start and resume, so its startup code has run
        // before the looper is drained.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work that startup posted to the main looper, so the receiver's response
        // is in place before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The first broadcast reached the manifest's receiver: without Wi-Fi it re-arms itself.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // This gives null when nothing is pending, so the next line fails if the receiver did not
        // re-arm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The PendingIntent is unwrapped through its shadow to the Intent it was built from. Its
        // component must be the same receiver class, so each alarm calls back into the loop.
        assertEquals(MyBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        main.findViewById(R.id.mainactivity_button_connectedusers).performClick();
        // getNextStartedActivity removes the intent it returns, so the settings check on the next
        // lines sees only the second click.
        assertEquals(ConnectedUsersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.mainactivity_button_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSaveEachSwitchAndLeadBack() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is posted first to show which switch clears it. The count stays at 1
        // after the three alert switches and drops to 0 after the battery-status switch.
        notifications.notify(1, new Notification());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A setting never stored counts as enabled, and opening the screen stores it.
        assertEquals("true", SharedData.getBatteryStatusNotification(context));

        ((Switch) settings.findViewById(R.id.settingactivity_switch_connectusernotification)).setChecked(false);
        ((Switch) settings.findViewById(R.id.settingactivity_switch_disconnectusernotification)).setChecked(false);
        ((Switch) settings.findViewById(R.id.settingactivity_switch_batteryalertnotification)).setChecked(false);
        // setChecked runs each switch's change listener at once, so the stored values already read
        // "false" here.
        assertEquals("false", SharedData.getUserConnectNotification(context));
        assertEquals("false", SharedData.getUserDisConnectNotification(context));
        assertEquals("false", SharedData.getBatteryAlertNotification(context));
        assertEquals(1, shadowOf(notifications).size());
        ((Switch) settings.findViewById(R.id.settingactivity_switch_batterynotification)).setChecked(false);
        // The battery-status switch both stores "false" and cancels the shown notification.
        assertEquals("false", SharedData.getBatteryStatusNotification(context));
        assertEquals(0, shadowOf(notifications).size());

        // Reopened, the screen shows what was stored.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(!((Switch) again.findViewById(R.id.settingactivity_switch_connectusernotification)).isChecked());

        // Only the intent's action is checked, not the address it opens.
        settings.findViewById(R.id.cardview_privacypolicy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        settings.findViewById(R.id.settingactivity_relativelayout_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Going back starts MainActivity explicitly and also finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void batteryScreenShowsTheReceiversValues() {
        // The fields are set before build() because the screen reads them while it is being set
        // up. 18 is shown as "18%".
        BatteryActivity.batteryPercent = 18;
        BatteryActivity.chargingStatus = "Discharging";
        BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        assertEquals("18%", ((TextView) battery.findViewById(R.id.batteryactivity_textview_percent)).getText().toString());
        assertEquals("Discharging", ((TextView) battery.findViewById(R.id.batteryactivity_textview_status)).getText().toString());
    }

    @Test
    public void connectedUsersOpensWithTheLoginDialog() {
        ConnectedUsersActivity users = Robolectric.buildActivity(ConnectedUsersActivity.class).setup().get();
        // No click is made, so a showing dialog here means setup itself opened the login dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.logindialog_edittext_password));
        // performClick calls the listener directly, so the open dialog does not block the button.
        users.findViewById(R.id.connectedusersactivity_button_blockedusers).performClick();
        assertEquals(BlockedUsersActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
    }
}
