package com.dravavo.ifollow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MustCheckActivity's settings walk and CheckSetActivity's automatic check. */
public class CheckSetTest extends AppTestBase {
    private void gps(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    // Presses the dialog's button, and comes back from the settings screen it opened.
    private void answerDialog(CheckSetActivity check) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(check).receiveResult(shadowOf(check).getNextStartedActivityForResult().intent, 0, null);
    }

    @Test
    public void checkButtonRunsTheSettingsWalk() {
        gps(false);
        MustCheckActivity must = Robolectric.buildActivity(MustCheckActivity.class).setup().get();
        must.findViewById(R.id.CheckSet).performClick();
        assertFalse(CheckSetActivity.fromNotification);
        Intent started = shadowOf(must).getNextStartedActivityForResult().intent;
        assertEquals(CheckSetActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<CheckSetActivity> check = Robolectric.buildActivity(CheckSetActivity.class, started).setup();
        assertEquals("GPS设置错误", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // Back from the location settings with GPS on: the walk goes on to the next failing step.
        gps(true);
        answerDialog(check.get());
        assertEquals("忽略电池优化未允许", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        answerDialog(check.get());
        // A child's phone (no parent role stored) also needs the device admin.
        assertEquals("激活设备管理器未激活", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        // The check screen left without passing keeps the user on MustCheckActivity.
        shadowOf(must).receiveResult(started, 0, null);
        assertEquals("初步设置检测未通过", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void autoCheckReportsProblemsOncePerPeriod() {
        settings().putLong("KernelCreateTime", System.currentTimeMillis() / 1000 - 120);
        settings().putString("Friend", "1001|小明|2000/1/1#");
        CheckSetActivity.init(app, false);
        assertFalse(CheckSetActivity.runAutoCheck());
        // The VIP notice goes in front of the phone's own check result.
        assertTrue(CheckSetActivity.pendingMessage.startsWith("   下面的孩子VIP日期已经过期"));
        assertTrue(CheckSetActivity.pendingMessage.contains("用户名：小明，VIP日期已经在2000/1/1过期"));
        assertTrue(CheckSetActivity.pendingMessage.contains("<br><br>你的手机："));
        assertTrue(CheckSetActivity.pendingMessage.contains("没有允许忽略电池优化"));
        // The next check is due only after 20 hours or a shutdown; the receive time is still recorded.
        CheckSetActivity.pendingMessage = "";
        assertTrue(CheckSetActivity.runAutoCheck());
        assertEquals("", CheckSetActivity.pendingMessage);
        assertEquals(1, settings().getLong("ReceiveTimeNum"));
    }

    @Test
    public void offPeriodIsReported() {
        CheckSetActivity.init(app, false);
        gps(false);
        assertTrue(CheckSetActivity.buildCheckResult(false).contains("gps(位置信息)没有打开或者定位方式不对"));
        gps(true);
        String report = CheckSetActivity.buildCheckResult(false);
        assertTrue(report.contains("以下时段gps(位置信息)没有打开"));
        assertEquals(1, settings().getLong("gpsOffTimeRecNum"));
        assertTrue(settings().getLong("gpsOffTimeRecEnd0") >= settings().getLong("gpsOffTimeRecBegin0"));
    }
}
