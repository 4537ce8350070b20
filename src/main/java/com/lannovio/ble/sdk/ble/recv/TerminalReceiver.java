/*
 * Ends a receiver chain: ignores the frames and always reports GvApiResult.SUCCESS.
 */
package com.lannovio.ble.sdk.ble.recv;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public class TerminalReceiver implements Receiver {
    @Override
    public GvApiResult handle(List<byte[]> data) {
        return GvApiResult.SUCCESS;
    }
}
