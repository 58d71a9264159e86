/*
 * Tests KernelService, KernelService2, the widget and the boot and power receivers under
 * Robolectric with no server. The kernels are set up through stored settings and fed polled
 * replies through reply on responseHandler; a reply is status 1 followed by messages separated by
 * @%, each code^sender id^body. Effects are read from settings keys, static range lists, the
 * ringer mode, notifications, started activities and the keyguard. Receivers and the widget get a
 * StartRecorder context so the service starts they make can be inspected.
 */
package com.dravavo.ifollow;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kernel services, the widget and the boot receiver. */
public class ServicesTest extends AppTestBase {
    private KernelService2 parentKernel() {
        storeParent("1001|小明|2099/1/1");
        settings().putString("isFirstLogin", "No");
        return Robolectric.buildService(KernelService2.class).create().get();
    }

    private KernelService childKernel(String vipDate) {
        ApiHelper.SettingsStore s = settings();
        s.putString("UserName", "kid1");
        s.putString("ID", "2001");
        // A past date such as 2000/1/1 makes the child's VIP expired, as expiredVipEnforcesNothing
        // uses.
        s.putString("VIPEndDate", vipDate);
        return Robolectric.buildService(KernelService.class).create().get();
    }

    @Test
    public void parentKernelHandlesPolledMessages() throws Exception {
        KernelService2 k = parentKernel();
        long t = System.currentTimeMillis() / 1000;
        String warn = "20^1001^-1|" + t + "|30||30.5|114.3";
        // One poll carrying five messages: codes 20, 24, 27 and 29 from friend 1001, then a 20
        // from 1999, who is not a stored friend.
        reply(k.responseHandler, 1, true, "1" + warn + "@%24^1001^" + t + "|30.5|114.3|20"
                + "@%27^1001^1|2|1000001|1260|1380@%29^1001^手机设置不正确@%20^1999^-1|" + t + "|30||1|1");
        // Two entries reach pendingWarnMessages, with the 1001 code 20 warning first.
        assertEquals(2, KernelService2.pendingWarnMessages.size());
        assertEquals(warn, KernelService2.pendingWarnMessages.get(0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("收到新的信息，请点击我查看！", shadowOf(nm).getNotification(1).extras.getString("android.text"));
        Field f = KernelService2.class.getDeclaredField("friendInfos");
        f.setAccessible(true);
        // friendInfos is private, so reflection reads it; it still holds just the stored friend.
        assertEquals(1, ((List<?>) f.get(k)).size());
        // Kind 2 in the 27 body is stored under 1001's disablePlay keys as one slot, begin 1260,
        // repeat 1000001.
        assertEquals(1, settings().getLong("1001disablePlayTimeNum"));
        assertEquals(1260, settings().getLong("1001disablePlayTime0beginTime"));
        assertEquals("1000001", settings().getString("1001disablePlayTime0repeat"));
        assertEquals("小明的手机：\n\n手机设置不正确", CheckSetActivity.pendingMessage);

        // 14 asks for the friend list again; with no server the request waits in the retry queue.
        reply(k.responseHandler, 1, true, "114^1001^");
        // Polls up to 100 × 50 ms = 5 s, idling each time, until the failed getfriend request sits
        // in the retry queue.
        for (int i = 0; i < 100 && k.retryQueue.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, k.retryQueue.size());
        assertTrue(k.retryQueue.get(0).postData.endsWith("&Oper=getfriend"));
    }

    @Test
    public void destroyedKernelsStopListeningToTheScreen() {
        childKernel("2099/1/1").onDestroy();
        parentKernel().onDestroy();
        // After both onDestroy calls no receiver for screen-on remains.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    }

    private void setRanges(String repeat, long begin, long end) {
        // Replaces the static disablePlayRanges with one range; begin and end are minutes of the
        // day.
        KernelService.TimeRange r = new KernelService.TimeRange();
        r.repeat = repeat;
        r.beginTime = begin;
        r.endTime = end;
        KernelService.disablePlayRanges = new ArrayList<KernelService.TimeRange>();
        KernelService.disablePlayRanges.add(r);
    }

    @Test
    public void rangeIsActiveOnlyOnItsDaysAndMinutes() {
        Calendar c = Calendar.getInstance();
        // Index 0 is Sunday, matching the order of the repeat strings.
        int day = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        char[] today = "0000000".toCharArray();
        today[day] = '1';
        char[] otherDays = "1111111".toCharArray();
        otherDays[day] = '0';
        setRanges(new String(today), 0, 1440);
        assertTrue(new KernelService().isRangeActive("DisablePlayTime"));
        assertFalse(new KernelService().isRangeActive("DisableRingTime"));
        setRanges(new String(otherDays), 0, 1440);
        assertFalse(new KernelService().isRangeActive("DisablePlayTime"));
        // The end is exclusive: at 10:15 minute is 615, so 0 to 615 is inactive while 615 to 617
        // is active.
        setRanges(new String(today), 0, minute);
        assertFalse(new KernelService().isRangeActive("DisablePlayTime"));
        setRanges(new String(today), minute, minute + 2);
        assertTrue(new KernelService().isRangeActive("DisablePlayTime"));
    }

    @Test
    public void childKernelEnforcesItsWindows() {
        KernelService k = childKernel("2099/1/1");
        assertEquals("伴随者 - 孩子", shadowOf(k).getLastForegroundNotification().extras.getString("android.title"));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Kind 1, every day, all day, silences the ringer and stores one ring slot.
        reply(k.responseHandler, 1, true, "127^2001^1|1|1111111|0|1440");
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertEquals(1, settings().getLong("2001disableRingTimeNum"));
        // A new 27 for this child with no days set restores the normal ringer; the every-day 27
        // for id 2999 is not applied.
        reply(k.responseHandler, 1, true, "127^2001^1|1|0000000|0|1440@%27^2999^1|1|1111111|0|1440");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());

        // No-play: MainActivity comes to the front and, with the device admin active, the screen locks.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The device admin is made active so the kernel can lock the screen.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        reply(k.responseHandler, 1, true, "127^2001^1|2|1111111|0|1440");
        assertTrue(KernelService.disablePlayRanges.size() == 1);
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void expiredVipEnforcesNothing() {
        KernelService k = childKernel("2000/1/1");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        reply(k.responseHandler, 1, true, "127^2001^1|1|1111111|0|1440@%27^2001^1|2|1111111|0|1440");
        // The ranges are still stored, so the play check is active, yet with an expired VIP the
        // ringer stays normal and no activity starts.
        assertTrue(new KernelService().isRangeActive("DisablePlayTime"));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Keeps a copy of each service start: the receivers reuse and change one Intent. Like Android
     * 8 and later for an app in the background with no service running, it refuses plain starts.
     */
    private static class StartRecorder extends ContextWrapper {
        /**
         * Copies of each Intent passed to startForegroundService, in call order.
         */
        final List<Intent> started = new ArrayList<Intent>();

        StartRecorder(Context base) {
            super(base);
        }

        @Override
        public ComponentName startService(Intent service) {
            // Every plain start throws, so a receiver passes only if it uses
            // startForegroundService.
            throw new IllegalStateException("Not allowed to start service " + service);
        }

        @Override
        public ComponentName startForegroundService(Intent service) {
            started.add(new Intent(service));
            return null;
        }
    }

    @Test
    public void widgetUpdateStartsTheKernelOfTheStoredUser() {
        settings().putString("UserName", "kid1");
        // Both running flags are cleared so the widget update starts a kernel.
        KernelService.isRunning = false;
        KernelService2.serviceRunning = false;
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewAppWidget.class, R.layout.new_app_widget);
        StartRecorder recorder = new StartRecorder(app);
        new NewAppWidget().onUpdate(recorder, AppWidgetManager.getInstance(app), new int[]{id});
        // For a child user the first start is keepAliveStart on KernelService and the second is
        // bindWatchService.
        assertEquals("com.dravavo.ifollow.KernelService", recorder.started.get(0).getAction());
        assertEquals("keepAliveStart", recorder.started.get(0).getStringExtra("action"));
        assertEquals("bindWatchService", recorder.started.get(1).getStringExtra("action"));
        settings().putString("isParentUser", "Y");
        recorder.started.clear();
        new NewAppWidget().onUpdate(recorder, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals("com.dravavo.ifollow.KernelService2", recorder.started.get(0).getAction());
    }

    @Test
    public void bootAndPowerStartTheKernel() {
        settings().putString("UserName", "kid1");
        long before = System.currentTimeMillis() / 1000;
        StartRecorder recorder = new StartRecorder(app);
        new BootBroadcastReceiver().onReceive(recorder, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // BootTime is stored in seconds, no earlier than just before the call.
        assertTrue(settings().getLong("BootTime") >= before);
        assertEquals("com.dravavo.ifollow.KernelService", recorder.started.get(0).getAction());
        recorder.started.clear();
        new PowerBroadcastReceiver().onReceive(recorder, new Intent(Intent.ACTION_POWER_CONNECTED));
        // Power connected also makes two starts, the second with bindWatchService.
        assertEquals("bindWatchService", recorder.started.get(1).getStringExtra("action"));
    }
}
