package com.lannovio.ble.sdk.ble.interfaces;

import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;

import java.util.List;

/**
 * Card and device operations of one protocol. ApduUtils.createProtocol picks CardApiImpl or
 * PreProtocolImpl by ConfigFile.mProtocol, and ProtocolInterface keeps a single static instance of
 * it. Every call returns a ServiceStatus carrying a result code. For transmit and getLastResult
 * the caller chooses T, so the payload type is not checked at compile time. wrapCommands and
 * unwrapCommands take and return arrays of frames. upgradeFirmware returns nothing and reports
 * only through its callback.
 */
public interface CardApi {

    /**
     * The bare 0xA2 exchange run right after connecting; its reply tells GD from PRE devices.
     * <p>
     * 连接后握手，判断设备类型。
     */
    ServiceStatus<String> handshake();

    /**
     *  Get the card application version API.
     * <p>
     *   获取卡应用版本API。
     */
    ServiceStatus<String> getVersion();

    /**
     *  Get the chip serial number API.
     * <p>
     *   获取芯片序列号API。
     * @return String Returns the chip serial number
     * <p>
     * 返回芯片序列号
     */
    ServiceStatus<String> getSerialNumber();

    /**
     *  Get hardware version API.
     * <p>
     *   获取硬件版本API。
     * @return String Returns the hardware version string
     * <p>
     * 返回硬件版本字符串
     */
    ServiceStatus<String> getHardwareVersion();

    /**
     *  Get device MAC API.
     * <p>
     *   获取设备MAC号码API。
     * @return String Returns the device Mac.
     * <p>
     * 返回设备mac。
     */
    ServiceStatus<String> getDeviceId();

    /**
     *  Get device name API.
     * <p>
     *   获取蓝牙名字API。
     * @return String Returns the device Bluetooth name.
     * <p>
     * 返回设备蓝牙名字。
     */
    ServiceStatus<String> getBleName();

    /**
     * Device authentication API: sends the session key and spId (0xAD, tag 0xC1).
     * <p>
     * 设备认证API。
     * @param sessionKey the session key, as hex
     * <p>
     * 会话密钥
     * @param spId the 4-byte service provider id, as 8 hex digits
     * <p>
     * 服务提供方标识。
     * @return the transmission result
     */
    <T> ServiceStatus<T> transmit(String sessionKey, String spId);

    /**
     *  Get device details API.
     * <p>
     *   获取设备详情信息API。
     * @return {@link DeviceInformation}
     * <p>
     *  {@link DeviceInformation}
     * </p>
     */
    ServiceStatus<DeviceInformation> getDeviceInformation();

    /**
     *  Get card brush information API.
     * <p>
     *   获取刷卡信息API。
     * @return {@link CardInformation}
     * <p>
     *  {@link CardInformation}
     * </p>
     */
    ServiceStatus<CardInformation> getCardInformation() ;

    /**
     *  Get system information API
     * <p>
     *   获取系统信息API。
     * @return {@link SystemInformation}
     * <p>
     *  {@link SystemInformation}
     * </p>
     */
    ServiceStatus<SystemInformation> getSystemInformation();

    /**
     *  API for obtaining card owner information.
     * <p>
     *   获取卡片卡主信息API。
     * @return {@link CardOwner}
     * <p>
     *  {@link CardOwner}
     * </p>
     */
    ServiceStatus<CardOwner> getCardOwner();

    /**
     * Get the list of consumer records API.
     * <p>
     * 获取消费记录列表API。
     * @return {@link CardTransactionRecord}
     * <p>
     *  {@link CardTransactionRecord}
     * </p>
     */
    ServiceStatus<List<CardTransactionRecord>> getTransactionRecords(String pin, int recordCount);

    /**
     * Extracts the payload content from received data frames.
     * <p>
     * 设备接收打包数据帧，提取出内部payload内容。
     */
    ServiceStatus<String[]> unwrapCommands(String[] frame);

    /**
     * The device packages the command to be sent to form a data frame.
     * <p>
     * 设备对要发送的指令进行数据帧封装，形成待发送的数据帧。
     */
    ServiceStatus<String[]> wrapCommands(String[] data);

    /**
     * Returns the result of the last call to the transport layer
     * <p>
     * 返回最近一次调用传输层的结果
     */
    <T> ServiceStatus<T> getLastResult();

    /**
     * Upgrade methods for device firmware.
     * <p>
     * 设备固件升级方法。
     */
    void upgradeFirmware(byte[] fileData, OnUpdateCallback callback);
}
