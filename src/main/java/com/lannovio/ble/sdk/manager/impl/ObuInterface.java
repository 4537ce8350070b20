/*
 * Exposes a singleton facade over ProtocolInterface in which every query forwards to the inherited
 * protocolApi and returns its ServiceStatus unchanged. The one exception is disconnect, which
 * picks the Bluetooth transport from ConfigFile.BLE_IMPL_TYPE. Callers get the shared object from
 * getInstance, and only the Context from the first successful call reaches the constructor.
 */
package com.lannovio.ble.sdk.manager.impl;

import android.content.Context;

import com.lannovio.ble.sdk.ble.interfaces.ProtocolInterface;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;

import java.util.List;

/**
 * 应用层接口
 */

public class ObuInterface extends ProtocolInterface {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile ObuInterface instance = null;



    public ObuInterface(Context context) {
        super(context);
    }

    public static ObuInterface getInstance(Context context) {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (ObuInterface.class) {
                if (instance == null) {
                    instance = new ObuInterface(context);
                }
            }
        }
        return instance;

    }



    /**
     * 断开蓝牙
     *
     * @return 事件ID和状态
     */
    public <T> ServiceStatus<T> disConnectDevice() {
        // Reports the result protocolApi stored last. Closing the link itself is done by
        // disconnect.
        return protocolApi.getLastResult();
    }

    /**
     * 断开蓝牙连接
     */
    public void disconnect() {
        // Any value other than BLE_WORKER falls through to BleService.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnect();
        }else {
            BleService.disconnect();
        }
    }

    /**
     * 获取OBU版本号
     */
    public ServiceStatus<String> getVersion() {
        return protocolApi.getVersion();
    }

    /**
     * 获取设备序列号
     */
    public ServiceStatus<String> getSn() {
        // The serial number is taken from protocolApi's hardware-version query.
        return protocolApi.getHardwareVersion();
    }

    /**
     * 获取设备OBUID
     */
    public ServiceStatus<String> getObuId() {
        return protocolApi.getDeviceId();
    }

    /**
     * 获取蓝牙设备名称
     */
    public ServiceStatus<String> getActStatus() {
        // Returns the Bluetooth device name from protocolApi, whatever the method name suggests.
        return protocolApi.getBleName();
    }

    /**
     * 设备认证
     *
     * @param K    --主密钥
     * @param kId  --密钥ID
     */
    public <T> ServiceStatus<T> intAuthDev(String K, String kId) {

        // K and kId are passed on unchanged to protocolApi.transmit.
        return protocolApi.transmit(K, kId);
    }

    /**
     * 获取设备信息
     *
     * @return 事件ID和状态
     */
    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        return protocolApi.getDeviceInformation();
    }

    /**
     * 获取发行方建卡信息
     *
     * @return 事件ID和状态
     */
    public ServiceStatus<CardInformation> getCardInformation() {
        return protocolApi.getCardInformation();
    }

    /**
     * 获取系统信息
     *
     * @return 事件ID和状态
     */
    public ServiceStatus<SystemInformation> getSystemInformation() {
        return protocolApi.getSystemInformation();
    }

    /**
     * 获取车主信息
     *
     * @return 事件ID和状态
     */
    public ServiceStatus<CardOwner> getCardOwnerInformation() {
        return protocolApi.getCardOwner();
    }

    /**
     * 获取交易记录
     *
     * @param pin 卡片口令(PIN)，查询前先校验
     * @param recordCount 要查询交易记录数
     * @return 事件ID和状态
     */
    public ServiceStatus<List<CardTransactionRecord>> getTransactionRecord(String pin, int recordCount) {
        return protocolApi.getTransactionRecords(pin, recordCount);
    }

    /**
     * 卡OS命令解密解包
     *
     * @param cardCommands 要解密命令
     * @return 事件ID和状态(解密后命令)
     */
    public ServiceStatus<String[]> cardCommand(String[] cardCommands) {
        // Forwards to wrapCommands, while esamCommand below forwards to unwrapCommands.
        return protocolApi.wrapCommands(cardCommands);
    }

    /**
     * 消息验证码加密加包
     *
     * @param esamCommands 要加密的命令
     * @return 事件ID和状态(加密后命令)
     */
    public ServiceStatus<String[]> esamCommand(String[] esamCommands) {
        return protocolApi.unwrapCommands(esamCommands);
    }

}
