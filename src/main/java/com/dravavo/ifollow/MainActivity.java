/*
 * Shows the child phone's main screen: a greeting built from the stored user name, the app
 * version, and three buttons that open the settings help, the settings check and VIP payment. The
 * settings check clears CheckSetActivity.fromNotification and runs its init before the screen
 * starts. A user who has not passed the first check is sent straight to MustCheckActivity.
 */
package com.dravavo.ifollow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * 孩子手机的主界面：问候、版本号、手机设置说明、检测手机设置和VIP续费。
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // One settings store serves both the greeting and the first-login check at the end.
        ApiHelper.SettingsStore settings = new ApiHelper(getApplicationContext()).new SettingsStore();
        ((TextView) findViewById(R.id.username)).setText(settings.getString("UserName") + "，你好：");
        // Stays empty if the package lookup throws, so the label then reads just "版本号 v".
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        ((TextView) findViewById(R.id.versionView)).setText("版本号 v" + versionName);

        findViewById(R.id.SetHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SetHelpActivity.class));
            }
        });
        findViewById(R.id.CheckSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These statics are set before the start because CheckSetActivity reads them, not
                // the Intent.
                CheckSetActivity.fromNotification = false;
                CheckSetActivity.init(getApplicationContext(), true);
                startActivity(new Intent(MainActivity.this, CheckSetActivity.class));
            }
        });
        findViewById(R.id.Vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Pay.class));
            }
        });
        // Until "nofirstlogin" is "yes", this screen hands over to MustCheckActivity, as MainActivity2 does.
        if (!settings.getString("nofirstlogin").equals("yes")) {
            startActivity(new Intent(MainActivity.this, MustCheckActivity.class));
            // Finishing keeps this screen off the back stack, so Back from MustCheckActivity does
            // not land here.
            finish();
        }
    }
}
