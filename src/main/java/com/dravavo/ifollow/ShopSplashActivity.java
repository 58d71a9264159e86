/*
 * Shows a splash screen labelled with the app's version name, read from the package manager. After
 * a 2.5-second delay it opens SplashActivity and finishes itself.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

public class ShopSplashActivity extends Activity {
    /* Version Name */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, otherwise the window
        // rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shop_splash);
        // If the lookup below throws, version stays empty and the label shows only the prefix
        // followed by "v".
        String version = new String();
        try {
            version = getVersionName();
        } catch (Exception e) {
        }
        TextView versionTextView = findViewById(R.id.versionView);
        versionTextView.setText("版本号 v" + version);

        // The no-argument Handler posts to the looper of the thread running onCreate, so the
        // runnable runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(ShopSplashActivity.this, SplashActivity.class);
                ShopSplashActivity.this.startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so Back from SplashActivity
                // does not return here.
                ShopSplashActivity.this.finish();
            }
        }, 2500); // 2.5秒后跳转至SplashActivity
    }

}
