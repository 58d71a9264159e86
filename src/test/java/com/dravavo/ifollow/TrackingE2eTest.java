/*
 * Runs the child's KernelService and the parent's KernelService2 for the family from E2eTestBase.
 * Fake GPS fixes go into the listener that the child's cycle registers, and the test reads what
 * reaches the parent. childCycle pins the local clock to 07:30 and starts a cycle. walk pushes
 * fixes and waits until the kernel has no requests pending. parentSeesWarning switches to the
 * parent phone and waits for polled warnings before it builds WarnActivity. Private KernelService
 * fields are read by reflection to tell when a cycle or its uploads are done.
 */
package com.dravavo.ifollow;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PolylineOptions;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Child tracking: the child's fixes, through KernelService and its LocationTracker, reach the parent. */
public class TrackingE2eTest extends E2eTestBase {
    /**
     * Holds the default zone from before the test, because childCycle replaces it and restoreZone
     * must put it back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private KernelService child;
    private LocationListener gps;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The family, with the local time 07:30 (inside isStayTime's 6:00-9:00 window) and the child's kernel running a cycle. */
    private void childCycle() throws Exception {
        // Picks the GMT offset that makes local time 07:30 now. At 22:00 UTC, minute is 1320 and
        // (450 - 1320 + 1440) % 1440 = 570, giving GMT+09:30.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minute = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        int offset = (7 * 60 + 30 - minute + 1440) % 1440;
        // Offsets above 14 hours move to the negative side, keeping the range -09:59 to +14:00. At
        // 08:00 UTC the raw 1410 becomes -30, giving GMT-00:30.
        if (offset > 14 * 60) offset -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        family();
        usePhone("child");
        final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the kernel is created on the child's phone, so its cycle can
        // register a GPS listener.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        child = Robolectric.buildService(KernelService.class).create().get();
        newCycle();
        // The listener appears some time into the cycle, so the test waits for it and then keeps
        // the first one as gps.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > 0;
            }
        });
        gps = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
    }

    /** The running cycle has ended, its last step on the main thread included. */
    private void cycleEnds() throws Exception {
        // threadRunning is private to KernelService, so reflection reads it. It must be false
        // before idle runs the cycle's last main-thread step.
        final Field running = KernelService.class.getDeclaredField("threadRunning");
        running.setAccessible(true);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !running.getBoolean(child);
            }
        });
        idle();
    }

    private void newCycle() throws Exception {
        cycleEnds();
        // A new cycle is started only after the previous one ends. idle then runs what the start
        // posted to the main thread.
        child.onStartCommand(new Intent(), 0, 1);
        idle();
    }

    /** GPS fixes every step seconds from t, each moved by dLat; the child's messages are on the server after. */
    private void walk(int t, int step, int fixes, double lat, double dLat) throws Exception {
        // Fix i carries time (t + i*step) seconds, set in milliseconds, latitude lat + i*dLat, a
        // fixed longitude and 10 m accuracy.
        for (int i = 0; i < fixes; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat + i * dLat);
            fix.setLongitude(114.3);
            fix.setAccuracy(10);
            fix.setTime((t + i * step) * 1000L);
            gps.onLocationChanged(fix);
        }
        // pendingRequests is read the same way, and zero means the kernel's messages for these
        // fixes have been sent.
        final Field pending = KernelService.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pending.getInt(child) == 0;
            }
        });
    }

    /** The parent's kernel polls and WarnActivity shows the first warning. */
    private WarnActivity parentSeesWarning() throws Exception {
        usePhone("parent");
        // A fresh KernelService2 on the parent phone is told to receive messages. The test waits
        // until its static pendingWarnMessages list fills, and WarnActivity then shows the first
        // entry.
        KernelService2 parentKernel = Robolectric.buildService(KernelService2.class).create().get();
        parentKernel.onStartCommand(new Intent().putExtra("action", "reciveMessage"), 0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return KernelService2.pendingWarnMessages.size() > 0;
            }
        });
        return Robolectric.buildActivity(WarnActivity.class).setup().get();
    }

    @Test
    public void stayIsWarnedAndAnAnsweredPlaceIsNotReportedAgain() throws Exception {
        childCycle();
        // The stay starts an hour back: 22 fixes a minute apart at one spot span 21 minutes, so
        // the warning's time is t + 21*60.
        int t = (int) (System.currentTimeMillis() / 1000) - 3600;
        walk(t, 60, 22, 30.5, 0);
        WarnActivity warn = parentSeesWarning();
        assertEquals(1, KernelService2.pendingWarnMessages.size());
        // The warning starts with kind 20, the child's id and -1 for a stay (the route test
        // expects -2), then the time, accuracy 10, an empty field and the position.
        assertTrue(KernelService2.pendingWarnMessages.get(0).startsWith("20^" + childId + "^-1|" + (t + 21 * 60) + "|10||30.5|114.3"));
        assertTrue(((TextView) warn.findViewById(R.id.message)).getText().toString().contains("child1，"));
        assertTrue(((TextView) warn.findViewById(R.id.message)).getText().toString().contains("停留20分钟"));
        // The stay is drawn as a circle, the first overlay BaiduMap was given.
        assertTrue(((MapView) warn.findViewById(R.id.bmapView)).getMap().overlays.get(0) instanceof CircleOptions);
        // Marking the place safe must finish the warning screen.
        warn.findViewById(R.id.safe).performClick();
        awaitFinishing(warn);

        // The child's next cycle takes the answer; staying there again is not reported, and the
        // arrival at the now known place inside 6:00-9:00 goes out as message 25.
        usePhone("child");
        // The next cycle must take in the answer, seen as a location_authstay row at latitude
        // 30.5, before the child stays there again.
        newCycle();
        await(new Callable<Boolean>() {
            public Boolean call() {
                DbAccess db = new DbAccess(app);
                db.query("select * from location_authstay", null);
                boolean known = db.moveToNext() && db.getDouble("latitude") == 30.5;
                db.closeCursor();
                db.close();
                return known;
            }
        });
        // Half an hour after t, 25 more fixes at the same spot leave the parent's queue holding
        // only message 25, after the 1 that recive puts first.
        walk(t + 30 * 60, 60, 25, 30.5, 0);
        assertEquals("125^" + childId + "^" + (t + 30 * 60) + "|10|30.5|114.3", post("ifw_msg.asp", "ID=" + parentId + "&Oper=recive"));
    }

    @Test
    public void walkIsWarnedAsARoute() throws Exception {
        childCycle();
        // The cycle ends, the updates stay on and the walk's fixes come between cycles:
        // 13 fixes 30 s and about 30 m apart (a track needs 10 fixes within its first 6 minutes).
        cycleEnds();
        // The same listener is still registered after the cycle ended, so fixes given now still
        // reach the kernel.
        assertEquals(gps, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0));
        // The start is an hour back, rounded down to a whole minute.
        walk((int) (System.currentTimeMillis() / 60000) * 60 - 3600, 30, 13, 30.5, 0.00027);
        WarnActivity warn = parentSeesWarning();
        assertTrue(KernelService2.pendingWarnMessages.get(0).startsWith("20^" + childId + "^-2|"));
        assertTrue(((TextView) warn.findViewById(R.id.message)).getText().toString().contains("在地图中红色的道路上行走或坐车"));
        PolylineOptions route = (PolylineOptions) ((MapView) warn.findViewById(R.id.bmapView)).getMap().overlays.get(0);
        // Every one of the 13 fixes becomes a point of the route polyline.
        assertEquals(13, route.points.size());
    }

    @Test
    public void nothingIsReportedOnceTheVipHasExpired() throws Exception {
        childCycle();
        // With the VIP date long past, the same stay as in the first test leaves the parent's
        // queue empty, which recive answers as just "1".
        settings().putString("VIPEndDate", "2000/1/1");
        walk((int) (System.currentTimeMillis() / 1000) - 3600, 60, 22, 30.5, 0);
        assertEquals("1", post("ifw_msg.asp", "ID=" + parentId + "&Oper=recive"));
    }
}
