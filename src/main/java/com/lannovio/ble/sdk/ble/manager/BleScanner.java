/*
 * Scans for Bluetooth LE devices and reports, on the main thread, those that pass a name-prefix,
 * exact-address and signal-strength filter, or reports a timeout once the rescans run out.
 * startScan stores the filters and callback in fields that leScanCallback reads, sets scanning and
 * posts scanRunnable. Each time that task fires while scanning is still true, it restarts the
 * adapter scan and reposts itself until scanRetries reaches zero. A match clears scanning, so the
 * next firing stops the adapter scan instead of retrying.
 */
package com.lannovio.ble.sdk.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙扫描辅助类
 */
public class BleScanner {
    /**
     * Devices reported during the current scan, cleared by each startScan and checked so a device
     * is reported once.
     */
    public final List<BluetoothDevice> foundDevices = new ArrayList<>();//已经找到的符合条件的设备列表
    public final BluetoothAdapter bluetoothAdapter;

    /**
     * Set by startScan and cleared by a match or the final timeout; while true, further startScan
     * calls are ignored and scanRunnable rescans instead of stopping.
     */
    public boolean scanning = false;//当前正在搜索
    public OnBleScanCallback scanCallback;//扫描回调
    public final Handler handler = new Handler();
    public String bleName;
    public String bleAddress;
    public int rssiLimit;
    public static long scanTimeout = 8000;
    public static int scanRetries = 2;
    /**
     * scanRetries counts the rescans left and is reset from scanNum at each start. With scanNum 2
     * and scanTimeout 8000 ms, a scan with no match reports a timeout after three windows, about
     * 24 seconds. All three are static, so every instance shares them.
     */
    public static int scanNum = 2;

    public BleScanner() {
        scanTimeout = 8000;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void startScanDevices(OnBleScanCallback scanCallback) {
        // An empty name and address and a zero limit switch off all three filters, so any device
        // with a name and an address is reported.
        startScan("", "", 0, scanCallback);
    }

    public void startScan(String bleName, String bleAddress, int rssiLimit, OnBleScanCallback scanCallback) {
        if (scanning) return;
        if (scanCallback == null) return;
        if (bluetoothAdapter == null) return;
        Logger.log(Log.INFO, "startScanDevices-bleName：" + bleName);
        this.bleName = bleName;
        this.bleAddress = bleAddress;
        this.rssiLimit = rssiLimit;
        this.scanCallback = scanCallback;
        scanning = true;//正在搜索
        scanRetries = scanNum;//再次进行scanNum次重新搜索
        foundDevices.clear();
        bluetoothAdapter.startLeScan(leScanCallback);//开始搜索
        // A timeout task left from a scan that found its device would count down this scan too.
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, scanTimeout);//延时执行超时任务
    }

    //超时任务
    public Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning) {//判断还是否在搜索状态
                if (scanRetries > 0) {//重新搜索一次
                    scanRetries--;//重新搜索剩余次数-1
                    bluetoothAdapter.stopLeScan(leScanCallback);//停止当前的搜索
                    Logger.log(Log.INFO, "重新搜索蓝牙设备");
                    bluetoothAdapter.startLeScan(leScanCallback);//开始重新搜索
                    handler.postDelayed(scanRunnable, scanTimeout);//超时任务
                } else {//重新搜索也未搜索到
                    scanning = false;//停止搜索状态
                    handler.removeCallbacks(scanRunnable);
                    bluetoothAdapter.stopLeScan(leScanCallback);//停止当前的搜索
                    setScanning(false);
                    if (scanCallback != null) {
                        scanCallback.onScanTimeout();//搜索超时
                    }
                }
            } else {//如果不是搜索状态，直接停止搜索
                // After a match, scanning is already false, so the adapter scan keeps running
                // until this window ends and is stopped here.
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    };

    public final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {//在这里接收蓝牙扫描的回调
        if (device == null) return;
        if (device.getName() == null) return;
        if (device.getAddress() == null) return;
        if (containsDevice(device)) return;//已经存在当前设备
        // bleName is compared as a prefix and an empty one turns that filter off; the address must
        // match exactly.
        if (!bleName.equals("")) {
            if (!matchesNamePrefix(device.getName())) {
                return;
            }
        }
        if (!bleAddress.equals("")) {
            if (!bleAddress.equals(device.getAddress())) {
                return;
            }
        }
        if (rssiLimit != 0) {
            // rssiLimit is compared with the absolute signal value: with a limit of 70, rssi -65
            // passes and -75 is dropped.
            if (rssiLimit < Math.abs(rssi)) {
                Logger.log(Log.INFO, "设备rssi超过范围，已过滤：" + Math.abs(rssi));
                return;
            }
        }
        setScanning(false);//停止搜索状态
        foundDevices.add(device);
        Logger.log(Log.INFO,"name："+device.getName());
        Logger.log(Log.INFO,"address："+device.getAddress());
        Logger.log(Log.INFO,"rssi："+Math.abs(rssi));
        // Posting to the main looper makes onScanResult run on the main thread, whatever thread
        // delivered the scan result.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (scanCallback != null) {
                scanCallback.onScanResult(device, rssi);
            }
        });
    };

    private boolean setScanning(boolean scanning) {
        this.scanning = scanning;
        return this.scanning;
    }

    private boolean containsDevice(BluetoothDevice device) {
        if (foundDevices.size() > 0) {
            for (BluetoothDevice bluetoothDeviceItem : foundDevices) {
                if (bluetoothDeviceItem.getName().equals(device.getName())
                        && bluetoothDeviceItem.getAddress().equals(device.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesNamePrefix(String name) {
        boolean isMatch = false;
        // A name shorter than bleName never matches; otherwise its first bleName.length()
        // characters must equal bleName, so the prefix AB matches ABX.
        if (name.length() >= bleName.length()) {
            name = name.substring(0, bleName.length());
            isMatch = bleName.equals(name);
        }
        return isMatch;
    }
}
