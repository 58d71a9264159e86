/*
 * Lets a user set or remove one linked teacher, starting from the userID, userName, teacherID and
 * teacherName intent extras; teacherID "0" means no teacher is set. The ok button sends request 1
 * with the entered name, or request 2 to delete, through ApiHelper.ControlSender. view_set fetches
 * with request 3. The shared handler is passed along with that code, and handleMessage switches on
 * msg.what using the same values. It reads a "flag" success boolean and a "data" reply string,
 * updates the teacher fields and the activity's own intent extras, and toggles the buttons and
 * labels.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class TeacherSetActivity extends Activity {

    private ProgressDialog progressDialog;

    private String teacherName;
    private String teacherId;
    private String userName;
    private String userId;
    /**
     * The no-argument Handler is tied to the looper of the thread that constructs the activity, so
     * handleMessage may touch views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every request shows the progress dialog first, so each reply, successful or not,
            // dismisses it before anything else.
            progressDialog.dismiss();
            Bundle data = msg.getData();
            boolean flag = data.getBoolean("flag");
            // A false or absent flag is treated as a network failure: a toast is shown and the
            // method returns before the reply data is read.
            if (!flag) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            String reply = data.getString("data");
            switch (msg.what) {
                case 1:
                    // A reply of "0" means the entered teacher name was not found; any other reply
                    // is taken as the new teacher ID.
                    if (reply.equals("0")) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "输入老师的用户名不存在！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        teacherId = new String(reply);
                        teacherName = new String(((EditText) findViewById(R.id.teacher)).getText().toString());
                        // Writing back into this activity's own intent keeps later getIntent()
                        // reads consistent with the new teacher.
                        getIntent().putExtra("teacherID", teacherId).putExtra("teacherName", teacherName);
                        ((Button) findViewById(R.id.ok)).setText("删除");
                        ((Button) findViewById(R.id.view_set)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tisi)).setText("设置的老师的用户名是：" + teacherName);
                        ((EditText) findViewById(R.id.teacher)).setVisibility(View.INVISIBLE);
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "设置成功！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    break;
                case 2:
                    // Resetting to the "0" sentinel makes the next ok click take the set branch at
                    // 439 instead of deleting again.
                    teacherId = "0";
                    teacherName = "";
                    getIntent().putExtra("teacherID", teacherId).putExtra("teacherName", teacherName);
                    ((Button) findViewById(R.id.ok)).setText("保存");
                    ((Button) findViewById(R.id.view_set)).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.tisi)).setText("输入老师的用户名：");
                    ((EditText) findViewById(R.id.teacher)).setVisibility(View.VISIBLE);
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "删除成功！", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case 3:
                    // The raw reply string is passed on unparsed as the "Data" extra.
                    Intent intent = new Intent(TeacherSetActivity.this, ViewTeacherSetActivity.class);
                    intent.putExtra("Data", reply);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_set);

        // The dialog cannot be cancelled by Back or an outside touch, so the screen stays blocked
        // until handleMessage dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");

        Intent intent = getIntent();
        userId = intent.getStringExtra("userID");
        userName = intent.getStringExtra("userName");
        // teacherID must be supplied; if it is missing, getStringExtra returns null and the equals
        // call at 425 throws a NullPointerException.
        teacherId = intent.getStringExtra("teacherID");
        teacherName = intent.getStringExtra("teacherName");
        ((TextView) findViewById(R.id.mytitle)).setText("老师设置(" + intent.getStringExtra("userName") + ")");

        if (!teacherId.equals("0")) {
            ((Button) findViewById(R.id.ok)).setText("删除");
            ((TextView) findViewById(R.id.tisi)).setText("设置的老师的用户名是：" + teacherName);
            ((EditText) findViewById(R.id.teacher)).setVisibility(View.INVISIBLE);
        } else {
            ((Button) findViewById(R.id.view_set)).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("信息发送中...");
                ApiHelper apiHelper = new ApiHelper(getApplicationContext());
                ApiHelper.ControlSender controlSender = apiHelper.new ControlSender();
                if (teacherId.equals("0")) {
                    // Names shorter than 4 characters are rejected without a request: "abc" shows
                    // a toast, while "abcd" is sent.
                    if (((EditText) findViewById(R.id.teacher)).getText().toString().length() < 4) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "请输入老师的用户名！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        progressDialog.show();
                        // Request 1 carries the user ID and the entered teacher name; the delete
                        // request at 452 carries only the user ID.
                        controlSender.send(getString(R.string.website) + "/", handler, 1, userId,
                                ((EditText) findViewById(R.id.teacher)).getText().toString());
                    }
                } else {
                    progressDialog.show();
                    controlSender.send(getString(R.string.website) + "/", handler, 2, userId);
                }
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.view_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("信息发送中...");
                ApiHelper apiHelper = new ApiHelper(getApplicationContext());
                ApiHelper.ControlSender controlSender = apiHelper.new ControlSender();
                progressDialog.show();
                // Request 3 uses the current teacherId, which is never "0" here because view_set
                // is hidden whenever no teacher is set.
                controlSender.fetch(getString(R.string.website) + "/", handler, 3, teacherId);
            }
        });
    }
}
