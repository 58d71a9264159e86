/*
 * Restarts the app's services after a broadcast when the stored user name is longer than two
 * characters. On boot or media-mounted it first saves BootTime in seconds. It then starts the
 * parent or child kernel service according to isParentUser, starts WatchService below Android O,
 * and sends each side a bind action naming the other. On ACTION_USER_PRESENT a parent gets
 * "mayStartWarnMessage". A logged-in child inside its DisablePlayTime range gets "keepForeground"
 * with the screen on, either at once or after three seconds.
 */
package com.dravavo.ifollow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class BootBroadcastReceiver extends BroadcastReceiver {

    //启动服务(前台服务)--兼容8.0
    public void startServiceCompat(Context sc,Intent intent, boolean isParent)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            sc.startForegroundService(intent);//以前台服务模式启动
        }else{
            sc.startService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ApiHelper.SettingsStore prefStore = (new ApiHelper(context.getApplicationContext())).new SettingsStore();

        boolean isRecycleEn = false;
        if(prefStore.getString("UserName").length() > 2 ){
            isRecycleEn = true;
        }

        // 重启子线程，父线程
        if (isRecycleEn) {
            boolean isParent = false;
            // Only an exact "Y" marks a parent user; any other value starts the child service.
            if (prefStore.getString("isParentUser").equals("Y")){
               isParent = true;  // 父级用户
            }

            String strAction = intent.getAction();
            if (strAction.equals(Intent.ACTION_BOOT_COMPLETED) || strAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                long t0 = System.currentTimeMillis();
                // Milliseconds are truncated to whole seconds, e.g. 12345678 ms is stored as
                // 12345.
                long t = t0 / 1000; //秒
                prefStore.putLong("BootTime", t);
            }

            // One intent object is reused for several starts, and its action and extras are
            // changed between them, so each setAction or putExtras must come before the start it
            // is meant for.
            Intent kernelService = new Intent();
            if (kernelService != null) {
                kernelService.setPackage("com.dravavo.ifollow");
                if (isParent)
                    kernelService.setAction("com.dravavo.ifollow.KernelService2");
                else
                    kernelService.setAction("com.dravavo.ifollow.KernelService");

                // 启动
                startServiceCompat(context, kernelService, isParent);

                // 启动粘性服务(仅用于Android 8.0以下，8.0及以上不允许从后台启动)
                kernelService.setAction("com.dravavo.ifollow.WatchService");
                // The intent now carries the WatchService action and still has no extras. It is
                // only started below Android O.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(kernelService);

                // 再绑定--执行onStartCommand
                // 立刻执行服务启动
                Bundle bundle = new Bundle();
                if(bundle != null) {
                    if (isParent) {
                        kernelService.setAction("com.dravavo.ifollow.KernelService2");
                    }else{
                        kernelService.setAction("com.dravavo.ifollow.KernelService");
                    }
                    // 启动粘性服务(前台服务)--兼容8.0
                    bundle.putString("action", "bindWatchService");
                    kernelService.putExtras(bundle); //传递一个Bundle对象
                    // The kernel service gets action "bindWatchService" in its extras.
                    startServiceCompat(context, kernelService, isParent);
                    // 绑定,直接启动前台服务
                    kernelService.setAction("com.dravavo.ifollow.WatchService");
                    // putExtras merges into the intent's existing extras, so the action extra
                    // becomes "bindKernelService" and isParent is added before WatchService is
                    // started.
                    bundle.putString("action", "bindKernelService");
                    bundle.putBoolean("isParent",isParent);
                    kernelService.putExtras(bundle);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(kernelService);

                    // 屏幕解锁后
                    if (strAction.equals(Intent.ACTION_USER_PRESENT)) {
                        if (isParent) {
                            MainActivity2.isStartingUp = false; // 第一次屏幕解锁后，马上检查警告后线程启动

                            // 唤醒
                            Intent warnIntent = new Intent();
                            Bundle warnBundle = new Bundle();
                            if (warnIntent != null && warnBundle != null) {
                                warnIntent.setPackage("com.dravavo.ifollow");
                                warnIntent.setAction("com.dravavo.ifollow.KernelService2");
                                warnBundle.putString("action", "mayStartWarnMessage");
                                warnIntent.putExtras(warnBundle); //传递一个Bundle对象
                                startServiceCompat(context, warnIntent, false);
                            }
                        }
                        else {
                            // 子用户解锁后，检测到在睡眠时间范围内时保持前台并亮屏
                            if (KernelService.isLoggedIn && (KernelService.disablePlayRanges != null)) {

                                // A fresh KernelService object is created only to evaluate the
                                // range; it is not started as a service.
                                boolean isSleepState = new KernelService().isRangeActive("DisablePlayTime");
                                if(isSleepState) {
                                    // When ScreenOnOffReceiver.screenOnTime is above 100 the
                                    // command is sent now; otherwise it is sent from a thread
                                    // after 3 s.
                                    if (ScreenOnOffReceiver.screenOnTime > 100) {
                                        // 睡眠时间范围内亮屏
                                        kernelService.setPackage("com.dravavo.ifollow");
                                        kernelService.setAction("com.dravavo.ifollow.KernelService");
                                        // The reused intent and bundle still hold the earlier
                                        // isParent extra; the action extra is overwritten with
                                        // "keepForeground".
                                        bundle.putString("action", "keepForeground");
                                        bundle.putBoolean("foreground", true);//是否更改为前台服务(开)
                                        bundle.putBoolean("screenON", true);//是否亮屏(开)
                                        kernelService.putExtras(bundle); //传递一个Bundle对象
                                        startServiceCompat(context, kernelService, false);
                                    } else {
                                        // 延迟后再发送
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                super.run();
                                                try {
                                                    // An interrupt only shortens the wait; the command
                                                    // is still sent.
                                                    Thread.sleep(3000);
                                                } catch (InterruptedException e) {
                                                }

                                                // 往子线程发，运行解锁幕亮
                                                Intent foregroundIntent = new Intent();
                                                // A fresh intent and bundle are built in the thread
                                                // so that nothing is shared with the intent changed
                                                // above.
                                                Bundle foregroundBundle = new Bundle();
                                                if (foregroundIntent != null && foregroundBundle != null) {
                                                    foregroundIntent.setPackage("com.dravavo.ifollow");
                                                    foregroundIntent.setAction("com.dravavo.ifollow.KernelService");
                                                    foregroundBundle.putString("action", "keepForeground");
                                                    foregroundBundle.putBoolean("foreground", true);//是否更改为前台服务(开)
                                                    foregroundBundle.putBoolean("screenON", true);//是否亮屏(开)
                                                    foregroundIntent.putExtras(foregroundBundle); //传递一个Bundle对象
                                                    startServiceCompat(context, foregroundIntent, false);
                                                }
                                            }
                                        }.start();
                                    }
                                } // 睡眠时间内
                            }
                        }
                    }
                }
            }
        }
    }
}
