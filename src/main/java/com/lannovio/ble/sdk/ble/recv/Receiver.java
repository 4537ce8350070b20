/*
 * Contract for one step in a chain that processes received BLE frame lists.
 */
package com.lannovio.ble.sdk.ble.recv;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public interface Receiver {
    GvApiResult handle(List<byte[]> data);
}
