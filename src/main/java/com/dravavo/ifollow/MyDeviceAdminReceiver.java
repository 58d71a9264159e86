/*
 * A device admin receiver whose onReceive is empty and never calls super, so the
 * DeviceAdminReceiver callbacks never run.
 */
package com.dravavo.ifollow;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
