/*
 * Decodes the 8-byte header of the first received frame into a static frame state, strips the
 * headers and dispatches on the command id. The same static state is reused for replies: the auth
 * and init branches overwrite the command id, then build a Protobuf reply behind 8 header bytes
 * and send it in chunks. A successful init send sets the static authenticated flag, removes a
 * pending retry task and reports connect status 0; a failed one posts a task that reports status 5
 * two seconds later. Only the data branch can return a non-null result, taken from the next
 * receiver.
 */
package com.lannovio.ble.sdk.ble.recv;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.manager.BleDataSender;
import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.FrameConfig;
import com.lannovio.ble.sdk.utils.Logger;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/**
 * Handles frames of the WeChat BLE protocol.
 *
 * <p>Reads the frame header (total length, command id, start position) into
 * {@link #sharedState}, answers the auth request (10001) and the init request
 * (10003) itself, and forwards data frames (10002) to the next handler only
 * while the connect status is 0.
 */
public class WxProtocolReceiver extends DelegatingReceiver {

    /**
     * Static, so every instance and ProtoRequestSender read and write the same header fields;
     * handle overwrites them on each received batch.
     */
    public static FrameConfig sharedState = new FrameConfig();
    /**
     * Static; each auth request clears it, and a successful init send or InitRetryTask sets it.
     * While it is set, init requests are ignored.
     */
    public static boolean authenticated = false;
    /**
     * Holds the most recently posted InitRetryTask so that a later successful init send can remove
     * it from mainHandler.
     */
    public Runnable retryTask;
    // One handler, so that a pending retry task can be removed again
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WxProtocolReceiver(Receiver nextReceiver) {
        super(nextReceiver);
    }

    @Override
    public GvApiResult handle(List<byte[]> data) {
        // Only the first frame's header is read; an empty list or a first frame shorter than 8
        // bytes throws.
        byte[] firstFrame = data.get(0);

        FrameConfig cfg = sharedState;
        // Big-endian 16-bit fields; masking drops the sign extension of Java bytes, so bytes 0x27
        // 0x11 give 39*256+17 = 10001 rather than a negative value.
        cfg.nTotalBytes = ((firstFrame[2]) << 8 & 0x0000FF00)
                | (firstFrame[3] & 0x000000FF);
        cfg.nCmdId = ((firstFrame[4]) << 8 & 0x0000FF00)
                | (firstFrame[5] & 0x000000FF);
        cfg.nStartPos = ((firstFrame[6]) << 8 & 0x0000FF00)
                | (firstFrame[7] & 0x000000FF);

        Logger.log(Log.INFO, "mHead.nCmdId：" + sharedState.nCmdId);

        // Strip the frame header before parsing Protobuf
        ApduUtils.stripFrameHeaders(data);

        switch (sharedState.nCmdId) {
            case 10001: // REQ_AUTH
                authenticated = false;
                Logger.log(Log.INFO, "WxRecvData", "REQ_AUTH");

                byte[] authBytes = data.get(0);
                // The shared command id becomes the response id 20001 before the reply's header is
                // filled.
                sharedState.nCmdId = 20001;

                // Parse the auth request; the result is not used
                try {
                    BleProbuf.AuthRequest.parseFrom(authBytes);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }

                // Build AUTH response
                BleProbuf.AuthResponse.Builder authResp = BleProbuf.AuthResponse.newBuilder();
                BleProbuf.BaseResponse.Builder baseResp = BleProbuf.BaseResponse.newBuilder();
                baseResp.setErrCode(0);
                baseResp.setErrMsg("OK");
                authResp.setAuthData(com.google.protobuf.ByteString.EMPTY);
                authResp.setBaseResponse(baseResp.build());

                byte[] authResult = authResp.build().toByteArray();
                // The recorded total length is the payload plus the 8 header bytes: a 12-byte
                // AuthResponse gives a 20-byte buffer with the payload at offsets 8 to 19.
                byte[] authData = new byte[sharedState.nTotalBytes = authResult.length + 8];
                System.arraycopy(authResult, 0, authData, 8, authResult.length);
                ApduUtils.fillFrameHeader(authData);
                BleDataSender.sendChunked(authData);
                break;

            case 10002:
                // && binds tighter than ||, so the data passes when the configured implementation,
                // worker or service, reports connect status 0.
                if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.connectStatus == 0
                        || ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.connectStatus == 0) {
                    return super.handle(data);
                }
                // Data received before the WeChat auth completed
                Logger.log(Log.ERROR, "未微信认证，无效数据");
                break;

            case 10003: // REQ_INIT
                Logger.log(Log.INFO, "WxRecvData", "REQ_INIT");

                byte[] initBytes = data.get(0);
                // Once authenticated, a further init request gets no reply.
                if (authenticated) return null;

                // Response id 20003 is stored in the shared state ahead of building the header.
                sharedState.nCmdId = 20003;

                // Parse the init request; the result is not used
                try {
                    BleProbuf.InitRequest.parseFrom(initBytes);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }

                // Build INIT response
                BleProbuf.InitResponse.Builder initResp = BleProbuf.InitResponse.newBuilder();
                BleProbuf.BaseResponse.Builder initBase = BleProbuf.BaseResponse.newBuilder();
                initBase.setErrCode(0);
                initBase.setErrMsg("OK");

                // The three reserved fields are set to zero so that they are still serialized.
                initResp.setBaseResponse(initBase.build());
                initResp.setReserved1(0);
                initResp.setReserved2(0);
                initResp.setReserved3(0);

                byte[] initResult = initResp.build().toByteArray();
                byte[] initData = new byte[initResult.length + 8];
                System.arraycopy(initResult, 0, initData, 8, initResult.length);
                ApduUtils.fillFrameHeader(initData);

                GvApiResult sendResult = BleDataSender.sendChunked(initData);
                if (sendResult == GvApiResult.SUCCESS) {
                    Logger.log(Log.INFO, "WxRecvData", "sendWxInit success");
                    mainHandler.removeCallbacks(retryTask);
                    authenticated = true;

                    // Reports connect status 0 to whichever BLE implementation is configured.
                    if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
                        BleWorker.onConnectCallback(0);
                    } else {
                        BleService.onConnectCallback(0);
                    }
                } else {
                    Logger.log(Log.INFO, "WxRecvData", "sendWxInit fail");
                    retryTask = new InitRetryTask(sendResult);
                    // Runs on the main looper two seconds later unless a successful init send
                    // removes it first.
                    mainHandler.postDelayed(retryTask, 2000);
                }
                break;

            default:
                break;
        }
        return null;
    }

    /**
     * Deferred handler for a failed init send: it records the failing status as lastResult of the
     * configured implementation, then reports connect status 5.
     */
    public static class InitRetryTask implements Runnable {
        public final GvApiResult lastError;

        public InitRetryTask(GvApiResult lastError) {
            this.lastError = lastError;
        }

        @Override
        public void run() {
            // Setting the flag makes handle ignore later init requests, just as after a successful
            // send.
            authenticated = true;
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
                // lastResult is stored first, so it is already set when onConnectCallback(5) runs.
                BleWorker.lastResult = lastError;
                BleWorker.onConnectCallback(5);
            } else {
                BleService.lastResult = lastError;
                BleService.onConnectCallback(5);
            }
        }
    }
}
