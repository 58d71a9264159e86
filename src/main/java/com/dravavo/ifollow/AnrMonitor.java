/*
 * Appends the device's ANR traces file to the app's private err_log file whenever a broadcast with
 * the ANR action reaches the registered receiver. register builds a receiver, keeps it in a static
 * field and registers it for that action on the given context. Each delivery then opens err_log in
 * append mode, writes a marker line and copies the traces file after it.
 */
package com.dravavo.ifollow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * 用这个类来记录anr错误，将系统的traces文件追加到err_log中
 */
public class AnrMonitor {
    /**
     * Set by register; a later call overwrites it with a new instance.
     */
    private static AnrReceiver receiver;

    private static class AnrReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.ANR")) {
                FileOutputStream out = null;
                FileReader fileReader = null;
                try {
                    File file = new File("/data/anr/traces.txt");
                    // When the traces file does not exist nothing is written, not even the marker
                    // line.
                    if (file.exists()) {
                        out = context.openFileOutput("err_log", Context.MODE_APPEND);
                        out.write("***ANR ERROR***\n".getBytes());
                        fileReader = new FileReader(file);

                        for (int read = fileReader.read(); read != -1; read = fileReader.read())
                            out.write(read);
                        out.flush();
                    }
                } catch (Exception e) {

                } finally {
                    // The streams are closed here so they are released even when opening or
                    // copying throws; errors while closing are ignored.
                    try {
                        if (out != null) out.close();
                        if (fileReader != null) fileReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public static void register(Context context) {
        receiver = new AnrReceiver();
        context.registerReceiver(receiver, new IntentFilter("android.intent.action.ANR"));
    }
}
