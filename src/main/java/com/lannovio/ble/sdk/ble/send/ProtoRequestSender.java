package com.lannovio.ble.sdk.ble.send;

import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.ble.recv.WxProtocolReceiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.FrameConfig;

import java.util.List;

/**
 * Wraps user data in a Protobuf command message before passing to next.
 *
 * <p>Creates a {@code BleProbuf.SendDataRequest} message with the payload
 * and data type 0, sets the frame command id, then delegates to the next
 * handler.
 */
public class ProtoRequestSender extends DelegatingSender {

    public ProtoRequestSender(Sender nextSender) {
        super(nextSender);
    }

    @Override
    public GvApiResult send(byte[] data, List<byte[]> bleDataList) {
        // Wraps the payload in a SendDataRequest, sets the header fields in sharedState, and
        // passes it on.
        BleProbuf.SendDataRequest.Builder requestBuilder = BleProbuf.SendDataRequest.newBuilder();
        BleProbuf.BaseRequest.Builder baseReqBuilder = BleProbuf.BaseRequest.newBuilder();
        requestBuilder.setBaseRequest(baseReqBuilder.build());

        // data must be non-null; an empty array gives an empty data field.
        com.google.protobuf.ByteString payload =
                com.google.protobuf.ByteString.copyFrom(data, 0, data.length);
        requestBuilder.setData(payload);

        BleProbuf.DataType encryptType = BleProbuf.DataType.valueOf(0);
        // valueOf returns null for an unknown number, and the setter then throws at once instead
        // of storing null.
        requestBuilder.setType(encryptType);

        byte[] requestData = requestBuilder.build().toByteArray();

        // Set the command id for the WeChat protocol header
        FrameConfig cfg = WxProtocolReceiver.sharedState;
        // Written to the shared state before the header is filled further down the chain. It
        // replaces any id left there by the receiver.
        cfg.nCmdId = 30001;
        cfg.nStartPos = 0;

        return super.send(requestData, bleDataList);
    }
}
