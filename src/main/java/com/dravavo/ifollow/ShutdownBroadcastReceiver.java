/*
 * Stores the time of each received broadcast, in whole Unix seconds, under "ShutdownTime" in
 * ApiHelper's settings store; integer division drops the milliseconds, so 12,345 ms is stored as
 * 12.
 */
package com.dravavo.ifollow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ApiHelper apiHelper = new ApiHelper(context.getApplicationContext());
        ApiHelper.SettingsStore prefStore = apiHelper.new SettingsStore();
        long t = System.currentTimeMillis() / 1000L;
        prefStore.putLong("ShutdownTime", t);
    }
}
