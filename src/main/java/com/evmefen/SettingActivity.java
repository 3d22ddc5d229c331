/*
 * Shows a settings screen with four notification toggles, a privacy policy link and a back
 * control. Each toggle's state is stored through SharedData as the string "true" or "false".
 * onCreate binds the views, then wires the back control, then calls changeSwitchListener.
 * changeSwitchListener attaches the switch listeners and only then restores each switch from its
 * stored value. Because of that order, any restore that changes a switch also runs its listener,
 * so the stored value is written again.
 */
package com.evmefen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.evmefen.utils.SharedData;

public class SettingActivity extends AppCompatActivity {
    /**
     * The activity itself, passed as the context to every SharedData read and write.
     */
    Context mContext;
    Switch mSwitchBatteryStatus,mSwitchUserConnect,mSwitchUserDisConnect,mSwitchBatteryAlert;
    RelativeLayout mRelativeLayoutBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext=this;
        mRelativeLayoutBack=findViewById(R.id.settingactivity_relativelayout_back);
        mSwitchBatteryStatus=findViewById(R.id.settingactivity_switch_batterynotification);
        mSwitchUserConnect=findViewById(R.id.settingactivity_switch_connectusernotification);
        mSwitchUserDisConnect=findViewById(R.id.settingactivity_switch_disconnectusernotification);
        mSwitchBatteryAlert=findViewById(R.id.settingactivity_switch_batteryalertnotification);

        // Kept as a local because its only job is to open the privacy policy page through the
        // device's handler for ACTION_VIEW links.
        CardView mCardViewPrivacyPolicy=findViewById(R.id.cardview_privacypolicy);
        mCardViewPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy-policy"));
                startActivity(browserIntent);
            }
        });

        // Both calls only set up listeners and switch states. Neither reads saved instance state,
        // so every onCreate restores the switches from SharedData alone.
        onBackClick();
        changeSwitchListener();
    }
    /**
     * Listeners are attached before the switches are restored on purpose. If setChecked changes a
     * switch, its listener fires and stores the matching value. For example, a never-stored
     * battery alert setting is switched on, and the listener then saves "true".
     */
    public void changeSwitchListener(){

        mSwitchBatteryStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SharedData.setBatteryStatusNotification("true", mContext);
                }else{
                    SharedData.setBatteryStatusNotification("false",mContext);
                    // Turning the battery status toggle off also removes any notification posted
                    // with ID 1 at once, instead of waiting for the next update. Turning it back
                    // on only stores "true" and posts nothing here.
                    NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(1);
                }
            }
        });

        mSwitchUserConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SharedData.setUserConnectNotification("true", mContext);
                }else{
                    SharedData.setUserConnectNotification("false",mContext);
                }
            }
        });

        mSwitchUserDisConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SharedData.setUserDisConnectNotification("true", mContext);
                }else{
                    SharedData.setUserDisConnectNotification("false",mContext);
                }
            }
        });

        mSwitchBatteryAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SharedData.setBatteryAlertNotification("true", mContext);
                }else{
                    SharedData.setBatteryAlertNotification("false",mContext);
                }
            }
        });

        // A setting that was never stored counts as enabled
        if(SharedData.getUserConnectNotification(mContext)!=null && !SharedData.getUserConnectNotification(mContext).equals("true") ) {
            mSwitchUserConnect.setChecked(false);
        }else {
            mSwitchUserConnect.setChecked(true);
        }

        // Only a stored value other than "true" leaves a switch off. For example, "false" unchecks
        // it, while null or "true" checks it.
        if(SharedData.getBatteryStatusNotification(mContext)!=null && !SharedData.getBatteryStatusNotification(mContext).equals("true") ) {
            mSwitchBatteryStatus.setChecked(false);
        }else {
            mSwitchBatteryStatus.setChecked(true);
        }

        if(SharedData.getUserDisConnectNotification(mContext)!=null && !SharedData.getUserDisConnectNotification(mContext).equals("true") ) {
            mSwitchUserDisConnect.setChecked(false);
        }else {
            mSwitchUserDisConnect.setChecked(true);
        }

        if(SharedData.getBatteryAlertNotification(mContext)!=null && !SharedData.getBatteryAlertNotification(mContext).equals("true") ) {
            mSwitchBatteryAlert.setChecked(false);
        }else {
            mSwitchBatteryAlert.setChecked(true);
        }

    }
    /**
     * Starts a new MainActivity and finishes this screen rather than just going back. Without
     * finish, this settings screen would stay on the back stack under the new main screen.
     */
    public void onBackClick(){
        mRelativeLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(mContext,MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
