/*
 * Tests the parent's screens with no server: the friend list is stored with storeParent, and each
 * server reply is injected by calling reply on a screen's handler with a what code, a success flag
 * and the reply text. Results are read from views, settings keys, started Intents and static
 * fields. WarnActivity is fed through the static KernelService2.pendingWarnMessages queue, whose
 * entries are code^friend id^payload.
 */
package com.dravavo.ifollow;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PolylineOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parent's screens: MainActivity2, ViewTeacherSetActivity and WarnActivity. */
public class ParentScreensTest extends AppTestBase {
    private MainActivity2 parentMain() {
        // Friends are id|name|VIP end date joined by #; 1001 runs to 2099 and 1002 ended in 2000,
        // which listsFriendsWithTheirVipState relies on.
        storeParent("1001|小明|2099/1/1#1002|小红|2000/1/1");
        settings().putString("nofirstlogin", "yes");
        return Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    /**
     * The click must start an activity at once; otherwise next is null and the test fails with a
     * NullPointerException.
     */
    private String clickOpens(MainActivity2 a, int button) {
        a.findViewById(button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void listsFriendsWithTheirVipState() {
        MainActivity2 a = parentMain();
        Spinner select = a.findViewById(R.id.select);
        assertEquals(2, select.getCount());
        assertEquals("小明", select.getItemAtPosition(0));
        // The VIP text is read only after idle(), as is the text for the second selection.
        idle();
        TextView person = a.findViewById(R.id.personMessage);
        assertEquals("此孩子VIP日期到：2099/1/1过期", person.getText().toString());
        select.setSelection(1);
        idle();
        assertEquals("此孩子VIP已过期，除看位置外所有功能停止！", person.getText().toString());
        // The position button stays enabled for the expired friend.
        assertTrue(a.findViewById(R.id.positionButton).isEnabled());
    }

    @Test
    public void closedMainScreenStopsListening() {
        storeParent("1001|小明|2099/1/1");
        settings().putString("nofirstlogin", "yes");
        Robolectric.buildActivity(MainActivity2.class).setup().destroy();
        // Destroying the screen leaves no receiver for the KERNELSERVICE action.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.dravavo.ifollow.KERNELSERVICE")));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity2 a = parentMain();
        idle();
        assertEquals(AddFriendActivity.class.getName(), clickOpens(a, R.id.addButton));
        assertEquals(Pay.class.getName(), clickOpens(a, R.id.Vip));
        assertEquals(SetHelpActivity.class.getName(), clickOpens(a, R.id.SetHelp));
        assertEquals(CheckSetActivity.class.getName(), clickOpens(a, R.id.CheckSet));
        assertFalse(CheckSetActivity.fromNotification);
        assertEquals(PhonePwdRegisterActivity.class.getName(), clickOpens(a, R.id.repassword));

        a.findViewById(R.id.positionButton).performClick();
        Intent service = lastStarted("watchPos");
        assertEquals("com.dravavo.ifollow.KernelService2", service.getAction());
        // The watchPos start names KernelService2 by action and carries the selected friend's id
        // 1001.
        assertEquals("1001", service.getStringExtra("ID"));
        a.findViewById(R.id.CheckVersion).performClick();
        service = lastStarted("start");
        assertEquals("com.dravavo.ifollow.ApkUpdateService", service.getAction());
        // The default given is true, so a missing isAuto extra fails the check as well.
        assertFalse(service.getBooleanExtra("isAuto", true));

        // 静音禁玩设置: the child's windows (what 3), then its guardian phones (what 4).
        a.findViewById(R.id.timeCtrl).performClick();
        // A what 3 reply is status 1 then controls separated by ^, each
        // slot|kind|repeat|begin|end; the kind 1 control ending at 600 is stored under the
        // friend's disableRingTime keys.
        reply(a.messageHandler, 3, true, "1^5|1|0111110|480|600^6|2|1000001|1260|1380");
        reply(a.messageHandler, 4, true, "1^7|13800000000");
        // The list screen is started only after both replies.
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(TimeCtrlListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1001", list.getStringExtra("userID"));
        assertEquals(600, settings().getLong("1001disableRingTime0endTime"));
        assertEquals(1, settings().getLong("1001guardianPhoneNum"));
        assertEquals("13800000000", settings().getString("1001guardianPhone0"));

        a.findViewById(R.id.Teacher).performClick();
        // A what 5 reply is 1|teacher id|name, and the id is passed on as teacherID.
        reply(a.messageHandler, 5, true, "1|1003|老师甲");
        Intent teacher = shadowOf(a).getNextStartedActivity();
        assertEquals(TeacherSetActivity.class.getName(), teacher.getComponent().getClassName());
        assertEquals("1003", teacher.getStringExtra("teacherID"));
    }

    @Test
    public void unfollowRemovesTheFriend() {
        MainActivity2 a = parentMain();
        idle();
        a.findViewById(R.id.delButton).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        reply(a.messageHandler, 2, true, "1");
        // Only 1001 is cut from the stored Friend string, leaving one spinner entry.
        assertEquals("1002|小红|2000/1/1", settings().getString("Friend"));
        assertEquals(1, ((Spinner) a.findViewById(R.id.select)).getCount());
    }

    @Test
    public void teacherControlsAreRendered() {
        Intent intent = new Intent(app, ViewTeacherSetActivity.class);
        // Data uses the what 3 format; kind 1 prints first and kind 2 second, repeat 1000001 as
        // Saturday and Sunday, and 1260 as 21:0.
        intent.putExtra("Data", "1^5|1|0111110|480|600^6|2|1000001|1260|1380");
        ViewTeacherSetActivity a = Robolectric.buildActivity(ViewTeacherSetActivity.class, intent).setup().get();
        assertEquals("下面时间范围内静音：\n周一 周二 周三 周四 周五 8:0-10:0\n\n下面时间范围内禁止玩耍：\n周六 周日 21:0-23:0\n\n",
                ((TextView) a.findViewById(R.id.setView)).getText().toString());
        intent.putExtra("Data", "0");
        a = Robolectric.buildActivity(ViewTeacherSetActivity.class, intent).setup().get();
        assertEquals("任何时间都不静音。\n任何时间都允许玩耍。", ((TextView) a.findViewById(R.id.setView)).getText().toString());
    }

    @Test
    public void aRoughStayIsTheGreenCircleItsTextNames() {
        settings().putString("Friend", "1001|小明|2099/1/1");
        KernelService2.userId = "1000";
        // With 150 in the third payload field instead of 30, the text names the green circle and
        // the fill is 0xa000ff00.
        KernelService2.pendingWarnMessages.add("20^1001^-1|" + System.currentTimeMillis() / 1000 + "|150||30.5|114.3");
        WarnActivity a = Robolectric.buildActivity(WarnActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.message)).getText().toString().contains("在地图中绿色圆圈内或外附近"));
        assertEquals(0xa000ff00, ((CircleOptions) ((MapView) a.findViewById(R.id.bmapView)).getMap().overlays.get(0)).fillColor);
    }

    @Test
    public void warningsShowOnTheMapAndAnswersMoveOn() {
        settings().putString("Friend", "1001|小明|2099/1/1");
        KernelService2.userId = "1000";
        long t = System.currentTimeMillis() / 1000;
        // Three warnings are shown one at a time in queue order: a -1 stay, a -2 route with three
        // points, then a code 25 message.
        KernelService2.pendingWarnMessages.add("20^1001^-1|" + t + "|30||30.5|114.3");
        KernelService2.pendingWarnMessages.add("20^1001^-2|" + t + "|20||30.5|114.3|30.501|114.301|30.502|114.302");
        KernelService2.pendingWarnMessages.add("25^1001^" + t + "|30|30.5|114.3");
        WarnActivity a = Robolectric.buildActivity(WarnActivity.class).setup().get();
        TextView message = a.findViewById(R.id.message);
        MapView map = a.findViewById(R.id.bmapView);
        assertTrue(message.getText().toString().startsWith("小明，"));
        assertTrue(message.getText().toString().contains("红色圆圈范围内(定位精度正负30米)停留20分钟"));
        CircleOptions circle = (CircleOptions) map.getMap().overlays.get(0);
        // The first warning, with 30 in its third field, is drawn with radius 60.
        assertEquals(60, circle.radius);

        a.findViewById(R.id.safe).performClick();
        // Each answer waits for its reply on replyHandler, and a what 1 reply of 1 moves on to the
        // next queued warning.
        reply(a.replyHandler, 1, true, "1");
        assertTrue(message.getText().toString().contains("在地图中红色的道路上行走或坐车"));
        PolylineOptions route = (PolylineOptions) map.getMap().overlays.get(0);
        // The three latitude and longitude pairs of the -2 payload become the route's three
        // points.
        assertEquals(3, route.points.size());

        a.findViewById(R.id.travel).performClick();
        reply(a.replyHandler, 1, true, "1");
        // On the last warning the travel button is relabelled; a further click empties the queue,
        // finishes the screen and starts KernelService2 with loginOK.
        assertEquals("知道了", ((TextView) a.findViewById(R.id.travel)).getText().toString());
        assertTrue(map.getMap().overlays.get(0) instanceof CircleOptions);
        a.findViewById(R.id.travel).performClick();
        assertTrue(KernelService2.pendingWarnMessages.isEmpty());
        assertTrue(a.isFinishing());
        assertEquals("com.dravavo.ifollow.KernelService2", lastStarted("loginOK").getAction());
    }
}
