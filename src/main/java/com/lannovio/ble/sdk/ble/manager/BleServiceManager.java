/*
 * Holds one process-wide binding to BleService. The first getInstance call binds it with
 * auto-create, and when the binder arrives the service is stored and initialized with the same
 * context. bleService is null until then and again after a disconnect, so callers must check it.
 * connectCallback records the latest connect outcome in connectResult.
 */
package com.lannovio.ble.sdk.ble.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;

public class BleServiceManager {
    /**
     * Created once by getInstance; only the context from the first call is bound and kept.
     */
    public static BleServiceManager instance;
    public final Context context;
    public BleService bleService;
    public GvApiResult connectResult;

    public BleServiceManager(Context context) {
        this.context = context;
        Intent intent = new Intent(context, BleService.class);
        // Binding is asynchronous: true only means the request was accepted, and bleService stays
        // null until onServiceConnected runs.
        boolean bindResult = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bindResult) {
            Logger.log(Log.INFO, "BleServiceManager", "蓝牙服务初始化成功");
        } else {
            Logger.log(Log.INFO, "BleServiceManager", "蓝牙服务初始化失败");
        }
    }

    public static BleServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BleServiceManager.class) {
                if (instance == null) {
                    instance = new BleServiceManager(context);
                }
            }
        }
        return instance;
    }

    // When the connection to the Service is established, we get IBinder, cast it to LocalBinder, and obtain the Service instance
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for a binder of type BleService.LocalBinder.
            BleService.LocalBinder binder = (BleService.LocalBinder) service;
            bleService = binder.getService();
            bleService.init(context);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    public final OnConnectCallback connectCallback = new OnConnectCallback() {
        @Override
        public void onConnected() {
            // connectResult keeps the latest outcome, and onDisconnect leaves it unchanged, so it
            // can still read SUCCESS after a disconnect.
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
}
