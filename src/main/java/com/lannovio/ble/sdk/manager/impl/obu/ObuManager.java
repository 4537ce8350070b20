/*
 * Exposes OBU device operations through one shared manager. Simple queries delegate to the
 * inherited protocolApi. Transaction and ESAM calls build binary frames or APDU strings and send
 * them through the dispatcher of the protocol field, then cut fields out of the first response and
 * return them as hex. Two returned values are joined with "&". Methods that build frames from
 * input strings reject empty input with DATA_PARAM_INVALID before sending anything. Any exception
 * while building or parsing is printed and turned into a null result.
 */
package com.lannovio.ble.sdk.manager.impl.obu;

import android.content.Context;
import android.text.TextUtils;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.interfaces.ProtocolInterface;
import com.lannovio.ble.sdk.ble.protocol.auth.CommandDispatcher;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.ObuApi;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;

public class ObuManager extends ProtocolInterface implements ObuApi {

    /**
     * Volatile, so the unsynchronized first check in getInstance never sees a partly constructed
     * manager.
     */
    public static volatile ObuManager instance;

    /**
     * Source of the CommandDispatcher used by every frame and APDU method below; the plain queries
     * go through the inherited protocolApi instead.
     */
    public final ObuProtocol protocol = new ObuProtocol();


    /**
     * Double-checked locking creates the manager once. Only the context passed on the first
     * creating call is used; later calls ignore their argument.
     */
    public static ObuManager getInstance(Context context) {
        if (instance==null){
            synchronized (ObuManager.class){
                if (instance==null){
                    instance = new ObuManager(context);
                }
            }
        }

        return instance;
    }


    public ObuManager(Context context) {
        super(context);
    }

    @Override
    public <T> ServiceStatus<T> disConnectDevice() {
        return super.protocolApi.getLastResult();
    }

    @Override
    public void disconnect() {
        // The transport is picked on each call: the worker implementation when BLE_IMPL_TYPE
        // equals BLE_WORKER, the service otherwise.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnect();
        } else {
            BleService.disconnect();
        }
    }

    @Override
    public ServiceStatus<String> getVersion() {
        return super.protocolApi.getVersion();
    }

    @Override
    public ServiceStatus<String> getSn() {
        // Returns the protocol API's hardware version string as the serial result.
        return super.protocolApi.getHardwareVersion();
    }

    @Override
    public ServiceStatus<String> getObuId() {
        return super.protocolApi.getDeviceId();
    }

    @Override
    public ServiceStatus<String> getActStatus() {
        // Returns the protocol API's BLE name result as the activation status.
        return super.protocolApi.getBleName();
    }

    @Override
    public <T> ServiceStatus<T> intAuthDev(String sessionKey, String spId) {

        // Both strings go to transmit unchanged, with no empty check here.
        return super.protocolApi.transmit(sessionKey, spId);
    }

    @Override
    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        return super.protocolApi.getDeviceInformation();
    }

    @Override
    public ServiceStatus<CardInformation> getCardInformation() {
        return super.protocolApi.getCardInformation();
    }

    @Override
    public ServiceStatus<SystemInformation> getSystemInformation() {
        return super.protocolApi.getSystemInformation();
    }

    @Override
    public ServiceStatus<String[]> cardCommand(String[] commands) {
        // Delegates to wrapCommands; the array result comes back in the same ServiceStatus shape.
        return super.protocolApi.wrapCommands(commands);
    }

    @Override
    public ServiceStatus<String[]> esamCommand(String[] commands) {
        // Same as cardCommand but through unwrapCommands.
        return super.protocolApi.unwrapCommands(commands);
    }

    @Override
    public ServiceStatus<String> loadCreditT0reqData(String money) {
        // Sends the amount in a 0xC8 frame and returns the two length-prefixed response fields as
        // "first&second".
        if (TextUtils.isEmpty(money)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        try {
            ArrayList<byte[]> responses = new ArrayList<>();
            CommandDispatcher dispatcher = this.protocol.dispatcher;
            byte[] payload = Utils.hexToBin(money);
            // Three header bytes: tag, a fixed 1, and the payload length. For money "0000000A" the
            // frame is C8 01 04 00 00 00 0A.
            byte[] frame = new byte[payload.length + 3];
            frame[0] = (byte) 0xC8;
            frame[1] = 1;
            frame[2] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 3, payload.length);
            GvApiResult result = dispatcher.sendFrame(frame, responses);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            // Response holds two length-prefixed fields: [6]=len1, data at 7; [len1+8]=len2, data after it
            byte[] response = responses.get(0);
            // Example: response[6] = 4 gives first = bytes 7..10, the second length at
            // response[12], and second data starting at 13.
            int firstLength = response[6] & 0xff;
            int secondLength = response[firstLength + 8] & 0xff;
            String first = Utils.binToHex(response, 7, firstLength);
            String second = Utils.binToHex(response, firstLength + 9, secondLength);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), first + "&" + second);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ServiceStatus<String> transA1(String tac) {
        if (TextUtils.isEmpty(tac)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        try {
            ArrayList<byte[]> responses = new ArrayList<>();
            CommandDispatcher dispatcher = this.protocol.dispatcher;
            byte[] payload = Utils.hexToBin(tac);
            byte[] frame = new byte[payload.length + 1];
            frame[0] = (byte) 0xC9;
            System.arraycopy(payload, 0, frame, 1, payload.length);
            GvApiResult result = dispatcher.sendFrame(frame, responses);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            byte[] response = responses.get(0);
            int firstLength = response[6] & 0xff;
            int secondLength = response[firstLength + 8] & 0xff;
            String first = Utils.binToHex(response, 7, firstLength);
            String second = Utils.binToHex(response, firstLength + 9, secondLength);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), first + "&" + second);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ServiceStatus<String> newTransA1(String tac) {
        if (TextUtils.isEmpty(tac)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        try {
            ArrayList<byte[]> responses = new ArrayList<>();
            CommandDispatcher dispatcher = this.protocol.dispatcher;
            byte[] input = Utils.hexToBin(tac);
            // The leading field is shortened by 16 bytes before the data is forwarded
            byte declaredLength = input[1];
            // Example: input[1] = 0x20 (32) gives shortened 16 and header 18 bytes (input[0..17]),
            // so input[18..33] is dropped. A length byte below 16, or one read as negative, makes
            // an array size negative, which throws and yields null.
            int shortenedLength = declaredLength - 16;
            int headerLength = shortenedLength + 2;
            byte[] header = new byte[headerLength];
            System.arraycopy(input, 0, header, 0, headerLength);
            // Writes the reduced length into the copied header; the input array keeps its original
            // value.
            header[1] = Byte.parseByte(String.valueOf(shortenedLength));
            byte[] frame = new byte[input.length + 1 - 16];
            frame[0] = (byte) 0xC9;
            System.arraycopy(header, 0, frame, 1, headerLength);
            // Everything after the original field (index declaredLength + 2 onward) follows the
            // shortened header, just after the tag byte.
            int tailOffset = declaredLength + 2;
            System.arraycopy(input, tailOffset, frame, headerLength + 1, input.length - tailOffset);
            GvApiResult result = dispatcher.sendFrame(frame, responses);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            byte[] response = responses.get(0);
            int firstLength = response[6] & 0xff;
            int secondLength = response[firstLength + 8] & 0xff;
            String first = Utils.binToHex(response, 7, firstLength);
            String second = Utils.binToHex(response, firstLength + 9, secondLength);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), first + "&" + second);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ServiceStatus<String> recentTransA1(String tac) {
        if (TextUtils.isEmpty(tac)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        try {
            String[] apdu = new String[1];
            String putKeyCmd = ApduUtils.buildAuthC9Apdu(tac);
            Logger.log("recentTransA1", "putKeyCmd:" + putKeyCmd);
            apdu[0] = putKeyCmd;
            // The dispatcher replaces apdu[0] with the device reply, as the later reads of apdu[0]
            // show. The same one-slot array is therefore reused for each request and response.
            GvApiResult result = this.protocol.dispatcher.exchangeWithType((byte) 1, apdu);
            if (result != GvApiResult.SUCCESS) {
                Logger.log("recentTransA1", "\u5bfc\u5165\u5bc6\u94a5\u5931\u8d25");
                return new ServiceStatus<>(result);
            }

            String decryptCmd = ApduUtils.buildWriteDataApdu(tac);
            Logger.log("recentTransA1", "decryptCmd:" + decryptCmd);
            apdu[0] = decryptCmd;
            result = this.protocol.dispatcher.exchangeWithType((byte) 1, apdu);
            if (result != GvApiResult.SUCCESS) {
                Logger.log("recentTransA1", "\u5bc6\u6587\u6570\u636e\u89e3\u5bc6\u5931\u8d25");
                return new ServiceStatus<>(result);
            }

            Logger.log("recentTransA1", "\u5bc6\u6587\u6570\u636e\u89e3\u5bc6\u8fd4\u56de:" + apdu[0]);
            // Keep the 5-byte header plus the length given in byte 4
            byte[] decrypted = Utils.hexToBin(apdu[0]);
            // The length byte is read signed. For decrypted[4] = 0x10, 21 bytes are kept; a value
            // above 0x7F gives a negative size, which throws and yields null.
            int length = decrypted[4] + 5;
            byte[] trimmed = new byte[length];
            System.arraycopy(decrypted, 0, trimmed, 0, length);
            apdu[0] = Utils.binToHex(trimmed, 0, length);
            result = this.protocol.dispatcher.exchangeWithType((byte) 0, apdu);
            if (result != GvApiResult.SUCCESS) {
                Logger.log("recentTransA1", "\u7eed\u671f\u64cd\u4f5c\u5931\u8d25");
                return new ServiceStatus<>(result);
            }

            String expressData = apdu[0];
            Logger.log("recentTransA1", "expressData:" + expressData);
            // Lc is the expressData byte count plus 21, the size of the fixed DA01CA0110 prefix (5
            // bytes) and the 16-byte constant. Example: 20 bytes of expressData give 41, written
            // as "29".
            apdu[0] = "80CD0101" + String.format("%02x", expressData.length() / 2 + 21)
                    + "DA01CA011031323334353637383132333435363738" + expressData;
            result = this.protocol.dispatcher.exchangeWithType((byte) 1, apdu);
            if (result == GvApiResult.SUCCESS) {
                String signData = apdu[0];
                Logger.log("recentTransA1", "signData:" + signData);
                return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), expressData + "&" + signData);
            }
            Logger.log("recentTransA1", "\u7b7e\u540d\u5931\u8d25");
            return new ServiceStatus<>(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ServiceStatus<String> esamActive(String rn) {
        if (TextUtils.isEmpty(rn)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        try {
            ArrayList<byte[]> responses = new ArrayList<>();
            CommandDispatcher dispatcher = this.protocol.dispatcher;
            byte[] payload = Utils.hexToBin(rn);
            byte[] frame = new byte[payload.length + 1];
            frame[0] = (byte) 0xCA;
            System.arraycopy(payload, 0, frame, 1, payload.length);
            GvApiResult result = dispatcher.sendFrame(frame, responses);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            // Little-endian length in bytes 2..3, plus the 4-byte header
            byte[] response = responses.get(0);
            // Example: response[2] = 0x10 and response[3] = 0x00 give 16 + 4 = 20 bytes, returned
            // as 40 hex characters.
            int length = (response[2] & 0xff | response[3] << 8 & 0xff00) + 4;
            byte[] frameData = new byte[length];
            System.arraycopy(response, 0, frameData, 0, length);
            String data = Utils.binToHex(frameData, 0, length);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ServiceStatus<String> getDeviceSE() {
        try {
            ArrayList<byte[]> responses = new ArrayList<>();
            GvApiResult result = this.protocol.dispatcher.sendTaggedHexCommand((byte) 0xCE, "", responses);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            String se = Utils.binToHex(responses.get(0), 0, 8);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), se);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ServiceStatus<String> transCommand(String fileId, String data) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(fileId)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        try {
            ArrayList<byte[]> responses = new ArrayList<>();
            GvApiResult result = this.protocol.dispatcher.sendFrame(
                    ApduUtils.buildCbCommand((byte) 0, (byte) Integer.parseInt(fileId), data), responses);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            // Payload starts at offset 5; the last 64 bytes before the trailer are the signature
            byte[] response = responses.get(0);
            // Example: a length of 100 gives payload bytes 5..39 (35 bytes) and signature bytes
            // 40..103. The two ranges are contiguous.
            int length = response[2] & 0xff | response[3] << 8 & 0xff00;
            String payload = Utils.binToHex(response, 5, length - 65);
            String signature = Utils.binToHex(response, length - 60, 64);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), payload + "&" + signature);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ServiceStatus<String> miwenCommand(String fileId, String data) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(fileId)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        try {
            ArrayList<byte[]> responses = new ArrayList<>();
            GvApiResult result = this.protocol.dispatcher.sendFrame(
                    ApduUtils.buildCbCommand((byte) 1, (byte) Integer.parseInt(fileId), data), responses);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            byte[] response = responses.get(0);
            int length = response[2] & 0xff | response[3] << 8 & 0xff00;
            String payload = Utils.binToHex(response, 5, length - 65);
            String signature = Utils.binToHex(response, length - 60, 64);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), payload + "&" + signature);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
