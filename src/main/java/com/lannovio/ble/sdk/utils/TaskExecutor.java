package com.lannovio.ble.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread, so received chunks are handled in the order they came.
 */
public class TaskExecutor {

    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
}
