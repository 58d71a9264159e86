/*
 * Main screen for a user who follows one or more children. It reads the followed list from the
 * settings string "Friend" (records id|name|vipDate joined by '#') into `friends`, shows the names
 * in a spinner, and enables per-child actions. Most actions send a request through
 * `ApiHelper.ControlSender` with `messageHandler` and a `what` code: 2 unfollow, 3 time control, 4
 * guardian phones, 5 teacher. The handler parses the reply into settings and opens the next
 * screen; code 3 chains into 4. A receiver registered in `onCreate` and unregistered in
 * `onDestroy` handles update-check results and service events, opening pending screens only when
 * `isResumed` is true and the static `isStartingUp` is false.
 */
package com.dravavo.ifollow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity2 extends AppCompatActivity {
    /**
     * Captured from personMessage in `onCreate` before anything recolours it, so the spinner
     * listener can restore the normal colour after showing the red expired text.
     */
    private ColorStateList defaultTextColors;

    /**
     * One parsed followed-child record, filled field by field from an id|name|vipDate record. As a
     * non-static inner class, each instance holds a reference to its activity.
     */
    public class FriendInfo {
        public String name;
        public String id;
        public String vipDate;
    }
    /**
     * Kept parallel to `friendAdapter`: spinner position i is friends index i. Every rebuild
     * clears both and adds to both in the same loop, so a position read from the spinner can index
     * this list.
     */
    public ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
    /**
     * Static, so its value is shared by every instance. Warn and check-set screens are opened
     * automatically only while it is false.
     */
    public static boolean isStartingUp = true;
    /**
     * Set in `onCreate` and set to null in `onDestroy`. The weak reference does not keep a
     * destroyed activity alive.
     */
    public static WeakReference<MainActivity2> instance = null;
    /**
     * One dialog shared by all requests. It is shown before each request and dismissed first thing
     * in `handleMessage`, whatever the reply.
     */
    private ProgressDialog progressDialog;
    /**
     * True between `onResume` and `onPause`. The receiver uses it so screens are started only
     * while this activity is in front.
     */
    private boolean isResumed = false;

    // Splits by a single character; a trailing separator still yields a (blank) last field
    private String[] splitByChar(String source,char delimiter){
        // The delimiter is prefixed with a backslash so characters such as '|' and '^' are taken
        // literally by the regex `split`. An empty source is not padded, and `"".split` returns
        // one empty field, so callers get length 1. Example: "a|b|" becomes "a|b| " and splits to
        // ["a","b"," "].
        String toSplit=source;
        if(source.length()>0&&source.charAt(source.length()-1)==delimiter)toSplit=source+" ";
        return toSplit.split("\\"+delimiter);
    }

    /**
     * Created in `onCreate`. It stays null until then, so `onActivityResult`, the handler and the
     * receiver all depend on `onCreate` having run.
     */
    private ArrayAdapter<String> friendAdapter=null;

    /**
     * Reads the versionName of this app's own package. `onCreate` catches the checked exception
     * and shows an empty version instead.
     */
    private String getAppVersionName() throws PackageManager.NameNotFoundException {
        String versionName = "";
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        return versionName;
    }



    private Spinner friendSpinner;
    /**
     * Registered in `onCreate` and unregistered in `onDestroy`. Both calls must stay paired or the
     * receiver leaks or the unregister throws.
     */
    private ServiceEventReceiver serviceReceiver;
    // Context.RECEIVER_NOT_EXPORTED, honoured from API level 33 on
    private static final int RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * Opens at most one screen per call. Queued warn messages take priority, and the check-set
     * screen opens only when no warning is pending and its message is longer than ten characters.
     */
    private void showPendingScreen() {
        if(KernelService2.pendingWarnMessages.size()>0){
        Intent intent = new Intent(MainActivity2.this, WarnActivity.class);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
    }else  if(CheckSetActivity.pendingMessage.length()>10){
            Intent intent = new Intent(MainActivity2.this, CheckSetActivity.class);
            if (intent != null) {
                // Set before the start so `CheckSetActivity` treats this as an automatic open,
                // matching the receiver's `checkSetMessage` branch.
                CheckSetActivity.fromNotification=true;
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * From Android O on, a service started from the background must go through
     * `startForegroundService`, and the service then has to call `startForeground` promptly.
     * Earlier versions use plain `startService`.
     */
    public void startServiceCompat(Context context,
                                   Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }


    // 接收返回一个操作结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3 is handled: the add button's `startActivityForResult`. The list is
        // rebuilt from settings whatever `resultCode` is, so a cancelled add simply reloads the
        // same list.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3: {
                // The selected child's id is saved before the clears, because clearing the adapter
                // loses the position. A position of -1 (nothing selected) leaves `curUserID`
                // empty.
                int pos=friendSpinner.getSelectedItemPosition();
                String curUserID="";
                if(pos>=0)curUserID=friends.get(pos).id;
                friendAdapter.clear();
                friends.clear();
                ApiHelper h=new ApiHelper(getApplicationContext());
                ApiHelper.SettingsStore settings = h.new SettingsStore();
                String f = settings.getString("Friend");
                // Stays -1 unless the previously selected id is found again in the reloaded list.
                int cIndex=-1;
                // A record with fewer than three '|' fields, such as the " " after a trailing '#',
                // is skipped.
                if(f.length()>2){
                    // Same parsing as `onCreate`. A value of two characters or fewer is treated as
                    // no friends, and the spinner is hidden below.
                    String[] friendList = splitByChar(f, '#');
                    for(int i=0;i<friendList.length;i++){
                        String[] person = splitByChar(friendList[i],'|');
                        if (person.length < 3) continue;
                        FriendInfo p=new FriendInfo();
                        p.id=person[0];
                        p.name=person[1];
                        p.vipDate=person[2];
                        friends.add(p);
                        friendAdapter.add(person[1]);
                    }
                }
                if(friends.size()>0){
                    friendSpinner.setVisibility(View.VISIBLE);
                    // The previous selection is looked up by id, not by position, so it survives
                    // reordering. Example: old selection id "7" now at index 2 gives cIndex 2 and
                    // `setSelection(2)`. If the id is gone, the loop ends at `friends.size()` and
                    // cIndex is reset to -1.
                    if(curUserID.length()>0) {
                        for (cIndex = 0; cIndex < friends.size(); cIndex++) {
                            if (friends.get(cIndex).id.equals(curUserID)) break;
                        }
                        if(cIndex<friends.size()){
                            friendSpinner.setSelection(cIndex);
                        }else{
                            cIndex=-1;
                        }
                    }
                }else {
                    friendSpinner.setVisibility(View.INVISIBLE);
                }
                // The per-child buttons stay enabled only when the earlier selection still exists.
                // Otherwise they are disabled until the spinner reports a new selection.
                if(cIndex>=0&&curUserID.length()>0) {
                    Button b = (Button) findViewById(R.id.delButton);
                    b.setEnabled(true);
                    b = (Button) findViewById(R.id.positionButton);
                    b.setEnabled(true);
                    b = (Button) findViewById(R.id.timeCtrl);
                    b.setEnabled(true);
                    TextView t=(TextView) findViewById(R.id.personMessage);
                    t.setText("VIP日期到："+friends.get(cIndex).vipDate+"结束");
                }else{
                    Button b = (Button) findViewById(R.id.delButton);
                    b.setEnabled(false);
                    b = (Button) findViewById(R.id.positionButton);
                    b.setEnabled(false);
                    b = (Button) findViewById(R.id.timeCtrl);
                    b.setEnabled(false);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // `ApiHelper` is built with a null context here. The device-info call's first entry is the
        // brand: for one brand, back shows a 5-second toast pointing to the home key and the
        // activity stays; every other brand gets the default back behaviour.
        ApiHelper h=new ApiHelper(null);
        String[] s = h.getDeviceInfo();
        if (s[0].equals("OPPO")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "请按屏幕下方中间的键(主页键)退出", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            h.showToast(toast,5000);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created with no explicit Looper while the activity is constructed, so it runs on the main
     * thread and may touch views. Each request passes its own `what` code, and the reply bundle
     * carries "flag" (false on network failure) and "data" (the reply text).
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed before anything else, so the dialog also closes on the failure path that
            // returns early.
            progressDialog.dismiss();
            Bundle b=msg.getData();
            if(!b.getBoolean("flag")){
                Toast toast = Toast.makeText(getApplicationContext(),
                        "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            String resMessage = b.getString("data");
            ApiHelper h=new ApiHelper(getApplicationContext());
            ApiHelper.SettingsStore settings = h.new SettingsStore();
            switch (msg.what){
                // Unfollow succeeded. The entry removed is whatever the spinner shows when the
                // reply arrives, not necessarily the one confirmed in the dialog.
                case 2:{
                    TextView textView = (TextView) findViewById(R.id.personMessage);
                    textView.setText(" ");
                    int selectedPos = friendSpinner.getSelectedItemPosition();
                    friends.remove(selectedPos);
                    String friendString=new String();
                    // The list is written back in the same id|name|vipDate#... form that onCreate
                    // and onActivityResult parse, and the spinner gets the remaining names in order.
                    friendAdapter.clear();
                    for(int i=0;i<friends.size();i++){
                        if(i>0)friendString+="#";
                        friendString=friendString+friends.get(i).id+"|"+friends.get(i).name+"|"+friends.get(i).vipDate;
                        friendAdapter.add(friends.get(i).name);
                    }
                    settings.putString("Friend", friendString);
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "取消关注成功", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                }
                // Time-control reply: '^'-separated segments, the first skipped, each later one
                // "ctrlNo|type|repeat|begin|end". Type "1" goes to ring keys and "2" to play keys,
                // each indexed by its own counter. Example: "x^7|1|r|10|20^8|2|r|30|40" stores
                // `<id>disableRingTime0CtrlNO`=7 and `<id>disablePlayTime0CtrlNO`=8, with both
                // counts 1.
                case 3:{
                    int selectedPos = friendSpinner.getSelectedItemPosition();
                    if(selectedPos>=0 &&selectedPos<friends.size()) {
                        String curUserID=friends.get(selectedPos).id;
                        int ringCount=0,playCount=0;
                        String keyPrefix=curUserID;
                        String[] topStr=splitByChar(resMessage,'^');
                        for(int i=1;i<topStr.length;i++) {
                            String[] subStr = splitByChar(topStr[i],'|');
                            if (subStr[1].equals("1")){
                                keyPrefix = curUserID+"disableRingTime" + ringCount;
                                ringCount++;
                            }
                            else
                            if (subStr[1].equals("2")){
                                keyPrefix = curUserID+"disablePlayTime" + playCount;
                                playCount++;
                            }
                            settings.putString(keyPrefix+"CtrlNO", subStr[0]);
                            settings.putString(keyPrefix+"repeat", subStr[2]);
                            // `Long.parseLong` throws `NumberFormatException` on a non-numeric
                            // begin or end field.
                            settings.putLong(keyPrefix+"beginTime", Long.parseLong(subStr[3]));
                            settings.putLong(keyPrefix+"endTime", Long.parseLong(subStr[4]));
                        }
                        // The counts are what readers of these keys loop over, so entries left
                        // from an earlier, longer list beyond these counts are not read through
                        // them.
                        settings.putInt(curUserID+"disableRingTimeNum", ringCount);
                        settings.putInt(curUserID+"disablePlayTimeNum", playCount);
                        // The dialog is shown again for the chained guardian-phone request. Its
                        // reply comes back as `what` 4, and the handler dismisses the dialog then.
                        progressDialog.setMessage("信息获取中...");
                        progressDialog.show();
                        ApiHelper h1=new ApiHelper(getApplicationContext());
                        ApiHelper.ControlSender sender = h1.new ControlSender();
                        sender.fetchGuardianPhones(getString(R.string.website) + "/",  messageHandler,4,curUserID);

                    }else{
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "请选择要设置的孩子的用户名", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    break;
                }
                // Guardian-phone reply: after the skipped first segment, each segment is
                // "no|phone" and is stored at index i-1. Example: "x^a|b^c|d" stores
                // `guardianPhone0NO`=a, `guardianPhone0`=b, `guardianPhone1NO`=c,
                // `guardianPhone1`=d, and `guardianPhoneNum`=2.
                case 4:{
                    int selectedPos = friendSpinner.getSelectedItemPosition();
                    if(selectedPos>=0 &&selectedPos<friends.size()) {
                        String curUserID=friends.get(selectedPos).id;
                        String[] topStr=splitByChar(resMessage,'^');
                        for(int i=1;i<topStr.length;i++) {
                            String[] subStr = splitByChar(topStr[i],'|');
                            settings.putString(curUserID+"guardianPhone" + (i - 1)+"NO", subStr[0]);
                            settings.putString(curUserID+"guardianPhone" + (i - 1), subStr[1]);
                        }
                        settings.putInt(curUserID+"guardianPhoneNum", topStr.length-1);
                        // Only after the time-control and guardian data are both stored does the
                        // list screen open, receiving the child's id and name.
                        Intent intent = new Intent(MainActivity2.this, TimeCtrlListActivity.class);
                        int pos1 = friendSpinner.getSelectedItemPosition();
                        intent.putExtra("userID", friends.get(pos1).id);
                        intent.putExtra("userName", friends.get(pos1).name);
                        startActivity(intent);
                    }else{
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "请选择要设置的孩子的用户名", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    break;
                }
                // Teacher reply "flag|id|name". Flag "1" passes the teacher's id and name. Any
                // other flag passes id "0" and an empty name, which `TeacherSetActivity` receives
                // as no teacher.
                case 5:{
                    int selectedPos = friendSpinner.getSelectedItemPosition();
                    if(selectedPos>=0 &&selectedPos<friends.size()) {
                        String[] subStr = splitByChar(resMessage,'|');
                        Intent intent = new Intent(MainActivity2.this, TeacherSetActivity.class);
                        int pos1 = friendSpinner.getSelectedItemPosition();
                        intent.putExtra("userID", friends.get(pos1).id);
                        intent.putExtra("userName", friends.get(pos1).name);
                        if(subStr[0].equals("1")){
                            intent.putExtra("teacherID",subStr[1]);
                            intent.putExtra("teacherName", subStr[2]);
                        }else{
                            intent.putExtra("teacherID","0");
                            intent.putExtra("teacherName", "");
                        }
                        startActivity(intent);
                    }else{
                        Toast toast = Toast.makeText(getApplicationContext(),
                                "请选择要设置的孩子的用户名", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // 请稍等...
        progressDialog = new ProgressDialog(MainActivity2.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");
        serviceReceiver = new ServiceEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravavo.ifollow.KERNELSERVICE");
        filter.addAction("com.dravavo.ifollow.APKUPDATESERVICE");
        // On API 33 and above the flag keeps these app-internal broadcasts from being delivered by
        // other apps. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceReceiver, filter);
        }
        // Published only once the receiver is registered. `onDestroy` clears it again.
        instance=new WeakReference<MainActivity2>(this);
        TextView t=(TextView)findViewById(R.id.personMessage);
        defaultTextColors = t.getTextColors();

        // A lookup failure is swallowed, so the label then shows the prefix with an empty version.
        String versionName="";
        try{
            versionName=getAppVersionName();
        }catch (Exception e){

        }
        TextView v=(TextView) findViewById(R.id.versionView);
        v.setText("版本号 v"+versionName);
        ApiHelper h2=new ApiHelper(getApplicationContext());
        ApiHelper.SettingsStore settings2 = h2.new SettingsStore();
        String nick = settings2.getString("UserName");
        TextView m = (TextView) findViewById(R.id.username);
        m.setText(nick + "，你好："); //这是配置文件读出的数据
        friendSpinner=(Spinner) findViewById(R.id.select);
        // The adapter starts empty and is filled in step with `friends` by the parsing loop below.
        friendAdapter= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        friendAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        friendSpinner.setAdapter(friendAdapter);
        String f=settings2.getString("Friend");
        if(f.length()>2){
            String[] friendList = splitByChar(f,'#');
            for(int i=0;i<friendList.length;i++){
                String[] person =splitByChar(friendList[i],'|');
                if (person.length < 3) continue;
                FriendInfo p=new FriendInfo();
                p.id=person[0];
                p.name=person[1];
                p.vipDate=person[2];
                friends.add(p);
                friendAdapter.add(person[1]);
            }
        }
        if(friends.size()>0){
            friendSpinner.setVisibility(View.VISIBLE);
        }else {
            friendSpinner.setVisibility(View.INVISIBLE);
        }
        // The per-child buttons start disabled. The spinner's `onItemSelected` enables them once a
        // child is selected.
        Button b2 = (Button) findViewById(R.id.delButton);
        b2.setEnabled(false);
        b2 = (Button) findViewById(R.id.positionButton);
        b2.setEnabled(false);
        b2 = (Button) findViewById(R.id.timeCtrl);
        b2.setEnabled(false);

        ApiHelper h1=new ApiHelper(getApplicationContext());
        String[] s = h1.getDeviceInfo();
        // Builds HTML that `Html.fromHtml` renders with red, underline and bold. The brand (first
        // entry) may be null and gets generic wording; the version (second entry) is always
        // inserted.
        String st="<font color=\"red\">　　必须按照上面“手机设置说明”里的说明设置好本手机本应用才能正常工作！</font>";
        if(s[0]!=null){
            st=st+"（本机品牌：<u><b>"+s[0]+"</b></u>，";
        }else{
            st=st+"（";
        }
        st=st+"本机版本号：<u><b>"+s[1]+"</b></u>。为了方便设置，建议用其他手机扫一扫“手机设置说明”里的设置说明二维码，或者打开其他手机的伴随者里的“手机设置说明”，选择";
        if(s[0]==null) {
            st=st+"<u><b>本手机相应的品牌</b></u>，版本号<u><b>"+s[1]+"</b></u>，对照设置)";
        }else{

            st=st+"<u><b>"+s[0]+"</b></u>品牌，版本号<u><b>"+s[1]+"</b></u>，对照设置)";
        }
        TextView t1 = (TextView) findViewById(R.id.tisi);
        t1.setText(Html.fromHtml(st));
        friendSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Button b=(Button) findViewById(R.id.delButton);
                b.setEnabled(true);
                b=(Button) findViewById(R.id.positionButton);
                b.setEnabled(true);
                b=(Button) findViewById(R.id.timeCtrl);
                b.setEnabled(true);
                if(CheckSetActivity.isNotExpired(friends.get(arg2).vipDate)){
                    TextView t=(TextView) findViewById(R.id.personMessage);
                    t.setTextColor(defaultTextColors);
                    t=(TextView) findViewById(R.id.personMessage);
                    t.setText("此孩子VIP日期到："+friends.get(arg2).vipDate+"过期");
                }else{
                    TextView t=(TextView) findViewById(R.id.personMessage);
                    t.setTextColor(Color.RED);
                    t=(TextView) findViewById(R.id.personMessage);
                    t.setText("此孩子VIP已过期，除看位置外所有功能停止！");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        Button repasswordButton = (Button) findViewById(R.id.repassword);
        repasswordButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity2.this, PhonePwdRegisterActivity.class);
                // Extra "type" 2 tells `PhonePwdRegisterActivity` which mode to open in.
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });
        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity2.this, AddFriendActivity.class);
                // Request code 3 is the one `onActivityResult` handles to reload the list
                // afterwards.
                startActivityForResult(intent, 3);
            }
        });
        Button delButton = (Button) findViewById(R.id.delButton);
        delButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // Final so the dialog's confirm listener can use it. The child named in the dialog
                // title is read at this index now.
                final int selectedPos = friendSpinner.getSelectedItemPosition();
                if(selectedPos>=0 &&selectedPos<friends.size()) {
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        //设置取消按钮的回调
                        public void onClick(DialogInterface dialog, int whichbutton) {
                        }
                    };
                    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                        //设置确定按钮的回调
                        public void onClick(DialogInterface dialog, int whichbutton) {
                            ApiHelper h2 = new ApiHelper(getApplicationContext());
                            ApiHelper.ControlSender sender = h2.new ControlSender();
                            ApiHelper h1 = new ApiHelper(getApplicationContext());
                            ApiHelper.SettingsStore settings = h1.new SettingsStore();
                            String myID = settings.getString("ID");
                            progressDialog.setMessage("取消关注信息发送...");
                            progressDialog.show();
                            // Sends the unfollow with the child's id and the user's own "ID"
                            // setting. The reply comes back as `what` 2.
                            sender.unfollow(getApplicationContext().getString(R.string.website) + "/im/ifw_grp.asp", messageHandler, 2, friends.get(selectedPos).id,myID);
                        }
                    };
                    android.support.v7.app.AlertDialog dialog =  new android.support.v7.app.AlertDialog.Builder(MainActivity2.this)
                            .setTitle("是否取消对"+ friends.get(selectedPos).name + "关注?")
                            .setPositiveButton("取消关注", confirmListener).
                                    setNegativeButton("不取消", cancelListener)
                            .show();
                    // `getButton` only returns the button after `show()`, so the colour is set
                    // after the builder's `show` call.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.ui_defaultButtonColor));
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "请选择要取消关注孩子的用户名", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        Button timeCtrlButton = (Button) findViewById(R.id.timeCtrl);
        timeCtrlButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPos = friendSpinner.getSelectedItemPosition();
                if(selectedPos>=0 &&selectedPos<friends.size()) {
                    progressDialog.setMessage("信息获取中...");
                    progressDialog.show();
                    ApiHelper h1=new ApiHelper(getApplicationContext());
                    ApiHelper.ControlSender sender = h1.new ControlSender();
                    // Starts the chain: the reply as `what` 3 stores time controls, then requests
                    // guardian phones as `what` 4, which finally opens the list screen.
                    sender.fetchTimeCtrl(getString(R.string.website) + "/",  messageHandler,3,friends.get(selectedPos).id,true);
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "请选择要设置的孩子的用户名", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        Button vipButton = (Button) findViewById(R.id.Vip);
        vipButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity2.this, Pay.class);
                startActivity(intent);
            }
        });
        Button shareWeixinButton = (Button) findViewById(R.id.ShareWeixin);
        shareWeixinButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiHelper h=new ApiHelper(getApplicationContext());
                ApiHelper.ShareHelper sharer=h.new ShareHelper(getApplicationContext());
                // The shared text embeds the configured website address with a fixed page path.
                sharer.share("孩子安全与健康成长的伙伴-软件“伴随者”分享","孩子安全与健康成长的伙伴-软件“伴随者”分享详情点击访问后面网址"+getApplicationContext().getString(R.string.website)+"/wx.htm", 0, null);
            }
        });
        Button setHelpButton = (Button) findViewById(R.id.SetHelp);
        setHelpButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity2.this, SetHelpActivity.class);
                startActivity(intent);
            }
        });
        Button  positionButton= (Button) findViewById(R.id.positionButton);
        positionButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPos = friendSpinner.getSelectedItemPosition();
                if(selectedPos>=0 &&selectedPos<friends.size()) {
                    // An expired VIP only adds a notice dialog. The position request below is
                    // still sent, matching the expired text saying viewing position keeps working.
                    if(!CheckSetActivity.isNotExpired(friends.get(selectedPos).vipDate)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                        builder.setTitle("重要提示");
                        builder.setMessage("   此孩子VIP已经过期，在外逗留或乱走以至于可能出现危险，都不会发信息提示你；同时，孩子可以任意玩耍手机，也不会自动静音。关闭除看他的位置功能以外的所有功能。\n   点击本软件里的“VIP续费”对这孩子的用户名进行续费就能恢复全部功能。");
                        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "正在发送看位置消息...", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    ApiHelper h=new ApiHelper(getApplicationContext());
                    ApiHelper.SettingsStore settings = h.new SettingsStore();
                    String myID = settings.getString("ID");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Setting the package makes the service intent explicit, which Android
                    // requires for starting services from version 5 on. The bundle's "action"
                    // selects the `watchPos` request in `KernelService2`.
                    intent.setPackage("com.dravavo.ifollow");
                    intent.setAction("com.dravavo.ifollow.KernelService2");
                    bundle.putString("action", "watchPos");
                    bundle.putString("ID", friends.get(selectedPos).id);
                    bundle.putString("myID", myID);
                    intent.putExtras(bundle);
                    startServiceCompat(getApplicationContext(), intent);
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "请选择要查看位置的孩子的用户名", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        Button  checkSetButton= (Button) findViewById(R.id.CheckSet);
        checkSetButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fromNotification false marks a manual open, unlike the automatic opens in
                // showPendingScreen and the receiver.
                CheckSetActivity.fromNotification=false;
                // Initialised with the application context before the screen starts, so the state
                // it prepares is ready when the activity reads it.
                CheckSetActivity.init(getApplicationContext(),false);
                Intent intent = new Intent(MainActivity2.this, CheckSetActivity.class);
                startActivity(intent);
            }
        });
        Button  checkVersionButton= (Button) findViewById(R.id.CheckVersion);
        checkVersionButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual check ("isAuto" false) with the version-file and APK URLs. The result
                // comes back as the APKUPDATESERVICE broadcast handled by the receiver.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.setPackage("com.dravavo.ifollow");
                intent.setAction("com.dravavo.ifollow.ApkUpdateService");
                bundle.putString("action", "start");
                bundle.putBoolean("isAuto",false);
                bundle.putString("versionUrl", getString(R.string.website) + "/ifollow_update/version.txt");
                bundle.putString("appUrl", getString(R.string.website) + "/ifollow_update/ifollow.apk");
                intent.putExtras(bundle);
                startService(intent);
            }
        });
        Button  teacherButton= (Button) findViewById(R.id.Teacher);
        teacherButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPos = friendSpinner.getSelectedItemPosition();
                if(selectedPos>=0 &&selectedPos<friends.size()) {
                    progressDialog.setMessage("信息获取中...");
                    progressDialog.show();
                    ApiHelper h1 = new ApiHelper(getApplicationContext());
                    ApiHelper.ControlSender sender = h1.new ControlSender();
                    // The reply comes back as `what` 5 and opens `TeacherSetActivity` with the
                    // parsed teacher, if any.
                    sender.fetchTeacher(getString(R.string.website) + "/",  messageHandler, 5, friends.get(selectedPos).id);
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "请选择要设置的孩子的用户名", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        ApiHelper h3 = new ApiHelper(getApplicationContext());
        ApiHelper.SettingsStore settings3 = h3.new SettingsStore();
        // Until "nofirstlogin" reads "yes", this screen hands over to `MustCheckActivity` and
        // finishes. It does so after the receiver is registered, so `onDestroy` can still
        // unregister it.
        String nofirstlogin=settings3.getString("nofirstlogin");
        if(!nofirstlogin.equals("yes")) {
            Intent intent = new Intent(MainActivity2.this, MustCheckActivity.class);
            startActivity(intent);
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // Cleared before the receiver is removed, so code holding the weak reference stops seeing
        // this activity.
        instance=null;
        unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Set before `showPendingScreen`, so the receiver and this path agree that the screen is
        // in front. Pending work is checked here because the receiver skips screens while the
        // activity is paused or starting up.
        isResumed = true;
        if (!isStartingUp)
            showPendingScreen();
    }


    /**
     * Registered without a handler, so `onReceive` runs on the main thread and may update views
     * and start activities. It dispatches first on the action and then, for service events, on the
     * "Type" extra.
     */
    private class ServiceEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent mainIntent = new Intent();
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (action.equals("com.dravavo.ifollow.APKUPDATESERVICE")) {
                // A missing "hasNewVersion" extra counts as no new version and shows the
                // already-latest dialog.
                if (!intent.getBooleanExtra("hasNewVersion", false)) {
                    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity2.this).
                            setTitle("检测新版本").
                            setMessage("目前已经是最新版本").
                            setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                //设置取消按钮的回调
                                public void onClick(DialogInterface dialog, int whichbutton) {
                                }
                            }).
                            show();
                    // `BUTTON1` is the old constant for the positive button. The cast to
                    // `LinearLayout.LayoutParams` relies on the dialog laying its buttons out in a
                    // `LinearLayout`.
                    Button positiveButton=dialog.getButton(android.app.AlertDialog.BUTTON1);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                    params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.width=LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.gravity= Gravity.CENTER;
                    params.setMargins(40,20,40,20);
                    positiveButton.setLayoutParams(params);
                    positiveButton.setBackground(MainActivity2.this.getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    positiveButton.setTextColor(MainActivity2.this.getResources().getColor(R.color.ui_white));
                }else {
                    String curPMsg;
                    WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
                    // Wi-Fi counts as connected only with a non-empty BSSID and SSID and an
                    // address other than 0.0.0.0. Otherwise the prompt warns that the download
                    // will use mobile data.
                    if (wifiinfo != null && wifiinfo.getBSSID() != null && wifiinfo.getSSID() != null && wifiinfo.getBSSID().length() > 1 && wifiinfo.getSSID().length() > 0) {
                        int ipAddress = wifiinfo.getIpAddress();
                        // `getIpAddress` packs the lowest byte first, so bytes are read from the
                        // low end. Example: 0x0101A8C0 gives 192.168.1.1.
                        String ip = (ipAddress & 0xFF) + "." +
                                ((ipAddress >> 8) & 0xFF) + "." +
                                ((ipAddress >> 16) & 0xFF) + "." +
                                (ipAddress >> 24 & 0xFF);
                        if (!ip.equals("0.0.0.0")) {
                            curPMsg = "有新版本，现在是否下载安装新版本？";
                        } else {
                            curPMsg = "有新版本，你现在未连接到wifi，如下载将消耗较多流量，现在是否下载安装新版本？";
                        }
                    } else {
                        curPMsg = "有新版本，你现在未连接到wifi，如下载将消耗较多流量，现在是否下载安装新版本？";
                    }
                    new AlertDialog.Builder(MainActivity2.this)
                            .setTitle("检测新版本")
                            .setMessage(curPMsg)
                            .setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    intent.setPackage("com.dravavo.ifollow");
                                    intent.setAction("com.dravavo.ifollow.ApkUpdateService");
                                    // The "download" action reuses the same APK URL as the manual
                                    // check and runs as a manual, not automatic, update.
                                    bundle.putString("action", "download");
                                    bundle.putString("appUrl", getApplicationContext().getString(R.string.website) + "/ifollow_update/ifollow.apk");
                                    bundle.putBoolean("isAuto", false);
                                    intent.putExtras(bundle);
                                    startService(intent);
                                }
                            })
                            .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            } else if (action.equals("com.dravavo.ifollow.KERNELSERVICE")) {
                    // The list is rebuilt from settings like `onCreate`, but the old selection is
                    // restored by position, not by id, and only if that position still exists.
                    if(intent.getStringExtra("Type").equals("FriendUpdate")){
                    ApiHelper h2 = new ApiHelper(getApplicationContext());
                    ApiHelper.SettingsStore settings2 = h2.new SettingsStore();
                    settings2.getString("UserName");
                    int curPos= friendSpinner.getSelectedItemPosition();
                    friends.clear();
                    friendAdapter.clear();
                    String f=settings2.getString("Friend");
                    if(f.length()>2){
                        String[] friendList = f.split("#");
                        for(int i=0;i<friendList.length;i++){
                            String[] person = friendList[i].split("\\|");
                            FriendInfo p=new FriendInfo();
                            p.id=new String(person[0]);
                            p.name=new String(person[1]);
                            p.vipDate=new String(person[2]);
                            friends.add(p);
                            friendAdapter.add(p.name);
                        }
                    }
                    if(friends.size()>0){
                        friendSpinner.setVisibility(View.VISIBLE);
                    }else {
                        friendSpinner.setVisibility(View.INVISIBLE);
                    }
                    if(curPos>=0&&curPos<friends.size())friendSpinner.setSelection(curPos);
                }else
                        if(intent.getStringExtra("Type").equals("WarnMessage")){
                            // Skipped while paused or starting up. The queued warnings are then
                            // shown by `showPendingScreen` on the next `onResume`.
                            if(isResumed&&!isStartingUp){
                                Intent warnIntent = new Intent(getApplicationContext(), WarnActivity.class);
                                warnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(warnIntent);
                            }
                        }else
                        if(intent.getStringExtra("Type").equals("checkSetMessage")){
                            if(isResumed&&!isStartingUp){
                                // Marks the open as automatic, the same as the check-set branch of
                                // `showPendingScreen`.
                                CheckSetActivity.fromNotification=true;
                                Intent checkSetIntent = new Intent(getApplicationContext(), CheckSetActivity.class);
                                checkSetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(checkSetIntent);
                            }
                        }
            }
        }
    }
}
