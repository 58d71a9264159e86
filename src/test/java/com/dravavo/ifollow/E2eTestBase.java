/*
 * Runs the server replacement for each end-to-end test and talks to it directly with post.
 * registerUser and family build users and links on the server. They also fill each phone's
 * settings the way a login would. usePhone snapshots the one SharedPreferences file under the
 * current phone's name and loads the other phone's snapshot into it. await polls the main looper,
 * because replies come back from worker threads. The dialog and toast helpers build on await, and
 * pressDialogButton presses a dialog button and then idles.
 */
package com.dravavo.ifollow;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import server.IfollowServer;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * End-to-end tests: the server replacement runs in-process on 8080 (R.string.website). The
 * parent's and the child's phones share this process, so each phone keeps its own settings and
 * usePhone switches between them.
 */
public abstract class E2eTestBase extends AppTestBase {
    protected static final String W = "http://localhost:8080";
    protected IfollowServer server;
    /**
     * Phone name to a snapshot of its settings, taken when another phone is switched in.
     */
    private final Map<String, Map<String, ?>> phones = new HashMap<String, Map<String, ?>>();
    private String currentPhone;

    @Before
    public void startServer() {
        // Files are served from a path relative to the working directory the tests run in.
        server = new IfollowServer(8080, new File("stubs/server/files"));
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        // Stopped after every test so the next test's server can bind port 8080 again.
        server.stop();
    }

    protected String post(String page, String form) throws Exception {
        // Uses the app's own HttpRequester synchronously and returns the reply body.
        return new ApiHelper(app).new HttpRequester().send(W + "/im/" + page, form);
    }

    /** Registers a user on the server; returns its id. */
    protected String registerUser(String name) throws Exception {
        // Imei is "c" plus the name, so each test user gets its own phone id and passes the
        // one-user-per-phone rule.
        post("ifw_usr.asp", "UserName=" + name + "&Password=123456&Tel=13800000000&Imei=c" + name + "&SellerID=0&Oper=registe");
        // Splitting "1|1001|..." on | or ^ gives "1001" at index 1.
        return post("ifw_usr.asp", "UserName=" + name + "&Password=123456&Oper=login").split("[|^]")[1];
    }

    protected String parentId;
    protected String childId;

    /** parent1 follows child1 (paid until 2099); each phone stores what its login stores. */
    protected void family() throws Exception {
        parentId = registerUser("parent1");
        childId = registerUser("child1");
        post("ifw_grp.asp", "UserName=child1&Password=123456&ParentID=" + parentId + "&Oper=add");
        server.setVipDate("child1", "2099/1/1");
        // The child's settings are written first, so the parent phone is the current one when
        // family returns.
        usePhone("child");
        settings().putString("UserName", "child1");
        settings().putString("ID", childId);
        settings().putString("VIPEndDate", "2099/1/1");
        usePhone("parent");
        storeParent(childId + "|child1|2099/1/1");
        settings().putString("ID", parentId);
        settings().putString("nofirstlogin", "yes");
        settings().putString("isFirstLogin", "No");
    }

    /** Switches to another phone's settings, keeping the current phone's. */
    protected void usePhone(String name) {
        SharedPreferences p = app.getSharedPreferences("ifollow", 0);
        // Copied so that later edits to the file do not change the snapshot.
        if (currentPhone != null) phones.put(currentPhone, new HashMap<String, Object>(p.getAll()));
        // Cleared first, so a phone used for the first time starts empty.
        SharedPreferences.Editor e = p.edit().clear();
        Map<String, ?> saved = phones.get(name);
        if (saved != null)
            for (Map.Entry<String, ?> v : saved.entrySet()) {
                // Every non-string value must be a Long, because it is cast and restored with
                // putLong.
                if (v.getValue() instanceof String) e.putString(v.getKey(), (String) v.getValue());
                else e.putLong(v.getKey(), (Long) v.getValue());
            }
        // commit writes at once, so the next settings read already sees this phone.
        e.commit();
        currentPhone = name;
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 400 rounds with 25 ms sleeps give up after at least 10 s.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The text of the latest dialog once it shows this text. */
    protected static void awaitDialog(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // android.R.id.message is the message view of a platform AlertDialog.
                TextView m = d == null ? null : (TextView) d.findViewById(android.R.id.message);
                return d != null && d.isShowing() && m != null && m.getText().toString().contains(text);
            }
        });
    }

    protected static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Matches the latest toast's whole text, not a part of it.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static void awaitFinishing(final Activity activity) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    protected static void pressDialogButton(int which) {
        // -1 (the positive button) maps to button1 and any other value to button2.
        Button b = (Button) ShadowDialog.getLatestDialog().findViewById(which == -1 ? android.R.id.button1 : android.R.id.button2);
        b.performClick();
        // Runs the work the click posted to the main looper.
        idle();
    }
}
