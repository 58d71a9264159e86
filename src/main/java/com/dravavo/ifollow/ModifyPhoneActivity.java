/*
 * Lets the user edit one guardian phone number and sends it to the server through
 * ApiHelper.ControlSender. The user id and control NO come from the starting Intent and are kept
 * for the send. A click on ok checks the number, shows a modal spinner and sends. The reply
 * arrives in the handler, which closes the spinner. On failure the handler shows a toast and
 * leaves the screen open. On success it returns the new NO and the typed phone to the caller.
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
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits one guardian phone. It finishes with result 0 on cancel or back, or with result 1, the
 * server's NO and the phone once the server confirms.
 */
public class ModifyPhoneActivity extends Activity {
    /**
     * Shown by the ok click and dismissed only by the handler, whatever the reply.
     */
    private ProgressDialog progressDialog;
    private String userId;
    private String ctrlNo;
    /**
     * Written on each ok click and read by the handler, so the result carries the number that was
     * actually sent.
     */
    private String guardianPhone;

    @Override
    public void onBackPressed() {
        setResult(0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With both cancel paths off, the spinner stays up until a reply arrives.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");

        Intent intent = getIntent();
        userId = intent.getStringExtra("userID");
        // Kept as text and parsed to an int at send time, so it must be decimal digits.
        ctrlNo = intent.getStringExtra("NO");
        ((EditText) findViewById(R.id.phone)).setText(intent.getStringExtra("guardianPhone"));

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardianPhone = ((EditText) findViewById(R.id.phone)).getText().toString();
                // Only the length is checked: "1390000000" (10 characters) is refused, and any 11
                // characters go on.
                if (guardianPhone.length() != 11) {
                    Toast toast = Toast.makeText(getApplicationContext(), "输入的手机号码错误!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                progressDialog.setMessage("信息发送中...");
                progressDialog.show();
                ApiHelper.ControlSender sender = new ApiHelper(getApplicationContext()).new ControlSender();
                // The request id 1 comes back as the message's what; the handler does not check
                // it.
                sender.modifyPhone(getString(R.string.website) + "/", handler, 1, userId,
                        Integer.parseInt(ctrlNo), guardianPhone);
            }
        });
        // One listener serves both the cancel button and the title bar's back button.
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0);
                finish();
            }
        };
        findViewById(R.id.cancel).setOnClickListener(cancel);
        findViewById(R.id.btn_back).setOnClickListener(cancel);
    }

    /**
     * Created with the activity on the main thread, so replies are handled there and may touch
     * views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.dismiss();
            Bundle data = msg.getData();
            // The spinner is already gone, so the user can press ok again to retry.
            if (!data.getBoolean("flag")) {
                Toast toast = Toast.makeText(getApplicationContext(), "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            Intent intent = new Intent();
            // The NO comes from the server's reply data, not the NO this screen started with.
            intent.putExtra("NO", data.getString("data"));
            intent.putExtra("guardianPhone", guardianPhone);
            setResult(1, intent);
            finish();
        }
    };
}
