/*
 * Holds the static reassembly state for ML replies, which MlSendData's receive callback fills and
 * hands to the handler MlCommander installs.
 */
package com.lannovio.ble.sdk.ble.protocol.ml;

import com.lannovio.ble.sdk.ble.recv.Receiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.ArrayList;
import java.util.List;

public class MlRecvBuffer {
    public static List<byte[]> frameBuffer = new ArrayList<byte[]>();
    public static int expectedFrames;
    public static Receiver recvHandler;
    public static GvApiResult lastResult;

    public static void setRecvHandler(Receiver handler) {
        MlRecvBuffer.recvHandler = handler;
    }

    public static void reset() {
        // A new list is assigned rather than cleared, so a caller still holding the old list keeps
        // its frames; lastResult and recvHandler are left as they are.
        frameBuffer = new ArrayList<byte[]>();
        expectedFrames = 0;
    }

}
