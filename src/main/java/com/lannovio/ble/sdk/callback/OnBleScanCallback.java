package com.lannovio.ble.sdk.callback;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描回调，在主线程执行
 */
public interface OnBleScanCallback {

    void onScanResult(BluetoothDevice device, int rssi);

    void onScanTimeout();
}
