/*
 * Keeps a repeating wake-up chain going. Each time it receives a broadcast, it re-arms an alarm
 * aimed back at itself about 20 minutes later, and if the screen is off it briefly turns it on.
 * The alarm is only set on Android M and later, so on older versions the chain ends after one run.
 * The static timeWindowMode, when 1, pushes alarms that would fire before 06:00 back to 06:00.
 */
package com.dravavo.ifollow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Calendar;

public class BlockDozeBroadcastReceiver1 extends BroadcastReceiver {
    /**
     * Static, so the value set anywhere in the process applies to every later scheduling.
     */
    public static int timeWindowMode = -1; // 为1时，6点前的闹钟推迟到6点
    private void scheduleDozeAlarm(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(context.getApplicationContext(), BlockDozeBroadcastReceiver1.class);
            if (intent == null) {
                return;
            }

            // The fixed request code 1 with the same intent yields the same PendingIntent, so each
            // scheduling replaces the pending alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, 0);
            if (pendingIntent == null) {
                return;
            }

            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if(alarmManager == null){
                return;
            }

            long time = 1000 * 60 * 20;
            if ( timeWindowMode == 1){
                Calendar cal = Calendar.getInstance();
                // Minutes since midnight. Example: at 05:50 this is 350, remainTime is 10 and is
                // raised to 20, so the alarm fires at 06:10. At 04:00 remainTime is 120 and the
                // alarm fires at 06:00.
                int currenttime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                if (currenttime < 6*60) {
                    long remainTime = 6 * 60 - currenttime; // 距离6点钟剩下的分钟
                    if (remainTime < 20) {
                        remainTime = 20;
                    }
                    time = 1000 * 60 * remainTime;
                }
            }

            // 兼容不同版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An alarm-clock alarm uses wall-clock time and is delivered even while the device
                // is in Doze.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + time, pendingIntent), pendingIntent);
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pendingIntent);
            }
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {

        scheduleDozeAlarm(context);

        // 仅在息屏时唤醒屏幕
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            return;
        }

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquisition. The lock is held for only 1
        // ms, so the screen then follows its normal timeout.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "StartupReceiver");
        wl.acquire(1);
    }
}
