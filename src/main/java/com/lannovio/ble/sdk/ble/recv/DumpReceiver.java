/*
 * Runs ApduUtils.parseProtobufFrames over the received frames and ignores what it returns. It then
 * hands the same list to the next receiver and returns that receiver's result.
 */
package com.lannovio.ble.sdk.ble.recv;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public class DumpReceiver extends DelegatingReceiver {
    public DumpReceiver(Receiver nextReceiver) {
        super(nextReceiver);
    }

    @Override
    public GvApiResult handle(List<byte[]> data) {
        ApduUtils.parseProtobufFrames(data);
        return super.handle(data);
    }
}
