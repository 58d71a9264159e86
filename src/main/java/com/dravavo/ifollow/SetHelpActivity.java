/*
 * Shows the phone-settings help in a WebView. A local copy of the page is used when it exists, and
 * the server's page otherwise. EnterSetHelp is kept at Y for as long as the screen lives.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * 手机设置说明：显示KernelService2下载解压到files目录的sethelp/index.htm，还没有下载时显示服务器上的同一页面。
 * 打开时EnterSetHelp记为Y，离开时记为N，这样中途切到系统设置再回到应用时仍回到说明。
 */
public class SetHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_help);
        setTitle("手机设置说明");
        new ApiHelper(getApplicationContext()).new SettingsStore().putString("EnterSetHelp", "Y");
        WebView webView = findViewById(R.id.webView);
        // With a WebViewClient set, links in the help open inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        File page = new File(getFilesDir(), "sethelp/index.htm");
        if (page.exists())
            webView.loadUrl("file://" + page.getAbsolutePath());
        else
            webView.loadUrl(getString(R.string.website) + "/ifollow_update/sethelp/index.htm");
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the screen is rebuilt after rotation, so EnterSetHelp stays Y
        // then.
        if (isFinishing())
            new ApiHelper(getApplicationContext()).new SettingsStore().putString("EnterSetHelp", "N");
        super.onDestroy();
    }
}
