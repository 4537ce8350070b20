/*
 * Implements the card and device queries over a Bluetooth link by turning each call into one or
 * more frames sent through the dispatcher field's CommandDispatcher, and wrapping the outcome in a
 * ServiceStatus. Device queries send a one-byte tag and decode the first reply packet, either as a
 * hex string or as text. Card queries pass an array of APDU hex strings and then parse entries of
 * that same array after the exchange. Each query returns the dispatcher's error status at the
 * first failed step, and any exception is printed and gives a null result instead of a status.
 */
package com.lannovio.ble.sdk.ble.protocol.auth;

import android.os.Handler;
import android.os.Looper;

import com.lannovio.ble.sdk.ble.interfaces.CardApi;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CardApiImpl implements CardApi {

    /**
     * Constructing the dispatcher installs the receive chain in ProtocolState and initialises
     * AuthApi, so creating a CardApiImpl replaces whatever receiver an earlier instance had set
     * up.
     */
    public final CommandDispatcher dispatcher = new CommandDispatcher();


    @Override
    public ServiceStatus<String> handshake() {
        // A handshake is exactly the serial-number exchange, and its result is returned unchanged.
        return getSerialNumber();
    }

    @Override
    public ServiceStatus<String> getSerialNumber() {
        ServiceStatus<String> serviceStatus = null;
        try {
            List<byte[]> verList = new ArrayList<byte[]>();
            // The bare 0xA2 handshake request, as PreProtocolImpl.getSerialNumber sends it.
            byte[] cmdVer = new byte[]{(byte) 0xA2};
            // The single byte goes straight to the sender without any of the dispatcher's framing;
            // only the reply goes through the codec, parsed under tag 0xB2.
            GvApiResult apiResult = dispatcher.sender.send(cmdVer, verList);
            if (apiResult == GvApiResult.SUCCESS) {
                // 解析数据
                apiResult = dispatcher.frameBuilder.parseResponse(
                        (byte) 0xB2, verList, 3);
            }
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<String>(apiResult);
            }
            // 将接收包转换为十六进制字符串
            String version = Utils.binToHex(verList.get(0), 0,
                    verList.get(0).length);
            serviceStatus = new ServiceStatus<String>(GvApiResult.SUCCESS.getCode(), version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<String> getVersion() {
        ServiceStatus<String> serviceStatus = null;
        try {
            List<byte[]> replyList = new ArrayList<byte[]>();
            // Tag 0xCC with no data makes the frame AE 01 CC. The first reply packet holds the
            // version as character bytes, which are hex-encoded and then decoded back to text.
            GvApiResult apiResult = dispatcher.sendTaggedHexCommand((byte) 0xcc, null, replyList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<String>(apiResult);
            }
            // 因设备返回的是字符串，这里需要将接收包转换为字符串
            // 解析数据
            String version = Utils.binToHex(replyList.get(0), 0, replyList.get(0).length);
            serviceStatus = new ServiceStatus<String>(GvApiResult.SUCCESS.getCode(),
                    Utils.hexToStr(version));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<String> getHardwareVersion() {
        ServiceStatus<String> serviceStatus = null;
        try {
            List<byte[]> replyList = new ArrayList<byte[]>();
            // This is the same exchange as getVersion but with tag 0xC0, the tag
            // getDeviceInformation also sends for its sn field.
            GvApiResult apiResult = dispatcher.sendTaggedHexCommand((byte) 0xc0, null, replyList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<String>(apiResult);
            }
            // 因设备返回的是字符串，这里需要将接收包转换为字符串
            // 解析数据
            String hardwareVersion = Utils.binToHex(replyList.get(0), 0, replyList.get(0).length);
            serviceStatus = new ServiceStatus<String>(GvApiResult.SUCCESS.getCode(),
                    Utils.hexToStr(hardwareVersion));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<String> getDeviceId() {
        ServiceStatus<String> serviceStatus = null;
        try {
            List<byte[]> replyList = new ArrayList<byte[]>();
            // 设备ID
            GvApiResult apiResult = dispatcher.sendTaggedHexCommand((byte) 0xcd, null, replyList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<String>(apiResult);
            }
            // 解析数据
            String deviceId = Utils.binToHex(replyList.get(0), 0, replyList.get(0).length);
            // The device ID stays as the hex of the reply bytes, unlike the version strings, which
            // are decoded to text.
            serviceStatus = new ServiceStatus<String>(GvApiResult.SUCCESS.getCode(), deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<String> getBleName() {
        ServiceStatus<String> serviceStatus = null;
        try {
            // This request goes through sendTaggedCommand, so the frame is A5 01 C2 and the reply
            // is parsed under tag B5. The name is returned as the hex of the reply bytes, not
            // decoded to text.
            List<byte[]> replyList = new ArrayList<byte[]>();
            // 设备蓝牙广播名称
            GvApiResult apiResult = dispatcher.sendTaggedCommand((byte) 0xc2, null, replyList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<String>(apiResult);
            }
            // 解析数据
            String bleName = Utils.binToHex(replyList.get(0), 0, replyList.get(0).length);
            serviceStatus = new ServiceStatus<String>(GvApiResult.SUCCESS.getCode(), bleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public <T> ServiceStatus<T> transmit(String sessionKey, String spId) {
        ServiceStatus<T> serviceStatus = null;
        try {
            // sessionKey must be non-empty and spId exactly 8 hex digits, otherwise DATA_PARAM_INVALID is
            // returned before anything is sent.
            GvApiResult apiResult = dispatcher.sendAuthData(sessionKey, spId);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<T>(apiResult);
            }
            // On success no data comes back, so the status carries a null payload.
            serviceStatus = new ServiceStatus<T>(GvApiResult.SUCCESS.getCode(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        ServiceStatus<DeviceInformation> serviceStatus = null;
        try {
            // 设备基本信息
            List<byte[]> informationList = new ArrayList<byte[]>();
            // Name and address come from whichever BLE implementation ConfigFile selects. If that
            // implementation has no device, both stay unset and the command exchanges still run.
            DeviceInformation deviceInformation = new DeviceInformation();
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.device != null) {
                deviceInformation.setDevName(BleWorker.device.getName());
                deviceInformation.setDevAddress(BleWorker.device.getAddress());
            } else if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.mBluetoothDevice != null) {
                deviceInformation.setDevName(BleService.mBluetoothDevice.getName());
                deviceInformation.setDevAddress(BleService.mBluetoothDevice.getAddress());
            }
            // 读取VerId
            GvApiResult apiResult = dispatcher.sendTaggedHexCommand((byte) 0xc1, null,
                    informationList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<DeviceInformation>(apiResult);
            }
            // The four commands run in order on one reply list, which is cleared between them so
            // that get(0) is always the newest reply. A failure at any step returns only its error
            // and drops the fields already read.
            deviceInformation.setVerId(Utils.binToHex(informationList.get(0), 0,
                    informationList.get(0).length));
            // 读取版本号
            informationList.clear();
            apiResult = dispatcher.sendTaggedHexCommand((byte) 0xcc, null, informationList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<DeviceInformation>(apiResult);
            }
            String dataStr = Utils.binToHex(informationList.get(0), 0,
                    informationList.get(0).length);
            deviceInformation.setVersion(Utils.hexToStr(dataStr));

            // 读取电池电量
            informationList.clear();
            apiResult = dispatcher.sendTaggedHexCommand((byte) 0xc2, null, informationList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<DeviceInformation>(apiResult);
            }
            // Version and sn are decoded from character bytes, while verId and battery keep the
            // hex form of their replies.
            deviceInformation.setBattery(Utils.binToHex(informationList.get(0), 0,
                    informationList.get(0).length));

            // 读取产品序列号
            informationList.clear();
            apiResult = dispatcher.sendTaggedHexCommand((byte) 0xc0, null, informationList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<DeviceInformation>(apiResult);
            }
            deviceInformation.setSn(Utils.hexToStr(Utils.binToHex(informationList.get(0), 0,
                    informationList.get(0).length)));

            serviceStatus = new ServiceStatus<DeviceInformation>(GvApiResult.SUCCESS.getCode(),
                    deviceInformation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<CardInformation> getCardInformation() {
        ServiceStatus<CardInformation> serviceStatus = null;
        try {
            // 发卡方信息
            // 1、选择目录
            // 2、读取目录
            // 3、读取余额
            String[] apdu = new String[]{"00A40000021001", "00B095002B", "805C000204"};
            // All three APDUs go in one A3 frame. Afterwards the card data is parsed from apdu[1]
            // and the balance from apdu[2], so this code relies on those entries having been
            // replaced by the card's replies.
            GvApiResult apiResult = dispatcher.exchangeApdus(apdu);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<CardInformation>(apiResult);
            }
            // 解析数据
            CardInformation cardInformation = new CardInformation();
            cardInformation.parseFromString(apdu[1]);
            // 解析余额
            cardInformation.setBalance(Utils.bigBytesToInt(Utils.hexToBin(apdu[2])));
            serviceStatus = new ServiceStatus<CardInformation>(GvApiResult.SUCCESS.getCode(),
                    cardInformation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<SystemInformation> getSystemInformation() {
        ServiceStatus<SystemInformation> serviceStatus = null;
        try {
            // 系统信息
            // 1、选择目录
            // 2、读取系统信息
            String[] apdu = new String[]{"00A40000023F00", "00B081001B"};
            // Type 2 becomes 0x20 in the A1 frame; the system data is then parsed from the second
            // array entry.
            GvApiResult apiResult = dispatcher.exchangeWithType(
                    (byte) 2, apdu);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<SystemInformation>(apiResult);
            }
            // 解析数据
            SystemInformation systemInformation = new SystemInformation();
            systemInformation.parseFromString(apdu[1]);
            serviceStatus = new ServiceStatus<SystemInformation>(GvApiResult.SUCCESS.getCode(),
                    systemInformation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<CardOwner> getCardOwner() {
        ServiceStatus<CardOwner> serviceStatus = null;
        try {
            // 1、选择目录
            // 2、读取cardholder目录
            String[] apdu = new String[]{"00A40000023F00", "00B0960037"};
            // With type 0 the A1 frame carries 0x00 as its type byte, and the holder data is
            // parsed from apdu[1].
            GvApiResult gvApiResult = dispatcher.exchangeWithType(
                    (byte) 0, apdu);
            if (gvApiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<CardOwner>(gvApiResult);
            }
            // 解析数据
            CardOwner cardOwner = new CardOwner();
            cardOwner.parseFromString(apdu[1]);
            serviceStatus = new ServiceStatus<CardOwner>(GvApiResult.SUCCESS.getCode(),
                    cardOwner);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<List<CardTransactionRecord>> getTransactionRecords(String pin,
                                                                            int recordCount) {
        ServiceStatus<List<CardTransactionRecord>> serviceStatus = null;
        try {
            // 1、选择目录
            // 2、校验口令
            String[] apdu = new String[]{"00A40000021001",
                    "002000000" + pin.length() / 2 + pin};
            // The PIN length is appended as the decimal count of bytes right after "002000000", so
            // the 6-hex-digit PIN "123456" gives "0020000003123456". A null pin throws here, and
            // the exception path returns null.
            GvApiResult apiResult = dispatcher.exchangeWithType((byte) 0, apdu);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<List<CardTransactionRecord>>(apiResult);
            }
            List<CardTransactionRecord> records = new ArrayList<CardTransactionRecord>();
            String[] apduRecord;
            int i = 0;
            boolean isNext = true;
            // Records are read from index 1 upward, one A1 exchange each. The loop stops when a
            // reply fails to parse, when i reaches recordCount, or after the first read if
            // recordCount is 0 or less. With recordCount 3 and three good replies it reads indexes
            // 1, 2 and 3.
            do {
                i++;
                byte[] indexByte = Utils.intToBytes(i);
                // Only the first byte of Utils.intToBytes(i) becomes the record number, placed
                // between "00B2" and "C400".
                String recordStr = Utils.binToHex(indexByte, 0, 1);
                String dataStr = "00B2" + recordStr + "C400";
                apduRecord = new String[1];
                apduRecord[0] = dataStr;
                apiResult = dispatcher.exchangeWithType(
                        (byte) 0, apduRecord);
                if (apiResult != GvApiResult.SUCCESS) {
                    return new ServiceStatus<List<CardTransactionRecord>>(apiResult);
                }
                CardTransactionRecord record = new CardTransactionRecord();
                // A record that fails to parse is not added and ends the loop. A failed exchange
                // returns its error and discards the records already collected.
                isNext = record.parseFromString(apduRecord[0]);
                if (isNext) {
                    records.add(record);
                }
            } while (isNext && recordCount > 0 && i < recordCount);
            serviceStatus = new ServiceStatus<List<CardTransactionRecord>>(GvApiResult.SUCCESS.getCode(),
                    records);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<String[]> wrapCommands(String[] msgs) {

        ServiceStatus<String[]> serviceStatus = null;

        try {
            // The whole array goes through one A3 exchange, and the status returns that same array
            // object as its payload.
            GvApiResult apiResult = dispatcher.exchangeApdus(msgs);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<String[]>(apiResult);
            }
            serviceStatus = new ServiceStatus<String[]>(GvApiResult.SUCCESS.getCode(), msgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public ServiceStatus<String[]> unwrapCommands(String[] msgs) {
        ServiceStatus<String[]> serviceStatus = null;
        try {

            // This works the same as wrapCommands, but sends an A1 frame with type 2 (0x20)
            // instead of A3.
            GvApiResult apiResult = dispatcher.exchangeWithType(
                    (byte) 2, msgs);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<String[]>(apiResult);
            }
            serviceStatus = new ServiceStatus<String[]>(GvApiResult.SUCCESS.getCode(), msgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }

    @Override
    public <T> ServiceStatus<T> getLastResult() {
        ServiceStatus<T> serviceStatus = null;
        try {
            List<byte[]> replyList = new ArrayList<byte[]>();
            GvApiResult apiResult = dispatcher.sendTaggedHexCommand((byte) 0xc3, null, replyList);
            if (apiResult != GvApiResult.SUCCESS) {
                return new ServiceStatus<T>(apiResult);
            }
            // The reply is read but not returned, so success carries no payload.
            serviceStatus = new ServiceStatus<T>(GvApiResult.SUCCESS.getCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceStatus;
    }


    @Override
    public void upgradeFirmware(byte[] data, OnUpdateCallback listener) {
        // The GD protocol has no upgrade command: the listener hears so on the main thread.
        if (listener != null) {
            // Both callbacks run in one posted task, onStartUpdate first; with a null listener the
            // call does nothing.
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onStartUpdate();
                listener.onUpdateResult(new ServiceStatus<>(GvApiResult.UPDATE_UNABLE_UPGRADE_ERROR));
            });
        }
    }

}
