/*
 * Holds static assembly state that PreSendChannel's receive callback fills and resets, plus the
 * receive stage that PreCommandSender installs, all shared by every instance.
 */
package com.lannovio.ble.sdk.ble.protocol.pre;

import com.lannovio.ble.sdk.ble.recv.Receiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送列表处理交换数据中间数据
 */

public class PreState {
    public static List<Byte> recvBuffer = new ArrayList<>();
    public static List<byte[]> frameList = new ArrayList<>();
    public static int expectedLength;
    public static int frameCount;
    public static Receiver recvStage;
    public static GvApiResult lastResult;

    public static void setRecvStage(final Receiver stage) {
        recvStage = stage;
    }

    /**
     * Replaces the lists instead of clearing them, so a list already taken from frameList stays
     * intact; recvStage and lastResult are kept.
     */
    public static void reset() {
        recvBuffer = new ArrayList<>();
        frameList = new ArrayList<>();
        expectedLength = 0;
        frameCount = 0;
    }
}
