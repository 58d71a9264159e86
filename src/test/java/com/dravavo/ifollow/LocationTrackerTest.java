package com.dravavo.ifollow;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** LocationTracker with DbHelper/DbAccess, through its public calls. */
public class LocationTrackerTest extends AppTestBase {
    private static int at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /** One fix a minute at one place; the first non-zero result, or 0. */
    private static int stay(LocationTracker tracker, int t, int minutes) {
        return stay(tracker, t, minutes, 30.5);
    }

    private static int stay(LocationTracker tracker, int t, int minutes, double lat) {
        for (int i = 0; i <= minutes; i++) {
            int r = tracker.processLocation(lat, 114.3, true, t + i * 60, 20, true, false);
            if (r != 0) return r;
        }
        return 0;
    }

    /** Fixes every 30 s, about 30 m apart (north, or back south after `out` fixes). */
    private static int walk(LocationTracker tracker, int t, int fixes, int out) {
        double lat = 30.6;
        for (int i = 0; i < fixes; i++) {
            int r = tracker.processLocation(lat, 114.3, true, t + i * 30, 10, true, false);
            if (r != 0) return r;
            lat += i < out ? 0.00027 : -0.00027;
        }
        return 0;
    }

    @Test
    public void aTrackMustGoSomewhere() {
        int t = at(10, 0);
        LocationTracker tracker = new LocationTracker(app, t);
        assertEquals(-2, walk(tracker, t, 13, 13));
        assertEquals(13, tracker.pendingStay.count);
        // Out and back: the ends are close, so it is no track.
        assertEquals(0, walk(new LocationTracker(app, t), at(11, 0), 14, 7));
    }

    /** The values of the stored stays at the given latitude. */
    private Set<Integer> values(double lat) {
        Set<Integer> values = new HashSet<Integer>();
        DbAccess db = new DbAccess(app);
        db.query("select * from location_stay", null);
        while (db.moveToNext())
            if (Math.abs(db.getDouble("latitude") - lat) < 1e-9) values.add(db.getInt("value"));
        db.closeCursor();
        db.close();
        return values;
    }

    @Test
    public void newDayRaisesStaysSeenAgainAndLowersTheOthers() {
        int day = 86400;
        int t = at(10, 0) - 2 * day;
        LocationTracker tracker = new LocationTracker(app, t);
        // Day 1: two places the parent accepted, each held 25 minutes, then left.
        tracker.addAuthPoints(new double[]{30.5}, new double[]{114.3}, 1, t, true);
        tracker.addAuthPoints(new double[]{30.52}, new double[]{114.3}, 1, t, true);
        stay(tracker, t, 25);
        stay(tracker, t + 26 * 60, 0, 30.6);
        stay(tracker, t + 3600, 25, 30.52);
        stay(tracker, t + 3600 + 26 * 60, 0, 30.6);
        tracker.onNewDay(t + day);
        assertEquals(Collections.singleton(10), values(30.5));
        assertEquals(Collections.singleton(10), values(30.52));
        // Day 2: only the first place is seen again.
        stay(tracker, t + day, 25);
        stay(tracker, t + day + 26 * 60, 0, 30.6);
        tracker.onNewDay(t + 2 * day);
        assertEquals(Collections.singleton(20), values(30.5));
        assertEquals(Collections.singleton(9), values(30.52));
    }

    @Test
    public void pathIsWrittenOnTheDayAfterALateOne() {
        int t = at(23, 30) - 86400;
        LocationTracker tracker = new LocationTracker(app, t);
        stay(tracker, t, 1);
        tracker.onNewDay(at(10, 0));
        stay(tracker, at(10, 0), 1);
        DbAccess db = new DbAccess(app);
        db.query("select * from location_today", null);
        assertEquals(true, db.moveToNext());
        db.closeCursor();
        db.close();
    }

    @Test
    public void longStayIsReportedUnlessKnown() {
        int t = at(10, 0);
        LocationTracker tracker = new LocationTracker(app, t);
        assertEquals(-1, stay(tracker, t, 25));
        assertEquals(-1, tracker.pendingStay.type);
        assertEquals(1, tracker.pendingStay.count);
        assertEquals(30.5, tracker.pendingStay.lats[0], 1e-9);
        assertEquals(114.3, tracker.pendingStay.lngs[0], 1e-9);

        // The parent answered 应该: the place is stored, and a new tracker loads it from the database.
        tracker.addAuthPoints(tracker.pendingStay.lats, tracker.pendingStay.lngs, 1, t, true);
        LocationTracker again = new LocationTracker(app, at(11, 0));
        assertEquals(0, stay(again, at(11, 0), 25));
    }
}
