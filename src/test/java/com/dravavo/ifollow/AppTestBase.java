package com.dravavo.ifollow;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the Robolectric tests: fresh static state, the settings store and server replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = CheckSetActivity.class.getDeclaredField("appContext");
        f.setAccessible(true);
        f.set(null, null);
        CheckSetActivity.pendingMessage = "";
        CheckSetActivity.fromNotification = true;
        KernelService2.pendingWarnMessages.clear();
        KernelService.disablePlayRanges = null;
        KernelService.disableRingRanges = null;
        KernelService.isLoggedIn = false;
        MainActivity2.isStartingUp = true;
        LocationTracker.mode = -1;
    }

    /**
     * Replies still on their way are delivered in their own test, not the next one.
     * KernelService2.onCreate starts a thread that restarts the service every 2 seconds, forever;
     * left running, it would start services in later tests.
     */
    @After
    @SuppressWarnings("deprecation")
    public void stopAppThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(ApiHelper.class.getName() + "$")) t.join(5000);
            if (t.getClass().getName().startsWith(KernelService2.class.getName() + "$")) t.stop();
        }
        idle();
    }

    protected ApiHelper.SettingsStore settings() {
        return new ApiHelper(app).new SettingsStore();
    }

    /** What a parent's login stores (ID 1000), with its friends "id|name|vipDate#...". */
    protected void storeParent(String friends) {
        ApiHelper.SettingsStore s = settings();
        s.putString("UserName", "parent1");
        s.putString("isParentUser", "Y");
        s.putString("ID", "1000");
        s.putString("Friend", friends);
    }

    /** Fills the register screen (type 1 register, 2 change, 3 reset) and presses its button. */
    protected PhonePwdRegisterActivity registerScreen(int type, String name, String phone, String pwd, String pwd2, String code) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(app, PhonePwdRegisterActivity.class).putExtra("type", type);
        PhonePwdRegisterActivity a = Robolectric.buildActivity(PhonePwdRegisterActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText(name);
        ((EditText) a.findViewById(R.id.phone)).setText(phone);
        ((EditText) a.findViewById(R.id.password)).setText(pwd);
        ((EditText) a.findViewById(R.id.repassword)).setText(pwd2);
        ((EditText) a.findViewById(R.id.sellid)).setText(code);
        a.findViewById(R.id.btn_register).performClick();
        return a;
    }

    /** Answers a request as the HttpRequester would, through the same Handler message. */
    protected static void reply(Handler handler, int what, boolean flag, String data) {
        Message msg = handler.obtainMessage(what);
        Bundle b = new Bundle();
        b.putBoolean("flag", flag);
        b.putString("data", data);
        b.putString("path", "http://localhost:8080/im/ifw_msg.asp");
        b.putString("post", "");
        msg.setData(b);
        handler.handleMessage(msg);
    }

    /**
     * The last service start that carries this "action" extra. Kernel services of earlier tests
     * keep starting themselves from their own threads, so the newest start may be theirs.
     */
    protected Intent lastStarted(String action) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--)
            if (action.equals(started.get(i).getStringExtra("action"))) return started.get(i);
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
