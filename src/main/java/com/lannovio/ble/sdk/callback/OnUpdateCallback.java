package com.lannovio.ble.sdk.callback;

import com.lannovio.ble.sdk.manager.entity.ServiceStatus;

/**
 * 固件升级回调，在主线程执行
 */
public interface OnUpdateCallback {

    void onStartUpdate();

    void onUpdateResult(ServiceStatus<Object> result);

    void onUpdatePercent(int percent);
}
