package com.lannovio.ble.sdk.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs an uncaught exception through Logger, then hands it to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        Logger.log(Log.ERROR, "CrashHandler", "crash in " + thread.getName() + "：" + trace);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
