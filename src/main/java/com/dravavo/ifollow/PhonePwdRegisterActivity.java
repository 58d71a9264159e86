/*
 * Runs one form screen in three modes chosen by the "type" intent extra: 1 registers a user (the
 * default when the extra is missing), 2 changes the password and phone, 3 resets the password.
 * onCreate adapts the labels and hides the referral field for modes 2 and 3. The register button
 * and the permission callbacks both lead to submitForm, which validates the input, builds a form
 * body and posts it through ApiHelper.HttpRequester. The post is tagged with the mode number, and
 * the handler matches on that number to read the reply, dismiss the shared progressDialog and act
 * on the first character of the server text. A refused permission request opens the app settings
 * screen, and returning from it (request 1000) retries the submission.
 */
package com.dravavo.ifollow;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class PhonePwdRegisterActivity extends Activity {

    /**
     * Created once in onCreate and shown before every post; the handler dismisses it on each
     * reply, so it must exist before any request is sent.
     */
    private ProgressDialog progressDialog;

    // 网络请求异步更新UI
    Handler handler = new Handler() {
        // msg.what is matched against the same 1, 2 and 3 that submitForm passes to post for
        // register, edit and reset; the data bundle carries the boolean "flag" and the server text
        // under "data".
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Dismissed before the reply is inspected, so the spinner closes on failure as well as
            // success.
            progressDialog.dismiss();

            // getBoolean returns false when "flag" is absent, so a reply without it is shown as a
            // network fault.
            if(!msg.getData().getBoolean("flag")) {
                Toast toast = Toast.makeText(getApplicationContext(), "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }else {
                // 服务器返回的数据
                String msgtext = msg.getData().getString("data");
                switch(msg.what) {
                    case 1 :
                        // The first character is a status code: '0' registered, '1' name taken,
                        // '2' this device already has an account whose name follows the digit; any
                        // other character shows nothing. charAt(0) needs a non-empty reply.
                        switch (msgtext.charAt(0)) {
                            case '0':
                                // The activity finishes only when the button is pressed, so it
                                // stays until the user has read the login hint.
                                Button btnOK = new AlertDialog.Builder(PhonePwdRegisterActivity.this).setTitle("注册成功").setMessage("　　可以用刚才注册的用户名和密码登录。在孩子的手机上登录时点击选择“孩子的手机”，除孩子外的手机登录时点击选择“家长的手机”。").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        finish();
                                    }
                                }).show().getButton(AlertDialog.BUTTON_POSITIVE);
                                // getButton returns the button only after show(), which is why the
                                // styling comes afterwards; the cast relies on the dialog's button
                                // bar being a LinearLayout.
                                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btnOK.getLayoutParams();
                                layout.height = ActionBar.LayoutParams.WRAP_CONTENT;
                                layout.width = ActionBar.LayoutParams.WRAP_CONTENT;
                                layout.gravity = Gravity.CENTER;
                                layout.setMargins(40, 20, 40, 20);
                                btnOK.setLayoutParams(layout);
                                btnOK.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                                btnOK.setTextColor(getResources().getColor(R.color.ui_white));
                                break;
                            case '1' :
                                Toast toast = Toast.makeText(getApplicationContext(), "注册失败，用户名已经存在，修改用户名后再注册。", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                break;
                            case '2' :
                                // substring(1) drops the status digit, e.g. reply "2abcd" shows
                                // the name "abcd".
                                toast = Toast.makeText(getApplicationContext(), "注册失败，一部手机只能注册一个用户，你的手机注册的用户名是：" + msgtext.substring(1), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                break;
                        }
                        break;

                    case 2 :
                        // In this mode and in reset, '1' means success, unlike registration where
                        // '0' does.
                        if(msgtext.charAt(0) == '1') {
                            ApiHelper.SettingsStore settingsStore = new ApiHelper(getApplicationContext()).new SettingsStore();
                            // Updates the stored "Tel" that onCreate prefills in this mode, so the
                            // next edit starts from the new number.
                            settingsStore.putString("Tel", ((EditText) findViewById(R.id.phone)).getText().toString());

                            Toast toast = Toast.makeText(getApplicationContext(), "修改成功！", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            finish();
                        }else{
                            Toast toast = Toast.makeText(getApplicationContext(), "修改失败！", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        break;

                    case 3 :
                        if(msgtext.charAt(0) == '1') {
                            Toast toast = Toast.makeText(getApplicationContext(), "密码重置成功！", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            finish();
                        }else{
                            Toast toast = Toast.makeText(getApplicationContext(), "密码重置失败，用户名或手机号错误！", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Validates in a fixed order and stops at the first failure with a centred toast: user name
     * 4–20 chars, phone exactly 11 chars, password 6–30 chars, confirmation equal to the password.
     * Lengths count Java chars; content is not checked. Only when all pass does it build and post
     * the request for the current mode.
     */
    private void submitForm(){
        // 检查系统权限
        if (checkPermissions()) {
            // 检查用户名的输入
            String userName = ((EditText) findViewById(R.id.username)).getText().toString();
            if (userName.length() < 4 || userName.length() > 20) {
                Toast toast = Toast.makeText(getApplicationContext(), "请输入正确的用户名，最少4个最多20个汉字、字母或数字!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // 检查电话的输入
                String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
                // Only the length is checked; any 11 characters pass.
                if (phone.length() != 11) {
                    Toast toast = Toast.makeText(getApplicationContext(), "输入的手机号码错误!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    //检查和再次输入的密码是否相同
                    String password = ((EditText) findViewById(R.id.password)).getText().toString();
                    if (password.length() < 6 || password.length() > 30) {
                        Toast toast = Toast.makeText(getApplicationContext(), "密码设置错误，密码最少6位、最多30位字母或数字!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // The repeat field is compared only after the length check, so a short
                        // password is reported before a mismatch.
                        if (!password.equals(((EditText) findViewById(R.id.repassword)).getText().toString())) {
                            Toast toast = Toast.makeText(getApplicationContext(), "再次输入的密码和设置的密码不一致", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // The mode is read again from the launching intent with the same
                            // default of 1 that onCreate uses.
                            Intent intent = this.getIntent();

                            ApiHelper.HttpRequester httpRequester = new ApiHelper(getApplicationContext()).new HttpRequester();
                            String url = getApplicationContext().getString(R.string.website) + "/im/ifw_usr.asp";
                            // These three fields are shared by all modes; each case below appends
                            // its own Oper value before posting.
                            String params = "UserName=" + httpRequester.encode(userName) + "&Password=" + httpRequester.encode(password) + "&Tel=" + httpRequester.encode(phone);

                            switch (intent.getIntExtra("type", 1)) {
                                case 1:  //注册用户
                                    // Builds a device identifier with fallbacks: IMEI on API 26+
                                    // or getDeviceId below, then ANDROID_ID when the result is
                                    // null or shorter than 10 chars, then a random value.
                                    String uniqueDevId = "";
                                    try {
                                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            uniqueDevId = tm.getImei();
                                        } else {
                                            uniqueDevId = tm.getDeviceId();
                                        }
                                    } catch (SecurityException ignored) {
                                    }
                                    // A SecurityException is swallowed above, leaving the empty
                                    // string, which the length check below replaces.
                                    if (uniqueDevId == null) uniqueDevId = "";

                                    // 取不到有效设备号时使用ANDROID_ID
                                    if (uniqueDevId.length() < 10) {
                                        uniqueDevId = Settings.Secure.getString(getContentResolver(),
                                                android.provider.Settings.Secure.ANDROID_ID);
                                    }

                                    if (uniqueDevId == null) uniqueDevId = "";

                                    // nextInt(900000000) gives 0..899999999, and adding 100000000
                                    // gives 100000000..999999999, so the result always has nine
                                    // digits, e.g. "RAN123456789".
                                    if (uniqueDevId.length() < 10)  //使用生成的随机数作为唯一标识
                                        uniqueDevId = "RAN" + ((new Random()).nextInt(900000000) + 100000000);

                                    //验证推荐码
                                    String sellerIdStr = ((EditText) findViewById(R.id.sellid)).getText().toString();
                                    // A referral code is valid only with six digits whose last
                                    // digit equals the weighted sum of the first five (weights 1
                                    // to 5) mod 9; any other input becomes "0". isDigitsOnly
                                    // returns true for an empty field, which the length test then
                                    // turns into "0".
                                    if (!isDigitsOnly(sellerIdStr)) sellerIdStr = "0";
                                    else if (sellerIdStr.length() != 6) sellerIdStr = "0";
                                    else {
                                        int i, y = 0, code = 0;
                                        // Example: for "12345x" the sum is 1*1+2*2+3*3+4*4+5*5 =
                                        // 55 and 55 % 9 = 1, so "123451" passes and "123452"
                                        // becomes "0". The result lies in 0..8, so a code ending
                                        // in 9 never passes.
                                        for (i = 0; i < 5; i++) code += Integer.parseInt("" + sellerIdStr.charAt(i)) * (i + 1);
                                        code %= 9;
                                        y = Integer.parseInt("" + sellerIdStr.charAt(5));
                                        if (y != code) sellerIdStr = "0";
                                    }
                                    // A non-empty field that failed the check asks the user, while
                                    // an empty field skips the dialog. "Continue" clears the field
                                    // and calls submitForm again, which then takes the empty path.
                                    // The return stops this call, so nothing is posted until the
                                    // user chooses.
                                    if (((EditText) findViewById(R.id.sellid)).getText().toString().length() > 0 && sellerIdStr.length() != 6) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(PhonePwdRegisterActivity.this).setTitle("是否继续?").setMessage("输入的邀请码无效。").setPositiveButton("继续注册", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        ((EditText) findViewById(R.id.sellid)).setText("");
                                                        PhonePwdRegisterActivity.this.submitForm();
                                                    }
                                                }).setNegativeButton("返回重输", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int i) {
                                                    }
                                                }).show();
                                        // After show(), both buttons get the same blue, centred,
                                        // wrap-content styling.
                                        Button btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btn.getLayoutParams();
                                        layout.height = ActionBar.LayoutParams.WRAP_CONTENT;
                                        layout.width = ActionBar.LayoutParams.WRAP_CONTENT;
                                        layout.gravity = Gravity.CENTER;
                                        layout.setMargins(20, 20, 20, 20);
                                        btn.setLayoutParams(layout);
                                        btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                                        btn.setTextColor(getResources().getColor(R.color.ui_white));
                                        btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        layout = (LinearLayout.LayoutParams) btn.getLayoutParams();
                                        layout.height = ActionBar.LayoutParams.WRAP_CONTENT;
                                        layout.width = ActionBar.LayoutParams.WRAP_CONTENT;
                                        layout.gravity = Gravity.CENTER;
                                        layout.setMargins(20, 20, 20, 20);
                                        btn.setLayoutParams(layout);
                                        btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                                        btn.setTextColor(getResources().getColor(R.color.ui_white));
                                        return;
                                    }
                                    // With no valid typed code, a trimmed clipboard text is used
                                    // when it is exactly six digits; anything else sends "0". The
                                    // clipboard value is not put through the check-digit test.
                                    if (sellerIdStr.length() != 6) {  //判断剪切板是否是6位数字
                                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        if(myClipboard.hasPrimaryClip() && myClipboard.getPrimaryClip().getItemAt(0).getText() != null) sellerIdStr = myClipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();
                                        if (sellerIdStr.length() != 6) sellerIdStr = "0";
                                        if (!isDigitsOnly(sellerIdStr)) sellerIdStr = "0";
                                    }

                                    // The identifier is sent with a "c" prefix, e.g.
                                    // "cRAN123456789".
                                    params += "&Oper=registe&Imei=c" + uniqueDevId + "&SellerID=" + sellerIdStr;

                                    // Exceptions thrown by post are ignored here, and in that case
                                    // nothing in this class dismisses the spinner;
                                    // setCancelable(true) lets the back key close it.
                                    progressDialog.show();
                                    try {
                                        httpRequester.post(url, params, handler, 1);
                                    } catch (Exception ignored) {
                                    }
                                    break;

                                case 2:  //修改密码和手机号码
                                    progressDialog.show();
                                    // Edit mode sends the same three fields; the name comes from
                                    // the field onCreate prefilled and disabled.
                                    params += "&Oper=repassword";
                                    try {
                                        httpRequester.post(url, params, handler, 2);
                                    } catch (Exception ignored) {
                                    }
                                    break;

                                case 3:  //设置新密码
                                    progressDialog.show();
                                    // Reset mode sends the typed name and phone with the new
                                    // password; the handler treats a '1' reply as success.
                                    params += "&Oper=initpassword";
                                    try {
                                        httpRequester.post(url, params, handler, 3);
                                    } catch (Exception ignored) {
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Below API 23 it returns true without checking. Otherwise all of fine location, coarse
     * location and phone state must be granted. If any is missing, it shows a dialog whose button
     * requests all three with request code 1 and returns false, so the caller must not submit and
     * onRequestPermissionsResult continues the flow.
     */
    public boolean checkPermissions() {
        // 判断定位和电话权限是否已授予
        boolean flagPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flagPermission = getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!flagPermission) {
                Button btnOK = new AlertDialog.Builder(this).setTitle("权限设置").setMessage("　　应用需要获得“使用电话”和“读取位置”的权限，否则不能正常运行！\n　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！").setPositiveButton("去把权限设置为允许", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // 去申请权限
                        ActivityCompat.requestPermissions(PhonePwdRegisterActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
                    }
                }).show().getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btnOK.getLayoutParams();
                layout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layout.gravity = Gravity.CENTER;
                layout.setMargins(40, 20, 40, 20);
                btnOK.setLayoutParams(layout);
                btnOK.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btnOK.setTextColor(getResources().getColor(R.color.ui_white));
            }
        }
        return flagPermission;
    }
    //是否只有数字
    public boolean isDigitsOnly(String str) {
        // An empty string has nothing to reject and returns true, so callers also check the
        // length.
        final int len = str.length();
        for (int cp, i = len - 1; i >= 0; i--) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0–9.
            if (!Character.isDigit(cp = str.charAt(i))) return false;
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is the app-details settings screen opened from onRequestPermissionsResult.
        // On return, checkPermissions shows its dialog again if anything is still missing;
        // otherwise the submission resumes.
        if(requestCode == 1000){  //返回到activity，判断用户是否设置权限
            if (checkPermissions())
                this.submitForm();
        }
    }

    /**
     * Builds the progress dialog first, because the handler and submitForm both use it. The layout
     * is shared by all three modes: mode 2 prefills the name and phone from stored settings and
     * locks the name, and mode 3 changes only the hints. Both hide and disable the referral field,
     * which only mode 1 reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_pwd_register);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key may cancel the spinner, but a touch outside may not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");

        Intent intent = this.getIntent();
        progressDialog.setMessage("注册中...");
        if(intent.getIntExtra("type", 1) == 2) {
            ((TextView) findViewById(R.id.mytitle)).setText("修改密码和手机号码");

            ApiHelper.SettingsStore settingsStore = new ApiHelper(getApplicationContext()).new SettingsStore();

            ((EditText) findViewById(R.id.username)).setText(settingsStore.getString("UserName"));
            findViewById(R.id.username).setEnabled(false);
            ((EditText) findViewById(R.id.phone)).setText(settingsStore.getString("Tel"));

            ((Button) findViewById(R.id.btn_register)).setText("确定");
            progressDialog.setMessage("信息发送中...");

            findViewById(R.id.sellid).setEnabled(false);
            findViewById(R.id.sellid).setVisibility(View.INVISIBLE);
        }
        if(intent.getIntExtra("type", 1) == 3) {
            ((TextView) findViewById(R.id.mytitle)).setText("设置新密码");

            ApiHelper.SettingsStore settingsStore = new ApiHelper(getApplicationContext()).new SettingsStore();

            ((EditText) findViewById(R.id.username)).setHint("输入用户名");
            ((EditText) findViewById(R.id.phone)).setHint(getString(R.string.check_phone));

            ((Button) findViewById(R.id.btn_register)).setText("确定");
            progressDialog.setMessage("信息发送中...");

            findViewById(R.id.sellid).setEnabled(false);
            findViewById(R.id.sellid).setVisibility(View.INVISIBLE);
        }

        // 注册事件
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking here means a missing permission shows the dialog instead of the form
                // checks; submitForm checks again itself.
                if (checkPermissions())
                    PhonePwdRegisterActivity.this.submitForm();
            }
        });

        // 返回
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Request 1 comes from the checkPermissions dialog. The form is submitted only when at least
     * three results exist and the first three, in the requested order, are granted. An empty
     * results array counts as a refusal and leads to a dialog whose button opens the app settings
     * screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
                    this.submitForm();
                else {
                    Button btnOK = new AlertDialog.Builder(this).setTitle("某些权限没有被允许").setMessage("　　应用需要获得“使用电话”和“读取位置”的权限，否则不能正常运行！\n　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！").setPositiveButton("去把权限全部设置为允许", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // Started for a result with code 1000 so that onActivityResult can
                            // re-check the permissions when the user comes back.
                            startActivityForResult(intent, 1000);
                        }
                    }).show().getButton(AlertDialog.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btnOK.getLayoutParams();
                    layout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    layout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    layout.gravity = Gravity.CENTER;
                    layout.setMargins(40, 20, 40, 20);
                    btnOK.setLayoutParams(layout);
                    btnOK.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    btnOK.setTextColor(getResources().getColor(R.color.ui_white));
                }
                break;
        }
    }
}
