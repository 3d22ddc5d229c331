package com.evmefen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Opened from the battery alert. MyBroadcastReceiver sets both fields before it posts the alert.
 */
public class BatteryActivity extends AppCompatActivity {
    public static String chargingStatus;
    public static int batteryPercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        ((TextView) findViewById(R.id.batteryactivity_textview_percent)).setText(batteryPercent + "%");
        ((TextView) findViewById(R.id.batteryactivity_textview_status)).setText(chargingStatus);
    }
}
