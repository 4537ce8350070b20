package com.lannovio.ble.sdk.callback;

/**
 * 接收蓝牙通知数据的回调
 */
public interface RecvDataCallback {

    void onRecvData(byte[] data);
}
