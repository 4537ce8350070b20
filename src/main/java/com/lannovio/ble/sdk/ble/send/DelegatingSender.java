/*
 * Forwards the data and chunk list unchanged to the wrapped sender; subclasses transform the data,
 * then call super.send.
 */
package com.lannovio.ble.sdk.ble.send;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public class DelegatingSender implements Sender {
    public final Sender next;

    public DelegatingSender(Sender nextSender) {
        this.next = nextSender;
    }

    @Override
    public GvApiResult send(byte[] data, List<byte[]> bleDataList) {
        return next.send(data, bleDataList);
    }
}
