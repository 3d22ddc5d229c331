/*
 * Stores and reads a few per-user string settings (user name, a user count and several
 * notification choices) as key-value pairs in one private Android preferences file. Each static
 * method reopens that file from the given Context under the same name, so a setter's value reaches
 * the matching getter even after the app restarts. Setters commit their edit before returning, and
 * getters yield null for a key never written. The password is the one value held in a static field
 * instead of the file.
 */
package com.evmefen.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedData {

    public static String getUserCount(Context mContext) {

        String PREFS_NAME=  "";
        // MODE_PRIVATE limits the file to this app; every method must pass this same name string,
        // or its key would land in a separate file.
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null until setUserCount has stored a value; the count is kept as text, so callers parse
        // it themselves.
        return settings.getString("userCount", null);

    }

    public static void setUserCount(Context mContext, String count) {
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("userCount",count);
        // commit writes to disk synchronously on the calling thread before this method returns.
        editor.commit();
    }

    public static void setUsername(String userName,Context mContext) {

        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username",userName);
        editor.commit();
    }

    public static String getUsername(Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null if setUsername has never been called for this install.
        return settings.getString("username", null);
    }

    // The password is kept in memory only, for as long as the app runs; the login dialog asks for
    // it each time. A copy that an earlier version wrote to the preferences file is removed.
    private static String password;

    /**
     * Besides caching the value in memory, each call removes any "password" key from the file.
     */
    public static void setPassword(String password,Context mContext){
        SharedData.password = password;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("password");
        editor.commit();
    }

    public static String getPassword(Context mContext){
        // The Context is unused; the result is null in a new process until setPassword runs again.
        return password;
    }

    public static void setUserConnectNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
        // Key names are case-sensitive and vary in style, e.g. "userNotification" here versus
        // "BatteryStatusNotification" below, so a getter must repeat the exact spelling its setter
        // uses.
        editor.putString("userNotification",value);
        editor.commit();
    }

    public static String getUserConnectNotification(Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("userNotification", null);
    }


    // disconnect

    public static void setUserDisConnectNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Kept under its own key, so this value is stored apart from the connect notification
        // value.
        editor.putString("userDisconnectNotification",value);
        editor.commit();
    }

    public static String getUserDisConnectNotification(Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("userDisconnectNotification", null);
    }


    public static void setBatteryStatusNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BatteryStatusNotification",value);
        editor.commit();
    }

    public static String getBatteryStatusNotification(Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null until setBatteryStatusNotification has written this key.
        return settings.getString("BatteryStatusNotification", null);
    }


    public static void setBatteryAlertNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BatteryAlertNotification",value);
        editor.commit();
    }

    public static String getBatteryAlertNotification(Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the key setBatteryAlertNotification writes; the alert time is stored under a
        // different key.
        return settings.getString("BatteryAlertNotification", null);
    }


    public static void setBatteryAlertNotificationTime(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The time is stored as plain text; nothing here parses it, so its format is whatever the
        // caller writes.
        editor.putString("BatteryAlertNotificationTime",value);
        editor.commit();
    }

    public static String getBatteryAlertNotificationTime(Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null until setBatteryAlertNotificationTime has run.
        return settings.getString("BatteryAlertNotificationTime", null);
    }

}
