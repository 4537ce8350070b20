/*
 * Implements the card API over one PreCommandSender session. Device queries send a single
 * instruction byte, take the first reply buffer in the output list, and return it as hex or
 * decoded text inside a ServiceStatus. Card queries instead send arrays of APDU hex strings and
 * parse entries of the same array after the exchange. Every method catches exceptions and then
 * returns null, except upgradeFirmware. upgradeFirmware runs a fixed sequence on the calling
 * thread (device id, challenge, authentication, start, packets, finish) and reports through
 * updateHandler on the main thread, using the shared fields updateCallback and updateStatus.
 */
package com.lannovio.ble.sdk.ble.protocol.pre;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PreProtocolImpl implements CardApi {

    /**
     * All calls go through this one sender, so overlapping calls from different threads share its
     * state.
     */
    public final PreCommandSender session;

    /**
     * Set by upgradeFirmware before any update message is posted; updateHandler dereferences it
     * for every message.
     */
    public OnUpdateCallback updateCallback;

    /**
     * Written just before message 1 is posted and read when the handler runs, so a later write
     * before delivery would replace what the callback sees.
     */
    public ServiceStatus<Object> updateStatus;

    public PreProtocolImpl() {
        this.session = new PreCommandSender();
    }

    @Override
    public ServiceStatus<String> handshake() {
        return getSerialNumber();
    }

    @Override
    public ServiceStatus<String> getSerialNumber() {
        ServiceStatus<String> gvApiInfo = null;

        try {
            List<byte[]> outputList = new ArrayList<>();
            // This goes straight to the lower-level sender with a raw 0xa2 byte, and the reply
            // must echo 0xb2.
            GvApiResult result = session.sender.send(new byte[]{(byte) 0xa2}, outputList);

            if (result == GvApiResult.SUCCESS) {
                // Drops the first three reply bytes, which include the echoed instruction and
                // status byte, so only the serial number remains at index 0.
                result = session.builder.parseResponse((byte) 0xb2, outputList, 3);
            }
            if (result == GvApiResult.SUCCESS) {
                String serialNumberHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);

                gvApiInfo = new ServiceStatus<>(result.getCode(), serialNumberHex);
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null only when an exception was thrown; a failed exchange still returns a status
        // carrying the error.
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<String> getVersion() {
        Logger.log("PreInterface-getVersion");

        ServiceStatus<String> gvApiInfo = null;

        try {
            List<byte[]> outputList = new ArrayList<>();
            GvApiResult result = session.sendLoggedCommand((byte) 0xcc, null, outputList);

            if (result == GvApiResult.SUCCESS) {
                String versionHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);

                // Unlike getDeviceId, the reply bytes are turned back into text via
                // Utils.hexToStr.
                gvApiInfo = new ServiceStatus<>(result.getCode(), Utils.hexToStr(versionHex));
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<String> getHardwareVersion() {
        ServiceStatus<String> gvApiInfo = null;

        try {
            List<byte[]> outputList = new ArrayList<>();
            GvApiResult result = session.sendLoggedCommand((byte) 0xc0, null, outputList);

            if (result == GvApiResult.SUCCESS) {
                String hardwareHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);

                gvApiInfo = new ServiceStatus<>(result.getCode(), Utils.hexToStr(hardwareHex));
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<String> getDeviceId() {
        ServiceStatus<String> gvApiInfo = null;

        try {
            List<byte[]> outputList = new ArrayList<>();
            GvApiResult result = session.sendLoggedCommand((byte) 0xcd, null, outputList);

            if (result == GvApiResult.SUCCESS) {
                String deviceIdHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);

                gvApiInfo = new ServiceStatus<>(result.getCode(), deviceIdHex);
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<String> getBleName() {
        ServiceStatus<String> gvApiInfo = null;

        try {
            List<byte[]> outputList = new ArrayList<>();
            GvApiResult result = session.sendLoggedCommand((byte) 0xe2, null, outputList);

            if (result == GvApiResult.SUCCESS) {
                String bleNameHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);

                gvApiInfo = new ServiceStatus<>(result.getCode(), bleNameHex);
            } else {
                // A failure is reported with its explicit code and message and a null payload.
                gvApiInfo = new ServiceStatus<>(result.getCode(), result.getMsg(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public <T> ServiceStatus<T> transmit(String sessionKey, String spId) {
        ServiceStatus<T> gvApiInfo = null;

        try {
            // A success carries no payload, only the code.
            GvApiResult result = session.sendHexPair(sessionKey, spId);

            if (result == GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result.getCode(), null);
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        ServiceStatus<DeviceInformation> gvApiInfo = null;
        DeviceInformation deviceInformation = null;

        try {
            List<byte[]> outputList = new ArrayList<>();

            deviceInformation = new DeviceInformation();
            // Name and address come from whichever BLE implementation ConfigFile selects. If that
            // implementation has no device, both stay unset while the queries below still run.
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.device != null) {
                deviceInformation.setDevName(BleWorker.device.getName());
                deviceInformation.setDevAddress(BleWorker.device.getAddress());
            } else if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.mBluetoothDevice != null) {
                deviceInformation.setDevName(BleService.mBluetoothDevice.getName());
                deviceInformation.setDevAddress(BleService.mBluetoothDevice.getAddress());
            }

            // Four queries run in fixed order (0xc1, 0xcc, 0xc2, 0xc0). The list is cleared
            // between them so index 0 always holds the newest reply. Any failure returns that
            // status at once and discards the partly filled DeviceInformation.
            GvApiResult result = session.sendLoggedCommand((byte) 0xc1, null, outputList);

            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            String replyHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);

            deviceInformation.setVerId(replyHex);

            outputList.clear();
            result = session.sendLoggedCommand((byte) 0xcc, null, outputList);
            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            replyHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);
            deviceInformation.setVersion(Utils.hexToStr(replyHex));

            outputList.clear();
            result = session.sendLoggedCommand((byte) 0xc2, null, outputList);
            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            replyHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);
            deviceInformation.setBattery(replyHex);

            outputList.clear();
            result = session.sendLoggedCommand((byte) 0xc0, null, outputList);
            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            replyHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);
            // The serial field is filled from the same 0xc0 reply that getHardwareVersion returns
            // as text.
            deviceInformation.setSn(Utils.hexToStr(replyHex));

            gvApiInfo = new ServiceStatus<>(result.getCode(), deviceInformation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<CardInformation> getCardInformation() {
        ServiceStatus<CardInformation> gvApiInfo = null;

        try {
            String[] commands = new String[]{
                    "00A40000021001",
                    "00B095002B",
                    "805C000204"
            };

            // After the exchange, entry 1 is parsed as card details and entry 2 as the balance, so
            // the array's order must stay fixed.
            GvApiResult result = session.sendStringArray(commands);

            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            CardInformation cardInformation = new CardInformation();

            cardInformation.parseFromString(commands[1]);
            // The balance entry goes through Utils.hexToBin and Utils.bigBytesToInt.
            int balance = Utils.bigBytesToInt(Utils.hexToBin(commands[2]));

            cardInformation.setBalance(balance);
            gvApiInfo = new ServiceStatus<>(result.getCode(), cardInformation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<SystemInformation> getSystemInformation() {
        ServiceStatus<SystemInformation> gvApiInfo = null;

        try {
            String[] commands = new String[]{
                    "00A40000023F00",
                    "00B081001B"
            };

            // Uses the alternate string-array send, unlike getCardInformation and getCardOwner.
            GvApiResult result = session.sendStringArrayAlt(commands);

            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            SystemInformation systemInformation = new SystemInformation();

            // The details are parsed from entry 1 of the array after the exchange, not from a
            // separate reply buffer.
            systemInformation.parseFromString(commands[1]);

            gvApiInfo = new ServiceStatus<>(result.getCode(), systemInformation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<CardOwner> getCardOwner() {
        ServiceStatus<CardOwner> gvApiInfo = null;

        try {
            String[] commands = new String[]{
                    "00A40000023F00",
                    "00B0960037"
            };

            GvApiResult result = session.sendStringArray(commands);

            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            CardOwner cardOwner = new CardOwner();

            // Owner details come from entry 1 after the exchange; entry 0 only selects the file.
            cardOwner.parseFromString(commands[1]);

            gvApiInfo = new ServiceStatus<>(result.getCode(), cardOwner);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<List<CardTransactionRecord>> getTransactionRecords(String pin, int recordCount) {
        ServiceStatus<List<CardTransactionRecord>> gvApiInfo = null;

        try {
            // The APDU gets the PIN byte count appended after "002000000". Example: the hex PIN
            // "123456" is 3 bytes, giving "0020000003123456". A failed select or PIN check returns
            // before any record is read.
            String[] commands = new String[]{
                    "00A40000021001",
                    "002000000" + pin.length() / 2 + pin
            };

            GvApiResult result = session.sendStringArray(commands);

            if (result != GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result);
                return gvApiInfo;
            }

            int index = 0;
            boolean flag;
            List<CardTransactionRecord> cardTransactionRecordList = new ArrayList<>();

            do {
                // Record numbers start at 1, so the first request reads record 1.
                ++index;

                byte[] indexByteArray = Utils.intToBytes(index);
                // Only the first byte returned by Utils.intToBytes(index) is used as the record
                // number.
                String indexHex = Utils.binToHex(indexByteArray, 0, 1);

                commands = new String[]{
                        "00B2" + indexHex + "C400"
                };

                result = session.sendStringArray(commands);

                // A failure part way through returns only the error; records gathered so far are
                // dropped.
                if (result != GvApiResult.SUCCESS) {
                    gvApiInfo = new ServiceStatus<>(result);
                    return gvApiInfo;
                }

                CardTransactionRecord cardTransactionRecord = new CardTransactionRecord();

                // The record is parsed from the array's single entry after the exchange. A record
                // that fails to parse is not added and ends the loop.
                flag = cardTransactionRecord.parseFromString(commands[0]);
                if (flag) {
                    cardTransactionRecordList.add(cardTransactionRecord);
                }
            } while (flag && (recordCount > 0) && (index < recordCount));

            gvApiInfo = new ServiceStatus<>(result.getCode(), cardTransactionRecordList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<String[]> wrapCommands(String[] commands) {
        ServiceStatus<String[]> gvApiInfo = null;

        try {
            GvApiResult result = session.sendStringArray(commands);

            if (result == GvApiResult.SUCCESS) {
                // On success the caller's own array is returned as the payload, with whatever the
                // exchange left in its entries.
                gvApiInfo = new ServiceStatus<>(result.getCode(), commands);
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public ServiceStatus<String[]> unwrapCommands(String[] commands) {
        ServiceStatus<String[]> gvApiInfo = null;

        try {
            // The alternate send is used here. A failure carries an explicit code and message with
            // a null payload.
            GvApiResult result = session.sendStringArrayAlt(commands);

            if (result == GvApiResult.SUCCESS) {
                gvApiInfo = new ServiceStatus<>(result.getCode(), commands);
            } else {
                gvApiInfo = new ServiceStatus<>(result.getCode(), result.getMsg(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    @Override
    public <T> ServiceStatus<T> getLastResult() {
        ServiceStatus<T> gvApiInfo = null;

        try {
            List<byte[]> outputList = new ArrayList<>();
            GvApiResult result = session.sendLoggedCommand((byte) 0xc3, null, outputList);

            if (result == GvApiResult.SUCCESS) {
                // Only the outcome is reported; the reply bytes are discarded.
                gvApiInfo = new ServiceStatus<>(result.getCode());
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }

    // Message codes: 0 = update started, 1 = update result, 2 = progress percent
    public Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler runs on the main looper, so the callbacks fire on the main thread even
            // though the upgrade runs on the caller's thread. Message 2 must carry an Integer in
            // obj, since it is cast directly.
            switch (msg.what) {
                case 0: {
                    updateCallback.onStartUpdate();
                }
                break;
                case 1: {
                    updateCallback.onUpdateResult(updateStatus);
                }
                break;
                case 2: {
                    updateCallback.onUpdatePercent((int) msg.obj);
                }
                break;
            }
        }
    };

    @Override
    public void upgradeFirmware(byte[] firmwareBytes, OnUpdateCallback callback) {
        // With no callback the upgrade is skipped silently and nothing is sent to the device.
        if (callback == null) {
            return;
        }
        updateCallback = callback;

        try {
            // Every exit path below sets updateStatus and then posts message 1 exactly once, so
            // the callback always receives one final result.
            updateHandler.sendEmptyMessage(0);

            List<byte[]> outputList = new ArrayList<>();
            GvApiResult result = session.sendLoggedCommand((byte) 0xcd, null, outputList);

            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                updateHandler.sendEmptyMessage(1);
                return;
            }

            // The device id is kept as hex. It is reused in the start command and as the first
            // four bytes of every packet.
            String deviceId = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);
            outputList.clear();

            // The challenge is read with the raw send, not the logged one used by getLastResult
            // for the same instruction.
            result = session.sendRawCommand((byte) 0xc3, null, outputList);

            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                updateHandler.sendEmptyMessage(1);
                return;
            }

            String lastCos = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);
            outputList.clear();

            // Authentication data: device challenge XORed with a fixed key
            byte[] lastCosBytes = Utils.hexToBin(lastCos);
            byte[] keyBytes = Utils.hexToBin("67656E7669637430");
            byte[] rslt = new byte[lastCosBytes.length];

            for (int i = 0; i < lastCosBytes.length; ++i) {
                rslt[i] = (byte) (lastCosBytes[i] ^ keyBytes[i]);
            }
            String data = Utils.binToHex(rslt, 0, rslt.length);

            // The device replies 0 in its first byte when it accepts the authentication data;
            // anything else aborts the upgrade.
            result = session.sendRawCommand((byte) 0xc4, Utils.hexToBin(data), outputList);

            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                updateHandler.sendEmptyMessage(1);
                return;
            }

            if (outputList.get(0)[0] != 0) {
                updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_ENCRYPT_AUTH_ERROR);
                updateHandler.sendEmptyMessage(1);
                return;
            }
            outputList.clear();

            // The firmware length is encoded by Utils.bigIntToBytes into four bytes for the start
            // command.
            byte[] fileSizeBytes = Utils.bigIntToBytes(firmwareBytes.length, 4);

            String fileSizeHex = Utils.binToHex(fileSizeBytes, 0, fileSizeBytes.length);

            // The start payload is "01", then the device id hex, then the size hex.
            data = String.format("%02X%s%s", 1, deviceId, fileSizeHex);

            result = session.sendRawCommand((byte) 0xc0, Utils.hexToBin(data), outputList);

            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                updateHandler.sendEmptyMessage(1);
                return;
            }

            if (outputList.get(0)[0] != 0) {
                // The device's first reply byte selects the failure reported to the callback;
                // unknown values map to UPDATE_OTHER_ERROR.
                switch (outputList.get(0)[0]) {
                    case 0x01: {
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_TARGET_MISMATCH);
                    }
                    break;
                    case 0x02: {
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_LARGE);
                    }
                    break;
                    case 0x03: {
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_SMALL);
                    }
                    break;
                    default: {
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_OTHER_ERROR);
                    }
                    break;
                }
                updateHandler.sendEmptyMessage(1);
                return;
            }
            outputList.clear();

            // Firmware is sent in 480-byte packets, each prefixed by device id and packet index
            int packetSize = 480;
            // Example: 1000 bytes gives 2 full packets plus a remainder of 40, so 3 packets of
            // 480, 480 and 40 bytes. With 960 bytes there are 2 packets and remainSize stays 480.
            // An empty image sends no packets and goes straight to the finish command.
            int packetCount = firmwareBytes.length / packetSize;
            int remainSize = packetSize;

            if ((firmwareBytes.length % packetSize) != 0) {
                packetCount++;
                remainSize = firmwareBytes.length % packetSize;
            }
            int offset = 0;

            for (int i = 0; i < packetCount; i++) {
                int sendSize = (i != (packetCount - 1)) ? packetSize : remainSize;
                byte[] sendBytes = new byte[sendSize + 6];

                // Exactly four bytes are copied from the device id, so a shorter id throws. That
                // exception is caught below and reported as UPDATE_OTHER_ERROR.
                System.arraycopy(Utils.hexToBin(deviceId), 0, sendBytes, 0, 4);
                // The packet index is zero-based and written as two bytes by Utils.bigIntToBytes.
                System.arraycopy(Utils.bigIntToBytes(i, 2), 0, sendBytes, 4, 2);

                System.arraycopy(firmwareBytes, offset, sendBytes, 6, sendSize);

                offset += sendSize;

                result = session.sendRawCommand((byte) 0xc1, sendBytes, outputList);
                if (result != GvApiResult.SUCCESS) {
                    updateStatus = new ServiceStatus<>(result);
                    updateHandler.sendEmptyMessage(1);
                    return;
                }

                if (outputList.get(0)[0] != 0) {
                    // Each packet's reply is checked with the same byte-to-error mapping as the
                    // start command, and the first rejected packet ends the upgrade.
                    switch (outputList.get(0)[0]) {
                        case 0x01: {
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_TARGET_MISMATCH);
                        }
                        break;
                        case 0x02: {
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_LARGE);
                        }
                        break;
                        case 0x03: {
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_SMALL);
                        }
                        break;
                        default: {
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_OTHER_ERROR);
                        }
                        break;
                    }
                    updateHandler.sendEmptyMessage(1);
                    return;
                }
                outputList.clear();

                Message msg = new Message();

                msg.what = 2;
                // Progress uses the bytes sent so far. Example: after the second of three packets
                // for a 1000-byte image, offset is 960 of 1000.
                msg.obj = Utils.calcPercent(offset, firmwareBytes.length);
                updateHandler.sendMessage(msg);
            }

            // The finish command is sent only after every packet was accepted; a nonzero first
            // reply byte is reported as UPDATE_ERROR.
            result = session.sendRawCommand((byte) 0xc2, null, outputList);
            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                updateHandler.sendEmptyMessage(1);
                return;
            }

            if (outputList.get(0)[0] != 0) {
                updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_ERROR);
                updateHandler.sendEmptyMessage(1);
                return;
            }

            updateStatus = new ServiceStatus<>(result.getCode());
            updateHandler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a short reply or device id, ends the upgrade as
            // UPDATE_OTHER_ERROR through the same message 1 path.
            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_OTHER_ERROR);
            updateHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Sends any instruction with an optional data string and returns the first reply buffer as
     * hex. It returns null only if an exception is thrown.
     */
    public ServiceStatus<String> sendCommand(byte instruction, String data) {
        ServiceStatus<String> gvApiInfo = null;

        try {
            List<byte[]> outputList = new ArrayList<>();
            GvApiResult result = session.sendLoggedCommand(instruction, data, outputList);

            if (result == GvApiResult.SUCCESS) {
                String replyHex = Utils.binToHex(outputList.get(0), 0, outputList.get(0).length);

                gvApiInfo = new ServiceStatus<>(result.getCode(), replyHex);
            } else {
                gvApiInfo = new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gvApiInfo;
    }
}
