/*
 * Singleton that connects to a device by queuing a one-time BleWorker job through WorkManager,
 * with the address as input data. setOnConnectCallback hands its callback to BleWorker's static
 * setting. connectCallback stores the latest connect outcome in connectResult.
 */
package com.lannovio.ble.sdk.ble.manager;

import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;

public class BleWorkManager {
    public static BleWorkManager instance;
    public GvApiResult connectResult;
    public final WorkManager workManager;

    public BleWorkManager() {
        // The no-argument WorkManager.getInstance needs WorkManager already initialized for the
        // app; otherwise it throws.
        workManager = WorkManager.getInstance();
    }

    public static BleWorkManager getInstance() {
        if (instance == null) {
            synchronized (BleWorkManager.class) {
                if (instance == null) {
                    instance = new BleWorkManager();
                }
            }
        }
        return instance;
    }

    public void setOnConnectCallback(OnConnectCallback callback) {
        BleWorker.setOnConnectCallback(callback);
    }

    public final OnConnectCallback connectCallback = new OnConnectCallback() {
        @Override
        public void onConnected() {
            connectResult = GvApiResult.SUCCESS;
        }

        @Override
        public void onDisconnect() {
            Logger.log(Log.INFO, "断开连接回调");
        }

        @Override
        public void onConnectFail(GvApiResult result) {
            connectResult = result;
        }
    };

    public final void enqueueConnect(String address) {
        // The address travels under the key address, which the worker must read with the same key.
        Data inputData = new Data.Builder()
                .putString("address", address)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BleWorker.class)
                .setInputData(inputData)
                .build();
        // Each call queues a separate request and earlier ones are not replaced, so two calls
        // start two workers.
        workManager.enqueue(workRequest);
    }
}
