/*
 * Gates first use on a settings check: it shows instruction text built as HTML from the device
 * brand and version that ApiHelper reports, plus buttons that open the setup help and start
 * CheckSetActivity for a result. When that result comes back, onActivityResult stores
 * "nofirstlogin" as "yes" and opens MainActivity2 for parent users or MainActivity otherwise.
 * Below Lollipop any result is accepted; from Lollipop on only result code 1 passes, and any other
 * code shows a dialog and keeps the user on this screen.
 */
package com.dravavo.ifollow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MustCheckActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Below API 21 the check outcome is not examined, so any result lets the user through.
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP) {
            ApiHelper.SettingsStore settingsStore = new ApiHelper(getApplicationContext()).new SettingsStore();
            settingsStore.putString("nofirstlogin", "yes");
            //取配置信息
            String ParentUser = settingsStore.getString("isParentUser");
            // Parent users ("Y") go to MainActivity2, all others to MainActivity; the stored value
            // must be non-null, because equals is called on it.
            if (ParentUser.equals("Y"))
                startActivity(new Intent(MustCheckActivity.this, MainActivity2.class));
            else
                startActivity(new Intent(MustCheckActivity.this, MainActivity.class));
            // finish removes this screen from the back stack, and return skips the result-code
            // branch below.
            finish();
            return;
        }
        // Result code 1 means the check passed.
        if (resultCode == 1) {
            ApiHelper.SettingsStore settingsStore = new ApiHelper(getApplicationContext()).new SettingsStore();
            settingsStore.putString("nofirstlogin", "yes");
            //取配置信息
            String ParentUser = settingsStore.getString("isParentUser");
            if (ParentUser.equals("Y"))
                startActivity(new Intent(MustCheckActivity.this, MainActivity2.class));
            else
                startActivity(new Intent(MustCheckActivity.this, MainActivity.class));
            finish();
        }
        else{
            // The button's listener is empty, so a press only closes the dialog and the user stays
            // here to fix settings and check again.
            AlertDialog alertDialog = new AlertDialog.Builder(MustCheckActivity.this)
                    .setTitle("初步设置检测未通过")
                    .setMessage("对照设置说明，设置好后再检测。初步检测通过后才能开始使用。")
                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    }).show();
            // getButton returns the button only once show() has run, which is why the styling
            // comes after the builder chain.
            Button btnPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnPos.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity= Gravity.CENTER;
            layoutParams.setMargins(40,20,40,20);
            btnPos.setLayoutParams(layoutParams);
            btnPos.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
            btnPos.setTextColor(getResources().getColor(R.color.ui_white));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_must_check);
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
        // Index 0 holds the brand and may be null; index 1 holds the version and is used
        // unchecked.
        String PhoneType[] = apiHelper.getDeviceInfo();
        String html;
        // With a known brand the text names it; with a null brand the sentence goes straight on to
        // the version.
        if(PhoneType[0] != null)
            html = "　　家长和孩子的手机都必须按照“手机设置说明”里的说明设置，允许本应用需要的所有权限。我们承诺这些权限仅用于应用功能的实现，绝不用于收集用户隐私等非法目的，若有违反将承担其法律责任。（本机品牌：<u><b>"+PhoneType[0]+"</b></u>，";
        else
            html = "　　家长和孩子的手机都必须按照“手机设置说明”里的说明设置，允许本应用需要的所有权限。我们承诺这些权限仅用于应用功能的实现，绝不用于收集用户隐私等非法目的，若有违反将承担其法律责任。（";
        html += "本机版本号：<u><b>"+PhoneType[1]+"</b></u>。为了方便设置，建议用其他手机扫一扫“手机设置说明”里的设置说明二维码，或者打开其他手机的伴随者里的“手机设置说明”，选择";
        // Without a brand, the text tells the user to pick the matching brand themselves.
        if(PhoneType[0] == null)
            html += "<u><b>本手机相应的品牌</b></u>，版本号<u><b>"+PhoneType[1]+"</b></u>，对照设置)";
        else
            html += "<u><b>"+PhoneType[0]+"</b></u>品牌，版本号<u><b>"+PhoneType[1]+"</b></u>，对照设置)";
        html += "<br>　　按照说明设置完成后，点击下面的检测手机设置，初步检测手机设置是否正确。";
        TextView textView = findViewById(R.id.tisi);
        // fromHtml renders the underline, bold and line-break tags built above.
        textView.setText(Html.fromHtml(html));

        Button btnHelp = findViewById(R.id.SetHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MustCheckActivity.this, SetHelpActivity.class);
                startActivity(intent);
            }
        });

        Button btnCheck = findViewById(R.id.CheckSet);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiHelper apiHelper = new ApiHelper(getApplicationContext());
                ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
                //取配置信息
                CheckSetActivity.fromNotification = false;
                String ParentUser = settingsStore.getString("isParentUser");
                // The boolean passed to init is true for non-parent users and false for parent
                // users.
                if (ParentUser.equals("Y"))
                    CheckSetActivity.init(getApplicationContext(), false);
                else
                    CheckSetActivity.init(getApplicationContext(), true);
                Intent intent = new Intent(MustCheckActivity.this, CheckSetActivity.class);
                // The outcome returns through onActivityResult above; request code 0 is not
                // checked there.
                startActivityForResult(intent, 0);
            }
        });
    }
}
