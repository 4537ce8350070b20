/*
 * One step of an outgoing send chain; each call returns a GvApiResult status.
 */
package com.lannovio.ble.sdk.ble.send;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public interface Sender {
    GvApiResult send(byte[] data, List<byte[]> bleChunks);
}
