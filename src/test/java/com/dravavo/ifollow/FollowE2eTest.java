/*
 * Runs the parent and child apps end to end under Robolectric against an IfollowServer, posting to
 * its .asp endpoints directly to seed or check server state. Most tests call family() for childId
 * and parentId, switch phones with usePhone, and build each next activity from the Intent the
 * previous screen started. Robolectric does not run started services, so a test replays the last
 * started Intent with a given action into a kernel's onStartCommand. Asynchronous outcomes are
 * polled with await and checked through server replies, settings keys, static fields, toasts and
 * dialogs.
 */
package com.dravavo.ifollow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.IfollowServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A parent following a child: each job across both phones, through the server replacement. */
public class FollowE2eTest extends E2eTestBase {
    /**
     * Shared by four tests, which get the screen back only after idle() has run following setup.
     */
    private MainActivity2 parentMain() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        idle();
        return main;
    }

    /**
     * Gives await a condition that holds once lastStarted finds a started Intent with this action;
     * newerHelpIsDownloadedAndShown needs it because KernelService2 makes that start by itself
     * after create.
     */
    private Callable<Boolean> started(final String action) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return lastStarted(action) != null;
            }
        };
    }

    @Test
    public void timeControlIsEditedSavedAndReachesTheChild() throws Exception {
        family();
        // Seeds one Kind=1 control for the child in slot 0, repeat 0111110, from minute 480 to
        // 600; typing 11 as the end hour later makes End 11 × 60 = 660, which the assertions
        // check.
        post("ifw_ctrl.asp", "Oper=settime&usrID=" + childId + "&Kind=1&CtrlNO=0&Repeat=0111110&Begin=480&End=600");
        // Built before the screen so the sendCtrl starts made by the list can be replayed into it
        // by hand.
        KernelService2 parentKernel = Robolectric.buildService(KernelService2.class).create().get();
        final MainActivity2 main = parentMain();
        main.findViewById(R.id.timeCtrl).performClick();
        // The list screen is started only after the click's work completes, so the test polls for
        // it instead of reading it at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        TimeCtrlListActivity list = Robolectric.buildActivity(TimeCtrlListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.mList)).getAdapter().getCount());

        shadowOf((ListView) list.findViewById(R.id.mList)).performItemClick(0);
        // The row click starts the editor for a result, and the editor is built from that same
        // Intent so it edits row 0.
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        final ModifyTimeCtrlActivity editor = Robolectric.buildActivity(ModifyTimeCtrlActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.end_hour)).setText("11");
        editor.findViewById(R.id.ok).performClick();
        awaitFinishing(editor);
        // Robolectric does not pass results between separately built activities, so the editor's
        // result Intent is handed to the list here with result code 1.
        shadowOf(list).receiveResult(edit.intent, 1, shadowOf(editor).getResultIntent());
        ((RadioButton) list.findViewById(R.id.guardinPhone)).setChecked(true);
        parentKernel.onStartCommand(lastStarted("sendCtrl"), 0, 1);

        list.findViewById(R.id.addButton).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // Adding a guardian phone uses the same start-for-result and hand-back steps as the time
        // editor.
        final ModifyPhoneActivity phone = Robolectric.buildActivity(ModifyPhoneActivity.class, add.intent).setup().get();
        ((EditText) phone.findViewById(R.id.phone)).setText("13800000007");
        phone.findViewById(R.id.ok).performClick();
        awaitFinishing(phone);
        shadowOf(list).receiveResult(add.intent, 1, shadowOf(phone).getResultIntent());
        list.findViewById(R.id.btn_back).performClick();
        // The back click makes another sendCtrl start; replaying it is what the success toast
        // waits on.
        parentKernel.onStartCommand(lastStarted("sendCtrl"), 0, 1);
        awaitToast("静音与玩耍控制发送成功，新的控制5分钟左右后在孩子手机起作用！");
        // The tail of the gettime reply shows kind 1, the unchanged repeat and begin 480, and the
        // edited end 660.
        assertTrue(post("ifw_ctrl.asp", "Oper=gettime&usrID=" + childId + "&All=1").endsWith("|1|0111110|480|660"));
        assertTrue(post("ifw_ctrl.asp", "Oper=getphone&usrID=" + childId).endsWith("|13800000007"));

        // The child's keep-alive cycle polls both 27 messages.
        usePhone("child");
        KernelService childKernel = Robolectric.buildService(KernelService.class).create().get();
        childKernel.onStartCommand(new Intent(), 0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Child-side settings keys are prefixed with the child's id.
                return settings().getLong(childId + "guardianPhoneNum") == 1;
            }
        });
        // Kind 1 controls land under the disableRing keys, slot 0 holding the edited end 660, and
        // in the static disableRingRanges list.
        assertEquals(660, settings().getLong(childId + "disableRingTime0endTime"));
        assertEquals("13800000007", settings().getString(childId + "guardianPhone0"));
        assertEquals(1, KernelService.disableRingRanges.size());
    }

    @Test
    public void teacherSetViewAndDelete() throws Exception {
        family();
        String teacherId = registerUser("teacher1");
        // Stored under the teacher's own id as Kind=2, 480 to 720; the child's teacher view prints
        // it as 8:0-12:0 because 480/60 = 8 and 720/60 = 12.
        post("ifw_ctrl.asp", "Oper=settime&usrID=" + teacherId + "&Kind=2&CtrlNO=0&Repeat=0111110&Begin=480&End=720");
        final MainActivity2 main = parentMain();
        main.findViewById(R.id.Teacher).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        final TeacherSetActivity t = Robolectric.buildActivity(TeacherSetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) t.findViewById(R.id.teacher)).setText("teacher1");
        t.findViewById(R.id.ok).performClick();
        awaitToast("设置成功！");
        // The get reply is 1, the teacher id and the name, joined by bars.
        assertEquals("1|" + teacherId + "|teacher1", post("ifw_tch.asp", "Oper=get&usrID=" + childId));

        t.findViewById(R.id.view_set).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(t).peekNextStartedActivity() != null;
            }
        });
        ViewTeacherSetActivity view = Robolectric.buildActivity(ViewTeacherSetActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
        // Repeat 0111110 prints as Monday to Friday, so the first character of a repeat string
        // stands for Sunday.
        assertTrue(((TextView) view.findViewById(R.id.setView)).getText().toString().contains("下面时间范围内禁止玩耍：\n周一 周二 周三 周四 周五 8:0-12:0"));

        // A second OK on the same screen, once a teacher is set, removes the link, and the get
        // reply drops to 0.
        t.findViewById(R.id.ok).performClick();
        awaitToast("删除成功！");
        assertEquals("0", post("ifw_tch.asp", "Oper=get&usrID=" + childId));
    }

    @Test
    public void childPositionShowsOnTheParentsMap() throws Exception {
        family();
        usePhone("child");
        // A GPS fix at 30.5, 114.3 with 20 m accuracy and the current time is the fix available
        // when the child kernel starts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Robolectric.buildService(KernelService.class).create().get().onStartCommand(new Intent(), 0, 1);
        // The parent's current-message reply for the child stays 0 until the child's position has
        // been posted.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !post("ifw_msg.asp", "ID=" + parentId + "&Oper=getusrcurmsg&usrID=" + childId).equals("0");
            }
        });

        usePhone("parent");
        // These statics outlive earlier screens; with WarnActivity.visible false the warning
        // screen counts as not showing, which the restart count below depends on.
        MainActivity2.isStartingUp = false;
        WarnActivity.visible = false;
        KernelService2 parentKernel = Robolectric.buildService(KernelService2.class).create().get();
        parentMain().findViewById(R.id.positionButton).performClick();
        // The position button only starts a watchPos request, and replaying it fills
        // pendingWarnMessages with the child's position.
        parentKernel.onStartCommand(lastStarted("watchPos"), 0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return KernelService2.pendingWarnMessages.size() > 0;
            }
        });
        // Not yet on screen, WarnActivity is started again 2 s later.
        Thread.sleep(2500);
        int starts = 0;
        // Drains every started activity from the application's queue, counting those aimed at
        // WarnActivity.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(WarnActivity.class.getName())) starts++;
        assertTrue(starts >= 2);
        // Built with no Intent, WarnActivity takes its content from the static pendingWarnMessages
        // queue.
        WarnActivity warn = Robolectric.buildActivity(WarnActivity.class).setup().get();
        assertTrue(((TextView) warn.findViewById(R.id.message)).getText().toString().startsWith("child1，"));
        CircleOptions circle = (CircleOptions) ((MapView) warn.findViewById(R.id.bmapView)).getMap().overlays.get(0);
        assertEquals(30.5, circle.center.latitude, 0.01);
        assertEquals(114.3, circle.center.longitude, 0.02);
    }

    @Test
    public void childCheckResultReachesTheParent() throws Exception {
        family();
        usePhone("child");
        final KernelService childKernel = Robolectric.buildService(KernelService.class).create().get();
        childKernel.onStartCommand(new Intent().putExtra("action", "sendCheckSet").putExtra("checkResult", "wlan(wifi)没有打开"), 0, 1);
        // pendingRequests is private, so it is read by reflection; the test waits for 0 before
        // switching phones.
        final Field pending = KernelService.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pending.getInt(childKernel) == 0;
            }
        });
        usePhone("parent");
        KernelService2 parentKernel = Robolectric.buildService(KernelService2.class).create().get();
        // A reciveMessage start makes one poll; the check text arrives prefixed with the child's
        // name and a blank line.
        parentKernel.onStartCommand(new Intent().putExtra("action", "reciveMessage"), 0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return CheckSetActivity.pendingMessage.contains("child1的手机：\n\nwlan(wifi)没有打开");
            }
        });
        CheckSetActivity check = Robolectric.buildActivity(CheckSetActivity.class).setup().get();
        assertTrue(((TextView) check.findViewById(R.id.message)).getText().toString().contains("child1的手机：\n\nwlan(wifi)没有打开"));
    }

    @Test
    public void parentsAnswerReachesTheChild() throws Exception {
        family();
        // WarnActivity sends its answer as KernelService2.userId, so that must be the parent.
        KernelService2.userId = parentId;
        String payload = "-1|" + System.currentTimeMillis() / 1000 + "|30||30.5|114.3";
        // Queue entries are code^sender^payload, here a code 20 from the child.
        KernelService2.pendingWarnMessages.add("20^" + childId + "^" + payload);
        final WarnActivity warn = Robolectric.buildActivity(WarnActivity.class).setup().get();
        warn.findViewById(R.id.safe).performClick();
        awaitFinishing(warn);
        assertTrue(KernelService2.pendingWarnMessages.isEmpty());
        // The recive reply is status 1 followed by a code 21 message from the parent whose body is
        // 0| and then the unchanged payload.
        assertEquals("121^" + parentId + "^0|" + payload, post("ifw_msg.asp", "ID=" + childId + "&Oper=recive"));
    }

    @Test
    public void versionCheckSaysLatestOrOffersTheDownload() throws Exception {
        family();
        MainActivity2 main = parentMain();
        main.findViewById(R.id.CheckVersion).performClick();
        // The click only starts ApkUpdateService with action start; the service is built from that
        // Intent and its command run here.
        Robolectric.buildService(ApkUpdateService.class, lastStarted("start")).create().startCommand(0, 1);
        awaitDialog("目前已经是最新版本");

        File files = Files.createTempDirectory("files").toFile();
        new File(files, "ifollow_update").mkdirs();
        Files.write(new File(files, "ifollow_update/version.txt").toPath(), "2".getBytes());
        server.stop();
        server = new IfollowServer(8080, files);
        server.start();
        main.findViewById(R.id.CheckVersion).performClick();
        Robolectric.buildService(ApkUpdateService.class, lastStarted("start")).create().startCommand(0, 1);
        awaitDialog("有新版本");
        // -1 is AlertDialog.BUTTON_POSITIVE; accepting starts a download of ifollow.apk from the
        // folder holding version.txt.
        pressDialogButton(-1);
        assertEquals(W + "/ifollow_update/ifollow.apk", lastStarted("download").getStringExtra("appUrl"));
    }

    @Test
    public void newerHelpIsDownloadedAndShown() throws Exception {
        family();
        KernelService2 parentKernel = Robolectric.buildService(KernelService2.class).create().get();
        await(started("downloadSetHelp"));
        parentKernel.onStartCommand(lastStarted("downloadSetHelp"), 0, 1);
        final File page = new File(app.getFilesDir(), "sethelp/index.htm");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Done once the help page exists under the files directory and version 2 is
                // recorded.
                return page.exists() && settings().getLong("CurSetHelpVersion") == 2;
            }
        });
        // While open, the help screen shows the local page as a file URL with EnterSetHelp Y;
        // finishing and destroying it sets N.
        ActivityController<SetHelpActivity> help = Robolectric.buildActivity(SetHelpActivity.class).setup();
        assertEquals("file://" + page.getAbsolutePath(), shadowOf((WebView) help.get().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Y", settings().getString("EnterSetHelp"));
        help.get().finish();
        help.pause().stop().destroy();
        assertEquals("N", settings().getString("EnterSetHelp"));
    }

    @Test
    public void errorLogReachesTheServer() throws Exception {
        final File log = new File(app.getFilesDir(), "err_log");
        // An err_log file present when KernelService2 is created is sent to the server and then
        // deleted, with no family() needed.
        Files.write(log.toPath(), "ANR in com.dravavo.ifollow".getBytes());
        Robolectric.buildService(KernelService2.class).create();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.errorLogs().containsValue("ANR in com.dravavo.ifollow");
            }
        });
        assertTrue(!log.exists());
    }

    @Test
    public void payLoadsItsImage() throws Exception {
        // Pay fills its ImageView asynchronously, so the test waits for a drawable before checking
        // the 64-pixel width.
        final ImageView image = Robolectric.buildActivity(Pay.class).setup().get().findViewById(R.id.imageView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aMessageIsDeliveredOnceToTheFollowers() throws Exception {
        family();
        String other = registerUser("parent2");
        String stranger = registerUser("parent3");
        // parent2 becomes a second follower of child1; parent3 follows no one.
        post("ifw_grp.asp", "UserName=child1&Password=123456&ParentID=" + other + "&Oper=add");
        post("ifw_msg.asp", "ID=" + childId + "&Oper=send&Msg=29^" + childId + "^text");
        // Each follower gets the message once as status 1 plus the message, and a bare 1 means
        // nothing is waiting, also for the sender.
        assertEquals("129^" + childId + "^text", post("ifw_msg.asp", "ID=" + parentId + "&Oper=recive"));
        assertEquals("1", post("ifw_msg.asp", "ID=" + parentId + "&Oper=recive"));
        assertEquals("129^" + childId + "^text", post("ifw_msg.asp", "ID=" + other + "&Oper=recive"));
        assertEquals("1", post("ifw_msg.asp", "ID=" + stranger + "&Oper=recive"));
        assertEquals("1", post("ifw_msg.asp", "ID=" + childId + "&Oper=recive"));
    }
}
