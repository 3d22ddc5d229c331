/*
 * Polls a local status page whenever its own alarm fires, but only while Wi-Fi is connected, and
 * turns the page's battery level, charging status and client count into notifications. onReceive
 * either starts the Users task or, without Wi-Fi, clears the status notification and waits. Users
 * parses the page on a background thread, posts battery alerts (id 3) and an ongoing status
 * notification (id 1), and hands the parsed client count to its onPostExecute through the static
 * userCount. onPostExecute compares that count with the stored one, posts connect or disconnect
 * alerts (id 2), and sets the next alarm 10 seconds ahead before ending the broadcast. Settings
 * and counters live in SharedData as strings, and a null setting counts as enabled.
 */
package com.evmefen.recievers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evmefen.BatteryActivity;
import com.evmefen.ConnectedUsersActivity;
import com.evmefen.MainActivity;
import com.evmefen.R;
import com.evmefen.utils.SharedData;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Each wake-up is a one-shot RTC_WAKEUP alarm. The alarm is always set with the same component and
 * request code 234324243, so AlarmManager replaces any pending alarm instead of adding a second
 * chain.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set at the start of every onReceive and used later by the AsyncTasks. The parameter of
     * onReceive has the same name, so the this. qualifier is what stores it.
     */
    Context mContext;
    /**
     * Client count from the latest page read, or -1 when no count was parsed in this pass. It is
     * written in doInBackground and read in onPostExecute.
     */
    public static int userCount = 0;
    /**
     * Holds the broadcast open while Users runs, so that the process is kept until its
     * onPostExecute has set the next alarm.
     */
    PendingResult pendingResult;

    /**
     * Entry point for each alarm broadcast. With Wi-Fi connected, the work and the rescheduling
     * are handed to getUserData. Otherwise everything happens synchronously here and no goAsync is
     * needed.
     */
    @Override
    public void onReceive(Context mContext, Intent mIntent) {
        // Stored before any branch because both paths and the AsyncTask callbacks need a Context.
        this.mContext = mContext;
        // Cleared first so that a count from an earlier pass is never mistaken for a fresh one.
        userCount = -1;
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi network is checked, so a mobile-data connection still takes the else
        // branch.
        if (mWifi.isConnected()) {
            Log.d("aaaaaa", "qqqqqqqqqqqqqqqqqqqqqq");
            getUserData();
        } else {
            Log.d("aaaaaa", "qqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqq");
            // Removes the ongoing status notification (id 1) posted by Users, because its numbers
            // can't be refreshed without Wi-Fi.
            NotificationManager notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            // Keeps polling every 10 seconds without Wi-Fi, so the fetch resumes on the first
            // alarm after Wi-Fi returns.
            Intent intent2 = new Intent(mContext, MyBroadcastReceiver.class);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext.getApplicationContext(), 234324243, intent2, 0);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pendingIntent2);
        }
    }

    /**
     * Starts one background fetch. The reschedule happens in its onPostExecute, which then ends
     * the broadcast.
     */
    public void getUserData() {
        // Reset again so that onPostExecute sees -1 unless doInBackground gets all the way to
        // parsing the client count.
        userCount = -1;
        // goAsync has to be called while onReceive is still on the stack, so this method must only
        // be called from onReceive.
        pendingResult = goAsync();
        new Users().execute();
    }

    /**
     * Estimates remaining time as percent * life seconds and returns only the hour part or, when
     * hours is 0, only the minute part. Days and seconds are built but never returned. With life
     * 216: 20 gives 4320 s = 72 min, so "1 Hour "; 10 gives 2160 s, so "36 Mins "; 0 gives "".
     */
    public String getTime(int percent, int life) {
        // Seconds in a day. For the shown callers, percent is at most 20 and life is 216, so the
        // product tops out at 4320 and days stays 0.
        int day = 86400;

        int totalseconds = percent * life;
        int days = totalseconds / day;
        int leftdaysseconds = totalseconds % day;

        int seconds = leftdaysseconds % 60;
        // Whole minutes left after removing days. The next two lines split that into hours and the
        // remainder, for example 4320 s gives 72 minutes, then 1 hour and 12 minutes.
        int minutes = leftdaysseconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;

        String hoursText = "", minutesText = "", secondsText = "", daysText = "";
        // Singular and plural labels are picked per unit. A unit that comes to 0 keeps its empty
        // string.
        if (days > 0) {
            if (days > 1) {
                daysText = days + " Days, ";
            } else {
                daysText = days + " Day, ";
            }
        }
        if (hours > 0) {
            if (hours > 1) {
                hoursText = hours + " Hours ";
            } else {
                hoursText = hours + " Hour ";
            }
        }
        if (minutes > 0) {
            if (minutes > 1) {
                minutesText = minutes + " Mins ";
            } else {
                minutesText = minutes + " Min ";
            }
        }
        if (seconds > 0) {
            if (seconds > 1) {
                secondsText = seconds + " Seconds ";
            } else {
                secondsText = seconds + " Second ";
            }
        }

        // Only one unit is returned: the hour text when hours is nonzero, otherwise the minute
        // text. The minutes part is dropped when hours are shown, so 72 minutes gives "1 Hour ",
        // not "1 Hour 12 Mins ".
        String time = "";
        if (hours > 0) {
            time = hoursText;
        } else {
            time = minutesText;
        }

        return time;
    }

    /**
     * Background page read of the devicemodel element followed by the same 10-second reschedule as
     * Users. It keeps no pendingResult and does not call finish.
     */
    private class DelayedUsers extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // getElementById returns null when the element is absent, and the val call then
                // throws. Like a network failure or a read past the 5-second timeout, this lands
                // in the catch below.
                Element table = Jsoup.connect("http://jiofi.local.html/#").timeout(5 * 1000).get().getElementById("devicemodel");
                table.val();
            } catch (Exception ex) {
                System.out.println("Error " + ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The reschedule runs even when the fetch failed, because onPostExecute is called
            // regardless of the exception caught above.
            Intent intent2 = new Intent(mContext, MyBroadcastReceiver.class);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext.getApplicationContext(), 234324243, intent2, 0);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pendingIntent2);
        }
    }

    /**
     * Does the per-pass fetch. doInBackground parses and notifies off the main thread, and
     * onPostExecute handles user-count changes, sets the next alarm, and finishes the broadcast
     * held open by getUserData.
     */
    private class Users extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any exception here, whether network, a missing element (null then dereferenced) or a bad
         * number, ends the method early through the catch. The steps after the failing one are
         * skipped and userCount stays -1.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Fetches the page with a 5-second timeout. Every reading below comes from the val
                // of an element looked up by id in this single document.
                Document doc = Jsoup.connect("http://jiofi.local.html/#").timeout(5 * 1000).get();
                Element bettery = doc.getElementById("batterylevel");
                Element batteryStatus = doc.getElementById("batterystatus");
                // The whole battery-alert block is skipped when alerts are turned off. In that
                // case the alert counter is neither advanced nor reset.
                if (SharedData.getBatteryAlertNotification(mContext) == null || SharedData.getBatteryAlertNotification(mContext).equals("true")) {
                    // Exact string comparison, so full charge means the text is exactly "100%" and
                    // the status is exactly "Fully Charged".
                    if (bettery.val().equals("100%") && batteryStatus.val().equals("Fully Charged")) {
                        // The stored alert counter throttles repeats. A missing or 0 counter means
                        // no alert is active, so the else branch alerts at once. Otherwise the
                        // counter grows by 20 on each pass until it reaches 1800.
                        if (SharedData.getBatteryAlertNotificationTime(mContext) != null && Integer.parseInt(SharedData.getBatteryAlertNotificationTime(mContext)) != 0) {
                            // Example: after an alert the counter is 10, and each later pass adds
                            // 20 (30, 50, …). It passes 1800 at 1810 after 90 increments, so the
                            // 91st qualifying pass alerts again.
                            if (Integer.parseInt(SharedData.getBatteryAlertNotificationTime(mContext)) >= 30 * 60) {
                                // The readings go into BatteryActivity's static fields, because
                                // the notification's intent carries no extras.
                                BatteryActivity.chargingStatus = batteryStatus.val();
                                // Strips the trailing percent sign before parsing, so "100%" gives
                                // 100.
                                BatteryActivity.batteryPercent = Integer.parseInt(bettery.val().substring(0, bettery.val().length() - 1));
                                Intent intent = new Intent(mContext, BatteryActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1 , intent, PendingIntent.FLAG_ONE_SHOT);
                                Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle("100 % Battery Charged")
                                        .setContentText("Please remove a device from charging.").setAutoCancel(true).setSound(notificationSoundURI)
                                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setContentIntent(pendingIntent);
                                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                // Uses id 3, so a new battery alert replaces the previous one
                                // instead of stacking.
                                notificationManager.notify(3, notificationBuilder.build());
                                // Restarts the throttle at 10, not 0. A 0 would make the next pass
                                // alert immediately.
                                SharedData.setBatteryAlertNotificationTime("10", mContext);
                            } else {
                                // Not yet at the threshold: the counter advances by 20 and nothing
                                // is shown.
                                int time = Integer.parseInt(SharedData.getBatteryAlertNotificationTime(mContext)) + 20;
                                SharedData.setBatteryAlertNotificationTime(time + "", mContext);
                            }
                        } else {
                            // First qualifying pass since the counter was cleared. The alert fires
                            // immediately and throttling starts.
                            BatteryActivity.chargingStatus = batteryStatus.val();
                            BatteryActivity.batteryPercent = Integer.parseInt(bettery.val().substring(0, bettery.val().length() - 1));
                            Intent intent = new Intent(mContext, BatteryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_ONE_SHOT);
                            Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("100 % Battery Charged")
                                    .setContentText("Please remove a device from charging.").setAutoCancel(true).setSound(notificationSoundURI)
                                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setContentIntent(pendingIntent);
                            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(3, notificationBuilder.build());
                            SharedData.setBatteryAlertNotificationTime("10", mContext);
                        }
                    } else {
                        // Parsed before the low check. Text like "57%" gives 57, and text without
                        // a number throws into the outer catch, skipping the status notification.
                        int batteryLebel = Integer.parseInt(bettery.val().substring(0, bettery.val().length() - 1));
                        // Low means 20% or below with any status other than exactly "Charging".
                        // For example, 15% while "Discharging" qualifies, but 15% while "Charging"
                        // does not.
                        if (batteryLebel <= 20 && !batteryStatus.val().equals("Charging")) {
                            if (SharedData.getBatteryAlertNotificationTime(mContext) != null && Integer.parseInt(SharedData.getBatteryAlertNotificationTime(mContext)) != 0) {
                                // Same throttle as the full-charge branch, sharing the same stored
                                // counter.
                                if (Integer.parseInt(SharedData.getBatteryAlertNotificationTime(mContext)) >= 30 * 60) {
                                    BatteryActivity.chargingStatus = batteryStatus.val();
                                    BatteryActivity.batteryPercent = Integer.parseInt(bettery.val().substring(0, bettery.val().length() - 1));
                                    Intent intent = new Intent(mContext, BatteryActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_ONE_SHOT);
                                    Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    // The estimate uses 216 seconds per percent. For example, 15%
                                    // gives getTime(15, 216) = 3240 s = 54 minutes, so the text
                                    // reads "about to die in 54 Mins .".
                                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle(batteryLebel + "% Battery Left")
                                            .setContentText("Device battery about to die in " + getTime(batteryLebel, 3 * 72) + ".").setAutoCancel(true).setSound(notificationSoundURI)
                                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setContentIntent(pendingIntent);
                                    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.notify(3, notificationBuilder.build());
                                    SharedData.setBatteryAlertNotificationTime("10", mContext);
                                } else {
                                    int time = Integer.parseInt(SharedData.getBatteryAlertNotificationTime(mContext)) + 20;
                                    SharedData.setBatteryAlertNotificationTime(time + "", mContext);
                                }
                            } else {
                                // Counter missing or 0: the first low-battery pass alerts at once
                                // and starts the throttle at 10.
                                BatteryActivity.chargingStatus = batteryStatus.val();
                                BatteryActivity.batteryPercent = Integer.parseInt(bettery.val().substring(0, bettery.val().length() - 1));
                                Intent intent = new Intent(mContext, BatteryActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_ONE_SHOT);
                                Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(batteryLebel + "% Battery Left")
                                        .setContentText("Device battery about to die in " + getTime(batteryLebel, 3 * 72) + ".").setAutoCancel(true).setSound(notificationSoundURI)
                                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setContentIntent(pendingIntent);
                                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.notify(3, notificationBuilder.build());
                                SharedData.setBatteryAlertNotificationTime("10", mContext);
                            }
                        } else {
                            // Neither full nor low: the counter goes back to 0, so the next time
                            // either condition holds, the alert fires on that pass.
                            SharedData.setBatteryAlertNotificationTime("0", mContext);
                        }
                    }
                }
                // Stays 0 when the battery text matches none of "0%" to "100%".
                int icon = 0;
                // Tapping the status notification opens MainActivity.
                Intent in = new Intent(mContext, MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, in, PendingIntent.FLAG_ONE_SHOT);
                ArrayList<Integer> iconss = new ArrayList<>();
                for (int i = 0; i < 100; i++) {
                    String ss = "bettery" + i;
                    int d = mContext.getResources().getIdentifier(ss, "drawable", mContext.getPackageName());
                    iconss.add(d);
                }
                // Index equals battery percent, from 0 to 100 (101 entries), so icons[57] is the
                // drawable for 57%.
                int[] icons = {
                        R.drawable.battery0,
                        R.drawable.battery1,
                        R.drawable.battery2,
                        R.drawable.battery3,
                        R.drawable.battery4,
                        R.drawable.battery5,
                        R.drawable.battery6,
                        R.drawable.battery7,
                        R.drawable.battery8,
                        R.drawable.battery9,
                        R.drawable.battery10,
                        R.drawable.battery11,
                        R.drawable.battery12,
                        R.drawable.battery13,
                        R.drawable.battery14,
                        R.drawable.battery15,
                        R.drawable.battery16,
                        R.drawable.battery17,
                        R.drawable.battery18,
                        R.drawable.battery19,
                        R.drawable.battery20,
                        R.drawable.battery21,
                        R.drawable.battery22,
                        R.drawable.battery23,
                        R.drawable.battery24,
                        R.drawable.battery25,
                        R.drawable.battery26,
                        R.drawable.battery27,
                        R.drawable.battery28,
                        R.drawable.battery29,
                        R.drawable.battery30,
                        R.drawable.battery31,
                        R.drawable.battery32,
                        R.drawable.battery33,
                        R.drawable.battery34,
                        R.drawable.battery35,
                        R.drawable.battery36,
                        R.drawable.battery37,
                        R.drawable.battery38,
                        R.drawable.battery39,
                        R.drawable.battery40,
                        R.drawable.battery41,
                        R.drawable.battery42,
                        R.drawable.battery43,
                        R.drawable.battery44,
                        R.drawable.battery45,
                        R.drawable.battery46,
                        R.drawable.battery47,
                        R.drawable.battery48,
                        R.drawable.battery49,
                        R.drawable.battery50,
                        R.drawable.battery51,
                        R.drawable.battery52,
                        R.drawable.battery53,
                        R.drawable.battery54,
                        R.drawable.battery55,
                        R.drawable.battery56,
                        R.drawable.battery57,
                        R.drawable.battery58,
                        R.drawable.battery59,
                        R.drawable.battery60,
                        R.drawable.battery61,
                        R.drawable.battery62,
                        R.drawable.battery63,
                        R.drawable.battery64,
                        R.drawable.battery65,
                        R.drawable.battery66,
                        R.drawable.battery67,
                        R.drawable.battery68,
                        R.drawable.battery69,
                        R.drawable.battery70,
                        R.drawable.battery71,
                        R.drawable.battery72,
                        R.drawable.battery73,
                        R.drawable.battery74,
                        R.drawable.battery75,
                        R.drawable.battery76,
                        R.drawable.battery77,
                        R.drawable.battery78,
                        R.drawable.battery79,
                        R.drawable.battery80,
                        R.drawable.battery81,
                        R.drawable.battery82,
                        R.drawable.battery83,
                        R.drawable.battery84,
                        R.drawable.battery85,
                        R.drawable.battery86,
                        R.drawable.battery87,
                        R.drawable.battery88,
                        R.drawable.battery89,
                        R.drawable.battery90,
                        R.drawable.battery91,
                        R.drawable.battery92,
                        R.drawable.battery93,
                        R.drawable.battery94,
                        R.drawable.battery95,
                        R.drawable.battery96,
                        R.drawable.battery97,
                        R.drawable.battery98,
                        R.drawable.battery99,
                        R.drawable.battery100


                };
                // Compares against the whole text, so "57%" selects icons[57]. When nothing
                // matches, no index is chosen.
                for (int i = 0; i < icons.length; i++) {
                    if (bettery.val().equals(i + "%")) {
                        icon = icons[i];
                    }
                }
                // The status notification can be switched off on its own, separately from battery
                // alerts.
                if (SharedData.getBatteryStatusNotification(mContext) == null || SharedData.getBatteryStatusNotification(mContext).equals("true")) {
                    // Ongoing and not auto-cancelled, so it stays up until it is replaced or until
                    // onReceive cancels id 1 when Wi-Fi is gone.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(icon)
                            .setContentTitle("EvmeFen").setColor(Color.parseColor("#330066"))
                            .setContentText("Bettery:" + bettery.val() + "(" + doc.getElementById("batterystatus").val() + ") Users:" + doc.getElementById("noOfClient").val()).setAutoCancel(false).setOngoing(true)
                            .setContentIntent(pendingIntent);
                    // The expanded big-text style is only attached on API 22 and above. Older
                    // versions show the single content line.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Bettery:" + bettery.val() + "(" + doc.getElementById("batterystatus").val() + ") Users:" + doc.getElementById("noOfClient").val()));
                    }
                    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Uses id 1, so each pass updates the same notification in place.
                    notificationManager.notify(1, notificationBuilder.build());
                }
                // Parsed last, so a valid count is published only after every earlier step
                // succeeded. A non-numeric value throws and leaves -1.
                userCount = Integer.parseInt(doc.getElementById("noOfClient").val());


            } catch (Exception ex) {
                System.out.println("Error " + ex);
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. It always ends by rescheduling and
         * finishing the broadcast, whatever happened in the fetch.
         */
        @Override
        protected void onPostExecute(Void result) {
            // With -1 there is no fresh reading, so the stored count is left untouched and no user
            // alert is sent.
            if (userCount != -1) {
                try {
                    // The first reading is only stored. After that, a rise posts a connect alert
                    // and a fall posts a disconnect alert, and the new count is saved either way.
                    // Example: stored "2" and now 3 gives a connect alert and stores "3". An equal
                    // count does nothing.
                    if (SharedData.getUserCount(mContext) == null) {
                        SharedData.setUserCount(mContext, userCount + "");
                    } else if (Integer.parseInt(SharedData.getUserCount(mContext)) < userCount) {
                        // The notification setting only controls the alert. The stored count is
                        // still updated afterwards, so a change that happens while the setting is
                        // off does not alert later.
                        if (SharedData.getUserConnectNotification(mContext) == null || SharedData.getUserConnectNotification(mContext).equals("true")) {
                            Intent intent = new Intent(mContext, ConnectedUsersActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_ONE_SHOT);
                            Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("User Notification")
                                    .setContentText("Someone is connected with your device.").setAutoCancel(true).setSound(notificationSoundURI)
                                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setContentIntent(pendingIntent);
                            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Connect and disconnect alerts share id 2, so a later one replaces an
                            // earlier one.
                            notificationManager.notify(2, notificationBuilder.build());
                        }
                        SharedData.setUserCount(mContext, userCount + "");
                    } else if (Integer.parseInt(SharedData.getUserCount(mContext)) > userCount) {
                        // Mirror of the connect branch for a falling count. It opens the same
                        // activity and uses the same notification id.
                        if (SharedData.getUserDisConnectNotification(mContext) == null || SharedData.getUserDisConnectNotification(mContext).equals("true")) {
                            Intent intent = new Intent(mContext, ConnectedUsersActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_ONE_SHOT);
                            Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("User Notification")
                                    .setContentText("Someone is disconnected from your device.").setAutoCancel(true).setSound(notificationSoundURI)
                                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setContentIntent(pendingIntent);
                            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(2, notificationBuilder.build());
                        }
                        // Saved after the alert so the next pass compares against this count.
                        SharedData.setUserCount(mContext, userCount + "");
                    }
                } catch (Exception e) {

                }
            }
            // Sets the next poll 10 seconds from now. With the same request code, this replaces
            // any alarm still pending.
            Intent intent2 = new Intent(mContext, MyBroadcastReceiver.class);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext.getApplicationContext(), 234324243, intent2, 0);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pendingIntent2);
            // Must come last. It releases the broadcast kept open by goAsync, and after that the
            // process may be stopped.
            pendingResult.finish();
        }
    }
}
