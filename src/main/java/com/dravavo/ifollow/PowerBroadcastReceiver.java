/*
 * Starts the app's background services when it receives a broadcast, but only if a user name
 * longer than two characters is stored. Parent users ("isParentUser" equals "Y") get
 * KernelService2 and others get KernelService. The kernel service is sent "keepAliveStart" and
 * then "bindWatchService". Below Android 8, WatchService is also started and asked to bind back.
 * Finally, ApkUpdateService is asked for an automatic update check.
 */
package com.dravavo.ifollow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

//接收系统广播，用户已登录时启动后台服务
public class PowerBroadcastReceiver extends BroadcastReceiver {

    public void startServiceCompat(Context context, Intent intent) {
        //Android 8及以上使用context.startForegroundService()启动
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ApiHelper.SettingsStore settingsStore = new ApiHelper(context.getApplicationContext()).new SettingsStore();

        // A stored name of two or fewer characters, including an empty one, counts as not logged
        // in, so nothing starts.
        if (!(settingsStore.getString("UserName").length() > 2)) return;
        boolean isParentsUse = false;
        isParentsUse = settingsStore.getString("isParentUser").equals("Y");

        //启动前台服务KernelService或KernelService2，并与WatchService互相绑定
        Intent myintent = new Intent();
        // One intent and one bundle are reused for several sends; each putExtras merges the
        // bundle's current entries, so a later putString of "action" replaces the earlier value
        // before the next start.
        Bundle myBundle = new Bundle();
        myintent.setPackage("com.dravavo.ifollow");

        if (isParentsUse) myintent.setAction("com.dravavo.ifollow.KernelService2");
        else myintent.setAction("com.dravavo.ifollow.KernelService");
        myBundle.putString("action", "keepAliveStart");
        myintent.putExtras(myBundle);
        startServiceCompat(context, myintent);

        // WatchService works only below Android 8, which also refuses a plain start from the background.
        myintent.setAction("com.dravavo.ifollow.WatchService");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(myintent);

        if (isParentsUse) myintent.setAction("com.dravavo.ifollow.KernelService2");
        else myintent.setAction("com.dravavo.ifollow.KernelService");
        myBundle.putString("action", "bindWatchService");
        myintent.putExtras(myBundle);
        startServiceCompat(context, myintent);

        myintent.setAction("com.dravavo.ifollow.WatchService");
        myBundle.putString("action", "bindKernelService");
        // Only the WatchService bind request adds "isParent"; it then stays among the intent's
        // extras.
        myBundle.putBoolean("isParent", isParentsUse);
        myintent.putExtras(myBundle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(myintent);

        //启动升级服务
        myintent = new Intent();
        myBundle = new Bundle();
        myintent.setPackage("com.dravavo.ifollow");
        myintent.setAction("com.dravavo.ifollow.ApkUpdateService");
        myBundle.putString("action", "start");
        myBundle.putBoolean("isAuto", true);
        myBundle.putString("versionUrl", context.getString(R.string.website) + "/ifollow_update/version.txt");
        myBundle.putString("appUrl", context.getString(R.string.website) + "/ifollow_update/ifollow.apk");
        myintent.putExtras(myBundle);
        // Android 8 and later refuse this start while the app is in the background.
        try {
            context.startService(myintent);
        } catch (IllegalStateException e) {
        }
    }
}
