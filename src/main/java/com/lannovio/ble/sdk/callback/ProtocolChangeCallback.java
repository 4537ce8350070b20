package com.lannovio.ble.sdk.callback;

/**
 * 协议实例重新创建后的回调
 */
@FunctionalInterface
public interface ProtocolChangeCallback {

    void onProtocolChanged();
}
