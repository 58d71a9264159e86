/*
 * On any broadcast it is registered for, restarts the app's kernel service when the stored user
 * name is longer than two characters. It picks the KernelService2 action when isParentUser is "Y"
 * and KernelService otherwise, and uses startForegroundService on Android O and later.
 */
package com.dravavo.ifollow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    //启动服务(前台服务)--兼容8.0
    public void startServiceCompat(Context sc,Intent intent,boolean isParent)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sc.startForegroundService(intent);//以前台服务模式启动
        }else{
            sc.startService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // main服务是否被系统回收,主线程是否存在，主服务是否需要重启
        ApiHelper.SettingsStore prefStore = (new ApiHelper(context.getApplicationContext())).new SettingsStore();

        boolean isRecycleEn = false;
        // An empty, one-character or two-character stored name leaves isRecycleEn false, so
        // nothing is started.
        if(prefStore.getString("UserName").length() > 2 ){
            isRecycleEn = true;
        }

        // 重启子线程，父线程
        if (isRecycleEn) {
            Intent kernelService = new Intent();
            kernelService.setPackage("com.dravavo.ifollow");
            boolean isParent = false;
            if (prefStore.getString("isParentUser").equals("Y")){
                kernelService.setAction("com.dravavo.ifollow.KernelService2");
                isParent = true;
            }
            else {kernelService.setAction("com.dravavo.ifollow.KernelService");
            }
            startServiceCompat(context,kernelService,isParent);
        }
    }
}
