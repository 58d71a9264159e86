/*
 * Lets a parent user follow a child account through two network round trips that both report back
 * to one Handler. The confirm button checks the child username and password fields, posts an "add"
 * request and tags the reply what=1. If that reply does not start with '0', the handler posts a
 * "getfriend" request tagged what=2. The second reply is split on '^' and its second field is
 * saved as "Friend", the parent kernel service is restarted with action "getUsrCtrl", and the
 * screen closes. The shared progressDialog is shown before each request and dismissed at the start
 * of every handled message.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AddFriendActivity extends Activity {
    /**
     * Built in onCreate, and handleMessage dismisses it without a null check, so no reply may
     * arrive before onCreate has run.
     */
    private ProgressDialog progressDialog;

    // 处理网络请求的返回结果
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed before any branch so that the spinner also closes on the early-return
            // failure paths below.
            progressDialog.dismiss();
            // A false "flag" is treated as a network failure: a centered toast is shown and the
            // reply is dropped, whatever its what code.
            boolean ifwSuccess = msg.getData().getBoolean("flag");

            if (!ifwSuccess) {
                Toast toast = Toast.makeText(getApplicationContext(), "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                return;
            }

            ApiHelper.SettingsStore prefStore = (new ApiHelper(getApplicationContext())).new SettingsStore();

            switch (msg.what) {
                case 1:
                    String data = msg.getData().getString("data");
                    // A reply whose first character is '0' means the typed child credentials were
                    // rejected, so the second request is never sent.
                    if (data.charAt(0) == '0') {
                        Toast toast = Toast.makeText(getApplicationContext(), "输入的孩子用户名或密码错误！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        return;
                    }

                    // 获取孩子的绑定的朋友的信息
                    ApiHelper.HttpRequester httpRequestTask = (new ApiHelper(getApplicationContext())).new HttpRequester();
                    // The "getfriend" request uses the ID and UserName already saved in the
                    // settings store, not the child fields typed into the form.
                    String childId= prefStore.getString("ID");
                    String childUsername = prefStore.getString("UserName");
                    String childPassword = "1234";
                    String geturl = (getApplicationContext().getString(R.string.website)) + "/im/ifw_usr.asp";
                    // Only the username goes through encode(); the ID and password are
                    // concatenated as they are.
                    String payload = "UserName=" + httpRequestTask.encode(childUsername) + "&" + "Password=" + childPassword + "&ID=" + childId + "&Oper=" + "getfriend";
                    progressDialog.setMessage("信息获取中...");
                    progressDialog.show();
                    try {
                        // The reply comes back to this same handler with what=2. Exceptions from
                        // post are ignored.
                        httpRequestTask.post(geturl, payload, handler, 2);
                    } catch (Exception e2) {
                    }

                    break;
                case 2:
                    data = msg.getData().getString("data");
                    // Example: "x^42" splits to ["x","42"] and stores "42". "x^" is padded to "x^
                    // " and stores a single space. "x" alone gives one field and takes the failure
                    // branch.
                    String[] fields = splitByChar(data, '^');
                    if (fields.length > 1) {
                        prefStore.putString("Friend", fields[1]);
                        Toast.makeText(getApplicationContext(), "关注成功!", Toast.LENGTH_LONG).show();

                        // 重新运行控制线程
                        Intent kernelService = new Intent();
                        Bundle bundle = new Bundle();
                        // The package plus action "KernelService2" addresses the app's own
                        // parent-side service, with action=getUsrCtrl in its extras.
                        kernelService.setPackage("com.dravavo.ifollow");
                        kernelService.setAction("com.dravavo.ifollow.KernelService2");
                        bundle.putString("action", "getUsrCtrl");
                        kernelService.putExtras(bundle); //传递一个Bundle对象

                        startServiceCompat(getApplicationContext(), kernelService);
                        finish();
                    } else {
                        // On failure "Friend" is reset to a single space rather than removed, and
                        // the activity stays open so that confirm can be pressed again.
                        prefStore.putString("Friend", " ");
                        Toast.makeText(getApplicationContext(), "关注失败,可点击确定重新发送请求！", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        } // handleMessage
    };

    // @param delimiter  分割符号
    private String[] splitByChar(String source, char delimiter) {
        //将分隔符两边没有信息的的情况分割开来，如“^^”、“^”，使用split分割时，对于这些情况只会返回0个或者1个字符串。
        //而期望的行为应该是2个或者2个以上字符串。
        if ((source.length() > 0) && (source.charAt(source.length() - 1) == delimiter)) {
            // String.split drops trailing empty fields, so a trailing delimiter is padded with a
            // space. "a^" then splits into ["a"," "] instead of ["a"]. Only a trailing delimiter
            // is padded: "^^" becomes "^^ " and yields ["", "", " "].
            source = source + " ";
        }
        // The backslash makes the delimiter a literal in the regex, since '^' on its own is an
        // anchor.
        String regex = "\\" + delimiter;
        return source.split(regex);
    }

    //启动服务(前台服务)--兼容8.0
    public void startServiceCompat(Context sc, Intent intent) {
        // From Android O on, startForegroundService is used to start a service from this context,
        // and that service is expected to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sc.startForegroundService(intent);//以前台服务模式启动
        } else {
            sc.startService(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Can be cancelled with the back key but not by touches outside it, per the next call.
        progressDialog.setCancelable(true);//设置进度条是否可以按退回键取消
        // 设置点击进度对话框外的区域对话框不消失
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");
        Button mButton = (Button) findViewById(R.id.yes);
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.child_username)).getText().toString();
                // The username needs at least 2 characters and the password at least 1 before any
                // request is sent.
                if (name.length() < 2) {
                    Toast toast = Toast.makeText(getApplicationContext(), "请输入孩子的用户名", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }
                String cPasswd = ((EditText) findViewById(R.id.child_passwd)).getText().toString();
                if (cPasswd.length() < 1) {
                    Toast toast = Toast.makeText(getApplicationContext(), "输入孩子的密码!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                ApiHelper.HttpRequester httpRequestTask = (new ApiHelper(getApplicationContext())).new HttpRequester();
                ApiHelper.SettingsStore prefStore = (new ApiHelper(getApplicationContext())).new SettingsStore();
                String posturl = (getApplicationContext().getString(R.string.website)) + "/im/ifw_grp.asp";
                // Both child fields are URL-encoded. ParentID is the logged-in user's stored ID.
                // The reply is handled as what=1.
                String payload = "UserName=" + httpRequestTask.encode(name) + "&" + "Password=" + httpRequestTask.encode(cPasswd) + "&ParentID=" + prefStore.getString("ID") + "&Oper=" + "add";
                progressDialog.setMessage("信息发送中...");
                progressDialog.show();
                try {
                    httpRequestTask.post(posturl, payload, handler, 1);
                } catch (Exception e2) {
                }
            }
        });

        // The "no" button and the back view both just close the activity without sending anything.
        Button noButton = (Button) findViewById(R.id.no);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // 返回
        View backView = findViewById(R.id.btn_back);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
