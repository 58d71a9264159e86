/*
 * Drives a home-screen widget that keeps the app's background services started and reports when
 * the widget is removed. onEnabled and onUpdate store the current time in seconds under
 * "AppWidgetUpdateTime". When a stored user name is present, onUpdate sends start intents to
 * KernelService or KernelService2, chosen by whether "isParentUser" is "Y", and, below Android
 * 8.0, to WatchService. It then makes a tap on the widget text open an activity. onDisabled shows
 * a toast on a parent device, or asks KernelService to send a timestamped check message otherwise.
 * startServiceCompat picks between a foreground start and a plain start.
 */
package com.dravavo.ifollow;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class NewAppWidget extends AppWidgetProvider {
    /**
     * On Android 8.0 and later, a plain startService from the background can be refused. So a
     * service that is not yet running is started with startForegroundService, and one that is
     * running gets startService. is_parent selects which static flag is read:
     * KernelService2.serviceRunning for a parent, KernelService.isRunning otherwise.
     */
    public void startServiceCompat(Context ctx, Intent intent, boolean is_parent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean running;
            if(is_parent) {
                running = KernelService2.serviceRunning;
            }
            else {
                running = KernelService.isRunning;
            }
                            if(!running) {
                                ctx.startForegroundService(intent);
                            }
                            else {
                                ctx.startService(intent);
                            }
        }
        else {
            ctx.startService(intent);
        }
    }
    /**
     * Called when the last instance of this widget is removed from the home screen.
     */
    @Override
    public void onDisabled(Context context) {
        boolean is_parent = false;
        String parentFlag;
        ApiHelper apih = new ApiHelper(context.getApplicationContext());
        ApiHelper.SettingsStore settings = apih.new SettingsStore();

        // Only the exact value "Y" marks a parent device; any other stored value takes the child
        // path below.
        parentFlag = settings.getString("isParentUser");
        if (parentFlag.equals("Y"))
            is_parent = true;

        if(is_parent) {
            Toast toast = Toast.makeText(context, "“伴随者”的小组件(插件、组件或工具)被删除了，影响“伴随者”的正常运行。按照手机设置说明添加！", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            Calendar t = Calendar.getInstance();
            String time = t.get(Calendar.YEAR) + "-" + (t.get(Calendar.MONTH) + 1) + "-" + t.get(Calendar.DAY_OF_MONTH) + "　" + t.get(Calendar.HOUR_OF_DAY) + ":" + t.get(Calendar.MINUTE);
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            i.setPackage("com.dravavo.ifollow");
            // is_parent is false on this path, so startServiceCompat checks
            // KernelService.isRunning, which matches this action.
            i.setAction("com.dravavo.ifollow.KernelService");
            bundle.putString("action", "sendCheckSet");
            bundle.putString("checkResult", time + "这个孩子把“伴随者”的小组件(插件、组件或工具)删除了，影响“伴随者”的正常运行。打开手机设置说明，选择孩子手机品牌和型号，按照手机设置说明设置好孩子的手机。并告诉孩子不允许删掉！");
            i.putExtras(bundle);
            startServiceCompat(context, i, is_parent);
        }
    }

    /**
     * Called when the first instance of this widget is added.
     */
    @Override
    public void onEnabled(Context context) {
        ApiHelper apih = new ApiHelper(context.getApplicationContext());
        ApiHelper.SettingsStore settings = apih.new SettingsStore();
        // The time is stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        settings.putLong("AppWidgetUpdateTime", System.currentTimeMillis()/1000);
        Toast toast = Toast.makeText(context.getApplicationContext(), "伴随者小部件添加到桌面成功", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        ApiHelper apiHelper = new ApiHelper(null);
        if (apiHelper != null)
            apiHelper.showToast(toast, 5000);
    }

    /**
     * The same Intent and Bundle objects are reused for all four service sends. Each putExtras
     * call replaces the intent's "action" extra with the bundle's current value.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent;
        String parentFlag;
        String UserName;
        int isUserIdValid;
        boolean is_parent = false;

        ApiHelper apih = new ApiHelper(context.getApplicationContext());
        ApiHelper.SettingsStore settStore = apih.new SettingsStore();
        settStore.putLong("AppWidgetUpdateTime", System.currentTimeMillis()/1000);
        UserName = settStore.getString("UserName");
        // A user name of three or more characters counts as signed in. For example, "ab" gives 0,
        // so no service intents are sent and the widget opens SplashActivity.
        if(UserName.length() > 2)
            isUserIdValid = 1;
        else
            isUserIdValid = 0;

        if(isUserIdValid == 1) {
            intent = new Intent();
            if (intent == null)
                return;

            Bundle bundle = new Bundle();
            if (bundle == null)
                return;

            intent.setPackage("com.dravavo.ifollow");
            parentFlag = settStore.getString("isParentUser");
            if (parentFlag.equals("Y"))
                is_parent = true;
            if(is_parent) {
                intent.setAction("com.dravavo.ifollow.KernelService2");
            }
            else {
                intent.setAction("com.dravavo.ifollow.KernelService");
            }
            bundle.putString("action", "keepAliveStart");
            intent.putExtras(bundle);
            startServiceCompat(context, intent, is_parent);

            // WatchService is started with plain startService and still carries the
            // "keepAliveStart" extras. It works only below 8.0, which also refuses a plain start
            // from the background.
            intent.setAction("com.dravavo.ifollow.WatchService");
            // Below 8.0 the plain start is allowed from the background. On 8.0 and later
            // WatchService is not started here at all.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);

            if(is_parent) {
                intent.setAction("com.dravavo.ifollow.KernelService2");
            }
            else {
                intent.setAction("com.dravavo.ifollow.KernelService");
            }
            bundle.putString("action", "bindWatchService");
            intent.putExtras(bundle);
            startServiceCompat(context, intent, is_parent);

            intent.setAction("com.dravavo.ifollow.WatchService");
            // Besides the new "action" value, this send adds "isParent" so WatchService knows
            // which kernel service to bind.
            bundle.putString("action", "bindKernelService");
            bundle.putBoolean("isParent", is_parent);
            intent.putExtras(bundle);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
        }

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
        if (views == null)
            return;

        // MainActivity2 opens for parents, MainActivity for everyone else. SplashActivity
        // overrides both when no valid user name is stored.
        if(is_parent)
            intent = new Intent(context, MainActivity2.class);
        else
            intent = new Intent(context, MainActivity.class);

        if (isUserIdValid == 0)
            intent = new Intent(context, SplashActivity.class);

        if (intent == null)
            return;
        // Request code 200 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same
        // target activity and updates it, rather than creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent == null)
            return;

        // The click target is only the appwidget_text view. All widget ids passed in receive these
        // same views.
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
