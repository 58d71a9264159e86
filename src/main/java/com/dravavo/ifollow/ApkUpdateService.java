/*
 * Checks a server for a newer version code and downloads the update APK through DownloadManager. A
 * "start" command fetches the version text from versionUrl on a background thread and compares it
 * with the installed versionCode. When the server version is newer, a manual check broadcasts
 * APKUPDATESERVICE with hasNewVersion, and an automatic check restarts this service with action
 * "download". A "download" command enqueues the file and registers DownloadCompleteReceiver, which
 * opens the finished APK in the installer, records appUpdateTime and stops the service. Automatic
 * checks are skipped while appUpdateTime is less than seven whole days old.
 */
package com.dravavo.ifollow;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkUpdateService extends Service {

    /**
     * Only one receiver is kept: startDownload unregisters the previous one before replacing it,
     * and onDestroy unregisters the current one.
     */
    DownloadCompleteReceiver downloadReceiver;
    DownloadManager downloadManager;

    class DownloadCompleteReceiver extends BroadcastReceiver {
        protected void openDownloadedApk(Uri data) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required because the installer activity is started from a
            // service context rather than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            try {
                (new ApiHelper(getApplicationContext())).new SettingsStore().putLong("appUpdateTime", System.currentTimeMillis());
                ApkUpdateService.this.startActivity(intent);
            } catch (Exception e) {
            }
            return;
        }

        public void onReceive(Context ctx, Intent intent) {
            // 下载完成后，下载成功则打开安装包
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // 获取下载ID
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    DownloadManager manager = (DownloadManager) ctx.getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Query downloadQuery = new DownloadManager.Query();
                    downloadQuery.setFilterById(downloadId);
                    Cursor c = manager.query(downloadQuery);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Only STATUS_SUCCESSFUL opens the file. Any other status falls
                            // through, and the service is stopped either way.
                            switch (downloadStatus) {
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    // COLUMN_LOCAL_URI points at the file saved under the
                                    // destination chosen in startDownload.
                                    String downloadedApk = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    Uri apkUri = Uri.parse(downloadedApk);
                                    openDownloadedApk(apkUri);
                                    break;
                            }
                        }
                        c.close();
                    }
                }

                // 关闭服务
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Null when this service never started a download.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

    private void startDownload(String appUpdateUrl, boolean isAuto) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        downloadReceiver = new DownloadCompleteReceiver();

        Uri uri = Uri.parse(appUpdateUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(getString(R.string.app_name) + "升级");
        request.setDescription(getString(R.string.app_name) + "最新版下载");

        // Automatic downloads are limited to Wi-Fi; manual ones may also use mobile data.
        if (isAuto)
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        else
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setVisibleInDownloadsUi(true);
        // The saved file takes the URL's last path segment, e.g. a URL ending in /files/update.apk
        // is saved as update.apk in the app's external Downloads directory.
        String filename = uri.getLastPathSegment();

        request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager.enqueue(request);

        // 注册广播接收器,使用IntentFilter过滤接收Action为DownloadManager.ACTION_DOWNLOAD_COMPLETE 的广播。
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart of the service, carries no command, so only the
        // default return happens.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            String action = bundle.getString("action");
            // "start" and "download" are tested separately; "start" does not return early, but it
            // cannot also match the second test.
            if (action.equals("start")) {  // 检查是否有新的版本
                ApiHelper.SettingsStore prefStore = (new ApiHelper(getApplicationContext())).new SettingsStore();

                // 是否自动升级
                boolean isAuto = bundle.getBoolean("isAuto", true);
                long lastCheckTime = prefStore.getLong("appUpdateTime");

                if (isAuto && lastCheckTime > 0) {
                    long t1 = System.currentTimeMillis();
                    // Elapsed whole days. Example: 3 days 20 hours ago gives t2 = 331200 s and t3
                    // = 92/24 = 3, so the check is skipped. At 7 or more days it proceeds. A
                    // stored value of 0 or less always proceeds.
                    long t2 = (t1 - lastCheckTime) / 1000;
                    long t3 = t2/3600/24;

                    // 距上次检查不足一星期则不再自动检查
                    if (t3 < 7) {
                        // The service stops itself here because no worker thread will run to stop
                        // it later.
                        stopSelf();

                        return super.onStartCommand(intent, flags, startId);
                    }
                }

                // 访问服务器中的版本文件，下载后比较版本号
                String versionUrl = bundle.getString("versionUrl");
                String appUrl = bundle.getString("appUrl");
                try {
                    // The network work runs off the main thread. The URL field is built when the
                    // Thread object is created, so a malformed versionUrl throws here, before
                    // start(), and is caught by the outer catch.
                    new Thread() {
                        URL url = new URL(versionUrl);

                        // Copies the stream in 1 KB chunks until read returns -1, then closes it
                        // and returns all bytes.
                        private byte[] readAll(InputStream is) throws IOException {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }
                            is.close();

                            return os.toByteArray();
                        }

                        // 获取当前APP版本
                        private int getVersionCode() throws PackageManager.NameNotFoundException {
                            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        }

                        // Returns null for any response code other than 200. Otherwise it returns
                        // the whole body decoded as UTF-8. Connect and read each time out after 30
                        // s.
                        String fetchVersion() throws IOException {
                            // 设置URL链接
                            HttpURLConnection conn = null;
                            conn = (HttpURLConnection) url.openConnection();

                            // 设置链接超时信息
                            conn.setConnectTimeout(30 * 1000);
                            conn.setReadTimeout(30 * 1000);
                            conn.setUseCaches(false);

                            // 设置请求方式
                            conn.setRequestMethod("GET");

                            // 设置请求响应结果，正常为200
                            int code = conn.getResponseCode();
                            if (code != 200) {
                                conn.disconnect();

                                return null;
                            }

                            // 读取数据
                            InputStream inputStream = conn.getInputStream();
                            byte[] data = readAll(inputStream);
                            inputStream.close();
                            conn.disconnect();

                            return new String(data, "UTF-8");
                        }

                        @Override
                        public void run() {
                            try {

                                // 服务器版本号
                                String newVersion = fetchVersion();
                                if (newVersion == null) {
                                    stopSelf();

                                    return;
                                }
                                // trim removes surrounding whitespace, so a body of "57\n" gives
                                // 57. A non-numeric body throws, and the catch below stops the
                                // service.
                                int newVersionCode = Integer.valueOf(newVersion.trim()); // 字符串转数字

                                // 手机上的应用版本号
                                int currentAppVersion = getVersionCode();

                                // An equal version code counts as no update.
                                if (newVersionCode > currentAppVersion) {
                                    // 有新版本

                                    if (!isAuto) {
                                        // 发送广播:
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("hasNewVersion", true);
                                        resultIntent.setAction("com.dravavo.ifollow.APKUPDATESERVICE");
                                        sendBroadcast(resultIntent);
                                    }
                                    else {
                                        // 启动服务：下载
                                        Intent downloadIntent = new Intent();
                                        Bundle bundle = new Bundle();
                                        downloadIntent.setPackage("com.dravavo.ifollow");
                                        downloadIntent.setAction("com.dravavo.ifollow.ApkUpdateService");
                                        bundle.putString("action", "download");
                                        bundle.putString("appUrl", appUrl);
                                        bundle.putBoolean("isAuto", true);
                                        downloadIntent.putExtras(bundle);
                                        startService(downloadIntent);
                                    }
                                } else {

                                    if(isAuto){
                                        ApiHelper.SettingsStore prefStore = (new ApiHelper(getApplicationContext())).new SettingsStore();
                                        long t1 = System.currentTimeMillis();
                                        // Recording the time after an automatic check that finds
                                        // no update makes the next automatic check wait seven
                                        // days.
                                        prefStore.putLong("appUpdateTime", t1);

                                        // 停止服务
                                        stopSelf();
                                    }
                                    else {
                                        Intent resultIntent = new Intent();
                                        // 发送广播
                                        resultIntent.putExtra("hasNewVersion", false);
                                        resultIntent.setAction("com.dravavo.ifollow.APKUPDATESERVICE");
                                        sendBroadcast(resultIntent);
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure, including a bad version string or a missing
                                // package, stops the service.
                                stopSelf();
                            }
                        }
                    }.start();
                } catch (Exception e2) {
                }
            } // 检查是否有新的版本

            if (action.equals("download")) {

                // 得到网站提供的下载地址
                String appUrl = bundle.getString("appUrl");
                boolean isAuto = bundle.getBoolean("isAuto", true);
                // The service keeps running after this until the completion receiver calls
                // stopSelf.
                startDownload(appUrl, isAuto);

                return super.onStartCommand(intent, flags, startId);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
