/*
 * Passes each received frame list unchanged to the wrapped receiver and returns its result;
 * subclasses call super.handle to continue the chain.
 */
package com.lannovio.ble.sdk.ble.recv;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public class DelegatingReceiver implements Receiver {
    public final Receiver next;

    public DelegatingReceiver(Receiver nextReceiver) {
        this.next = nextReceiver;
    }

    @Override
    public GvApiResult handle(List<byte[]> data) {
        return this.next.handle(data);
    }
}
