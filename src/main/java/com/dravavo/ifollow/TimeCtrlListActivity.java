/*
 * Edits three lists kept for one user ID: disableRingTime and disablePlayTime time ranges and
 * guardianPhone entries, with a radio group to switch between them. loadList fills the adapter
 * from SettingsStore keys built from userId and the current type. Item clicks and the add button
 * open an edit activity with the item position as request code, and onActivityResult writes the
 * result back and marks the adapter as changed. saveList runs before each type switch, on back and
 * in onDestroy. It writes the list to the store and sends the whole list to the background
 * service, but only when something changed.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TimeCtrlListActivity extends Activity {
    private ListView listView;
    private TimeCtrlAdapter adapter;
    private Context context;
    private String userId;
    private String ctrlType;
    private ProgressDialog progressDialog;

    //从存储的配置中加载时间段信息到列表中
    private void loadList()
    {
        // Every stored key starts with userId followed by the type name; for userId "u1" and type
        // disablePlayTime the count is under "u1disablePlayTimeNum" and item 0's start under
        // "u1disablePlayTime0beginTime".
        String key = userId+ctrlType;

        adapter.items.clear();
        adapter.dataChanged = false;//通过修改adapter数据中的标志来减少不必要的列表数据写入动作
        adapter.userId = new String(userId);
        adapter.curType = new String(ctrlType);
        ApiHelper.SettingsStore settingsStore = new ApiHelper(getApplicationContext()).new SettingsStore();
        long num = settingsStore.getLong(key+"Num");
        // Item ids are the load time plus the index, so items loaded at time 1000 get ids 1000,
        // 1001, 1002, all distinct within one load.
        long id = System.currentTimeMillis();
        // The loop runs num times, so a stored count of 0 leaves the list empty.
        for(int i = 0; i < num; i++)
        {
            TimeCtrlAdapter.TimeCtrl timeCtrl = new TimeCtrlAdapter(this).new TimeCtrl();
            // Phone entries keep the number under key+i and its NO under key+i+"NO"; time entries
            // use the CtrlNO, repeat, beginTime and endTime suffixes, matching what saveList
            // writes.
            if(ctrlType.equals("guardianPhone")) {
                timeCtrl.ctrlNo = settingsStore.getString(key + i+"NO");
                timeCtrl.guardianPhone = settingsStore.getString(key+i);
            }
            else{
                timeCtrl.ctrlNo = settingsStore.getString(key + i+"CtrlNO");
                // The day flags are stored as a string and turned back into a char array here.
                timeCtrl.repeatDays = settingsStore.getString(key+i+"repeat").toCharArray();
                timeCtrl.beginTime = settingsStore.getLong(key+i+"beginTime");
                timeCtrl.endTime = settingsStore.getLong(key+i+"endTime");
            }

            timeCtrl.id = id + i;
            adapter.items.add(timeCtrl);
        }

        adapter.notifyDataSetChanged();
    }
    //将修改后的配置存储到配置中，并准备发送给后台服务的数据
    private void saveList()
    {
        if(!adapter.dataChanged) return;//如果列表没有变更则返回
        //将列表保存到配置
        String key = userId + ctrlType;
        ApiHelper.SettingsStore settingsStore = new ApiHelper(getApplicationContext()).new SettingsStore();
        long num = adapter.items.size();
        // The count is overwritten with the current size; entries beyond it from an earlier,
        // longer list stay in the store but loadList no longer reads them.
        settingsStore.putLong(key+"Num",num);
        //控制类型设定
        int ctrlTypeCode = 1;
        // Maps the type name to the code sent to the service: 1 for disableRingTime or any other
        // name, 2 for disablePlayTime, 3 for guardianPhone.
        if(this.ctrlType.equals("disableRingTime")) ctrlTypeCode = 1;
        if(this.ctrlType.equals("disablePlayTime")) ctrlTypeCode = 2;
        if(this.ctrlType.equals("guardianPhone"))   ctrlTypeCode = 3;
        //创建发送时所需要的时间、重复、监护人电话等信息的存储空间
        long beginTime[] = null;
        long endTime[] = null;
        String[] repeat = null;
        String guardianPhone[] = null;
        // With an empty list the arrays stay null and go into the bundle as null, while num is
        // sent as 0.
        if(num > 0) {
            beginTime = new long[(int)num];
            endTime = new long[(int)num];
            repeat = new String[(int)num];
            guardianPhone = new String[(int)num];
        }
        //列表保存设置和发送数据提取并保存
        if(ctrlTypeCode == 3) {
            for (int i = 0; i < num; i++) {
                TimeCtrlAdapter.TimeCtrl c = adapter.items.get(i);
                settingsStore.putString(key + i + "NO", c.ctrlNo);
                settingsStore.putString(key + i, c.guardianPhone);
                // new String needs a non-null phone number here, or it throws.
                guardianPhone[i] = new String(c.guardianPhone);
            }
        }
        else {
            //将列表内的设置和发送前的数据准备进行存储和提取
            for (int i = 0; i < num; i++) {
                TimeCtrlAdapter.TimeCtrl c = adapter.items.get(i);
                settingsStore.putString(key + i+"CtrlNO", c.ctrlNo);
                settingsStore.putString(key + i + "repeat", String.copyValueOf(c.repeatDays));
                settingsStore.putLong(key + i + "beginTime", c.beginTime);
                settingsStore.putLong(key + i + "endTime", c.endTime);

                // The three arrays are parallel to the list, so element i of each describes item
                // i.
                repeat[i] = String.copyValueOf(c.repeatDays);
                beginTime[i] = c.beginTime;
                endTime[i] = c.endTime;
            }
        }
        //准备发送给后台服务的数据
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The service is addressed by action plus this package and receives the user ID, the type
        // code, num and either the phone array or the three time arrays.
        intent.setPackage("com.dravavo.ifollow");
        intent.setAction("com.dravavo.ifollow.KernelService2");
        bundle.putString("action","sendCtrl");
        bundle.putString("ID",userId);
        bundle.putInt("ctrlType",ctrlTypeCode);
        if(ctrlTypeCode == 3)
        {
            bundle.putStringArray("guardianPhone",guardianPhone);
        }
        else {
            bundle.putStringArray("repeat", repeat);
            bundle.putLongArray("begin_time", beginTime);
            bundle.putLongArray("end_time", endTime);
        }
        bundle.putInt("num", (int) num);
        intent.putExtras(bundle);
        startService(intent);
        // Clearing the flag after sending means a later saveList with no edits in between returns
        // at once, so the same list is not sent twice.
        adapter.dataChanged = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //编辑完成，存储编辑结果
        if(resultCode == 1)//OK项被点击
        {
            // The request code is the position given to startActivityForResult. A click passes the
            // item's position and the add button passes the current size; with 3 items, add sends
            // 3, the test 3 < 3 fails and a new item is appended at index 3.
            TimeCtrlAdapter.TimeCtrl c = null;
            if(requestCode < adapter.items.size()) {
                c = adapter.items.get(requestCode);//编辑后的项，查找到原有项
            }
            else {
                //请求码超出列表范围，表示需要在列表中新增项
                c = new TimeCtrlAdapter(context).new TimeCtrl();
                // Gives the new item an id of the current time plus the list size, in the same
                // style as the ids from loadList.
                c.id = System.currentTimeMillis() + adapter.items.size();
                adapter.items.add(c);
            }
            // Extras are read under the same names the click and add handlers sent, so each edit
            // activity must return them under those names.
            if(ctrlType.equals("guardianPhone")) {
                c.guardianPhone = data.getStringExtra("guardianPhone");
                c.ctrlNo = data.getStringExtra("NO");
            }
            else {
                c.repeatDays = data.getCharArrayExtra("repeat");
                c.beginTime = data.getLongExtra("beginTime", 0);
                c.endTime = data.getLongExtra("endTime", 0);
                c.ctrlNo = data.getStringExtra("CtrlNO");
            }
            //保存数据
            adapter.dataChanged = true;//打存数据更新的标志
            adapter.notifyDataSetChanged();//列表数据源刷新
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_ctrl_list);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");
        //创建列表的适配器
        adapter = new TimeCtrlAdapter(this);
        // The adapter gets the dialog and a fresh item list before loadList runs, since loadList
        // clears and fills adapter.items.
        adapter.progressDialog = progressDialog;
        adapter.items = new ArrayList<TimeCtrlAdapter.TimeCtrl>();
        listView = (ListView) this.findViewById(R.id.mList);
        // Used later by the listeners to build intents and by onActivityResult to create new
        // items.
        context = this;
        //从Intent中获取的用户ID和管理类型
        Intent intent = getIntent();
        userId = intent.getStringExtra("userID");
        //修改当前Activity的标题
        TextView myTitle = (TextView)findViewById(R.id.mytitle);
        myTitle.setText("静音禁玩设置("+intent.getStringExtra("userName")+")");
        //为列表设置适配器，并设定默认的列表类型
        listView.setAdapter(adapter);
        // The list starts on disableRingTime; the radio group listener below changes the type only
        // on later checks.
        ctrlType = "disableRingTime";
        loadList();
        //为列表子项添加点击事件，当点击后弹出窗口进行修改
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View view,int position,long id)
            {
                TimeCtrlAdapter.TimeCtrl c = adapter.items.get(position);
                Intent intent = new Intent();
                if(ctrlType.equals("guardianPhone")) {
                    intent.putExtra("userID", userId);
                    intent.putExtra("NO", c.ctrlNo);
                    intent.putExtra("guardianPhone", c.guardianPhone);
                    intent.setClass(context, ModifyPhoneActivity.class);
                }
                else {
                    intent.putExtra("userID", userId);
                    intent.putExtra("curType", ctrlType);
                    intent.putExtra("CtrlNO", c.ctrlNo);
                    intent.putExtra("repeat", c.repeatDays);
                    intent.putExtra("beginTime", c.beginTime);
                    intent.putExtra("endTime", c.endTime);
                    intent.setClass(context, ModifyTimeCtrlActivity.class);
                }
                // The position becomes the request code so onActivityResult can tell which item
                // was edited.
                TimeCtrlListActivity.this.startActivityForResult(intent,position);
            }
        });
        //显示警告提示信息
        Toast toast = Toast.makeText(getApplicationContext(),"设置静音时段后，孩子自己手机上设置的静音将失效，是否静音将按照设置的时间段自动控制！",Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        new ApiHelper(null).showToast(toast,5000);
        //为导航栏添加选定项修改事件，当选定后设置显示的类型，并重新加载列表进行显示
        ((RadioGroup) findViewById(R.id.navButton)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The list is saved under the old type before ctrlType changes; an unknown id
                // returns after saving and leaves the type and list as they were.
                saveList();
                switch(checkedId)
                {
                    case R.id.ringCtrl : ctrlType = "disableRingTime"; break;
                    case R.id.playCtrl : ctrlType = "disablePlayTime"; break;
                    case R.id.guardinPhone : ctrlType = "guardianPhone"; break;
                    default: return;
                }
                loadList();
            }
        });
        //添加按钮的点击事件
        ((Button)findViewById(R.id.addButton)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if(ctrlType.equals("guardianPhone")) {
                    intent.putExtra("userID", userId);
                    intent.putExtra("NO", "0");
                    intent.putExtra("guardianPhone", "");
                    intent.setClass(context, ModifyPhoneActivity.class);
                }
                else {
                    intent.putExtra("userID", userId);
                    intent.putExtra("curType", ctrlType);
                    intent.putExtra("CtrlNO", "0");
                    // A new time entry starts with seven '0' day flags and begin and end of -1; a
                    // new phone entry starts with NO "0" and an empty number.
                    intent.putExtra("repeat", new char[]{'0', '0', '0', '0', '0', '0', '0'});
                    intent.putExtra("beginTime", -1);
                    intent.putExtra("endTime", -1);
                    intent.setClass(context, ModifyTimeCtrlActivity.class);
                }
                // The current size as request code marks the result as a new item; with 2 items
                // the code is 2, which onActivityResult appends at index 2.
                TimeCtrlListActivity.this.startActivityForResult(intent,adapter.items.size());
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveList();
                finish();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Covers exits other than the back button; after a back-button save the flag is already
        // false, so this call returns at once.
        saveList();
        super.onDestroy();
    }
}
