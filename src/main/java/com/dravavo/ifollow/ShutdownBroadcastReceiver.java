package com.dravavo.ifollow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppStore appStore = new AppStore(context.getApplicationContext());
        AppStore.PrefStore prefStore = appStore.new PrefStore();
        // Stored as whole seconds, not milliseconds; e.g. 12345678 ms becomes 12345.
        long t = System.currentTimeMillis() / 1000L;
        prefStore.put("ShutdownTime", t);
    }
}
