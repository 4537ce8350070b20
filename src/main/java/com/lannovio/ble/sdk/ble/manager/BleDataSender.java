/*
 * Splits a command into slices of at most 20 bytes and sends them in order through BleWorker or
 * BleService, whichever ConfigFile selects. It returns the first result that is not SUCCESS, or
 * SUCCESS once every slice has gone out.
 */
package com.lannovio.ble.sdk.ble.manager;

import android.util.Log;

import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;

/**
 * 蓝牙数据发送辅助类
 */
public class BleDataSender {

    public static GvApiResult sendChunked(byte[] command) {
        if (command.length <= 0) {
            return GvApiResult.SEND_DATA_INVALID;
        }
        int offset = 0;
        int remaining = command.length;
        GvApiResult sendDataResult;
        while (true) {
            // Each slice is at most 20 bytes and the last one is the remainder, so a 45-byte
            // command goes out as 20, 20 and 5.
            int length = Math.min(remaining, 20);
            byte[] chunk = new byte[length];
            System.arraycopy(command, offset, chunk, 0, length);
            // 处理当前块
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
                sendDataResult = BleWorker.sendData(chunk);//这里立即发送数据
            } else {
                sendDataResult = BleService.sendData(chunk);//这里立即发送数据
            }
            // Slices already sent stay sent when a later one fails.
            if (sendDataResult != GvApiResult.SUCCESS) {
                Logger.log(Log.INFO, "sendData result fail：" + sendDataResult.getCode() + "，" + sendDataResult.getMsg());
                return sendDataResult;
            }

            // 更新偏移量和剩余字节数
            offset += length;
            remaining -= length;

            if (remaining <= 0) {
                break;
            }
        }
        return sendDataResult;
    }
}
