/*
 * Signs a parent or child user in with a username and password, saves what the server returns,
 * then starts the background services and opens the matching main screen. The login button checks
 * the input and asks for confirmation, then posts the credentials; loginHandler parses the reply
 * into the settings store and shows a notice. Closing the notice checks runtime permissions. A
 * missing permission leads through a request (code 1) or the app's system settings page (code
 * 1000) and back to the same check. Once everything is granted, startBackgroundServices reads the
 * stored parent flag to choose between KernelService2 and KernelService, links it with
 * WatchService and opens MainActivity2 or MainActivity.
 */
package com.dravavo.ifollow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

public class PhonePwdLoginActivity extends Activity{
    private ProgressDialog progressDialog;

    /**
     * Stays -1 until the login button is pressed. The click handler stores the checked radio id
     * here, and loginHandler reads it later to decide whether to save the parent flag.
     */
    private int selectedUserTypeId = -1;
    /**
     * Set by loginHandler. startBackgroundServices declares its own local of the same name and
     * reads the flag from settings, not from this field.
     */
    private boolean parentSelected;

    /**
     * Receives the result of the login post. The message's data bundle carries "flag" (false means
     * the request itself failed) and "data" (the server's reply text). The no-argument Handler
     * binds to the looper of the thread that creates the activity, which is the main thread, so
     * views and dialogs can be touched here.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast toast;

            // The spinner was shown just before the post, so it is closed first for every outcome.
            progressDialog.dismiss();
            if (msg.getData().getBoolean("flag") == false) {
                toast = Toast.makeText(getApplicationContext(), "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                String s = msg.getData().getString("data");
                // A reply starting with '1' means success. It holds records separated by '^', and
                // the first record's fields are separated by '|'. For example, "1|U7|E|T^F" gives
                // ID "U7", VIPEndDate "E", Tel "T" and Friend "F"; index 0 of the first record is
                // the status "1".
                if (s.charAt(0) == '1') {
                    String[] userData = splitWithSeparator(s, '^');
                    String[] userData_0 = splitWithSeparator(userData[0], '|');
                    ApiHelper myInfo = new ApiHelper(getApplicationContext());
                    ApiHelper.SettingsStore settings = myInfo.new SettingsStore();

                    // The username is read again from the text field when the reply arrives,
                    // rather than reused from the value checked before sending.
                    settings.putString("UserName", ((EditText) findViewById(R.id.username)).getText().toString());
                    parentSelected = false;
                    // Only a parent choice writes "isParentUser"; a child choice writes no value
                    // for that key here.
                    if (selectedUserTypeId == R.id.radioParent){
                        settings.putString("isParentUser", "Y");
                        parentSelected = true;
                    }
                    settings.putString("Tel", userData_0[3]);
                    settings.putString("ID", userData_0[1]);             //用户id
                    settings.putString("VIPEndDate", userData_0[2]);     //该用户的vip截止日期
                    // When the reply has no '^' section there is no friend list, and a single
                    // space is stored instead.
                    if (userData.length > 1) {
                        settings.putString("Friend", userData[1]);
                    } else {
                        settings.putString("Friend", " ");        //该用户好友的名单
                    }
                    // The OK button of this notice is what moves on to the permission check and
                    // the services.
                    showImportantNoticeDialog();
                } else {
                    toast = Toast.makeText(getApplicationContext(), "登录失败，用户名或密码错误！", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    };

    /**
     * String.split drops trailing empty strings, so a trailing separator would lose its last
     * field. Appending a space keeps it: "1|a|b|" becomes "1|a|b| " and splits into four parts,
     * the last being " ". The backslash makes the separator literal in the regex, which matters
     * for '^' and '|'. An empty input splits to a single empty string.
     */
    private String[] splitWithSeparator(String input, char separator){
        if (input.length() > 0) {
            if ((input.charAt(input.length() - 1)) == separator) {
                input += " ";
            }
        }
        return input.split("\\" + separator);
    }

    /**
     * Shows a three-point usage notice. Its OK button starts the services and closes this screen
     * only if all permissions are already granted. Otherwise hasRequiredPermissions shows its own
     * dialog, and the flow goes on from the permission callbacks.
     */
    public void showImportantNoticeDialog()
    {
        String okLabel = "知道了";

        AlertDialog alertDialog = new AlertDialog.Builder(PhonePwdLoginActivity.this)
                .setTitle("重要提示")
                .setMessage("　　1、孩子和家长的手机上都要安装“伴随者”，而且使用不同的用户名登录。\n" +
                        "　　2、孩子和家长的手机都要按“手机设置说明”设置好，才能正常运行。\n" +
                        "　　3、家长的“伴随者”里要关注孩子的用户名，孩子的行踪信息才会自动发到家长的手机上。")
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (hasRequiredPermissions()) {
                            startBackgroundServices();
                            finish();
                        }
                    }
                })
                .show();

        // AlertDialog creates its buttons when show() runs, so restyling must come after .show().
        // The cast assumes the button sits in a LinearLayout, and the margins are raw pixels.
        Button yesBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); //获取确认按钮
        LinearLayout.LayoutParams btn1Param = (LinearLayout.LayoutParams)yesBtn.getLayoutParams();//调整按钮尺寸
        btn1Param.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        btn1Param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
        btn1Param.gravity= Gravity.CENTER;
        btn1Param.setMargins(40, 20, 40, 20);
        yesBtn.setLayoutParams(btn1Param);
        yesBtn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
        yesBtn.setTextColor(getResources().getColor(R.color.ui_white));
    }

    /**
     * On API 26 and above, a service that is not yet running is started with
     * startForegroundService. When its static running flag is already true, a plain startService
     * just delivers the intent. KernelService2.serviceRunning is checked for parents and
     * KernelService.isRunning for children. Below API 26, startService is always used.
     */
    public void startServiceForKernel(Intent service, boolean isParent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isRunning = isParent ? (KernelService2.serviceRunning) : KernelService.isRunning;
            if (isRunning) {
                startService(service);
            } else {
                startForegroundService(service);
            }
        } else {
            startService(service);
        }
    }

    /**
     * Before API 23 there are no runtime permissions, so the method returns true. Otherwise it
     * needs fine location, coarse location and phone state, all three. When any is missing it
     * shows a dialog whose button requests them with code 1, and returns false at once without
     * waiting; the answer arrives in onRequestPermissionsResult.
     */
    public boolean hasRequiredPermissions() {
        boolean bPermitLocation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bPermitLocation = (getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    &&
                    (getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    &&
                    (getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        }

        if (!bPermitLocation) {
            String okLabel = "去把权限设置为允许";

            AlertDialog alertDialog = new AlertDialog.Builder(PhonePwdLoginActivity.this)
                    .setTitle("权限设置")
                    .setMessage("　　应用需要获得“使用电话”和“读取位置”的权限，否则不能正常运行！\n　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！")
                    .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ActivityCompat.requestPermissions(PhonePwdLoginActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.READ_PHONE_STATE},1);
                        }})
                    .show();
            Button yesBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); //获取确认按钮
            LinearLayout.LayoutParams btn1Param = (LinearLayout.LayoutParams)yesBtn.getLayoutParams();//调整按钮尺寸
            btn1Param.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            btn1Param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
            btn1Param.gravity= Gravity.CENTER;
            btn1Param.setMargins(40, 20, 40, 20);
            yesBtn.setLayoutParams(btn1Param);
            yesBtn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
            yesBtn.setTextColor(getResources().getColor(R.color.ui_white));
        }

        return bPermitLocation;
    }

    /**
     * Reuses one Intent and one Bundle, changing the action at each step. The order is: start the
     * kernel service, start WatchService, send the kernel service "bindWatchService", then send
     * WatchService "bindKernelService" with isParent. putExtras copies the bundle into the intent,
     * so the first WatchService start carries no extras. The second putExtras replaces "action"
     * and adds "isParent".
     */
    public void startBackgroundServices()
    {
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
        ApiHelper.SettingsStore settings = apiHelper.new SettingsStore();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setPackage("com.dravavo.ifollow");
        // Taken from the settings store rather than the field, so the choice saved at login
        // decides which service pair runs.
        boolean parentSelected = (settings.getString("isParentUser").equals("Y"));

        if (parentSelected) {
            intent.setAction("com.dravavo.ifollow.KernelService2");
        } else {
            intent.setAction("com.dravavo.ifollow.KernelService");
        }

        startServiceForKernel(intent, parentSelected);

        intent.setAction("com.dravavo.ifollow.WatchService");
        startService(intent);

        if (parentSelected) {
            intent.setAction("com.dravavo.ifollow.KernelService2");
        } else {
            intent.setAction("com.dravavo.ifollow.KernelService");
        }
        bundle.putString("action", "bindWatchService");
        intent.putExtras(bundle);
        startServiceForKernel(intent, parentSelected);

        intent.setAction("com.dravavo.ifollow.WatchService");
        bundle.putString("action", "bindKernelService");
        bundle.putBoolean("isParent", parentSelected);
        intent.putExtras(bundle);
        startService(intent);

        Intent toMain = new Intent();
        // The main screen opens only when the stored username is longer than 2 characters. The
        // login check requires at least 4, so a completed login passes this test.
        if (settings.getString("UserName").length() > 2) {
            if (settings.getString("isParentUser").equals("Y")) {
                toMain.setClass(PhonePwdLoginActivity.this.getBaseContext(), MainActivity2.class);
            } else {
                toMain.setClass(PhonePwdLoginActivity.this.getBaseContext(), MainActivity.class);
            }
            startActivity(toMain);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the code used when opening the app's system settings page from
        // onRequestPermissionsResult. On return the check runs again, and if something is still
        // missing, hasRequiredPermissions shows the request dialog again.
        if (requestCode == 1000) {
            if (hasRequiredPermissions()) {
                startBackgroundServices();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pwd_login);

        // Built once and reused for every login attempt. Back can cancel it, but a touch outside
        // cannot.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast;
                final String username;
                final String password;

                RadioGroup rg = findViewById(R.id.userType);
                // Kept in the field because loginHandler runs later and needs the same choice.
                selectedUserTypeId = rg.getCheckedRadioButtonId();
                if ((selectedUserTypeId == R.id.radioParent) || (selectedUserTypeId == R.id.radioChild)){
                    username = ((EditText)findViewById(R.id.username)).getText().toString();
                    // Minimum lengths are 4 for the username and 6 for the password; "abc" is
                    // rejected here before any request is made.
                    if (username.length() < 4) {
                        toast = Toast.makeText(getApplicationContext(), "请输入注册的用户名", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;}
                    password = ((EditText)findViewById(R.id.password)).getText().toString();
                    if (password.length() < 6) {
                        toast = Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;}
                } else {
                    toast = Toast.makeText(getApplicationContext(), "请点击选择现在操作的是“家长的手机”还是“孩子的手机”", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Defaults to the child label. It appears twice in the confirmation text, which
                // warns that the choice cannot be changed after login.
                String who = "孩子";
                if (selectedUserTypeId == R.id.radioParent) {
                    who = "家长";
                }
                String confirmText = "　　你现在操作的是" + who + "的手机吗？ " +
                        "登录成功后将提供" + who + "使用的功能，而且不能更改，如要更改，只能卸载后重新安装登录！";

                AlertDialog alertDialog = new AlertDialog.Builder(PhonePwdLoginActivity.this)
                        .setTitle("是否确定?")
                        .setMessage(confirmText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String progressText = "登录中...";
                                ApiHelper apiHelper = new ApiHelper(getApplicationContext());
                                ApiHelper.HttpRequester httpRequester = apiHelper.new HttpRequester();
                                String urlStr;

                                String baseURL = getApplicationContext().getString(R.string.website);
                                urlStr = baseURL + "/im/ifw_usr.asp";
                                // Both values go through httpRequester.encode before being joined
                                // as form fields; "&Oper=login" is added at the post below.
                                String paramStr = "UserName=" + httpRequester.encode(username) + "&Password=" + httpRequester.encode(password);

                                progressDialog.setMessage(progressText);
                                progressDialog.show();
                                try {
                                    // The reply comes back to loginHandler as a message with what
                                    // set to 1.
                                    httpRequester.post(urlStr, paramStr + "&Oper=login", loginHandler, 1);
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setNegativeButton("不确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){
                            }})
                        .show();
                // The negative button gets the same styling as the positive one, with 20-pixel
                // margins on all sides.
                Button noBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE); //获取取消按钮
                LinearLayout.LayoutParams btn2Param = (LinearLayout.LayoutParams)noBtn.getLayoutParams();//调整按钮尺寸
                btn2Param.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                btn2Param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                btn2Param.gravity= Gravity.CENTER;
                btn2Param.setMargins(20, 20, 20, 20);
                noBtn.setLayoutParams(btn2Param);
                noBtn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                noBtn.setTextColor(getResources().getColor(R.color.ui_white));
                Button yesBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); //获取确认按钮
                LinearLayout.LayoutParams btn1Param = (LinearLayout.LayoutParams)yesBtn.getLayoutParams();//调整按钮尺寸
                btn1Param.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                btn1Param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                btn1Param.gravity= Gravity.CENTER;
                btn1Param.setMargins(20, 20, 20, 20);
                yesBtn.setLayoutParams(btn1Param);
                yesBtn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                yesBtn.setTextColor(getResources().getColor(R.color.ui_white));
            }
        });

        findViewById(R.id.registerNewUser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PhonePwdLoginActivity.this, PhonePwdRegisterActivity.class);
                // Type 1 opens the registration screen with request code 1; the reset link below
                // uses type 3 and code 3. onActivityResult acts only on code 1000, so these
                // results lead to no further action here.
                intent.putExtra("type",1); //注册类型值
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.resetpassword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PhonePwdLoginActivity.this, PhonePwdRegisterActivity.class);
                intent.putExtra("type",3); //注册类型值
                startActivityForResult(intent, 3);
            }
        });

        findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the policy page in whatever app handles ACTION_VIEW for this URI, usually
                // a browser.
                Uri uri = Uri.parse("http://www.app-vendor.example/policy.htm");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in hasRequiredPermissions. A cancelled request gives
        // empty arrays, hence the length check. All three permissions are needed to continue.
        if (requestCode == 1) {
            // On this path the activity is not finished directly. startBackgroundServices finishes
            // it itself once it opens the main screen.
            if ((grantResults.length >= 3) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                startBackgroundServices();
            } else {
                String okLabel = "去把权限全部设置为允许";

                AlertDialog alertDialog = new AlertDialog.Builder(PhonePwdLoginActivity.this)
                        .setTitle("某些权限没有被允许")
                        .setMessage("　　应用需要获得“使用电话”和“读取位置”的权限，否则不能正常运行！\n　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！")
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                // Opens this app's page in the system settings so the user can
                                // grant the permissions by hand. Returning triggers
                                // onActivityResult with 1000.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(intent, 1000);
                            }})
                        .show();
                Button yesBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); //获取确认按钮
                LinearLayout.LayoutParams btn1Param = (LinearLayout.LayoutParams)yesBtn.getLayoutParams();//调整按钮尺寸
                btn1Param.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                btn1Param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                btn1Param.gravity= Gravity.CENTER;
                btn1Param.setMargins(40, 20, 40, 20);
                yesBtn.setLayoutParams(btn1Param);
                yesBtn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                yesBtn.setTextColor(getResources().getColor(R.color.ui_white));
            }
        }
    }
}
