package com.lannovio.ble.sdk.manager;

import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;

/**
 * OBU 应用层接口
 */
public interface ObuApi {

    <T> ServiceStatus<T> disConnectDevice();

    void disconnect();

    ServiceStatus<String> getVersion();

    ServiceStatus<String> getSn();

    ServiceStatus<String> getObuId();

    ServiceStatus<String> getActStatus();

    <T> ServiceStatus<T> intAuthDev(String sessionKey, String spId);

    ServiceStatus<DeviceInformation> getDeviceInformation();

    ServiceStatus<CardInformation> getCardInformation();

    ServiceStatus<SystemInformation> getSystemInformation();

    ServiceStatus<String[]> cardCommand(String[] commands);

    ServiceStatus<String[]> esamCommand(String[] commands);

    ServiceStatus<String> loadCreditT0reqData(String money);

    ServiceStatus<String> transA1(String tac);

    ServiceStatus<String> newTransA1(String tac);

    ServiceStatus<String> recentTransA1(String tac);

    ServiceStatus<String> esamActive(String rn);

    ServiceStatus<String> getDeviceSE();

    ServiceStatus<String> transCommand(String fileId, String data);

    ServiceStatus<String> miwenCommand(String fileId, String data);
}
