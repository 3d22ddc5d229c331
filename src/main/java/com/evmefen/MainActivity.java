/*
 * Launcher screen: on each creation it sends one explicit broadcast to MyBroadcastReceiver, and
 * its two buttons open the connected-users and settings screens.
 */
package com.evmefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evmefen.recievers.MyBroadcastReceiver;

/**
 * The launcher screen. Its first broadcast starts MyBroadcastReceiver's polling loop, which then
 * re-arms itself.
 */
public class MainActivity extends AppCompatActivity {
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sent on every onCreate, so each recreation of this screen sends another broadcast; the
        // polling tests expect the receiver to then schedule its own alarm.
        sendBroadcast(new Intent(mContext, MyBroadcastReceiver.class));

        findViewById(R.id.mainactivity_button_connectedusers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ConnectedUsersActivity.class));
            }
        });
        findViewById(R.id.mainactivity_button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, SettingActivity.class));
            }
        });
    }
}
