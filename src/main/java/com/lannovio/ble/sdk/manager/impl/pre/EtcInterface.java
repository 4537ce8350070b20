/*
 * Exposes ETC OBU operations as thin wrappers, most of them handing straight to the inherited
 * protocolApi. The ETC on/off and status calls go instead through the inherited preProtocol, with
 * command 0xD4 or 0xD5 and a hex argument. Results are ServiceStatus values, and only getEtcStatus
 * reshapes one, turning its hex data into an Integer. Bluetooth disconnection bypasses both and
 * picks BleWorker or BleService from ConfigFile.
 */
package com.lannovio.ble.sdk.manager.impl.pre;

import android.content.Context;

import com.lannovio.ble.sdk.ble.interfaces.ProtocolInterface;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;

public class EtcInterface extends ProtocolInterface {

    /**
     * Singleton reference; volatile for the double-checked creation in getInstance.
     */
    public static volatile EtcInterface instance;

    public EtcInterface(Context context) {
        super(context);
    }

    /**
     * The context matters only on first creation; later calls return the existing instance
     * whatever context they pass.
     */
    public static EtcInterface getInstance(Context context) {
        if (instance == null) {
            synchronized (EtcInterface.class) {
                if (instance == null) {
                    instance = new EtcInterface(context);
                }
            }
        }
        return instance;
    }

    /**
     * @param: 断开连接
     * @return 结果
     */
    public <T> ServiceStatus<T> disConnectDevice() {
        // Returns protocolApi.getLastResult() as is; no command is built here.
        return protocolApi.getLastResult();
    }

    /**
     * 断开蓝牙
     */
    public void disconnect() {
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnect();
        } else {
            BleService.disconnect();
        }
    }

    /**
     * @return: 获取应用程序版本号
     */
    public ServiceStatus<String> getVersion() {
        return protocolApi.getVersion();
    }

    /**
     * @return: 获取SN号
     */
    public ServiceStatus<String> getSn() {
        // The value comes from protocolApi.getHardwareVersion.
        return protocolApi.getHardwareVersion();
    }

    /**
     * @return: 获取OBUID
     */
    public ServiceStatus<String> getObuId() {
        return protocolApi.getDeviceId();
    }

    /**
     * @return 获取电子标签激活状态
     */
    public ServiceStatus<String> getActStatus() {
        // The value comes from protocolApi.getBleName.
        return protocolApi.getBleName();
    }

    /**
     * @param: authKey 密钥
     * @param: authFactor 认证因子
     * @return: 初始化并认证
     */
    public <T> ServiceStatus<T> intAuthDev(String authKey, String authFactor) {
        // Both strings are passed unchanged to protocolApi.transmit.
        return protocolApi.transmit(authKey, authFactor);
    }

    /**
     * @return: 获取设备信息
     */
    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        return protocolApi.getDeviceInformation();
    }

    /**
     * @return: 读取卡片信息
     */
    public ServiceStatus<CardInformation> getCardInformation() {
        return protocolApi.getCardInformation();
    }

    /**
     * @return: 获取OBU应用信息
     */
    public ServiceStatus<SystemInformation> getSystemInformation() {
        return protocolApi.getSystemInformation();
    }

    /**
     * @param: APDU指令列表
     * @return: 发送APDU指令到CPU卡
     */
    public ServiceStatus<String[]> cardCommand(String[] command) {
        // The whole command array goes to protocolApi.wrapCommands, and the result holds a String
        // array.
        return protocolApi.wrapCommands(command);
    }

    /**
     * @param: APDU指令列表
     * @return: 发送APDU指到ESAM
     */
    public ServiceStatus<String[]> esamCommand(String[] command) {
        // The whole array goes to protocolApi.unwrapCommands.
        return protocolApi.unwrapCommands(command);
    }

    /**
     * @param: 打开/关闭ETC高速
     * @return: 打开ETC
     */
    public ServiceStatus<String> openEtc() {
        // Command 0xD4 with argument "00" opens; closeEtc sends the same command with "01".
        return preProtocol.sendCommand((byte) 0xD4, "00");
    }

    /**
     * @param: 打开/关闭ETC高速
     * @return: 关闭ETC
     */
    public ServiceStatus<String> closeEtc() {
        return preProtocol.sendCommand((byte) 0xD4, "01");
    }

    /**
     * 获取ETC状态
     */
    public ServiceStatus<Integer> getEtcStatus() {
        // 0xD5 is sent with a null argument, so no payload string is supplied.
        ServiceStatus<String> serviceStatus = preProtocol.sendCommand((byte) 0xD5, null);
        // A failed query carries its error code and no data. The data is hex, so "01" gives 1.
        if (serviceStatus.getCode() != GvApiResult.SUCCESS.getCode()) {
            return new ServiceStatus<>(serviceStatus.getCode(), serviceStatus.getMessage(), null);
        }
        // Integer.parseInt throws NumberFormatException if the data is null or not hex, and
        // nothing here catches it.
        return new ServiceStatus<>(serviceStatus.getCode(), Integer.parseInt(serviceStatus.getData(), 16));
    }
}
