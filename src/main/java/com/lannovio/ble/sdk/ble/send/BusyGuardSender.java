package com.lannovio.ble.sdk.ble.send;

import android.util.Log;

import com.lannovio.ble.sdk.ble.manager.BleDataSender;
import com.lannovio.ble.sdk.ble.protocol.auth.ProtocolState;
import com.lannovio.ble.sdk.ble.protocol.ml.MlRecvBuffer;
import com.lannovio.ble.sdk.ble.protocol.pre.PreState;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

/**
 * Prevents concurrent data transmission and flushes stale BLE state.
 *
 * <p>Waits for the {@link #busy} flag, polling every 100 ms.
 * If available, resets the {@link ProtocolState}, {@link PreState},
 * and {@link MlRecvBuffer} state, then sends the chunked data
 * via {@link BleDataSender#sendChunked(byte[])}, retrying once on failure.
 *
 * <p>Does not delegate to a next sender.
 */
public class BusyGuardSender implements Sender {

    /**
     * Per-instance flag. It is held only for the duration of one send call, and taken under the
     * instance's lock so that two callers never both find it clear.
     */
    public volatile boolean busy = false;
    public boolean canRetry = true;

    @Override
    public GvApiResult send(byte[] data, List<byte[]> bleDataList) {
        // Check BLE connection
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.connectStatus != 0
                || ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.connectStatus != 0) {
            return GvApiResult.BLE_NOT_CONNECTED;
        }

        // Wait for the busy flag
        boolean isFree = false;
        int retries = 0;
        // Checks busy at most 7 times with 6 pauses of 100 ms, so it gives up after about 600 ms.
        while (true) {
            synchronized (this) {
                if (!busy) {
                    busy = true;
                    isFree = true;
                    break;
                }
            }
            if (retries++ > 5) break;
            Utils.delayms(100);
        }

        if (!isFree) {
            return GvApiResult.SEND_DATA_BUSY;
        }

        // Reset on every call, so each call gets at most one resend.
        canRetry = true;

        // Reset all protocol state for a fresh BLE session
        ProtocolState.reset();
        PreState.reset();
        MlRecvBuffer.reset();

        Logger.log(Log.INFO, "发送数据：" + Utils.binToHex(data, 0, data.length));

        // Send and handle retry
        GvApiResult result = BleDataSender.sendChunked(data);
        // Only one resend. If that also fails, its result is returned; if it succeeds, it falls
        // through to SUCCESS.
        if (result != GvApiResult.SUCCESS && canRetry) {
            canRetry = false;
            result = BleDataSender.sendChunked(data);
            if (result != GvApiResult.SUCCESS) {
                busy = false;
                return result;
            }
        }

        // busy is cleared on every return path after it was set.
        busy = false;
        return result;
    }
}
