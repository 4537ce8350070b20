/*
 * Holds static receive-side state shared by all protocol users: the receiver chain, the bytes and
 * frames gathered so far, and the counters.
 */
package com.lannovio.ble.sdk.ble.protocol.auth;

import com.lannovio.ble.sdk.ble.recv.Receiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.ArrayList;
import java.util.List;

public class ProtocolState {

    public static int expectedLength;
    public static int frameCount;

    public static GvApiResult lastResult;

    public static List<Byte> byteList = new ArrayList<Byte>(); // 已接收到的数据内容
    public static List<byte[]> frameList  = new ArrayList<byte[]>();
    public static Receiver receiver;    // 收到的数据解析对象


    public static void setReceiver(Receiver receiver) {
        ProtocolState.receiver = receiver;
    }

    /**
     * Swaps in new lists instead of clearing the old ones and zeroes the counters; receiver and
     * lastResult keep their values.
     */
    public static void reset() {
        byteList = new ArrayList<Byte>();
        frameList = new ArrayList<byte[]>();
        expectedLength = 0;
        frameCount = 0;
    }
}
