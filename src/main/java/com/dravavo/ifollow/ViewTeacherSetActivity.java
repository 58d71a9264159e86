/*
 * Shows, read-only, the control settings passed as text in the "Data" extra. The string holds
 * records separated by '^'. A first record of "0" means there are no settings. Otherwise each
 * later record is split on '|', and records of type 1 and type 2 are listed in two sections, each
 * line giving the flagged weekdays and a start-end time. The OK button only closes the activity.
 */
package com.dravavo.ifollow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ViewTeacherSetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_teacher_set);
        setTitle("老师设置的控制");
        Button ok = (Button)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取老师设置的禁玩数据
        Intent intent = getIntent();
        String data = intent.getStringExtra("Data");
        // For "1^x|1|0111110|480|720", records[0] is "1" and records[1] is one entry of type 1; a
        // null "Data" extra would throw here.
        String records[] = data.split("\\^");
        if(records[0].equals("0"))
        {
            TextView textView = findViewById(R.id.setView);
            textView.setText("任何时间都不静音。\n任何时间都允许玩耍。");
            return;
        }

        String s = new String();
        String ringTime = new String();
        for(int i = 1; i < records.length; i++)
        {
            String info[] = records[i].split("\\|");
            // Field 1 picks the section, field 2 holds seven day flags (index 0 Sunday, 1 to 6
            // Monday to Saturday) and fields 3 and 4 are minutes. Each record needs all five
            // fields, or indexing throws.
            if(info[1].equals("1"))//静音
            {
                char repeat[] = info[2].toCharArray();
                int beginTime = Integer.parseInt(info[3]);
                int endTime = Integer.parseInt(info[4]);
                if(repeat[1] == '1') ringTime += "周一 ";
                if(repeat[2] == '1') ringTime += "周二 ";
                if(repeat[3] == '1') ringTime += "周三 ";
                if(repeat[4] == '1') ringTime += "周四 ";
                if(repeat[5] == '1') ringTime += "周五 ";
                if(repeat[6] == '1') ringTime += "周六 ";
                // Sunday is checked last, so it is listed after Saturday.
                if(repeat[0] == '1') ringTime += "周日 ";

                // Minutes become hour:minute without zero padding, so 480 and 725 give "8:0-12:5".
                ringTime += beginTime/60 + ":" + beginTime%60 + "-" + endTime/60 + ":" + endTime%60 + "\n";
            }
        }
        if(ringTime.isEmpty()) s += "任何时间都不静音。\n";
        else s += "下面时间范围内静音：\n"+ringTime+"\n";
        // The same buffer is reset and reused for a second pass over the records that collects the
        // type 2 entries.
        ringTime = new String();
        for(int i = 1; i < records.length; i++)
        {
            String info[] = records[i].split("\\|");
            if(info[1].equals("2"))//禁玩
            {
                char repeat[] = info[2].toCharArray();
                int beginTime = Integer.parseInt(info[3]);
                int endTime = Integer.parseInt(info[4]);
                if(repeat[1] == '1') ringTime += "周一 ";
                if(repeat[2] == '1') ringTime += "周二 ";
                if(repeat[3] == '1') ringTime += "周三 ";
                if(repeat[4] == '1') ringTime += "周四 ";
                if(repeat[5] == '1') ringTime += "周五 ";
                if(repeat[6] == '1') ringTime += "周六 ";
                if(repeat[0] == '1') ringTime += "周日 ";

                ringTime += beginTime/60 + ":" + beginTime%60 + "-" + endTime/60 + ":" + endTime%60 + "\n";
            }
        }
        if(ringTime.isEmpty()) s += "任何时间都不禁止玩耍。\n";
        else s += "下面时间范围内禁止玩耍：\n"+ringTime+"\n";
        TextView textView = findViewById(R.id.setView);
        textView.setText(s);
    }
}
