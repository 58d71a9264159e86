/*
 * Drives the register, login and follow screens against the in-process server. Each step is
 * checked on screen through the dialog or toast it shows. It is also checked in the stored
 * settings and through direct posts to the server. Login goes through a shared helper that accepts
 * both of its dialogs. usePhone switches to the child's settings for a second login in the same
 * test.
 */
package com.dravavo.ifollow;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, password, login and follow, through the screens against the server replacement. */
public class AccountE2eTest extends E2eTestBase {
    @Test
    public void registerAndItsRefusals() throws Exception {
        // Every register below runs under this ANDROID_ID. The refusal of 小红同学 and the new id set
        // before 小刚同学 show that the server allows one user per id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        registerScreen(1, "小明同学", "13800000001", "123456", "123456", "");
        awaitDialog("可以用刚才注册的用户名和密码登录");
        // The login reply is "1|id|..."; the first user registered in a test gets id 1001.
        assertTrue(post("ifw_usr.asp", "UserName=小明同学&Password=123456&Oper=login").startsWith("1|1001|"));

        registerScreen(1, "小明同学", "13800000001", "123456", "123456", "");
        awaitToast("注册失败，用户名已经存在，修改用户名后再注册。");
        registerScreen(1, "小红同学", "13800000002", "123456", "123456", "");
        awaitToast("注册失败，一部手机只能注册一个用户，你的手机注册的用户名是：小明同学");
        // Type 3 is a reset, refused here because the phone does not match the one registered.
        registerScreen(3, "小明同学", "13900000000", "654321", "654321", "");
        awaitToast("密码重置失败，用户名或手机号错误！");

        // A password with the form's own signs reaches the server as typed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "f6e5d4c3b2a1");
        registerScreen(1, "小刚同学", "13800000003", "a&b=c+1", "a&b=c+1", "");
        awaitDialog("可以用刚才注册的用户名和密码登录");
        // The form is encoded by hand here: & = + become %26 %3D %2B, which must match what the
        // screen sent.
        assertTrue(post("ifw_usr.asp", "UserName=小刚同学&Password=a%26b%3Dc%2B1&Oper=login").startsWith("1|"));
        // Logs in through the screen as well, so the screen's own encoding of the password is
        // checked too.
        login("小刚同学", "a&b=c+1", false);
    }

    @Test
    public void changePasswordAndPhoneThenReset() throws Exception {
        registerUser("parent1");
        // The store holds the user name as a logged-in user's phone would before the change screen
        // runs.
        settings().putString("UserName", "parent1");
        PhonePwdRegisterActivity a = registerScreen(2, "parent1", "13900000009", "abcdef", "abcdef", "");
        awaitToast("修改成功！");
        assertEquals("13900000009", settings().getString("Tel"));
        assertTrue(a.isFinishing());
        // The login reply ends with the phone number, so this checks that the server stored the
        // new number.
        assertTrue(post("ifw_usr.asp", "UserName=parent1&Password=abcdef&Oper=login").endsWith("|13900000009"));

        registerScreen(3, "parent1", "13900000009", "newpass", "newpass", "");
        awaitToast("密码重置成功！");
        assertTrue(post("ifw_usr.asp", "UserName=parent1&Password=newpass&Oper=login").startsWith("1|"));
    }

    /** Logs in through the login screen and its two dialogs. */
    protected PhonePwdLoginActivity login(String name, String password, boolean parent) throws Exception {
        // setup() runs the activity through create, start and resume, so its views exist.
        PhonePwdLoginActivity a = Robolectric.buildActivity(PhonePwdLoginActivity.class).setup().get();
        ((RadioButton) a.findViewById(parent ? R.id.radioParent : R.id.radioChild)).setChecked(true);
        ((EditText) a.findViewById(R.id.username)).setText(name);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        awaitDialog("登录成功后将提供" + (parent ? "家长" : "孩子") + "使用的功能");
        // -1 presses the positive button; the second dialog only appears after the first is
        // accepted.
        pressDialogButton(-1);
        awaitDialog("孩子和家长的手机上都要安装");
        pressDialogButton(-1);
        return a;
    }

    @Test
    public void loginAsParentAndAsChild() throws Exception {
        String parentId = registerUser("parent1");
        String childId = registerUser("child1");
        // Links child1 to the parent by the child's own name and password.
        post("ifw_grp.asp", "UserName=child1&Password=123456&ParentID=" + parentId + "&Oper=add");

        PhonePwdLoginActivity a = login("parent1", "123456", true);
        assertEquals(parentId, settings().getString("ID"));
        assertEquals("Y", settings().getString("isParentUser"));
        // Friend is stored as "id|name|vipDate", one entry for the one followed child.
        assertEquals(childId + "|child1|" + settings().getString("VIPEndDate"), settings().getString("Friend"));
        // One Intent starts the kernel service and WatchService in turn; it ends as WatchService's bind request.
        assertTrue(lastStarted("bindKernelService").getBooleanExtra("isParent", false));
        assertEquals(MainActivity2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The child phone has no saved settings yet, so it starts with an empty store.
        usePhone("child");
        a = login("child1", "123456", false);
        assertEquals(childId, settings().getString("ID"));
        // A child's login stores a single space as its friend list.
        assertEquals(" ", settings().getString("Friend"));
        assertEquals(false, lastStarted("bindKernelService").getBooleanExtra("isParent", true));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followThenUnfollow() throws Exception {
        final String parentId = registerUser("parent1");
        String childId = registerUser("child1");
        // A single space stands for a parent following no child yet.
        storeParent(" ");
        settings().putString("ID", parentId);
        // Keeps MainActivity2 from handing over to MustCheckActivity.
        settings().putString("nofirstlogin", "yes");
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.child_username)).setText("child1");
        ((EditText) add.findViewById(R.id.child_passwd)).setText("wrong");
        // The wrong password comes first, so the same screen is then reused for the accepted
        // attempt.
        add.findViewById(R.id.yes).performClick();
        awaitToast("输入的孩子用户名或密码错误！");
        ((EditText) add.findViewById(R.id.child_passwd)).setText("123456");
        add.findViewById(R.id.yes).performClick();
        awaitToast("关注成功!");
        assertTrue(settings().getString("Friend").startsWith(childId + "|child1|"));

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Lets queued main-thread work run before the spinner is read.
        idle();
        assertEquals(1, ((Spinner) main.findViewById(R.id.select)).getCount());
        main.findViewById(R.id.delButton).performClick();
        pressDialogButton(-1);
        awaitToast("取消关注成功");
        assertEquals("", settings().getString("Friend"));
        // "1^" is the server's reply with no friends after the list marker.
        assertEquals("1^", post("ifw_usr.asp", "ID=" + parentId + "&Oper=getfriend"));
    }
}
