/*
 * Drives an OBU over the ML protocol: each call either hands off to the shared static MlService or
 * builds a short command byte array. Hand-built commands go through that service's commander: the
 * sender fills a list of response frames, then the checker validates the reply header. Results
 * come back as ServiceStatus values carrying a GvApiResult code and, where the device returns
 * data, a parsed entity. Card APDUs travel through sendA3Command and ESAM APDUs through
 * sendA5Command, and the information readers issue several APDUs in a fixed order, stopping at the
 * first failure. An instance must exist before any call, because only the constructor and
 * getInstance set the service.
 */
package com.lannovio.ble.sdk.manager.impl.ml;

import android.content.Context;

import com.lannovio.ble.sdk.ble.interfaces.BaseInterface;
import com.lannovio.ble.sdk.ble.protocol.ml.MlCommander;
import com.lannovio.ble.sdk.ble.protocol.ml.MlService;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.HandSharkeInfo;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MlObuInterface extends BaseInterface {

    /**
     * Lazily created singleton; volatile so the double-checked creation in getInstance publishes a
     * fully built object to other threads.
     */
    public static volatile MlObuInterface instance;
    /**
     * Static, so every instance and every call share one MlService; when the constructor or
     * getInstance replaces it, later calls use the new service's commander.
     */
    public static MlService protocol;

    public MlObuInterface(Context context) {
        super(context);
        protocol = new MlService();
    }

    /**
     * The context is used only when the instance is first created and later calls ignore it; the
     * first creation returns at once, so the protocol check below applies only to later calls.
     */
    public static MlObuInterface getInstance(Context context) {
        if (instance == null) {
            synchronized (MlObuInterface.class) {
                if (instance == null) {
                    instance = new MlObuInterface(context);
                    return instance;
                }
            }
        }

        // While the configured protocol is not ML, each such call puts a fresh MlService in place
        // of the shared one and keeps the instance itself.
        if (ConfigFile.mProtocol != Protocol.PROTOCOL_ML) {
            Logger.log("initConfig");
            protocol = new MlService();
        }

        return instance;
    }

    /**
     * @param: 断开连接
     * @return 结果
     */
    public <T> ServiceStatus<T> disConnectDevice() {
        // Delegates to queryStatus with a fixed status byte, the same route obuCommand takes for a
        // caller-given byte.
        return protocol.queryStatus((byte) 0x03);
    }

    /**
     * @param: 断开蓝牙连接;
     */
    public void disconnect() {
        // ConfigFile.BLE_IMPL_TYPE picks the BLE layer; with the default BLE_SERVICE setting the
        // BleService branch runs.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnect();
        } else {
            BleService.disconnect();
        }
    }

    /**
     * @return: 握手
     */
    public ServiceStatus<HandSharkeInfo> handSharke() {
        // An exception is reported as ERROR.
        try {
            // The sender appends the device's response frames to this list, and the checker and
            // the parser read them from it afterwards.
            List<byte[]> frames = new ArrayList<>();
            MlCommander commander = protocol.commander;
            byte[] command = {(byte) 0xA1};
            GvApiResult result = commander.sender.send(command, frames);
            if (result == GvApiResult.SUCCESS) {
                // The checker gets the same command byte that was sent, the frame list and the
                // value 2; it runs only when sending succeeded, and any non-SUCCESS result from
                // either step is returned as is.
                result = commander.checker.checkHeader((byte) 0xA1, frames, 2);
            }
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            HandSharkeInfo info = new HandSharkeInfo();
            // Only the first frame is parsed; an empty list would throw here, and the catch would
            // turn that into ERROR.
            info.parseData(frames.get(0));
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), info);
        } catch (Exception e) {
            e.printStackTrace();
            return new ServiceStatus<>(GvApiResult.ERROR);
        }
    }



    /**
     * @param: 卡片复位
     * @param: rstState
     */
    public <T> ServiceStatus<T> cardReset(byte rstState) {
        try {
            List<byte[]> frames = new ArrayList<>();
            MlCommander commander = protocol.commander;
            // Two-byte command: the command byte followed by the caller's reset state, forwarded
            // without any check.
            byte[] command = {(byte) 0xA2, rstState};
            GvApiResult result = commander.sender.send(command, frames);
            if (result == GvApiResult.SUCCESS) {
                result = commander.checker.checkHeader((byte) 0xA2, frames, 2);
            }
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            // Success carries only the code; no reply data is parsed.
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
        } catch (Exception e) {
            e.printStackTrace();
            return new ServiceStatus<>(GvApiResult.ERROR);
        }
    }

    /**
     * @param: 发送APDU指令到卡
     * @param: command
     * @return: 结果
     */
    public ServiceStatus<String> cardCommand(String command) {
        // The APDU string goes to the card channel, sendA3Command, which getCardInformation also
        // uses.
        return protocol.sendA3Command(command);
    }

    /**
     * @param: 对ESAM进行复位
     * @param: rstState
     */
    public <T> ServiceStatus<T> esamReset(byte rstState) {
        try {
            List<byte[]> frames = new ArrayList<>();
            MlCommander commander = protocol.commander;
            // Same exchange as cardReset but aimed at the ESAM; the reset state byte is forwarded
            // as given.
            byte[] command = {(byte) 0xA4, rstState};
            GvApiResult result = commander.sender.send(command, frames);
            if (result == GvApiResult.SUCCESS) {
                result = commander.checker.checkHeader((byte) 0xA4, frames, 2);
            }
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
        } catch (Exception e) {
            e.printStackTrace();
            return new ServiceStatus<>(GvApiResult.ERROR);
        }
    }

    /**
     * @param: command 指令
     * @return: 执行结果
     */
    public ServiceStatus<String> esamCommand(String command) {
        // Uses the ESAM channel, sendA5Command, which getSystemInformation also uses.
        return protocol.sendA5Command(command);
    }

    /**
     * @param: 获取OBU卡信息
     * @return 结果
     */
    public ServiceStatus<CardInformation> getCardInformation() {
        // Returned on every failure path; it is filled only from a failed step's code and message,
        // so after an exception it comes back exactly as the no-argument constructor left it.
        ServiceStatus<CardInformation> status = new ServiceStatus<>();
        try {
            // 选择1001目录
            ServiceStatus<String> selectStatus = protocol.sendA3Command("00A40000021001");
            if (selectStatus.getCode() != GvApiResult.SUCCESS.getCode()) {
                status.setCode(selectStatus.getCode());
                status.setMessage(selectStatus.getMessage());
                return status;
            }
            // 读取0015文件
            ServiceStatus<String> readStatus = protocol.sendA3Command("00B095002B");
            if (readStatus.getCode() != GvApiResult.SUCCESS.getCode()) {
                status.setCode(readStatus.getCode());
                status.setMessage(readStatus.getMessage());
                return status;
            }
            CardInformation information = new CardInformation();
            // A parse failure throws and falls through to the catch.
            information.parseFromString(readStatus.getData());
            // 读取余额
            ServiceStatus<String> balanceStatus = protocol.sendA3Command("805C000204");
            if (balanceStatus.getCode() == GvApiResult.SUCCESS.getCode()) {
                // Utils turns the hex reply into bytes and then into an int, which is stored as
                // the balance.
                information.setBalance(Utils.bigBytesToInt(Utils.hexToBin(balanceStatus.getData())));
                return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), information);
            }
            status.setCode(balanceStatus.getCode());
            status.setMessage(balanceStatus.getMessage());
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and swallowed; the caller gets the untouched status, not
            // ERROR as handSharke and the reset methods return.
            return status;
        }
    }

    /**
     * @param: 获取OBU应用信息
     * @return 结果
     */
    public ServiceStatus<SystemInformation> getSystemInformation() {
        ServiceStatus<SystemInformation> status = new ServiceStatus<>();
        try {
            // 选择3F00目录
            ServiceStatus<String> selectStatus = protocol.sendA5Command("00A40000023F00");
            if (selectStatus.getCode() != GvApiResult.SUCCESS.getCode()) {
                status.setCode(selectStatus.getCode());
                status.setMessage(selectStatus.getMessage());
                return status;
            }
            // 读取0001文件
            ServiceStatus<String> readStatus = protocol.sendA5Command("00B081001B");
            if (readStatus.getCode() == GvApiResult.SUCCESS.getCode()) {
                String data = readStatus.getData();
                SystemInformation information = new SystemInformation();
                information.parseFromString(data);
                return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), information);
            }
            status.setCode(readStatus.getCode());
            status.setMessage(readStatus.getMessage());
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            // As in getCardInformation, an exception yields the untouched status.
            return status;
        }
    }



    /**
     * @param: 向OBU发送控制指令
     * @param: value 指令字节
     */
    public <T> ServiceStatus<T> obuCommand(byte value) {
        // Forwards the byte unchanged to queryStatus; no range check is made here.
        return protocol.queryStatus(value);
    }
}
