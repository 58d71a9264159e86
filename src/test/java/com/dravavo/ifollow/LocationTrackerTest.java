package com.dravavo.ifollow;

import org.junit.Test;

import java.util.Calendar;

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
        for (int i = 0; i <= minutes; i++) {
            int r = tracker.processLocation(30.5, 114.3, true, t + i * 60, 20, true, false);
            if (r != 0) return r;
        }
        return 0;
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
