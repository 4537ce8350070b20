package com.lannovio.ble.sdk.callback;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

/**
 * 连接回调，在主线程执行
 */
public interface OnConnectCallback {

    void onConnected();

    void onDisconnect();

    void onConnectFail(GvApiResult result);
}
