/*
 * Checks every raw ML frame and replaces it in place with its payload before passing the list on.
 * The first bad frame stops the loop, leaves the frames before it already stripped, and skips the
 * next receiver.
 */
package com.lannovio.ble.sdk.ble.protocol.ml;

import com.lannovio.ble.sdk.ble.recv.DelegatingReceiver;
import com.lannovio.ble.sdk.ble.recv.Receiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;

import java.util.List;

public class MlFrameParser extends DelegatingReceiver {
    public MlFrameParser(Receiver next) {
        super(next);
    }

	@Override
	public GvApiResult handle(List<byte[]> datas) {
		GvApiResult result = GvApiResult.SUCCESS;
        for (int i = 0; i < datas.size(); ++i)
        {
			byte[] array = datas.get(i);
			if (array.length == 0 || array[0] != 0x33) {
				result = GvApiResult.HEAD_FRAME_ERROR;
				break;
			}
			if (array.length < 5)
			{
				result = GvApiResult.RECV_DATA_LEN_ERROR;
				break;
			}
			int payloadLen = (array[3] & 0xff);
			if (array.length - 5 != payloadLen)
			{
				result = GvApiResult.RECV_DATA_LEN_ERROR;
				break;
			}
			int len = 4 + payloadLen;
			// The check byte sits right after the payload: for 33 01 80 02 AA BB cc, payloadLen is
			// 2, and cc at index 6 must equal ApduUtils.xor over the six bytes before it.
			byte bcc = ApduUtils.xor(array, 0, len);
			if (bcc != array[len])
			{
				result = GvApiResult.DATA_BCC_VERIFY_ERROR;
				break;
			}

			byte[] bytes = new byte[array.length - 5];
			System.arraycopy(array, 4, bytes, 0, array.length - 5);
			datas.set(i, bytes);
		}
		if(result == GvApiResult.SUCCESS){
			result = super.handle(datas);
		}
		return result;
	}
}
