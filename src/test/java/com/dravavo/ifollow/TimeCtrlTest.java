/*
 * Exercises the time-window and guardian-phone screens under Robolectric, one activity at a time.
 * Stored settings seed TimeCtrlListActivity, and each editor is built from the intent the list
 * started for a result. The editor's server answer is injected with reply on its handler, and the
 * editor's result is handed back to the list with receiveResult. The first test then checks what
 * the list writes to the settings and the sendCtrl intent it starts. The second checks the
 * editors' refusals and that a failed answer leaves the phone editor open.
 */
package com.dravavo.ifollow;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TimeCtrlListActivity with its two editors, and the sendCtrl it hands to KernelService2. */
public class TimeCtrlTest extends AppTestBase {
    @Test
    public void loadEditAndSaveTheLists() {
        ApiHelper.SettingsStore s = settings();
        // Seeds window 0 under keys built from userID + disableRingTime + index: server number 5,
        // repeat 0111110, and times 480 to 600, minutes from midnight, so 8:00 to 10:00.
        s.putInt("1001disableRingTimeNum", 1);
        s.putString("1001disableRingTime0CtrlNO", "5");
        s.putString("1001disableRingTime0repeat", "0111110");
        s.putLong("1001disableRingTime0beginTime", 480);
        s.putLong("1001disableRingTime0endTime", 600);
        Intent intent = new Intent(app, TimeCtrlListActivity.class);
        intent.putExtra("userID", "1001");
        intent.putExtra("userName", "小明");
        TimeCtrlListActivity a = Robolectric.buildActivity(TimeCtrlListActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.mList);
        // The list shows the one stored window.
        assertEquals(1, list.getAdapter().getCount());

        // Edit the window: the editor opens with its values and returns the server's number.
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ModifyTimeCtrlActivity.class.getName(), edit.intent.getComponent().getClassName());
        ModifyTimeCtrlActivity editor = Robolectric.buildActivity(ModifyTimeCtrlActivity.class, edit.intent).setup().get();
        // 600 stored minutes show as end hour 10; typing 11 must end up stored as 11*60 = 660.
        assertEquals("10", ((EditText) editor.findViewById(R.id.end_hour)).getText().toString());
        ((EditText) editor.findViewById(R.id.end_hour)).setText("11");
        editor.findViewById(R.id.ok).performClick();
        // Answers the editor's pending request as a success carrying server number 5, after which
        // the editor's result code is 1.
        reply(editor.handler, 1, true, "5");
        assertEquals(1, shadowOf(editor).getResultCode());
        // The list learns of the edit only once the editor's result intent is passed back to it.
        shadowOf(a).receiveResult(edit.intent, 1, shadowOf(editor).getResultIntent());

        // Switching to the phones saves the edited windows and sends them to KernelService2.
        ((RadioButton) a.findViewById(R.id.guardinPhone)).setChecked(true);
        // Switching tabs saved the window: 660 is under the same key as the 600 it replaced.
        assertEquals(660, s.getLong("1001disableRingTime0endTime"));
        // The sendCtrl intent is addressed to KernelService2, with ctrlType 1 for these windows
        // and one end time per window.
        Intent sent = lastStarted("sendCtrl");
        assertEquals("com.dravavo.ifollow.KernelService2", sent.getAction());
        assertEquals(1, sent.getIntExtra("ctrlType", 0));
        assertArrayEquals(new long[]{660}, sent.getLongArrayExtra("end_time"));
        // The list now shows phones, and none are stored yet.
        assertEquals(0, list.getAdapter().getCount());

        // Add a guardian phone through ModifyPhoneActivity, then leave: the phones are sent.
        a.findViewById(R.id.addButton).performClick();
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        ModifyPhoneActivity phone = Robolectric.buildActivity(ModifyPhoneActivity.class, add.intent).setup().get();
        ((EditText) phone.findViewById(R.id.phone)).setText("13800000001");
        phone.findViewById(R.id.ok).performClick();
        // The server number 9 in this answer is what the list stores as 1001guardianPhone0NO.
        reply(phone.handler, 1, true, "9");
        shadowOf(a).receiveResult(add.intent, 1, shadowOf(phone).getResultIntent());
        // Leaving with back saves the phones, sends them with ctrlType 3 and finishes the list.
        a.findViewById(R.id.btn_back).performClick();
        assertEquals("9", s.getString("1001guardianPhone0NO"));
        sent = lastStarted("sendCtrl");
        assertEquals(3, sent.getIntExtra("ctrlType", 0));
        assertArrayEquals(new String[]{"13800000001"}, sent.getStringArrayExtra("guardianPhone"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void editorsRefuseBadInputAndKeepItOnFailure() {
        Intent intent = new Intent(app, ModifyTimeCtrlActivity.class);
        intent.putExtra("userID", "1001");
        intent.putExtra("curType", "disablePlayTime");
        intent.putExtra("CtrlNO", "0");
        // An all-'0' repeat array means no weekday is picked, the first thing the editor refuses.
        intent.putExtra("repeat", new char[]{'0', '0', '0', '0', '0', '0', '0'});
        ModifyTimeCtrlActivity editor = Robolectric.buildActivity(ModifyTimeCtrlActivity.class, intent).setup().get();
        editor.findViewById(R.id.ok).performClick();
        assertEquals("请选择每周几执行设置！", ShadowToast.getTextOfLatestToast());
        // Picking one weekday lets the next click get past that check to the time check.
        editor.findViewById(R.id.one).performClick();
        ((EditText) editor.findViewById(R.id.begin_hour)).setText("99");
        // The begin-hour field clamps 99 to 23 as it is set.
        assertEquals("23", ((EditText) editor.findViewById(R.id.begin_hour)).getText().toString());
        ((EditText) editor.findViewById(R.id.begin_minute)).setText("0");
        ((EditText) editor.findViewById(R.id.end_hour)).setText("22");
        ((EditText) editor.findViewById(R.id.end_minute)).setText("0");
        // 23:00 to 22:00 is refused because begin must come before end.
        editor.findViewById(R.id.ok).performClick();
        assertEquals("开始时间必须小于结束时间！", ShadowToast.getTextOfLatestToast());

        Intent phoneIntent = new Intent(app, ModifyPhoneActivity.class);
        phoneIntent.putExtra("userID", "1001");
        phoneIntent.putExtra("NO", "0");
        phoneIntent.putExtra("guardianPhone", "");
        ModifyPhoneActivity phone = Robolectric.buildActivity(ModifyPhoneActivity.class, phoneIntent).setup().get();
        ((EditText) phone.findViewById(R.id.phone)).setText("1380000000");
        // A ten-digit number is refused with the phone toast.
        phone.findViewById(R.id.ok).performClick();
        assertEquals("输入的手机号码错误!", ShadowToast.getTextOfLatestToast());
        ((EditText) phone.findViewById(R.id.phone)).setText("13800000001");
        phone.findViewById(R.id.ok).performClick();
        // A failed answer shows the network toast and keeps the editor open; cancel then leaves
        // result code 0.
        reply(phone.handler, 1, false, "");
        assertEquals("网络故障，检查网络是否打开！", ShadowToast.getTextOfLatestToast());
        assertTrue(!phone.isFinishing());
        phone.findViewById(R.id.cancel).performClick();
        assertEquals(0, shadowOf(phone).getResultCode());
    }
}
