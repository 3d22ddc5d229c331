package com.evmefen.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedData {

    public static String getUserCount(Context mContext) {

        String userCount;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
         userCount = settings.getString("userCount", null);
        return userCount;

    }

    public static void setUserCount(Context mContext, String count) {
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("userCount",count);
        editor.commit();
    }

    public static void setUsername(String userName,Context mContext) {

        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username",userName);
        editor.commit();
    }

    public static String getUsername(Context mContext){
        String userCount;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        userCount = settings.getString("username", null);
        return userCount;
    }

    // The password is kept in memory only, for as long as the app runs; the login dialog asks for
    // it each time. A copy that an earlier version wrote to the preferences file is removed.
    private static String password;

    public static void setPassword(String password,Context mContext){
        SharedData.password = password;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("password");
        editor.commit();
    }

    public static String getPassword(Context mContext){
        return password;
    }

    public static void setUserConnectNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
       SharedPreferences.Editor editor = settings.edit();
        editor.putString("userNotification",value);
        editor.commit();
    }

    public static String getUserConnectNotification(Context mContext){
        String userNotification;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        userNotification = settings.getString("userNotification", null);
        return userNotification;
    }


    // disconnect

    public static void setUserDisConnectNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userDisconnectNotification",value);
        editor.commit();
    }

    public static String getUserDisConnectNotification(Context mContext){
        String userNotification;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        userNotification = settings.getString("userDisconnectNotification", null);
        return userNotification;
    }


    public static void setBatteryStatusNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BatteryStatusNotification",value);
        editor.commit();
    }

    public static String getBatteryStatusNotification(Context mContext){
        String BatteryStatusNotification;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        BatteryStatusNotification = settings.getString("BatteryStatusNotification", null);
        return BatteryStatusNotification;
    }


    public static void setBatteryAlertNotification(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BatteryAlertNotification",value);
        editor.commit();
    }

    public static String getBatteryAlertNotification(Context mContext){
        String BatteryAlertNotification;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        BatteryAlertNotification = settings.getString("BatteryAlertNotification", null);
        return BatteryAlertNotification;
    }


    public static void setBatteryAlertNotificationTime(String value,Context mContext){
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BatteryAlertNotificationTime",value);
        editor.commit();
    }

    public static String getBatteryAlertNotificationTime(Context mContext){
        String BatteryAlertNotificationTime;
        String PREFS_NAME=  "";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        BatteryAlertNotificationTime = settings.getString("BatteryAlertNotificationTime", null);
        return BatteryAlertNotificationTime;
    }

}
