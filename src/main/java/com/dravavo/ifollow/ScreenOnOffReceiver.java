package com.dravavo.ifollow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Registered by the kernel services. It records the time of the last screen-on and passes
 * "screenON" or "screenOFF" to the kernel service of the stored user type.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    public static long screenOnTime = 0; //上一次亮屏的时间(秒)

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        if (screenOn) screenOnTime = System.currentTimeMillis() / 1000;
        ApiHelper.SettingsStore settingsStore = new ApiHelper(context.getApplicationContext()).new SettingsStore();
        Intent service = new Intent();
        Bundle bundle = new Bundle();
        service.setPackage("com.dravavo.ifollow");
        if (settingsStore.getString("isParentUser").equals("Y"))
            service.setAction("com.dravavo.ifollow.KernelService2");
        else
            service.setAction("com.dravavo.ifollow.KernelService");
        bundle.putString("action", screenOn ? "screenON" : "screenOFF");
        service.putExtras(bundle);
        context.startService(service);
    }
}
