/*
 * Entry screen that either forwards to SetHelpActivity or shows a text asset: xieyi.txt with
 * accept and noaccept buttons until "nofirstuse" is stored as "yes", otherwise help.txt with a
 * begin button. Accepting stores that flag and switches to the help text. Begin sends a user whose
 * stored name is 2 characters or fewer to PhonePwdLoginActivity. Other users pass a
 * three-permission check, which uses request code 1 for the runtime prompt and 1000 for the
 * settings screen. Then startServicesAndOpen starts a kernel service and WatchService, asks each
 * to bind the other, and opens MainActivity or MainActivity2.
 */
package com.dravavo.ifollow;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends AppCompatActivity {
    public AssetManager assetManager;
    DevicePolicyManager devicePolicyManager = null;
    ComponentName adminComponent = null;

    /**
     * On Android 8.0 and later, a service that is not yet running is started with
     * startForegroundService. That call is allowed from the background, but the service must then
     * promote itself to the foreground. If the static running flag is already true, startService
     * just delivers the new intent. isParent chooses which flag is checked:
     * KernelService2.serviceRunning when true, KernelService.isRunning when false. Older versions
     * always use startService.
     */
    public void startServiceCompat(Intent intent, boolean isParent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            boolean isRun; // 服务仍然在运行
            if (isParent)
                isRun = KernelService2.serviceRunning;
            else
                isRun = KernelService.isRunning;
            if (isRun)
                startService(intent);
            else
                startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Below Android 6.0 permissions are granted at install, so this returns true. From 6.0 on it
     * returns true only when fine location, coarse location and phone state are all granted.
     */
    public boolean hasRequiredPermissions() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            // The dialog is asynchronous: this method has already returned false by the time the
            // user taps, and the grant result arrives later in onRequestPermissionsResult with
            // request code 1.
            if (!success) {
                android.app.AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("权限设置")
                        .setMessage("　　应用需要获得“使用电话”和“读取位置”的权限，否则不能正常运行！\n" +
                                "　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！")
                        .setPositiveButton("去把权限设置为允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
                            }
                        }).show();
                // getButton only returns the button after show(), so this styling has to follow
                // show(). The cast requires the button's parent to use LinearLayout parameters.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                // Margins are in raw pixels, not dp, so their visual size varies with screen
                // density.
                layoutParams.setMargins(40, 20, 40, 20);
                button.setLayoutParams(layoutParams);
                button.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                button.setTextColor(getResources().getColor(R.color.ui_white));
            } // end of request
        } // end of version

        return success;
    }

    /**
     * One Intent object is reused for four service starts, so its action and extras are reassigned
     * between calls. putExtras merges mBundle's current contents, so by the last call the "action"
     * extra is overwritten and "isParent" is added.
     */
    public void startServicesAndOpen() {
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
        ApiHelper.SettingsStore prefStore = apiHelper.new SettingsStore();
        Intent serviceIntent = new Intent();
        Bundle mBundle = new Bundle();

        // Naming the package turns the action-only intent into one that resolves inside this app;
        // startService rejects implicit intents on Android 5.0 and later.
        serviceIntent.setPackage("com.dravavo.ifollow");
        // True for a non-parent user, so !isChild is the isParent flag passed below.
        boolean isChild;
        // Only the exact stored value "Y" selects the parent path with KernelService2; any other
        // value selects KernelService.
        String userType = prefStore.getString("isParentUser");
        if (userType.equals("Y")) {
            serviceIntent.setAction("com.dravavo.ifollow.KernelService2");
            isChild = false;
        } else {
            serviceIntent.setAction("com.dravavo.ifollow.KernelService");
            isChild = true;
        }
        startServiceCompat(serviceIntent, !isChild);
        // The first WatchService start carries no extras, because the bundle is only attached at
        // 168.
        serviceIntent.setAction("com.dravavo.ifollow.WatchService");
        startService(serviceIntent);

        // The kernel action must be restored because 160 replaced it with WatchService.
        if (isChild)
            serviceIntent.setAction("com.dravavo.ifollow.KernelService");
        else
            serviceIntent.setAction("com.dravavo.ifollow.KernelService2");
        mBundle.putString("action", "bindWatchService");
        serviceIntent.putExtras(mBundle);
        // The kernel service is asked to bind only after WatchService has been started at 161.
        startServiceCompat(serviceIntent, !isChild);

        serviceIntent.setAction("com.dravavo.ifollow.WatchService");
        mBundle.putString("action", "bindKernelService");
        mBundle.putBoolean("isParent", !isChild);
        serviceIntent.putExtras(mBundle);
        startService(serviceIntent);

        Intent intent = new Intent();
        String userName = prefStore.getString("UserName");
        // A stored user name of 3 or more characters counts as logged in: "abc" opens a main
        // screen, while "ab" starts the services but leaves this activity open.
        if (userName.length() > 2) {
            if (prefStore.getString("isParentUser").equals("Y"))
                intent.setClass(getBaseContext(), MainActivity2.class);
            else
                intent.setClass(getBaseContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Request code 1000 comes from the app-details settings screen opened at 308. The result code
     * is not checked; permissions are re-read instead. If they are still missing, the request
     * dialog appears again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (hasRequiredPermissions()) {
                startServicesAndOpen();
                // Runs even when startServicesAndOpen did not open a main screen, so a short user
                // name closes the app here.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        assetManager = getAssets();
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
        ApiHelper.SettingsStore prefStore = apiHelper.new SettingsStore();
        // When "EnterSetHelp" is "Y", SetHelpActivity is opened instead.
        String setHelp = prefStore.getString("EnterSetHelp");
        if (setHelp.equals("Y")) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), SetHelpActivity.class);
            startActivity(intent);
            // finish() does not return from onCreate, so the text loading and button wiring below
            // still run before the activity closes.
            finish();
        }

        // An IOException while opening or reading the asset leaves the help view and button
        // visibility as they were at that point.
        try {
            InputStream is;
            String noFirstUse = prefStore.getString("nofirstuse");
            // Any stored value other than exactly "yes", including a first launch, shows xieyi.txt
            // and hides begin. After acceptance, help.txt is shown and the accept and noaccept
            // buttons are hidden.
            if (!noFirstUse.equals("yes")) {
                is = assetManager.open("xieyi.txt");
                ((Button) findViewById(R.id.begin)).setVisibility(View.INVISIBLE);
            } else {
                is = assetManager.open("help.txt");
                ((Button) findViewById(R.id.accept)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.noaccept)).setVisibility(View.INVISIBLE);
                setTitle("使用须知");
            }
            // The buffer is sized from available() and filled by a single read, so the whole file
            // is expected to arrive in that one call.
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            is.close();
            // The bytes are decoded as GB2312, so the asset files must be saved in that encoding
            // or the text appears garbled.
            String gb2312str = new String(buffer, "GB2312");
            TextView helpView = findViewById(R.id.helpView);
            helpView.setText(gb2312str);
        } catch (IOException e) {
        }

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ApiHelper apiHelper = new ApiHelper(getApplicationContext());
                    ApiHelper.SettingsStore prefStore = apiHelper.new SettingsStore();
                    // The flag is stored before the text is swapped, so the next launch goes
                    // straight to help.txt with the begin button.
                    prefStore.putString("nofirstuse", "yes");

                    InputStream is;
                    is = assetManager.open("help.txt");
                    ((Button) findViewById(R.id.accept)).setVisibility(View.INVISIBLE);
                    ((Button) findViewById(R.id.noaccept)).setVisibility(View.INVISIBLE);
                    ((Button) findViewById(R.id.begin)).setVisibility(View.VISIBLE);
                    setTitle("使用须知");
                    int length = is.available();
                    byte[] buffer = new byte[length];
                    is.read(buffer);
                    is.close();
                    String gb2312str = new String(buffer, "GB2312");
                    TextView helpView = findViewById(R.id.helpView);
                    helpView.setText(gb2312str);
                    ScrollView scroll = findViewById(R.id.myScrollView);
                    // Resets the scroll because the agreement text may have been scrolled down,
                    // and the new text should start at the top.
                    scroll.scrollTo(0, 0);
                } catch (IOException e) {
                }
            }
        });
        findViewById(R.id.noaccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored, so the next launch shows xieyi.txt again.
                finish();
            }
        });
        findViewById(R.id.begin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiHelper apiHelper = new ApiHelper(getApplicationContext());
                ApiHelper.SettingsStore prefStore = apiHelper.new SettingsStore();
                Intent intent = new Intent();
                String userName = prefStore.getString("UserName");
                // A name of 3 or more characters takes the permission path. If permissions are
                // missing, a dialog is shown and the activity stays open until the result
                // callbacks continue the flow. Shorter names go to the login screen, which is the
                // only use of the intent built above.
                if (userName.length() > 2) {
                    if (hasRequiredPermissions()) {
                        startServicesAndOpen();
                        finish();
                    }
                } else {
                    intent.setClass(getBaseContext(), PhonePwdLoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } // end onClick
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 matches the request issued from the dialog in hasRequiredPermissions.
        if (requestCode == 1) {
            // Results follow the requested order: fine location, coarse location, phone state. The
            // length check covers an interrupted request, which delivers an empty array.
            if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
                startServicesAndOpen();
            else {
                android.app.AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("某些权限没有被允许")
                        .setMessage("　　应用需要获得“使用电话”和“读取位置”的权限，否则不能正常运行！\n" +
                                "　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！")
                        .setPositiveButton("去把权限全部设置为允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                // After a denial the runtime prompt may no longer appear, so the
                                // user is sent to the app's system settings page. Returning from
                                // it triggers onActivityResult with code 1000.
                                startActivityForResult(localIntent, 1000);
                            }
                        }).show();
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMargins(40, 20, 40, 20);
                button.setLayoutParams(layoutParams);
                button.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                button.setTextColor(getResources().getColor(R.color.ui_white));
            }
        } // end of requestCode
    }
}
