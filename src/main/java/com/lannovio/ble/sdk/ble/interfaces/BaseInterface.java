/*
 * Sets up the shared Bluetooth entry point: the constructor prepares logging and a process-wide
 * crash handler, then picks a work-queue backend or a bound-service backend from
 * ConfigFile.BLE_IMPL_TYPE, and always creates a scanner. Scan calls go to that scanner. Connect,
 * release and timeout calls check the same flag again each time, and only the manager matching the
 * flag at construction is ever assigned. The blocking connect clears the manager's result field,
 * installs the manager's own callback, then polls that field until it is set or 15 seconds pass.
 */
package com.lannovio.ble.sdk.ble.interfaces;

import android.content.Context;
import android.util.Log;

import com.lannovio.ble.sdk.ble.manager.BleScanner;
import com.lannovio.ble.sdk.ble.manager.BleServiceManager;
import com.lannovio.ble.sdk.ble.manager.BleWorkManager;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.CrashHandler;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

public abstract class BaseInterface {

    public BleServiceManager serviceManager;

    public BleWorkManager workerManager;

    public final BleScanner scanManager;

    public BaseInterface(Context context) {
        Logger.createLogDirs();
        String systemInfo = Utils.getSystemInfo();
        Logger.log(Log.INFO, systemInfo);
        // Setting the default uncaught exception handler affects every thread in the process, and
        // each new instance installs a new one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        Logger.log("BaseInterface-ble_impl_type:"+ConfigFile.BLE_IMPL_TYPE);
        // Exactly one of workerManager and serviceManager is assigned here, and the other stays
        // null; the connect and release methods rely on the flag keeping this value.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER){
            workerManager = BleWorkManager.getInstance();
        }else if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE){
            serviceManager = BleServiceManager.getInstance(context);
        }
        scanManager = new BleScanner();
    }

    /**
     * Methods for scanning nearby devices.
     * <p>
     * 扫描附近设备方法。
     */
    public void startScan(OnBleScanCallback callback) {

        scanManager.startScanDevices(callback);
    }

    /**
     * Sets the scan timeout.
     * <p>
     * 指定扫描超时时间。
     * @param timeout Unit: ms. Valid range: 2000 to 50000; other values are ignored.
     *                <p>
     *                单位ms。有效范围为2000～50000。
     */
    public void setScanTimeout(long timeout) {

        // Values outside the range are dropped and the earlier timeout stays: 1500 changes
        // nothing, while 2000 and 50000 are both accepted. The field is static, so the value is
        // shared by every scanner.
        if (timeout >= 2000 && timeout <= 50000) {
            BleScanner.scanTimeout = timeout;
        }
    }

    /**
     * Methods for scanning nearby devices.
     * <p>
     * 扫描附近设备方法。
     */
    public void startScan(String deviceName, OnBleScanCallback callback) {

        // With no device id or signal threshold given, this passes an empty id and an RSSI of 0.
        scanManager.startScan(deviceName, "", 0, callback);
    }

    /**
     * Scans for specified devices.
     * <p>
     * 扫描指定设备方法。
     */
    public void startScan(String deviceName, String deviceId, OnBleScanCallback callback) {

        scanManager.startScan(deviceName, deviceId, 0, callback);
    }

    /**
     * Scans device data with a certain signal strength.
     * <p>
     * 扫描指定设备且达到一定信号强度以上的方法。
     */
    public void startScan(String deviceName, int rssi, OnBleScanCallback callback) {

        scanManager.startScan(deviceName, "", rssi, callback);
    }

    /**
     * Stop the scanning device method.
     * <p>
     * 停止扫描设备方法。
     */
    public void stopScan() {
        // The runnable is removed so a queued scan step cannot run after stopping. stopLeScan must
        // get the same callback instance the scan was started with.
        scanManager.scanning = false;
        scanManager.handler.removeCallbacks(scanManager.scanRunnable);
        scanManager.bluetoothAdapter.stopLeScan(scanManager.leScanCallback);
    }

    /**
     * Connects to Bluetooth method.
     * <p>
     * 连接蓝牙方法。
     */
    public void connectDevice(String mac, OnConnectCallback callback) {

        Logger.log("BaseInterface-ble_impl_type:"+ConfigFile.BLE_IMPL_TYPE);
        // Returns at once and reports through the callback. The worker path queues the connect;
        // the other path calls the bound service directly, so serviceManager.bleService must
        // already be set.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER){
            Logger.log("mBleWorkManager-connectDevice:"+ConfigFile.BLE_IMPL_TYPE);
            workerManager.setOnConnectCallback(callback);
            workerManager.enqueueConnect(mac);
        }else {
            Logger.log("mBleServiceManager-connectDevice:"+ConfigFile.BLE_IMPL_TYPE);
            BleService.setOnConnectCallback(callback);
            serviceManager.bleService.connect(mac);

        }
    }

    /**
     * The Bluetooth Connect method waits for the result
     * <p>
     * 蓝牙连接方法等待结果方法
     */
    public <T> ServiceStatus<T> connectDevice(String mac) {

        // Blocks the calling thread in 50 ms sleeps for up to about 15 seconds.
        GvApiResult result;
        try {
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER){
                // Clearing the field first means a result left from an earlier connect cannot be
                // read as this one's. The manager's own callback replaces any callback set through
                // the other overload.
                workerManager.connectResult = null;
                workerManager.setOnConnectCallback(workerManager.connectCallback);
                workerManager.enqueueConnect(mac);
                long startTimeMS = System.currentTimeMillis();
                while (true) {
                    result = workerManager.connectResult;
                    if (result != null) {
                        break;
                    }
                    Utils.delayms(50);
                    if (System.currentTimeMillis() - startTimeMS > 15 * 1000) {
                        result = GvApiResult.CONNECT_TIMEOUT;

                        break;
                    }
                }
            } else {
                serviceManager.connectResult = null;
                BleService.setOnConnectCallback(serviceManager.connectCallback);
                serviceManager.bleService.connect(mac);
                long startTimeMS = System.currentTimeMillis();
                while (true) {
                    result = serviceManager.connectResult;
                    if (result != null) {
                        break;
                    }
                    Utils.delayms(50);
                    if (System.currentTimeMillis() - startTimeMS > 15 * 1000) {
                        result = GvApiResult.CONNECT_TIMEOUT;
                        break;
                    }
                }

            }
            // A result other than SUCCESS, including CONNECT_TIMEOUT, becomes a status with that
            // result's code and message and null data. An exception in either path returns null
            // instead of a status.
            if (GvApiResult.SUCCESS != result) {
                return new ServiceStatus<>(result.getCode(), result.getMsg(), null);
            }
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Disconnects Bluetooth or stops services.
     * <p>
     * 断开蓝牙或停止服务。
     */
    public void releaseResources(){

        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER){
            // Queued and finished work is cancelled and pruned before the worker disconnects.
            workerManager.workManager.cancelAllWork();
            workerManager.workManager.pruneWork();
            BleWorker.disconnect();

        }else {
            // After the first release bleService is null, so a second call does nothing.
            if (serviceManager.bleService != null) {
                BleService.disconnect();
                serviceManager.context.unbindService(serviceManager.serviceConnection);
                serviceManager.bleService.stopSelf();
                serviceManager.bleService = null;
            }

        }
    }

    /**
     * Specify the connection timeout.
     * <p>
     * 指定连接超时时间。
     */
    public void setConnectTimeout(int second){
        // The value is in seconds and the fields hold milliseconds. It is static for all
        // connections, and is not range-checked.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            // For example, 10 seconds stores 10000. The product is an int, so very large inputs
            // wrap.
            BleWorker.connectTimeout = second * 1000;
        } else {
            BleService.connectTimeout = second * 1000;
        }
    }


}
