/*
 * Global, mutable static settings read across the SDK: which BLE implementation to use, the
 * protocol, WeChat support and the GATT UUID set. The setters write scan and connection limits
 * straight into the scanner and BLE classes.
 */
package com.lannovio.ble.sdk.tools;

import com.lannovio.ble.sdk.ble.manager.BleScanner;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;

/**
 * 配置信息
 **/
public class ConfigFile {

    /**
     * 蓝牙实现
     * BLE_IMPL_TYPE
     */
    public static int BLE_WORKER = 0;
    public static int BLE_SERVICE = 1;
    /**
     * Defaults to BLE_SERVICE; BLE_WORKER and BLE_SERVICE are not final, so comparisons elsewhere
     * rely on them keeping 0 and 1.
     */
    public static int BLE_IMPL_TYPE = BLE_SERVICE;

    /**
     * 协议类型
     */
    public static Protocol mProtocol = Protocol.PROTOCOL_33_GD;

    /**
     * 是否带有微信功能
     */
    public static boolean mIsSupportWx = true;

    /**
     * Gatt uuid
     */
    public static GattUuids mUuid = GattUuids.FEE7_UUID;

    /**
     * 扫描超时时间
     */
    public static void setScanTimeout(long timeMs) {
        BleScanner.scanTimeout = timeMs;
    }

    /**
     * 设置扫描次数
     */
    public static void setScanNum(int num) {
        BleScanner.scanNum = num;
    }

    /**
     * 连接超时
     */
    public static void setConnectTimeOut(int timeMs) {
        // Only the selected implementation's timeout is written, so set BLE_IMPL_TYPE before
        // calling; switching afterwards leaves the other class with its old value.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.connectTimeout = timeMs;
        } else {
            BleService.connectTimeout = timeMs;
        }
    }

}
