/*
 * Drives SplashActivity and PhonePwdLoginActivity under Robolectric and judges them by the texts,
 * toasts, dialogs and settings they leave behind. Each test builds a fresh activity with setup().
 * The asset helper reads the expected screen texts from the app's own assets. settings() and
 * registerScreen are inherited from AppTestBase, so these checks depend on the state it prepares.
 */
package com.dravavo.ifollow;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agreement, the login screen's and the register screen's own checks. */
public class SplashAndLoginTest extends AppTestBase {
    /**
     * The buffer is sized by available() and filled with a single read, then decoded as GB2312, so
     * it equals the help view's text only if the app decodes the asset the same way.
     */
    private String asset(String name) throws Exception {
        InputStream is = app.getAssets().open(name);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        return new String(buffer, "GB2312");
    }

    @Test
    public void agreementThenHelpOnAccept() throws Exception {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView help = a.findViewById(R.id.helpView);
        // On a first launch the view must hold xieyi.txt exactly, and begin stays hidden until the
        // agreement is accepted.
        assertEquals(asset("xieyi.txt"), help.getText().toString());
        assertTrue(help.getText().toString().contains("协议"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.begin).getVisibility());
        // Accepting swaps in help.txt, makes begin visible and stores nofirstuse as "yes", all
        // three checked below.
        a.findViewById(R.id.accept).performClick();
        assertEquals(asset("help.txt"), help.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.begin).getVisibility());
        assertEquals("yes", settings().getString("nofirstuse"));
        // No user yet: begin goes to the login screen.
        a.findViewById(R.id.begin).performClick();
        // getNextStartedActivity takes the intent the click fired, and its component must name the
        // login activity.
        assertEquals(PhonePwdLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningCloses() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Declining finishes the activity without writing nofirstuse, which then reads back as the
        // empty string.
        a.findViewById(R.id.noaccept).performClick();
        assertTrue(a.isFinishing());
        assertEquals("", settings().getString("nofirstuse"));
    }

    @Test
    public void loginRefusesMissingRoleAndShortName() {
        PhonePwdLoginActivity a = Robolectric.buildActivity(PhonePwdLoginActivity.class).setup().get();
        // With no role chosen, the role toast comes before any check on the name.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请点击选择现在操作的是“家长的手机”还是“孩子的手机”", ShadowToast.getTextOfLatestToast());
        ((RadioButton) a.findViewById(R.id.radioParent)).setChecked(true);
        ((EditText) a.findViewById(R.id.username)).setText("abc");
        // With a role set, a three-letter name is refused; a four-letter one passes, so the next
        // click reaches the password check and its toast.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入注册的用户名", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.username)).setText("abcd");
        ((EditText) a.findViewById(R.id.password)).setText("12345");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // No refusal may leave a dialog showing; a null latest dialog also passes.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registerChecksEachField() {
        // Each call gets exactly one field wrong, so each toast belongs to one check: a
        // three-letter name, a ten-digit phone, a five-character password, then a confirmation
        // that differs.
        registerScreen(1, "abc", "13800000000", "123456", "123456", "");
        assertEquals("请输入正确的用户名，最少4个最多20个汉字、字母或数字!", ShadowToast.getTextOfLatestToast());
        registerScreen(1, "abcd", "1380000000", "123456", "123456", "");
        assertEquals("输入的手机号码错误!", ShadowToast.getTextOfLatestToast());
        registerScreen(1, "abcd", "13800000000", "12345", "12345", "");
        assertEquals("密码设置错误，密码最少6位、最多30位字母或数字!", ShadowToast.getTextOfLatestToast());
        registerScreen(1, "abcd", "13800000000", "123456", "123457", "");
        assertEquals("再次输入的密码和设置的密码不一致", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerChecksTheInvitationCode() {
        // 1*1+2*2+3*3+4*4+5*5 = 55, 55 % 9 = 1: "123451" is valid, "123456" is not.
        registerScreen(1, "abcd", "13800000000", "123456", "123456", "123456");
        // The invalid code raises the dialog whose title asks whether to continue.
        assertEquals("是否继续?", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        registerScreen(1, "abcd", "13800000000", "123456", "123456", "123451");
        // The valid code skips that question, yet some other dialog must still be showing.
        assertFalse("是否继续?".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
