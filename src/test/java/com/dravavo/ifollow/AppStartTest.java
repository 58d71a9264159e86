/*
 * Checks the app's start and that each declared screen can open. The print helpers walk a screen's
 * view tree depth first and write every visible non-empty text. This lets a test run show what a
 * user would read. The launcher test advances the main looper clock until the launcher has started
 * the next screen. It then prints that screen too. The second test builds every activity listed in
 * the package info with one shared set of extras, so no screen fails for want of input.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the launcher, then what a new user sees. `mvn -B -q test -Dtest=AppStartTest` prints it. */
public class AppStartTest extends AppTestBase {
    /**
     * Prints a header with class and title, then the texts of the whole decor view.
     */
    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // An invisible view is skipped together with all its children.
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
        // Advances the main looper's clock 2.5 s so that delayed work posted by the launcher runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());
        print(Robolectric.buildActivity(SplashActivity.class, next).setup().get());
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // Stops main screens from redirecting to MustCheckActivity while they are built.
        settings().putString("nofirstlogin", "yes");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo activity : info.activities) {
            Class<? extends Activity> screen = Class.forName(activity.name).asSubclass(Activity.class);
            Intent intent = new Intent(app, screen);
            // Each screen gets every extra that any screen reads, whether it uses it or not.
            intent.putExtra("userID", "1001");
            intent.putExtra("teacherID", "0");
            intent.putExtra("Data", "0");
            intent.putExtra("CtrlNO", "0");
            intent.putExtra("NO", "0");
            intent.putExtra("curType", "disableRingTime");
            intent.putExtra("repeat", new char[]{'0', '0', '0', '0', '0', '0', '0'});
            Activity a = Robolectric.buildActivity(screen, intent).setup().get();
            assertTrue(activity.name, a.getWindow().getDecorView().findViewById(android.R.id.content) != null);
        }
        // Pins the manifest's activity count, so adding a screen without covering it here fails.
        assertEquals(17, info.activities.length);
    }
}
