/*
 * Edits a weekly time window for one control entry: the day flags, begin time and end time arrive
 * as intent extras and fill the checkboxes and the hour/minute fields. The OK listener writes the
 * checkbox states back into repeatDays, checks that at least one day is set, that all four fields
 * are filled and that the end is after the start, then shows the spinner and hands the request to
 * ApiHelper.ControlSender together with handler. The handler always closes the spinner, and on
 * message code 1 returns result 1 with the new CtrlNO, day flags and times. Cancel, the back
 * button and the system back key all return result 0.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class ModifyTimeCtrlActivity extends Activity {
    /**
     * Spinner shown while the modify request is pending; it is dismissed in handler for every
     * message.
     */
    private ProgressDialog progressDialog;
    private String ctrlNo;
    /**
     * Seven '0'/'1' flags: index 0 belongs to the "serven" checkbox and indexes 1 to 6 to "one"
     * through "six"; the OK listener overwrites the received array in place, and that array goes
     * back in the result.
     */
    private char []repeatDays = null;
    private String userId;
    /**
     * Minutes since midnight, or -1 when the extra is missing, which leaves the fields empty; for
     * example 510 shows as 08 and 30.
     */
    private long beginTime;
    private long endTime;
    /**
     * Selects reqType in the OK listener; it must be non-null, since equals is called on it there.
     */
    private String curType;

    //按下键盘上返回按钮
    @Override
    public void onBackPressed(){
        // Result code 0 tells the caller nothing changed, the same as the cancel and back buttons.
        setResult(0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_time_ctrl);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");

        Intent intent = getIntent();
        userId = intent.getStringExtra("userID");
        curType = intent.getStringExtra("curType");
        ctrlNo = intent.getStringExtra("CtrlNO");
        // Indexes 0 to 6 are read below, so the caller must pass a non-null array of at least
        // seven chars.
        repeatDays = intent.getCharArrayExtra("repeat");
        beginTime = intent.getLongExtra("beginTime",-1);
        endTime = intent.getLongExtra("endTime",-1);

        // Each field gets its own watcher holding that field and its upper bound, 23 for hours and
        // 59 for minutes.
        RangeTextWatcher tw = new RangeTextWatcher();
        tw.maxValue = 23;
        tw.editText = (EditText)findViewById(R.id.begin_hour);
        ((EditText)findViewById(R.id.begin_hour)).addTextChangedListener(tw);

        tw = new RangeTextWatcher();
        tw.maxValue = 59;
        tw.editText = (EditText)findViewById(R.id.begin_minute);
        ((EditText)findViewById(R.id.begin_minute)).addTextChangedListener(tw);

        tw = new RangeTextWatcher();
        tw.maxValue = 23;
        tw.editText = (EditText)findViewById(R.id.end_hour);
        ((EditText)findViewById(R.id.end_hour)).addTextChangedListener(tw);

        tw = new RangeTextWatcher();
        tw.maxValue = 59;
        tw.editText = (EditText)findViewById(R.id.end_minute);
        ((EditText)findViewById(R.id.end_minute)).addTextChangedListener(tw);

        if(repeatDays[1] == '1')
            ((CheckBox)findViewById(R.id.one)).setChecked(true);
        if(repeatDays[2] == '1')
            ((CheckBox)findViewById(R.id.two)).setChecked(true);
        if(repeatDays[3] == '1')
            ((CheckBox)findViewById(R.id.three)).setChecked(true);
        if(repeatDays[4] == '1')
            ((CheckBox)findViewById(R.id.four)).setChecked(true);
        if(repeatDays[5] == '1')
            ((CheckBox)findViewById(R.id.five)).setChecked(true);
        if(repeatDays[6] == '1')
            ((CheckBox)findViewById(R.id.six)).setChecked(true);
        // Index 0 goes with the "serven" checkbox, not with "one".
        if(repeatDays[0] == '1')
            ((CheckBox)findViewById(R.id.serven)).setChecked(true);

        // Splits minutes into hours and minutes, zero-padded; 510 gives "08" and "30", within the
        // watchers' bounds, so they are not clamped.
        if(beginTime > -1){
            ((EditText)findViewById(R.id.begin_hour)).setText(String.format("%02d",beginTime/60));
            ((EditText)findViewById(R.id.begin_minute)).setText(String.format("%02d",beginTime%60));
        }

        if(endTime > -1){
            ((EditText)findViewById(R.id.end_hour)).setText(String.format("%02d",endTime/60));
            ((EditText)findViewById(R.id.end_minute)).setText(String.format("%02d",endTime%60));
        }

        ((Button)findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkbox states replace the received flags even if the checks below fail and the
                // listener returns.
                if(((CheckBox)findViewById(R.id.one)).isChecked())
                    repeatDays[1] = '1';
                else
                    repeatDays[1] = '0';

                if(((CheckBox)findViewById(R.id.two)).isChecked())
                    repeatDays[2] = '1';
                else
                    repeatDays[2] = '0';

                if(((CheckBox)findViewById(R.id.three)).isChecked())
                    repeatDays[3] = '1';
                else
                    repeatDays[3] = '0';

                if(((CheckBox)findViewById(R.id.four)).isChecked())
                    repeatDays[4] = '1';
                else
                    repeatDays[4] = '0';

                if(((CheckBox)findViewById(R.id.five)).isChecked())
                    repeatDays[5] = '1';
                else
                    repeatDays[5] = '0';

                if(((CheckBox)findViewById(R.id.six)).isChecked())
                    repeatDays[6] = '1';
                else
                    repeatDays[6] = '0';

                if(((CheckBox)findViewById(R.id.serven)).isChecked())
                    repeatDays[0] = '1';
                else
                    repeatDays[0] = '0';

                // The loop stops at the first '1', so i reaches 7 only when no day is selected.
                int i;
                for(i = 0; i < 7; i++){
                    if(repeatDays[i] == '1')
                        break;
                }
                if(i >= 7){
                    Toast toast = Toast.makeText(getApplicationContext(),"请选择每周几执行设置！",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }

                // The fields are checked in order: begin hour, begin minute, end hour, end minute,
                // and only the first empty one is reported.
                if (((EditText)findViewById(R.id.begin_hour)).getText().toString().isEmpty()){
                    Toast toast = Toast.makeText(getApplicationContext(),"请输入几点钟开始！",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }
                if (((EditText)findViewById(R.id.begin_minute)).getText().toString().isEmpty()){
                    Toast toast = Toast.makeText(getApplicationContext(),"请输入多少分钟开始！",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }

                if (((EditText)findViewById(R.id.end_hour)).getText().toString().isEmpty()){
                    Toast toast = Toast.makeText(getApplicationContext(),"请输入几点钟结束！",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }
                if (((EditText)findViewById(R.id.end_minute)).getText().toString().isEmpty()){
                    Toast toast = Toast.makeText(getApplicationContext(),"请输入多少分钟结束！",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }

                // Minutes since midnight are hours times 60 plus minutes; 8 and 30 give 510.
                beginTime = Long.parseLong(((EditText)findViewById(R.id.begin_hour)).getText().toString())*60
                        +Long.parseLong(((EditText)findViewById(R.id.begin_minute)).getText().toString());
                endTime = Long.parseLong(((EditText)findViewById(R.id.end_hour)).getText().toString())*60
                        +Long.parseLong(((EditText)findViewById(R.id.end_minute)).getText().toString());
                // The end must be strictly later, so equal times and windows that cross midnight
                // are refused; 22:00 to 06:00 gives 1320 and 360.
                if(endTime <= beginTime){
                    Toast toast = Toast.makeText(getApplicationContext(),"开始时间必须小于结束时间！",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }

                // The dialog cannot be cancelled, so it stays up until handler dismisses it.
                progressDialog.setMessage("信息发送中...");
                progressDialog.show();
                ApiHelper.ControlSender sender = new ApiHelper(getApplicationContext()).new ControlSender();
                // every type other than disablePlayTime is sent as 1
                int reqType = 1;
                if(curType.equals("disableRingTime"))
                    reqType = 1;
                if(curType.equals("disablePlayTime"))
                    reqType = 2;
                // The base URL gets a trailing slash; ctrlNo is parsed to an int, the flags are
                // sent as a seven-char string and the minute values are cast to int.
                sender.modifyTimeCtrl(getString(R.string.website)+"/", handler, 1, userId,
                        reqType, Integer.parseInt(ctrlNo), new String(repeatDays),
                        (int) beginTime, (int) endTime);
            }
        });
        ((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setResult(0);
                finish();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0);
                finish();
            }
        });

    }

    /**
     * Clamps a numeric field: any value above maxValue is replaced by maxValue. editText must be
     * the same field the watcher is attached to, because that is the field rewritten.
     */
    private class RangeTextWatcher implements TextWatcher {
        public EditText editText;
        public int maxValue;

        public RangeTextWatcher(){}
        public void beforeTextChanged (CharSequence s, int start, int count, int after){}
        public void onTextChanged (CharSequence s, int start, int before, int count){}
        public void afterTextChanged (Editable s){
            if(s==null || s.equals("")) return;
            int value = 0;
            try {
                // Text that does not parse counts as 0, so it is never clamped.
                value = Integer.parseInt(s.toString());
            }
            catch (NumberFormatException e){
                value = 0;
            }
            // Typing 75 into a minute field rewrites it to "59"; setText fires this watcher again,
            // but 59 is not above the bound, so it stops there.
            if(value > maxValue){
                editText.setText(maxValue+"");
            }
        }
    }

    /**
     * Receives the reply to the modify request; created on the main thread, it runs there and can
     * touch the UI.
     */
    Handler handler = new Handler(){
        public void handleMessage (Message msg){
            super.handleMessage(msg);
            progressDialog.dismiss();
            Bundle data = msg.getData();
            boolean flag = data.getBoolean("flag");
            // When flag is false the activity stays open so the user can retry.
            if (!flag) {
                Toast toast = Toast.makeText(getApplicationContext(), "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // Only code 1 closes the activity; the new CtrlNO comes from the reply's "data"
            // string, and the times are put as longs.
            String result = data.getString("data");
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent();
                    intent.putExtra("CtrlNO",result);
                    intent.putExtra("repeat",repeatDays);
                    intent.putExtra("beginTime",beginTime);
                    intent.putExtra("endTime",endTime);
                    setResult(1,intent);
                    finish();
                    break;
                // Other codes are ignored, leaving the activity open with the spinner already
                // gone.
                default:
                    break;
            }
        }
    };
}
