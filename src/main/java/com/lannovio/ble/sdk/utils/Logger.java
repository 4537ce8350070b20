package com.lannovio.ble.sdk.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and appends each line to a daily file in the folder made by createLogDirs.
 */
public class Logger {

    public static final String TAG = "BleSdk";

    public static File logDir;

    public static void createLogDirs() {
        File dir = new File(Environment.getExternalStorageDirectory(), "lannovio/ble_log");
        if (dir.isDirectory() || dir.mkdirs()) {
            logDir = dir;
        }
    }

    public static void log(String msg) {
        log(Log.INFO, TAG, msg);
    }

    public static void log(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void log(int level, String msg) {
        log(level, TAG, msg);
    }

    public static void log(int level, String tag, String msg) {
        Log.println(level, tag, String.valueOf(msg));
        writeFile(tag + ": " + msg);
    }

    private static synchronized void writeFile(String line) {
        File dir = logDir;
        if (dir == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        try (FileWriter writer = new FileWriter(new File(dir, "ble_" + day + ".log"), true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log file not written: " + e.getMessage());
        }
    }
}
