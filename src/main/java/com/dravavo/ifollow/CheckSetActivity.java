/*
 * Checks whether this phone's settings let the app's background work run, and reports the problems
 * it finds. The checks cover location, Wi-Fi, network, device admin, battery optimization,
 * do-not-disturb access, notifications, widget updates, boot-time start and continuous running. It
 * also keeps a persistent log of the periods when each item was off. init seeds the static state
 * once from the settings store, and every static method that uses appContext needs init to have
 * run first. runAutoCheck is called repeatedly: each call logs a receive timestamp and updates the
 * off-period log through recordOffPeriods, and at most once per 20 hours or after a shutdown it
 * builds a report into pendingMessage and clears the logs. As an activity it either shows
 * pendingMessage or walks a fixed checklist of settings, one dialog at a time, ending in
 * showCheckResult.
 */
package com.dravavo.ifollow;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Most members are static so they can be called without an activity instance; they share the
 * counters and flags below with each other and with the settings store, which keeps them across
 * process restarts.
 */
public class CheckSetActivity extends AppCompatActivity {

    /**
     * isForeground is true only between onResume and onPause. fromNotification picks the screen in
     * onCreate: true shows pendingMessage, false runs the settings checklist. onDestroy puts it
     * back to true after a checklist run, so a caller must set it to false before each checklist
     * launch.
     */
    public static boolean isForeground = false, fromNotification = true;
    public static boolean kernelStarted = false; //后台服务已创建
    private static long lastShowTime = 0; //上一次显示此活动的时间（秒）

    /**
     * Epoch seconds of the latest onResume, or 0 if the activity has not been resumed since the
     * class was loaded.
     */
    public static long getLastShowTime() {
        return lastShowTime;
    }

    /**
     * Set only by the first init call; later init calls keep this first context but still update
     * isChildDevice.
     */
    private static Context appContext = null;
    private static boolean isChildDevice; //是否为孩子的手机
    private static long shutdownTime;   //上一次关机时间
    /**
     * For each of these four fields, -1 (set by init and clearOffRecords) means no open off
     * period, and a positive value is the start of the current off period. recordOffPeriods opens
     * and closes periods by testing > 0.
     */
    private static long deviceOffSince; //开始没有激活设备管理器的时间，从1970年1月1日00:00:00 UTC至今所经过的时间的秒数
    private static long gpsOffSince; //开始没有打开gps的时间，从1970年1月1日00:00:00 UTC至今所经过的时间的秒数
    private static long wifiOffSince; //开始没有打开wifi的时间，从1970年1月1日00:00:00 UTC至今所经过的时间的秒数
    private static long networkOffSince; //开始没有网络连接的时间，从1970年1月1日00:00:00 UTC至今所经过的时间的秒数
    /**
     * Each count is the number of closed periods and also the index of the slot the open period
     * writes its Begin key to, because the count only grows when a period is closed.
     */
    private static long deviceOffRecCount; //“记录没有激活设备管理器”的次数
    private static long gpsOffRecCount; //“记录没有打开gps”的次数
    private static long wifiOffRecCount; //“记录没有打开wifi”的次数
    private static long networkOffRecCount; //“记录没有网络连接”的次数
    /**
     * Next index for the "ReceiveTime" + n keys written by runAutoCheck and read by
     * hasContinuousRun; restored from "ReceiveTimeNum" by init.
     */
    private static long receiveTimeCount;  //已记录的接收时间的个数
    private static long lastAutoRunCheckTime; //上一次自动检测的时间,从1970年1月1日00:00:00 UTC至今所经过的时间的秒数
    //每段“没有激活设备管理器、没有打开gps、没有打开wifi、没有网络连接”的时段记录在以下键中：
    //    前缀 + "OffTimeRecBegin" + 序号：开始时间
    //    前缀 + "OffTimeRecEnd" + 序号：结束时间
    //    前缀 + "OffTimeRecNum"：时段数目
    //    前缀为activeDevice、gps、wifi或network

    private static String checkResult = new String(); //自动检测的结果
    /**
     * Text uses <br> and <tab> markers. runAutoCheck appends to it, and onCreate turns the markers
     * into newline and tab characters, shows the text and then empties it.
     */
    public static String pendingMessage = new String(); //传给此活动待显示的信息
    /**
     * Stays 0 unless showCheckResult runs, which sets it to 1. Both buttons return it with
     * setResult, and onCreate clears the logs when it is 1.
     */
    private int resultCode = 0;

    //时间转成字符串  2016年11月28日15时6分
    private static String formatTime(long time) {
        // time is in epoch seconds, hence the factor of 1000. The default time zone applies, the
        // month is shifted from Calendar's 0-based value, and fields are not zero-padded, so 15:06
        // prints as 15时6分.
        Calendar receiveTime = Calendar.getInstance();
        receiveTime.setTime(new Date(1000 * time));
        return receiveTime.get(Calendar.YEAR) + "年" + (receiveTime.get(Calendar.MONTH) + 1) + "月" + receiveTime.get(Calendar.DAY_OF_MONTH) + "日" +
                receiveTime.get(Calendar.HOUR_OF_DAY) + "时" + receiveTime.get(Calendar.MINUTE) + "分";
    }
    //形成未激活设备管理器、gps没有打开、wifi没有打开,没有网络连接的时间段的字符串报告
    private static String formatOffRecords(String prefix, boolean isLong) {
        // Each closed period becomes one "start到end<br>" line. If the item is off right now, the
        // open period is added with the current time as its end. The open-period branches test the
        // in-memory xOffSince flags, so recordOffPeriods should run first, as buildOffReport does.
        String rec = new String();
        ApiHelper.SettingsStore prefStore = (new ApiHelper(appContext)).new SettingsStore();
        long curtimeSecond = System.currentTimeMillis() / 1000;
        // Number of closed periods; the loop reads Begin and End at indexes 0 to count-1.
        long offRecCount = prefStore.getLong(prefix + "OffTimeRecNum");
        for (long i = 0; i < offRecCount; i++) {
            long startTime = prefStore.getLong(prefix + "OffTimeRecBegin" + i);
            long endTime = prefStore.getLong(prefix + "OffTimeRecEnd" + i);
            // Values below 100 are treated as unset. With isLong, only periods of at least 600 s
            // are listed: a period from 1000 to 1600 is kept, and one from 1000 to 1599 is
            // skipped.
            if (startTime >= 100 && endTime >= 100 && (!isLong || endTime - startTime >= 10 * 60))
                rec += formatTime(startTime) + "到" + formatTime(endTime) + "<br>";
        }
        //存在尚未结束的时段
        if (prefix.equals("activeDevice") && deviceOffSince > 0) {
            // The open period's start is stored at index offRecCount, the slot recordOffPeriods
            // writes when a period opens. A start that is not in the past is not listed.
            long startTime = prefStore.getLong(prefix + "OffTimeRecBegin" + offRecCount);
            if (startTime > 0 && startTime < curtimeSecond)
                rec += formatTime(startTime) + "到" + formatTime(curtimeSecond) + "<br>";
        }
        if (prefix.equals("gps") && gpsOffSince > 0) {
            long startTime = prefStore.getLong(prefix + "OffTimeRecBegin" + offRecCount);
            if (startTime > 0 && startTime < curtimeSecond)
                rec += formatTime(startTime) + "到" + formatTime(curtimeSecond) + "<br>";
        }
        if (prefix.equals("wifi") && wifiOffSince > 0) {
            long startTime = prefStore.getLong(prefix + "OffTimeRecBegin" + offRecCount);
            // For Wi-Fi and network with isLong, the open period must be strictly longer than 600
            // s, whereas closed periods need at least 600 s.
            if (startTime > 0 && startTime < curtimeSecond && (!isLong || (curtimeSecond - startTime > 10 * 60)))
                rec += formatTime(startTime) + "到" + formatTime(curtimeSecond) + "<br>";
        }
        if (prefix.equals("network") && networkOffSince > 0) {
            long startTime = prefStore.getLong(prefix + "OffTimeRecBegin" + offRecCount);
            if (startTime > 0 && startTime < curtimeSecond && (!isLong || (curtimeSecond - startTime > 10 * 60)))
                rec += formatTime(startTime) + "到" + formatTime(curtimeSecond) + "<br>";
        }
        return rec;
    }

    //android O及以上用startForegroundService启动服务，否则用startService
    public static void startServiceCompat(Context context, Intent intent) {
        // Android O and above uses startForegroundService, after which the started service is
        // expected to call startForeground shortly; older versions use startService.
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    //初始化
    public static void init(Context context, boolean isChildDevice) {
        // Updated on every call, so the last caller decides whether this device is the child's.
        CheckSetActivity.isChildDevice = isChildDevice;
        // The counters and timestamps are loaded only once per process; later calls keep the
        // values already held in memory.
        if (appContext == null) {
            CheckSetActivity.appContext = context;
            // A period left open by an earlier process is not resumed. If the item is still off,
            // recordOffPeriods opens a new period and overwrites the Begin key at the same index.
            deviceOffSince = -1;
            gpsOffSince = -1;
            wifiOffSince = -1;
            networkOffSince = -1;
            receiveTimeCount = 0;
            lastAutoRunCheckTime = 0;
            ApiHelper.SettingsStore prefStore = (new ApiHelper(context)).new SettingsStore();
            deviceOffRecCount = prefStore.getLong("activeDeviceOffTimeRecNum");
            gpsOffRecCount = prefStore.getLong("gpsOffTimeRecNum");
            wifiOffRecCount = prefStore.getLong("wifiOffTimeRecNum");
            networkOffRecCount = prefStore.getLong("networkOffTimeRecNum");
            receiveTimeCount = prefStore.getLong("ReceiveTimeNum");
            lastAutoRunCheckTime = prefStore.getLong("autoRunCheckTime");
            shutdownTime = prefStore.getLong("ShutdownTime");
        }
    }

    //检查格式为y/M/d的日期是否还没有过期，无法解析时视为没有过期
    public static boolean isNotExpired(String expireTime){
        // Returns true when the date is today or later, when the text is shorter than 4
        // characters, or when it cannot be parsed; it returns false only for a parsed date before
        // now. The parsed date is midnight at the start of that day, so on 2016/11/28 at 10:00,
        // "2016/11/28" already gives false.
        boolean isExpired = true;
        if(expireTime.length() >= 4){
            Calendar curTime = Calendar.getInstance();
            Calendar expTime = Calendar.getInstance();
            // The pattern follows the default locale and the default lenient parsing, and
            // parse(String) may stop before the end of the text, so trailing characters after a
            // valid date are ignored.
            SimpleDateFormat simpleDateFormat= new SimpleDateFormat("y/M/d");
            try {
                expTime.setTime(simpleDateFormat.parse(expireTime));
            } catch (ParseException e) {
                return isExpired;
            }
            // compareTo compares the instants in milliseconds, so any moment after the expiry
            // midnight yields false.
            if(curTime.compareTo(expTime) > 0) isExpired = false; //已过期了
        }
        return isExpired;
    }

    //拆分以某个字符为结尾的字符串
    private static String[] splitByChar(String value, char chr) {
        // String.split drops trailing empty strings. Appending a space after a trailing separator
        // keeps a last element: "a|b|" becomes "a|b| " and splits into "a", "b", " ". An empty
        // input splits into a single empty element.
        if(value.length() > 0)
            if(value.charAt(value.length() - 1) == chr) value = value + " ";
        // The backslash escapes chr for the regex, so '#' and '|' are matched literally instead of
        // '|' meaning alternation.
        return value.split("\\" + chr);
    }

    //生成手机设置的检测结果；孩子的手机在非报告模式下把结果发给后台服务
    public static String buildCheckResult(boolean isReport) {
        // Collects one warning block per failed check into temp. If any were found, temp gets a
        // header with the device brand and version from getDeviceInfo, and the result goes into
        // the static checkResult, which runAutoCheck reads after this call. With isReport false,
        // shutdown and boot times and the historical off periods are included, and a timestamp is
        // prefixed. On a child device the result is also sent to the background service.
        ApiHelper.SettingsStore prefService = (new ApiHelper(appContext)).new SettingsStore();
        long curtimeSecond = System.currentTimeMillis() / 1000;
        checkResult = "";
        String temp = new String(); //构造的自检测信息
        boolean isFine = true; //开机后是否及时自动启动
        boolean isOKServiceRunning = true; //桌面小工具是否按时更新

        //打印关机时间和最后一个开机时间
        if (!isReport && isChildDevice) {
            // shutdownTime is the value init loaded; anything up to 100 counts as unset.
            if (shutdownTime > 100)
                checkResult += "<tab>上次关机时间：" + formatTime(shutdownTime) + "<br>";
            if (getBootTime() > 0)
                checkResult += "<tab>本次开机时间：" + formatTime(getBootTime()) + "<br><br>";
        }

        // Refreshes the four xOffSince flags, so the "currently off" tests further down reflect
        // the phone's state at this moment.
        recordOffPeriods(); //记录以下未激活设备管理器、gps没有打开、wifi没有打开时间段
        //系统开机时间变了时，与记录的启动时间相差超过10分钟则认为没有及时自动启动
        if (getBootTime() > 0) {
            // The last boot time that was seen, used to detect a new boot because getBootTime
            // changes only after a reboot, apart from rounding.
            long oldSystemBootTime = prefService.getLong("OldBootTimeFromSystem");
            if (oldSystemBootTime > 100) {
                if (getBootTime() > oldSystemBootTime) {
                    // A new boot counts as started late when the stored "BootTime" differs from
                    // the system boot time by more than 600 s. With a system boot at 1000 and
                    // BootTime at 1700 the gap is 700, so isFine becomes false. getBootTime is
                    // recomputed on each call here, so successive values can differ by a second.
                    isFine = Math.abs(prefService.getLong("BootTime") - getBootTime()) > 10 * 60 ? false : true;
                    // Saving the new boot time means the next call compares against this boot, and
                    // each reboot is judged only once.
                    prefService.putLong("OldBootTimeFromSystem", getBootTime());
                }
                else isFine = true;
            }
            else {
                // First run with no stored value: record the current boot and assume the start was
                // on time.
                prefService.putLong("OldBootTimeFromSystem", getBootTime());
                isFine = true;
            }
        }
        //桌面小工具超过一小时没有更新
        if (Math.abs(curtimeSecond - prefService.getLong("AppWidgetUpdateTime")) > 60 * 60) isOKServiceRunning = false;
        // Besides this result, the widget check just above flags the widget if
        // "AppWidgetUpdateTime" is more than 3600 s away from now in either direction.
        boolean isAlwaysRunning = hasContinuousRun(); //判断在前一天晚上到现在时间段是否一直运行着后台service

        // Also true on Android versions before M and when the query throws, so only a definite
        // "not ignored" adds this warning.
        if(!isBatteryOptimizationIgnored(appContext)) {
            temp += "<tab>没有允许忽略电池优化(某些型号的手机可能属于误报)，影响本软件正常工作！<br><br>";
        }
        // Always true on parent devices and before Android N, so the do-not-disturb warning
        // appears only on child devices.
        if(!isDndAccessGranted(appContext)) {
            temp += "<tab>没有允许启用和禁用“免打扰”权限，不能自动静音！<br><br>";
        }
        if (!isFine) temp += "<tab>不能及时自动启动，影响本软件正常工作！可能的原因：<br>" +
                "<tab>1、手机相关设置不正确。<br>" +
                "<tab>2、手机设有密码、解锁图案或指纹解锁，开机后未及时解锁而导致软件未及时启动，如设有密码、解锁图案或指纹解锁开机后必须解锁一次，本软件才会自动启动。强烈建议孩子的手机不要设置开机密码、开机图案和指纹解锁，即使用滑动解锁，以免孩子开机后因忘掉解锁而导致本软件不能及时自动启动。<br><br>";
        if(!isOKServiceRunning) temp += "<tab>没有把本应用的小工具(或部件、插件、挂件、组件)加到桌面，影响本软件正常工作！<br><br>";
        // The continuous-running warning is left out of reports and included only in the automatic
        // check.
        if (!isReport && !isAlwaysRunning) temp += "<tab>不能在手机上保持一直不停运行，影响本软件正常工作！！<br><br>";

        //当前未打开wifi、gps和移动数据的报告
        if (wifiOffSince > 0) temp += "<tab>wlan(wifi)没有打开，不能准确定位、耗电和节约流量！<br><br>";
        // These tests use the flags that recordOffPeriods just refreshed; > 0 means the item is
        // off at this moment.
        if (gpsOffSince > 0) temp += "<tab>gps(位置信息)没有打开或者定位方式不对(必须是“GPS、WLAN(WIFI)和移动网络”同时使用)，不能准确定位！<br><br>";
        if (networkOffSince > 0) temp += "<tab>移动数据（流量）没有打开，不能及时收发信息！<br><br>";

        //以往各时段的报告
        if (!isReport) {
            // buildOffReport calls recordOffPeriods again before it formats the logged periods.
            String rec = buildOffReport(); //形成未激活设备管理器、gps、wifi和移动数据未打开的时段的信息字符串
            // Shorter strings are treated as empty; a non-empty report is always longer because
            // each line holds two formatted times.
            if (rec.length() > 10)
                temp += rec;
        }

        // Any single warning is longer than 10 characters, so the header is added as soon as one
        // check fails.
        if (temp.length() > 10) {
            String[] value = new ApiHelper(appContext).getDeviceInfo();
            // value[1] is used as is in the text below, so getDeviceInfo must return at least
            // two elements.
            value[0] = (value[0] == null) ? "选择相应的手机品牌" : "品牌选择“" + value[0] + "”";
            // Index 0 names the phone with the problem, index 1 the phone on which to read the
            // setup guide: on a child device these are the child's phone and the parent's phone.
            String checkPeople[] = new String[2];
            if (isChildDevice) {
                checkPeople[0] = "这个孩子的";
                checkPeople[1] = "你的";
            }
            else {
                checkPeople[0] = "你的";
                checkPeople[1] = "其他人的";
            }
            temp = "<br><tab>" + checkPeople[0] + "手机设置不正确，有以下的问题。建议打开" + checkPeople[1] + "手机里的“伴随者”的“手机设置说明”，" +
                    value[0] + "，版本号选择“" + value[1] + "”，对照说明进行设置" + checkPeople[0] + "手机。<br><br>" + temp;

            checkResult += temp;
        }

        // The timestamp is added only in non-report mode and only when there is something to
        // report.
        if (!isReport && checkResult.length() > 1) {
            checkResult = "<tab>" + formatTime(System.currentTimeMillis() / 1000) + "：<br><br>" + checkResult;
        }
        //孩子的手机把检测结果发给后台服务
        if (isChildDevice && !isReport && checkResult.length() > 1) {
            // Sends the result to the background service with action "sendCheckSet"; setting the
            // package makes the intent explicit for this app's service.
            Intent aIntent = new Intent();
            Bundle aBundle = new Bundle();
            // Delivered through startServiceCompat, so on Android O and above this starts a
            // foreground service.
            aIntent.setPackage("com.dravavo.ifollow");
            aIntent.setAction("com.dravavo.ifollow.KernelService");
            aBundle.putString("action", "sendCheckSet");
            aBundle.putString("checkResult", checkResult);
            aIntent.putExtras(aBundle);
            startServiceCompat(appContext, aIntent);
        }
        return checkResult;
    }

    //判断是否开启了忽略电池优化
    public static boolean isBatteryOptimizationIgnored(Context context) {
        // Defaults to true, which covers versions before M, where this setting does not exist, and
        // any exception from the PowerManager call.
        boolean hasIgnored = true;
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            try {
                String packageName = context.getPackageName();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                hasIgnored = pm.isIgnoringBatteryOptimizations(packageName);
            } catch (Exception e) {}
        }
        return hasIgnored;
    }

    //判断是否有允许启用和禁用“免打扰”权限
    public static boolean isDndAccessGranted(Context context) {
        // Parent devices and versions before N skip the permission check and report it as granted.
        if (!isChildDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotificationManager.isNotificationPolicyAccessGranted();
    }

    //判断设备管理器是否被激活
    public static boolean isDeviceAdminActive(Context context)
    {
        // Parent devices report device admin as always active, so recordOffPeriods never opens
        // device-admin off periods on them.
        if (!isChildDevice)
            return true;
        else
        {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminReceiver = new ComponentName(context, MyDeviceAdminReceiver.class);
            return dpm.isAdminActive(adminReceiver);
        }
    }

    //gps和网络定位是否都开启了
    public static boolean isGpsEnabled(Context context) {
        // Both the GPS and the network location providers must be on; turning off either one
        // counts as location being off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    //打开Wifi功能
    public static boolean enableWifi(Context context) {
        boolean isWifiEnabled = false;
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // The state is read back after the request, so a request the system ignores still yields
        // false, while one still enabling counts as on. An exception while enabling also returns
        // false.
        if(!wifiManager.isWifiEnabled()) {
            // 如果WiFi还没有打开，就尝试打开WiFi
            try {
                wifiManager.setWifiEnabled(true);
            } catch (Exception e) {
                return isWifiEnabled;
            }
        }
        isWifiEnabled = wifiManager.isWifiEnabled() || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING; //是否打开了wifi
        return isWifiEnabled;
    }

    //获取电池电量
    public static int getBatteryCapacity(Context context) {
        // Returns -1 below Lollipop; otherwise the remaining charge as a percentage, read from
        // BATTERY_PROPERTY_CAPACITY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    //系统开机时间，单位秒
    public static long getBootTime(){
        long bootTime = 0L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Boot time in epoch seconds is now minus the time elapsed since boot. For example,
            // now = 1,700,000,000,000 ms and elapsed = 3,600,000,000,000 ns (3,600,000 ms) give
            // (1,700,000,000,000 − 3,600,000) / 1000 = 1,699,996,400. Below JELLY_BEAN_MR1 it
            // returns 0, and callers skip their boot logic on 0.
            bootTime =  (System.currentTimeMillis() - SystemClock.elapsedRealtimeNanos() / 1000000) / 1000;
        }
        return bootTime;
    }

    //生成VIP已过期的孩子的提示信息
    public static String buildFriendExpiryMessage(){
        String message = new String();
        // Lists, with a header, every entry in the "Friend" setting whose VIP date has passed.
        // Returns an empty string if none have expired or the setting is shorter than 3
        // characters.
        String friendList = (new ApiHelper(appContext)).new SettingsStore().getString("Friend");
        if (friendList.length() >= 3) {
            // Entries are separated by '#' and fields by '|'. Index 1 is shown as the user name and
            // index 2 is the y/M/d date; an entry with fewer fields, such as the " " after a
            // trailing '#', is skipped.
            String[] friends = splitByChar(friendList, '#');
            // Each entry is checked on its own; an entry whose date cannot be parsed counts as not
            // expired and is left out.
            for (int i = 0; i < friends.length; i++) {
                String[] friendFields = splitByChar(friends[i], '|');
                if (friendFields.length < 3) continue;
                if (!isNotExpired(friendFields[2])) {
                    message = message + "   用户名：" + friendFields[1] + "，VIP日期已经在" + friendFields[2]
                            + "过期\n";
                }
            }
            // Any listed entry makes the text longer than 5 characters, so the explanatory header
            // is added only when at least one child has expired.
            if (message.length() > 5) {
                message = "   下面的孩子VIP日期已经过期，这些孩子在外逗留或乱走以至于可能出现危险，都不会发信息提示你；同时，孩子可以任意玩耍手机，也不会自动静音。关闭除看他的位置功能以外的所有功能。\n   点击本软件里的“VIP续费”对这些孩子的用户名进行续费就能恢复全部功能。\n\n"
                        + message + "\n\n";
            }
        }
        return message;
    }

    //记录接收时间，需要时进行自动检测；有需要提示的信息时返回false
    public static boolean runAutoCheck(){
        // Returns false when this call added something to pendingMessage, otherwise true. Every
        // call updates the off-period log and appends a receive timestamp. The full check runs
        // only if there has been a shutdown since the last check (lastAutoRunCheckTime <
        // shutdownTime) or at least 72,000 s have passed, and in either case the service must have
        // been created at least 60 s earlier. Example: last check at 08:00 and now 04:00 the next
        // day is exactly 20 h, so the check runs.
        boolean isPassed = true;
        ApiHelper.SettingsStore prefService = (new ApiHelper(appContext)).new SettingsStore();
        recordOffPeriods(); //记录以下未激活设备管理器、gps没有打开、wifi没有打开时间段
        // Timestamps are stored under consecutive indexes, and the count is saved after each one
        // so init can restore it; hasContinuousRun reads them back in this order.
        prefService.putLong("ReceiveTime" + receiveTimeCount, System.currentTimeMillis() / 1000);
        receiveTimeCount = receiveTimeCount + 1;
        prefService.putLong("ReceiveTimeNum", receiveTimeCount);

        //上次检测后关过机或距上次检测已有20小时，且后台服务已创建满1分钟，才检测
        if ((lastAutoRunCheckTime < shutdownTime || Math.abs(System.currentTimeMillis() / 1000 - lastAutoRunCheckTime) >= 20*60*60)
                && (System.currentTimeMillis() / 1000 - (prefService.getLong("KernelCreateTime")) >= 60)) {

            // Non-report mode, so the result includes shutdown and boot times and the historical
            // periods, and on a child device it is also sent to the background service.
            buildCheckResult(false);
            if (checkResult.length() > 1) {
                if (!isChildDevice)
                    checkResult = "你的手机：\n\n" + checkResult;

                // A separator is added only when pendingMessage already holds more than 10
                // characters, so an empty or near-empty message gets no divider.
                if (pendingMessage.length() > 10)
                    pendingMessage += "<br>====================================<br><br>";
                pendingMessage += checkResult;

                isPassed = false;
            }

            //监护端提示VIP已过期的孩子
            if (!isChildDevice) {
                // The expiry list is put in front of whatever pendingMessage already holds, with a
                // separator between the two.
                String msg = buildFriendExpiryMessage();
                if (msg.length() > 1) {
                    if (pendingMessage.length() > 10)
                        pendingMessage = "<br>====================================<br><br>" + pendingMessage;
                    pendingMessage = msg + pendingMessage;

                    isPassed = false;
                }
            }

            // After a check, all logs are cleared so the next report covers only periods that
            // start later; the device-admin log is not touched by clearOffRecords.
            checkResult = "";
            clearOffRecords();
            clearReceiveTimes();
            // Persisted under "autoRunCheckTime" so init restores it and the 20-hour spacing holds
            // across restarts.
            lastAutoRunCheckTime = System.currentTimeMillis() / 1000;
            prefService.putLong("autoRunCheckTime", lastAutoRunCheckTime);
        }
        return isPassed;
    }

    //提示忽略电池优化
    private void requestIgnoreBatteryOptimization() {
        // Result code 102 sends the user on to the device-admin step in onActivityResult. If no
        // activity handles the intent, the exception is dropped, no result arrives and the
        // checklist stops here.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivityForResult(intent,102);
        } catch (Exception e) {}
    }

    //提示“免打扰”权限
    private void openNotificationPolicySettings() {
        // Not wrapped in try, unlike the other settings screens. Result code 195 makes
        // onActivityResult show the check result.
        startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 195);
    }

    //激活设备管理器
    private void requestDeviceAdmin() {
        // Names MyDeviceAdminReceiver as the admin component; result code 103 leads on to the
        // notification step.
        ComponentName adminReceiver = new ComponentName(getApplicationContext(), MyDeviceAdminReceiver.class);
        Intent intent = new Intent();
        intent.setAction(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminReceiver);
        startActivityForResult(intent,103);
    }

    //清空没有gps、没有wifi、没有网络连接的时段记录
    private static void clearOffRecords() {
        // Removes the stored gps, wifi and network periods by index, resets their counts to 0 and
        // their flags to -1. If an item is still off, the next recordOffPeriods opens a new period
        // at index 0. The device-admin keys, count and deviceOffSince are left as they are.
        ApiHelper.SettingsStore prefService = (new ApiHelper(appContext)).new SettingsStore();
        gpsOffSince = -1;
        wifiOffSince = -1;
        networkOffSince = -1;
        // Removal uses the in-memory counts, so only indexes below the current count are deleted,
        // which is where closed periods are stored.
        for (long i = 0; i < gpsOffRecCount; i++) {
            prefService.remove("gpsOffTimeRecBegin" + i);
            prefService.remove("gpsOffTimeRecEnd" + i);
        }
        for (long i = 0; i < wifiOffRecCount; i++) {
            prefService.remove("wifiOffTimeRecBegin" + i);
            prefService.remove("wifiOffTimeRecEnd" + i);
        }
        for (long i = 0; i < networkOffRecCount; i++) {
            prefService.remove("networkOffTimeRecBegin" + i);
            prefService.remove("networkOffTimeRecEnd" + i);
        }
        gpsOffRecCount = 0;
        prefService.putLong("gpsOffTimeRecNum", 0);
        wifiOffRecCount = 0;
        prefService.putLong("wifiOffTimeRecNum", 0);
        networkOffRecCount = 0;
        prefService.putLong("networkOffTimeRecNum", 0);
    }

    //打开位置信息设置
    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try {
            startActivityForResult(intent,100);
        } catch (Exception e) {}
    }

    //打开wifi设置
    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        try {
            startActivityForResult(intent,101);
        } catch (Exception e) {}
    }

    //是否有任何已连接的网络
    private static boolean isNetworkConnected() {
        // Returns false if the ConnectivityManager is null or reports no networks.
        boolean isConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    // Any network type in the CONNECTED state counts, Wi-Fi included, so "network
                    // off" means there is no connection at all.
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }
        return isConnected;
    }


    //清空已记录的接收时间
    private static void clearReceiveTimes() {
        // Deletes every stored receive timestamp below the current count, then resets the count
        // both in memory and in the store.
        ApiHelper.SettingsStore prefService = (new ApiHelper(appContext)).new SettingsStore();
        for (long i = 0; i < receiveTimeCount; i++)
            prefService.remove("ReceiveTime" + i);
        prefService.putLong("ReceiveTimeNum", 0);
        receiveTimeCount = 0;
    }

    //检测在前一天晚上到现在时间段是否一直运行着后台service,早上10点之前的间隔不影响检测。(配合receiveTimeCount)
    private static boolean hasContinuousRun() {
        // Returns false when a gap longer than 1900 s between consecutive receive timestamps, or
        // between the last one and now, cannot be explained by the recorded shutdown. Only gaps
        // that start at or after 10:00 local time are judged. With no timestamps at all it returns
        // true.
        ApiHelper.SettingsStore prefService = (new ApiHelper(appContext)).new SettingsStore();
        Calendar receiveTime = Calendar.getInstance();
        long i;
        //相邻两次记录间隔超过1900秒，且不能由中间的关机解释时，认为没有一直运行
        for (i = 1; i < receiveTimeCount; i++){
            // Timestamps are read in pairs: index i-1 holds the earlier record and index i the
            // next one.
            long previousReceiveTime = prefService.getLong("ReceiveTime" + (i - 1));
            long nowReceiveTime = prefService.getLong("ReceiveTime" + i);
            receiveTime.setTime(new Date(1000 * previousReceiveTime));

            // The hour is taken from the earlier record, so a gap starting at 09:59 is ignored
            // even if it runs past 10:00.
            if (receiveTime.get(Calendar.HOUR_OF_DAY) >= 10) { //早上10点之前的记录不做连续运行判断

                // A long gap is excused only when previous <= shutdownTime < now and the shutdown
                // came within 1900 s after the previous record. Example: records at 14:00 and
                // 15:00 with a shutdown at 14:20 give 1200 <= 1900, so the gap is excused. Only
                // the latest shutdown is known, so it can excuse only the gap around it.
                if (nowReceiveTime - previousReceiveTime > 1900)
                    if (previousReceiveTime > shutdownTime || nowReceiveTime <= shutdownTime || shutdownTime - previousReceiveTime > 1900)
                        break;
            }
        }
        // The loop stops early only on an unexplained gap, so i below the count means a gap was
        // found.
        if (i < receiveTimeCount) return false;
        else {
            //最后一次记录到现在的间隔
            if (receiveTimeCount > 0) {
                // The last stored record is compared with now, using the same 1900 s limit and the
                // same shutdown rule.
                long lastReceiveTime = prefService.getLong("ReceiveTime" + (receiveTimeCount - 1));
                long curtimeSecond = System.currentTimeMillis() / 1000;
                receiveTime.setTime(new Date(1000 * curtimeSecond));
                // Minutes past local midnight; for example, 08:30 gives 510.
                int minutesEveday = receiveTime.get(Calendar.HOUR_OF_DAY) * 60 + receiveTime.get(Calendar.MINUTE);
                // Before 10:00, "now" is moved back to 23:59 of the previous day: 08:30 subtracts
                // 510 × 60 + 60 = 30,660 s. If the last record is later than that, the difference
                // is negative and the check passes.
                if (minutesEveday < 10 * 60)
                    curtimeSecond -= (minutesEveday * 60) + 60; //10点之前检测时，当前时间改为前一天的23点59分
                // As in the loop, the gap is excused only if lastReceiveTime <= shutdownTime < now
                // and the shutdown is within 1900 s after the last record.
                if (curtimeSecond - lastReceiveTime > 1900) {
                    if (lastReceiveTime > shutdownTime || curtimeSecond <= shutdownTime)
                        return false;
                    if (shutdownTime - lastReceiveTime > 1900)
                        return false;
                }
            }
            // Reached when there are no records or every gap was within limits or excused.
            return true;
        }
    }

    //记录未激活设备管理器、gps没有打开、wifi没有打开、没有网络连接的时间段
    private static void recordOffPeriods() {
        // For each of the four items, a change from on to off sets xOffSince to now and writes
        // Begin at the current count. A change from off to on writes End at that index, increments
        // and saves the count, and resets the flag to -1. While the state stays the same, nothing
        // is written. This method must run often enough for the timestamps to be close to the real
        // changes.
        WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        ApiHelper.SettingsStore prefService = (new ApiHelper(appContext)).new SettingsStore();
        long curTimeSecond = System.currentTimeMillis() / 1000;
        //记录未激活设备管理器阶段情况
        if (isDeviceAdminActive(appContext)) { //现在激活了设备管理器
            //结束未激活的时段
            if (deviceOffSince > 0) {
                // A period is closed only if its Begin is stored; in every case the flag is reset
                // so a new period can open later.
                if (prefService.getLong("activeDeviceOffTimeRecBegin" + deviceOffRecCount) > 0) {
                    prefService.putLong("activeDeviceOffTimeRecEnd" + deviceOffRecCount, curTimeSecond);
                    deviceOffRecCount += 1;
                    prefService.putLong("activeDeviceOffTimeRecNum", deviceOffRecCount);
                }
                deviceOffSince = -1;
            }
        }
        else { //没有激活设备管理器
            //开始未激活的时段
            if (deviceOffSince <= 0) {
                // The start time is kept both in memory and in the store, so formatOffRecords can
                // show the open period before it closes.
                deviceOffSince = curTimeSecond;
                prefService.putLong("activeDeviceOffTimeRecBegin" + deviceOffRecCount, deviceOffSince);
            }
        }

        //记录wifi阶段情况
        if (wifiManager.isWifiEnabled()) { //现在打开了wifi
            // Wi-Fi counts as off whenever isWifiEnabled returns false, including while it is
            // still turning on.
            if (wifiOffSince > 0) {
                if (prefService.getLong("wifiOffTimeRecBegin" + wifiOffRecCount) > 0) {
                    prefService.putLong("wifiOffTimeRecEnd" + wifiOffRecCount, curTimeSecond);
                    wifiOffRecCount += 1;
                    prefService.putLong("wifiOffTimeRecNum", wifiOffRecCount);
                }
                wifiOffSince = -1;
            }
        }
        else { //关闭了wifi
            if (wifiOffSince <= 0) {
                wifiOffSince = curTimeSecond;
                prefService.putLong("wifiOffTimeRecBegin" + wifiOffRecCount, wifiOffSince);
            }
        }

        //记录gps阶段情况
        if (isGpsEnabled(appContext)) { //现在打开了gps
            // Uses isGpsEnabled, so turning off either location provider opens a gps period.
            if (gpsOffSince > 0) {
                if (prefService.getLong("gpsOffTimeRecBegin" + gpsOffRecCount) > 0) {
                    prefService.putLong("gpsOffTimeRecEnd" + gpsOffRecCount, curTimeSecond);
                    gpsOffRecCount += 1;
                    prefService.putLong("gpsOffTimeRecNum", gpsOffRecCount);
                }
                gpsOffSince = -1;
            }
        }
        else { //关闭了gps
            if (gpsOffSince <= 0) {
                gpsOffSince = curTimeSecond;
                prefService.putLong("gpsOffTimeRecBegin" + gpsOffRecCount, gpsOffSince);
            }
        }

        //记录网络连接阶段情况
        if (isNetworkConnected()) { //现在有网络连接
            // Uses isNetworkConnected, so a period opens only when no network of any type is
            // connected.
            if (networkOffSince > 0) {
                if (prefService.getLong("networkOffTimeRecBegin" + networkOffRecCount) > 0) {
                    prefService.putLong("networkOffTimeRecEnd" + networkOffRecCount, curTimeSecond);
                    networkOffRecCount += 1;
                    prefService.putLong("networkOffTimeRecNum", networkOffRecCount);
                }
                networkOffSince = -1;
            }
        }
        else { //没有网络连接
            if (networkOffSince <= 0) {
                networkOffSince = curTimeSecond;
                prefService.putLong("networkOffTimeRecBegin" + networkOffRecCount, networkOffSince);
            }
        }
    }

    //形成未激活设备管理器、gps、wifi和移动数据未打开的时段的信息字符串
    private static String buildOffReport() {
        // Device-admin and gps periods are listed whatever their length; Wi-Fi and network periods
        // only if they last about 10 minutes or more (isLong), so short gaps are left out.
        String report = new String();
        recordOffPeriods(); //记录以下未激活设备管理器、gps没有打开、wifi没有打开、移动数据（流量）没有打开时间段
        // A section is added only when formatOffRecords returned at least one line.
        String rec = formatOffRecords("activeDevice", false);
        if (rec.length() > 10)
            report += "<tab>以下时段没有激活手机设备管理(如果已经激活过，告诫孩子不允许关闭)，不能控制孩子玩耍手机：<br>" + rec + "<br>";
        rec = formatOffRecords("wifi", true);
        if (rec.length() > 10)
            report += "<tab>以下时段wlan(wifi)没有打开，影响准确定位、耗电和节约流量：<br>" + rec + "<br>";
        rec = formatOffRecords("gps", false);
        if (rec.length() > 10)
            report += "<tab>以下时段gps(位置信息)没有打开或者定位方式不对(必须是“GPS、WLAN(WIFI)和移动网络”同时使用)，不能准确定位:<br>" + rec + "<br>";
        rec = formatOffRecords("network", true);
        if (rec.length() > 10)
            report += "<tab>以下时段移动数据(流量)没有打开，不能及时收发告知信息:<br>" + rec + "<br>";
        return report;
    }

    //提示检测结果
    private void showCheckResult() {
        // Builds the on-screen result after the checklist passes. It flags the widget and late
        // boot start in the same way as buildCheckResult, but on the first run it does not set
        // isFine. With no receive timestamps yet, it reports that the app has not run long enough.
        // Otherwise it also checks continuous running, and if nothing failed, the wording depends
        // on how long ago ReceiveTime0 was stored.
        ApiHelper.SettingsStore prefService = (new ApiHelper(getApplicationContext())).new SettingsStore();
        long curtimeSecond = System.currentTimeMillis() / 1000;
        String temp = new String(); //构造的自检测信息
        boolean isFine = true; //开机后是否及时自动启动
        boolean isOKServiceRunning = true; //桌面小工具是否按时更新
        //桌面小工具超过一小时没有更新
        if (Math.abs(curtimeSecond - prefService.getLong("AppWidgetUpdateTime")) > 60 * 60)
            isOKServiceRunning = false;
        // Widget updates more than 3600 s away from now, in either direction, produce the warning.
        if (!isOKServiceRunning)
            temp += "<tab>没有把本应用的小工具(或部件、插件、挂件、组件)加到桌面，影响本软件正常工作！<br><br>";
        // Set before any early branch, so the caller and onCreate see 1 whenever this method runs.
        resultCode = 1;
        isFine = true;
        // The same new-boot test as in buildCheckResult; it also updates "OldBootTimeFromSystem",
        // so whichever of the two runs first after a reboot is the one that judges it.
        if (getBootTime() > 0) {
            long oldSystemBootTime = prefService.getLong("OldBootTimeFromSystem");
            if (oldSystemBootTime > 100) {
                if (getBootTime() > oldSystemBootTime) {
                    isFine = Math.abs(prefService.getLong("BootTime") - getBootTime()) > 10 * 60 ? false : true;
                    prefService.putLong("OldBootTimeFromSystem", getBootTime());
                }
            } else
                prefService.putLong("OldBootTimeFromSystem", getBootTime());
        }
        if (!isFine)
            temp += "<tab>不能及时自动启动，影响本软件正常工作！可能的原因：<br>" +
                    "<tab>1、手机相关设置不正确。<br>" +
                    "<tab>2、手机设有密码、解锁图案或指纹解锁，开机后未及时解锁而导致软件未及时启动，如设有密码、解锁图案或指纹解锁开机后必须解锁一次，本软件才会自动启动。强烈建议孩子的手机不要设置开机密码、开机图案和指纹解锁，即使用滑动解锁，以免孩子开机后因忘掉解锁而导致本软件不能及时自动启动。<br><br>";

        //还没有接收时间的记录
        if (receiveTimeCount < 1) {
            // No receive timestamps since the last clear: with no warnings the text says the run
            // time is too short, otherwise it lists the warnings with that caveat.
            if (temp.length() < 10) {
                ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("<tab>运行时间过短，还不能确定设置是否全部正确。"));
            }
            else {
                String[] value = new ApiHelper(appContext).getDeviceInfo();
                value[0] = (value[0] == null) ? "选择相应的手机品牌" : "品牌选择“" + value[0] + "”";
                String checkPeople[] = new String[2];
                if (isChildDevice) {
                    checkPeople[0] = "这个孩子的";
                    checkPeople[1] = "你的";
                }
                else {
                    checkPeople[0] = "你的";
                    checkPeople[1] = "其他人的";
                }
                ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("<br><tab>" + checkPeople[0] + "手机设置不正确，有以下的问题。运行时间过短，还不能判断是否有其他问题。" +
                        "建议打开" + checkPeople[1] + "手机里的“伴随者”的“手机设置说明”，" + value[0] + "，版本号选择“" + value[1] + "”，对照说明进行设置" + checkPeople[0] + "手机。<br><br>" + temp));
            }
        }
        else {

            // ReceiveTime0 is the first record since the logs were last cleared, so this measures
            // how long the app has been collecting data.
            long deviceFirstRec = prefService.getLong("ReceiveTime0");
            long secondsFromFirstRec = curtimeSecond - deviceFirstRec;

            // Runs the continuous-running test over the stored receive timestamps.
            if (!hasContinuousRun()) //判断在前一天晚上到现在时间段是否一直运行着后台service
                temp += "<tab>不能在手机上保持一直不停运行，影响本软件正常工作！。<br><br>";
            // With any warning, the full header and warnings are shown, whatever the run time.
            if (temp.length() > 10) {
                String[] value = new ApiHelper(appContext).getDeviceInfo();
                value[0] = (value[0] == null) ? "选择相应的手机品牌" : "品牌选择“" + value[0] + "”";
                String checkPeople[] = new String[2];
                if (isChildDevice) {
                    checkPeople[0] = "这个孩子的";
                    checkPeople[1] = "你的";
                }
                else {
                    checkPeople[0] = "你的";
                    checkPeople[1] = "其他人的";
                }
                ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("<br><tab>" + checkPeople[0] + "手机设置不正确，有以下的问题。" +
                        "建议打开" + checkPeople[1] + "手机里的“伴随者”的“手机设置说明”，" + value[0] + "，版本号选择“" + value[1] + "”，对照说明进行设置" + checkPeople[0] + "手机。<br><br>" + temp));
            }
            else {

                //按运行时间长短提示检测结果
                if (secondsFromFirstRec < 10 * 60) {
                    // Reached only when no warning was found, so the elapsed time alone picks the
                    // message: under 600 s, under 3600 s, or longer.
                    if (temp.length() < 10) {
                        ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("<tab>运行时间过短，还不能确定设置是否全部正确。"));
                    }
                    else {
                        String[] value = new ApiHelper(appContext).getDeviceInfo();
                        value[0] = (value[0] == null) ? "选择相应的手机品牌" : "品牌选择“" + value[0] + "”";
                        String checkPeople[] = new String[2];
                        if (isChildDevice) {
                            checkPeople[0] = "这个孩子的";
                            checkPeople[1] = "你的";
                        }
                        else {
                            checkPeople[0] = "你的";
                            checkPeople[1] = "其他人的";
                        }
                        ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("<br><tab>" + checkPeople[0] + "手机设置不正确，有以下的问题。运行时间过短，还不能判断是否有其他问题。" +
                                "建议打开" + checkPeople[1] + "手机里的“伴随者”的“手机设置说明”，" + value[0] + "，版本号选择“" + value[1] + "”，对照说明进行设置" + checkPeople[0] + "手机。<br><br>" + temp));
                    }
                }
                else if (secondsFromFirstRec < 60 * 60) {
                    if (temp.length() < 10) {
                        ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("运行时间不长，还不能确定设置是否全部正确。"));
                    }
                    else {
                        String[] value = new ApiHelper(appContext).getDeviceInfo();
                        value[0] = (value[0] == null) ? "选择相应的手机品牌" : "品牌选择“" + value[0] + "”";
                        String checkPeople[] = new String[2];
                        if (isChildDevice) {
                            checkPeople[0] = "这个孩子的";
                            checkPeople[1] = "你的";
                        }
                        else {
                            checkPeople[0] = "你的";
                            checkPeople[1] = "其他人的";
                        }
                        ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("<br><tab>" + checkPeople[0] + "手机设置不正确，有以下的问题。运行时间不长，还不能确定是否有其他问题。" +
                                "建议打开" + checkPeople[1] + "手机里的“伴随者”的“手机设置说明”，" + value[0] + "，版本号选择“" + value[1] + "”，对照说明进行设置" + checkPeople[0] + "手机。<br><br>" + temp));
                    }
                }
                else {
                    if (temp.length() < 10) {
                            ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("目前检测手机设置没有问题。"));
                    }
                    else {
                        String[] value = new ApiHelper(appContext).getDeviceInfo();
                        value[0] = (value[0] == null) ? "选择相应的手机品牌" : "品牌选择“" + value[0] + "”";
                        String checkPeople[] = new String[2];
                        if (isChildDevice) {
                            checkPeople[0] = "这个孩子的";
                            checkPeople[1] = "你的";
                        }
                        else {
                            checkPeople[0] = "你的";
                            checkPeople[1] = "其他人的";
                        }
                        ((TextView) findViewById(R.id.message)).setText(Html.fromHtml("<br><tab>" + checkPeople[0] + "手机设置不正确，有以下的问题。运行时间不长，还不能确定是否有其他问题。" +
                                "建议打开" + checkPeople[1] + "手机里的“伴随者”的“手机设置说明”，" + value[0] + "，版本号选择“" + value[1] + "”，对照说明进行设置" + checkPeople[0] + "手机。<br><br>" + temp));
                    }
                }
            }
        }
    }

    //检查通知是否启动
    public boolean isNotificationEnabled(Context context) {
        // Only parent devices are checked; child devices always report notifications as enabled.
        boolean isOpened = true;
        if (!isChildDevice) {
            isOpened = NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return isOpened;
    }

    //打开通知设置界面
    public void openNotificationSettings(Context context) {
            // Android O and above passes the package with EXTRA_APP_PACKAGE. Lollipop up to O uses
            // the same action with "app_package" and "app_uid" extras. Older versions open the app
            // details screen. Result code 104 leads on to the do-not-disturb step.
            Intent localIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                localIntent.putExtra("app_package", context.getPackageName());
                localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            startActivityForResult(localIntent, 104);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode says which settings screen just closed, and the screen's own result is not
        // used. The parameter resultCode hides the field of the same name.
        super.onActivityResult(requestCode, resultCode, data);
        // The cases follow the checklist order of onCreate. Each case tests the next item, and if
        // it fails shows that item's dialog and breaks. If it passes, execution falls through to
        // the next case, and the chain ends at 195 with showCheckResult. Example: returning from
        // Wi-Fi settings (101) with all later items fine falls through 102, 103 and 104 to 195.
        switch (requestCode) {
            case 100://gps
                // Returning from location settings checks Wi-Fi next, first trying to switch it on
                // itself.
                if (!enableWifi(getApplicationContext())) {
                    Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("WIFI未打开").setMessage("无论是否使用wlan(wifi),必须任何都打开wlan(wifi)，否则不能准确定位、耗电和节约流量！").setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openWifiSettings();
                        }
                    }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                    // The cast assumes the dialog's button bar lays out its buttons in a
                    // LinearLayout; the same styling is applied to every dialog button in this
                    // activity.
                    LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.gravity = Gravity.CENTER;
                    btnLayoutPara.setMargins(40, 20, 40, 20);
                    btn.setLayoutParams(btnLayoutPara);
                    btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    btn.setTextColor(getResources().getColor(R.color.ui_white));
                    break;
                }
            case 101://wifi
                // After Wi-Fi settings, the next item is battery optimization; Wi-Fi itself is not
                // checked again here.
                if (!isBatteryOptimizationIgnored(getApplicationContext())) {
                    Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("忽略电池优化未允许").setMessage("必须允许忽略电池优化，否则本软件不能正常工作！").setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestIgnoreBatteryOptimization();
                        }
                    }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.gravity = Gravity.CENTER;
                    btnLayoutPara.setMargins(40, 20, 40, 20);
                    btn.setLayoutParams(btnLayoutPara);
                    btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    btn.setTextColor(getResources().getColor(R.color.ui_white));
                    break;
                }
            case 102://忽略电池优化
                // After the battery optimization request, device admin is checked; on parent
                // devices it always passes.
                if (!isDeviceAdminActive(getApplicationContext())) {
                    Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("激活设备管理器未激活").setMessage("必须激活设备管理器，否则不能控制孩子使用手机！").setPositiveButton("去激活", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestDeviceAdmin();
                        }
                    }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.gravity = Gravity.CENTER;
                    btnLayoutPara.setMargins(40, 20, 40, 20);
                    btn.setLayoutParams(btnLayoutPara);
                    btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    btn.setTextColor(getResources().getColor(R.color.ui_white));
                    break;
                }
            case 103://激活设备管理器
                // After the device-admin screen, notifications are checked; on child devices this
                // always passes.
                if (!isNotificationEnabled(getApplicationContext())) {
                    Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("没有允许显示消息通知").setMessage("必须允许显示通知，否则不能收到孩子发来的消息！").setPositiveButton("去设置允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openNotificationSettings(getApplicationContext());
                        }
                    }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.gravity = Gravity.CENTER;
                    btnLayoutPara.setMargins(40, 20, 40, 20);
                    btn.setLayoutParams(btnLayoutPara);
                    btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    btn.setTextColor(getResources().getColor(R.color.ui_white));
                    break;
                }
            case 104://通知设置
                // After notification settings, do-not-disturb access is checked; it passes on
                // parent devices and before Android N.
                if (!isDndAccessGranted(getApplicationContext())) {
                    Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("没有允许启用和禁用“免打扰”").setMessage("必须允许启用和禁用“免打扰”，否则不能自动静音！").setPositiveButton("去设置允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openNotificationPolicySettings();
                        }
                    }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    btnLayoutPara.gravity = Gravity.CENTER;
                    btnLayoutPara.setMargins(40, 20, 40, 20);
                    btn.setLayoutParams(btnLayoutPara);
                    btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    btn.setTextColor(getResources().getColor(R.color.ui_white));
                    break;
                }
            case 195://“免打扰”权限设置
                // Also the end of every fall-through, so the result is shown once all later items
                // pass.
                showCheckResult();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_set);

        // Both the back and OK buttons return resultCode, and then the activity finishes.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(resultCode, new Intent());
                finish();
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(resultCode, new Intent());
                finish();
            }
        });
        // Message mode: a recommendation paragraph is appended to pendingMessage, and the text is
        // shown as plain text, with <br> and <tab> replaced by newline and tab instead of being
        // parsed as HTML.
        if (fromNotification) {
            pendingMessage += "<br><br>　　如果你觉得本软件有用，强烈建议你点击“伴随者”里的“推荐给微信朋友”在孩子的家长群里和你的朋友群里推荐本软件，让孩子身边的同学、朋友的手机上安装上“伴随者”。在让孩子更容易接受本软件的同时，孩子无法借同学、朋友的手机玩。孩子的同学、朋友也就会受到他们家长的有效约束而避免在外逗留玩耍，你的孩子身边环境就会变得很好，更有利于孩子健康成长。";
            ((TextView) findViewById(R.id.message)).setText(pendingMessage.replace("<br>", "\n").replace("<tab>", "\t"));
            // Emptied after display so the same text is not shown again.
            pendingMessage = "";
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification with id 10.
            notificationManager.cancel(10);
        }
        else {
            // Checklist mode: only the first failing item gets a dialog, in the order location,
            // Wi-Fi, battery optimization, device admin, notifications, do not disturb. The other
            // items are checked in onActivityResult when the user comes back from the settings
            // screen opened by the dialog button.
            if (!isGpsEnabled(getApplicationContext())) {
                // The positive button exists only after show().
                Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("GPS设置错误").setMessage("必须任何时候都允许定位并设置定位方式为“GPS、WLAN(WIFI)和移动网络”同时使用，否则不能准确定位！").setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationSettings();
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.gravity = Gravity.CENTER;
                btnLayoutPara.setMargins(40, 20, 40, 20);
                btn.setLayoutParams(btnLayoutPara);
                btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btn.setTextColor(getResources().getColor(R.color.ui_white));
            }
            else if (!enableWifi(getApplicationContext())) {
                Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("WIFI未打开").setMessage("无论是否使用wlan(wifi),必须任何都打开wlan(wifi)，否则不能准确定位、耗电和节约流量！").setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettings();
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.gravity = Gravity.CENTER;
                btnLayoutPara.setMargins(40, 20, 40, 20);
                btn.setLayoutParams(btnLayoutPara);
                btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btn.setTextColor(getResources().getColor(R.color.ui_white));
            }
            else if (!isBatteryOptimizationIgnored(getApplicationContext())) {
                Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("忽略电池优化未允许").setMessage("必须允许忽略电池优化，否则本软件不能正常工作！").setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestIgnoreBatteryOptimization();
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.gravity = Gravity.CENTER;
                btnLayoutPara.setMargins(40, 20, 40, 20);
                btn.setLayoutParams(btnLayoutPara);
                btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btn.setTextColor(getResources().getColor(R.color.ui_white));
            }
            else if (!isDeviceAdminActive(getApplicationContext())) {
                Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("激活设备管理器未激活").setMessage("必须激活设备管理器，否则不能控制孩子使用手机！").setPositiveButton("去激活", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestDeviceAdmin();
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.gravity = Gravity.CENTER;
                btnLayoutPara.setMargins(40, 20, 40, 20);
                btn.setLayoutParams(btnLayoutPara);
                btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btn.setTextColor(getResources().getColor(R.color.ui_white));
            }
            else if (!isNotificationEnabled(getApplicationContext())) {
                Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("没有允许显示消息通知").setMessage("必须允许显示通知，否则不能收到孩子发来的消息！").setPositiveButton("去设置允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNotificationSettings(getApplicationContext());
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.gravity = Gravity.CENTER;
                btnLayoutPara.setMargins(40, 20, 40, 20);
                btn.setLayoutParams(btnLayoutPara);
                btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btn.setTextColor(getResources().getColor(R.color.ui_white));

            }
            else if (!isDndAccessGranted(getApplicationContext())) {
                Button btn = new AlertDialog.Builder(CheckSetActivity.this).setTitle("没有允许启用和禁用“免打扰”").setMessage("必须允许启用和禁用“免打扰”，否则不能自动静音！").setPositiveButton("去设置允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNotificationPolicySettings();
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams btnLayoutPara = (LinearLayout.LayoutParams) btn.getLayoutParams();
                btnLayoutPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                btnLayoutPara.gravity = Gravity.CENTER;
                btnLayoutPara.setMargins(40, 20, 40, 20);
                btn.setLayoutParams(btnLayoutPara);
                btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btn.setTextColor(getResources().getColor(R.color.ui_white));
            }
            else {
                showCheckResult();
            }
            //已显示检测结果时，清空检测记录
            if (resultCode == 1) {
                // resultCode is 1 here only when every item passed and showCheckResult ran in this
                // onCreate. Clearing the logs and saving the check time then starts a fresh
                // collection period, and runAutoCheck waits for another 20 hours or a shutdown.
                ApiHelper.SettingsStore prefStore = (new ApiHelper(getApplicationContext())).new SettingsStore();
                checkResult = "";
                clearOffRecords();
                clearReceiveTimes();
                lastAutoRunCheckTime = System.currentTimeMillis() / 1000;
                prefStore.putLong("autoRunCheckTime", lastAutoRunCheckTime);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // After a checklist run, fromNotification is reset to true so the next launch defaults to
        // message mode.
        if (!fromNotification) {
            fromNotification = true;
            super.onDestroy();
        }
        else {
            // Only parent devices in message mode continue: WarnActivity starts if KernelService2
            // has pending warnings, and KernelService2 receives action "loginOK".
            if (!isChildDevice) {
                if (KernelService2.pendingWarnMessages.size() > 0)
                    startActivity(new Intent(this,WarnActivity.class));
                // Explicit intent to this app's KernelService2, started with startServiceCompat,
                // so it is a foreground start on Android O and above.
                Intent aIntent = new Intent();
                Bundle aBundle = new Bundle();
                aIntent.setPackage("com.dravavo.ifollow");
                aIntent.setAction("com.dravavo.ifollow.KernelService2");
                aBundle.putString("action", "loginOK");
                aIntent.putExtras(aBundle);
                startServiceCompat(getApplicationContext(), aIntent);
                super.onDestroy();
            }
            else super.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared whenever the activity leaves the foreground.
        isForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // Stored in epoch seconds on every resume, not only when the activity is first created.
        lastShowTime = System.currentTimeMillis() / 1000;
    }
}
