/*
 * Validates each received chunk and strips its chunk header before passing the list to the next
 * receiver. A chunk must start with 0x33, be at least 5 bytes long, carry its payload length in
 * byte 3, and have a check byte that matches ApduUtils.xor. A valid entry is replaced in place by
 * its payload. The first failing chunk stops the loop, and its error is returned without calling
 * the next receiver.
 */
package com.lannovio.ble.sdk.ble.protocol.pre;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.recv.DelegatingReceiver;
import com.lannovio.ble.sdk.ble.recv.Receiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

/**
 * 分包协议帧头校验
 */
public class FrameChecker extends DelegatingReceiver {

    public FrameChecker(final Receiver nextRecv) {
        super(nextRecv);
    }

    @Override
    public GvApiResult handle(List<byte[]> listMessages) {
        GvApiResult resultCode = GvApiResult.SUCCESS;
        int u16Len;
        byte[] temp = null;

        for (int i = 0; i < listMessages.size(); i++){
            byte[] bytData = listMessages.get(i);
            if (bytData == null || bytData.length == 0 || (bytData[0] & 0xFF) != 0x33){
                resultCode = GvApiResult.HEAD_FRAME_ERROR;
                break;
            }

            if (bytData.length < 5) {
                resultCode = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }
            // Byte 3 must equal the chunk length minus the 5 framing bytes: a 9-byte chunk needs
            // byte 3 = 4, and its payload is bytes 4 to 7.
            u16Len = (bytData[3] & 0xFF);
            if( (bytData.length - 5) != u16Len ){
                resultCode = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }

            if(ApduUtils.xor(bytData,1,u16Len + 4) != bytData[u16Len + 4]){
                resultCode = GvApiResult.DATA_BCC_VERIFY_ERROR;
                break;
            }
            temp = new byte[bytData.length - 5];
            System.arraycopy(bytData,4,temp,0,bytData.length - 5);
            // The caller's list is rewritten in place, so chunks before a failing one are already
            // stripped when the error is returned.
            listMessages.set(i,temp);
            resultCode = GvApiResult.SUCCESS;
        }

        if (resultCode == GvApiResult.SUCCESS){
            resultCode = super.handle(listMessages);
        }

        return resultCode;
    }
}
