package com.lannovio.ble.sdk.ble.send;

import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.ble.recv.WxProtocolReceiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.FrameConfig;
import com.google.protobuf.y;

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
        y baseReqBuilderV =
                requestBuilder.baseRequestBuilder_;
        // If a nested builder exists the value must go through it; otherwise the field is set
        // directly.
        if (baseReqBuilderV == null) {
            requestBuilder.baseRequest_ = baseReqBuilder.build();
            requestBuilder.onChanged();
        } else {
            baseReqBuilderV.b(baseReqBuilder.build());
        }
        // Bits 1, 2 and 4 mark baseRequest, data and type as present so they are serialized.
        requestBuilder.bitField0_ |= 1;

        // data must be non-null; an empty array gives an empty data field.
        com.google.protobuf.ByteString payload =
                com.google.protobuf.ByteString.copyFrom(data, 0, data.length);
        requestBuilder.bitField0_ |= 2;
        requestBuilder.data_ =  payload;
        requestBuilder.onChanged();

        BleProbuf.DataType encryptType = BleProbuf.DataType.valueOf(0);
        // valueOf returns null for an unknown number, so this call throws at once instead of
        // storing null.
        encryptType.getClass();
        requestBuilder.bitField0_ |= 4;
        requestBuilder.type_ = encryptType;
        requestBuilder.onChanged();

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
