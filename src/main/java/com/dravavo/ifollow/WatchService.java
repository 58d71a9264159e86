/*
 * On Android versions below 8.0, binds to one of two kernel service actions in the app package,
 * then restarts and rebinds that service whenever the connection drops. A "bindKernelService"
 * start command picks KernelService2 when the isParent extra is true and KernelService otherwise,
 * and binds through the shared ConnectionWatcher. onServiceDisconnected uses the same parentFlag
 * to start, bind and start again with a "bindWatchService" action. From 8.0 on, start commands and
 * disconnect events return without doing anything.
 */
package com.dravavo.ifollow;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public class WatchService extends Service {

    private ConnectionWatcher connection;
    private Binder binder;
    /**
     * Rewritten by each start command that has extras, false when isParent is absent, and read
     * later by the disconnect handler.
     */
    private boolean parentFlag = false;
    /**
     * Set only when bindService succeeds, so onDestroy unbinds only a connection that was actually
     * bound.
     */
    private boolean bound = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a plain Binder, created in onCreate, with no methods of its own.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new Binder();
        connection = new ConnectionWatcher();
    }

    @Override
    public void onDestroy() {
        if (bound) unbindService(connection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        Bundle bundle;
        // START_STICKY is still returned from 8.0 on, but no binding is attempted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return START_STICKY;//仅用于Android 8.0以下

        if(intent != null && (bundle = intent.getExtras()) != null)
        {
            action = bundle.getString("action");

            parentFlag = bundle.getBoolean("isParent");

            if("bindKernelService".equals(action))
            {
                Intent kernelService = new Intent();
                if(kernelService != null) {
                    if (parentFlag) {
                        kernelService.setAction("com.dravavo.ifollow.KernelService2");
                    } else {
                        kernelService.setAction("com.dravavo.ifollow.KernelService");
                    }
                    kernelService.setPackage("com.dravavo.ifollow");
                    // BIND_IMPORTANT asks the system to treat the bound service as important to
                    // this client; only a successful bind sets bound.
                    if (this.bindService(kernelService, connection, Context.BIND_IMPORTANT)) bound = true;
                }
            }
        }

        return START_STICKY;
    }

    public void startServiceCompat(Context context, Intent intent) {
        //8.0之后需要使用前台服务来替代原有的后台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        //以上方式启动前台服务后，要在5秒之内对其进行显示以辨识来源
    }

    /**
     * One instance is passed to every bind call, so the single unbindService in onDestroy releases
     * it.
     */
    class ConnectionWatcher implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;//仅用于Android 8.0以下
            Intent startIntent = new Intent();
            if(startIntent != null) {
                if(parentFlag) {
                    startIntent.setAction("com.dravavo.ifollow.KernelService2");
                }else{
                    startIntent.setAction("com.dravavo.ifollow.KernelService");
                }
                startIntent.setPackage("com.dravavo.ifollow");
                //重新启动并绑定断开的服务
                startServiceCompat(getApplicationContext(),startIntent);
                bindService(startIntent, connection, Context.BIND_IMPORTANT);
                Bundle bundle = new Bundle();
                if(bundle != null) {
                    bundle.putString("action", "bindWatchService");
                    startIntent.putExtras(bundle);
                    startServiceCompat(getApplicationContext(), startIntent);
                }
            }
        }
    }
}
