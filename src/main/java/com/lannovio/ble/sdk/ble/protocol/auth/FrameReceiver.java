/*
 * Checks each received frame and reduces it to its payload in place, then passes the list to the
 * next receiver. A frame is 0x33, two bytes this code does not read, a one-byte data length, the
 * data and a final checksum byte. The first bad frame ends the call with its error, and any
 * earlier frames have already been replaced by their payloads.
 */
package com.lannovio.ble.sdk.ble.protocol.auth;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.recv.DelegatingReceiver;
import com.lannovio.ble.sdk.ble.recv.Receiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public class FrameReceiver extends DelegatingReceiver {

    public FrameReceiver(Receiver next) {
        super(next);
    }

    @Override
    public GvApiResult handle(List<byte[]> frames) {
        for (int j = 0; j < frames.size(); j++) {
            byte[] frame = frames.get(j);
            if (frame == null || frame.length < 5) {
                return GvApiResult.RECV_DATA_LEN_ERROR;
            }
            // *** 检查响应帧头和帧数据域长度是否正确
            if (frame[0] != 0x33)
                return GvApiResult.HEAD_FRAME_ERROR;
            // 目前最大帧数据长度255，也就是实际发送数据小于256字节
            int datalen = frame[3] & 0xff;
            if (frame.length - 5 != datalen) {
                return GvApiResult.RECV_DATA_LEN_ERROR;
            }
            byte[] payload = new byte[datalen];
            // *** 验证校验和
            int bccLen = datalen + 4;
            // For example, datalen 2 gives a 7-byte frame with data at indexes 4 and 5 and the
            // checksum at index 6. That byte is compared with ApduUtils.xor taken from index 1.
            byte checkSum = ApduUtils.xor(frame, 1, bccLen);
            if (checkSum != frame[bccLen]) {
                return GvApiResult.DATA_BCC_VERIFY_ERROR;
            }
            // *** 提取有效数据
            // 有效数据从frame[4]开始，最后一个字节是校验和，需要去掉
            // 拷贝数据
            System.arraycopy(frame, 4, payload, 0, datalen);
            frames.set(j, payload);
        }
        // 正常返回数据
        return next.handle(frames);
    }
}
