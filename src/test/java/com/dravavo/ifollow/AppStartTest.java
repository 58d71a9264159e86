package com.dravavo.ifollow;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the launcher, then what a new user sees. `mvn -B -q test -Dtest=AppStartTest` prints it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void launcherShowsVersionThenAgreement() {
        ActivityController<ShopSplashActivity> launcher = Robolectric.buildActivity(ShopSplashActivity.class).setup();
        print(launcher.get());
        assertEquals("版本号 v1.0", ((TextView) launcher.get().findViewById(R.id.versionView)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());
        print(Robolectric.buildActivity(SplashActivity.class, next).setup().get());
    }
}
