/*
 * Sends ML commands as frames of up to 15 payload bytes and waits up to five seconds for the
 * answer. The receive callback, registered with BleWorker or BleService in the constructor, treats
 * each notification as one whole frame. It collects frames in MlRecvBuffer until the count
 * announced by the first frame is reached, then runs MlRecvBuffer.recvHandler on them. It
 * publishes the joined result in recvData, which send polls.
 */
package com.lannovio.ble.sdk.ble.protocol.ml;

import android.util.Log;

import com.lannovio.ble.sdk.ble.send.DelegatingSender;
import com.lannovio.ble.sdk.ble.send.Sender;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

public class MlSendData extends DelegatingSender {
	/**
	 * Shared across instances; it runs 1 to 15 and then 0, and is stamped into byte 1 of each
	 * frame.
	 */
	public static int sequence = 0;
	public static volatile byte[] recvData;

	public RecvDataCallback recvCallback = new RecvDataCallback() {

		@Override
		public void onRecvData(byte[] data) {
			Logger.log(Log.INFO, "MlSendData", "recvData：" + Utils.binToHex(data, 0, data.length));
			// Each notification must hold at least the four header bytes and begin with 0x33.
			GvApiResult result = (data.length < 4 || data[0] != 0x33) ? GvApiResult.RECV_DATA_INVALID_ERROR : null;
			if (result == null) {
				if (MlRecvBuffer.frameBuffer.size() == 0) {
					MlRecvBuffer.expectedFrames = (data[2] & 0xff) - 128 + 1;
				}
				// Byte 3 must match the payload length; on a mismatch, frames already buffered
				// stay and recvData stays null.
				if ((data[3] & 0xff) != (data.length - 5)) {
					result = GvApiResult.RECV_DATA_LEN_ERROR;
				} else {
					MlRecvBuffer.frameBuffer.add(data);

					if (MlRecvBuffer.expectedFrames == MlRecvBuffer.frameBuffer.size()) {
						result = GvApiResult.SUCCESS;
					} else {
						result = GvApiResult.RECV_DATA_IMPERFECT;
					}
				}
			}
			MlRecvBuffer.lastResult = result;
			byte[] responseData = null;
			if (MlRecvBuffer.lastResult == GvApiResult.SUCCESS) {
				List<byte[]> list = MlRecvBuffer.frameBuffer;
				MlRecvBuffer.reset();

				// 解析数据
				for (byte[] bs : list) {
					Logger.log("MlRecvDataManager", "frameRecv-data：" + Utils.binToHex(bs, 0, bs.length));
				}
				MlRecvBuffer.lastResult = MlRecvBuffer.recvHandler.handle(list);
				// Any non-null handler result publishes the payloads joined end to end, so send
				// reports that result with the data in out.
				if (MlRecvBuffer.lastResult != null) {
					Logger.log("MlRecvDataManager",
							"recv-datas：" + Utils.binToHex(list.get(0), 0, list.get(0).length));
					if (list.size() > 0) {
						StringBuilder sb = new StringBuilder();
						for (byte[] elem : list) {
							sb.append(Utils.binToHex(elem, 0, elem.length));
						}
						responseData = Utils.hexToBin(sb.toString());
					}
				}
			}
			// lastResult is written before this volatile write, so send reads the result that
			// matches the reply.
			recvData = responseData;
		}
	};

	public MlSendData(Sender next) {
		super(next);
		Logger.log("MlSendData");
		if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
			BleWorker.setRecvDataCallback(recvCallback);
		} else {
			BleService.setRecvDataCallback(recvCallback);
		}
	}

	/**
	 * With 40 bytes, frameCount is 3 and the frames carry 15, 15 and 10 bytes; byte 2 is 0x82,
	 * 0x01 and 0x00, which is how the callback reads the count back.
	 */
	@Override
	public GvApiResult send(byte[] data, List<byte[]> out) {
		recvData = null;
		++sequence;
		if (sequence > 15) {
			sequence = 0;
		}
		int frameCount;

		int dataLen = data.length;
		if (0 == dataLen % 15) {
			frameCount = dataLen / 15;
		} else {
			frameCount = dataLen / 15 + 1;
		}
		GvApiResult result;
		byte[] apdu;
		int dataPos = 0;
		int frameNumber = 1;
		do {
			int sendLen = (dataLen > 15) ? 15 : dataLen;
			apdu = new byte[sendLen + 5];
			System.arraycopy(data, dataPos, apdu, 4, sendLen);
			apdu[0] = 0x33;
			apdu[1] = (byte) sequence;
			if (frameNumber == 1) {
				apdu[2] = (byte) (0x80 | ((frameCount - frameNumber) & 0x7F));
			} else {
				apdu[2] = (byte) ((frameCount - frameNumber) & 0x7F);
			}
			apdu[3] = (byte) (sendLen & 0xff);
			// Computed over the same span, starting at index 0, that MlFrameParser recomputes on
			// received frames.
			apdu[3 + sendLen + 1] = ApduUtils.xor(apdu, 0, 3 + sendLen + 1);

			frameNumber++;
			dataPos += sendLen;
			dataLen -= sendLen;
			Log.i("MlSendData", "sendData->" + Utils.binToHex(apdu, 0, apdu.length));
			result = super.send(apdu, out);
			if (result != GvApiResult.SUCCESS)
				return result;
		} while (dataLen > 0);

		long startTime = System.currentTimeMillis();
		boolean received = false;
		// Read once into reply: a later notification may set recvData back to null.
		byte[] reply;
		// Polls every 5 ms; after 5000 ms without a reply, the call returns RECV_DATA_TIMEOUT.
		while (true) {
			if (null != (reply = MlSendData.recvData)) {
				received = true;
				break;
			}
			Utils.delayms(5);
			// 超过限时
			if (System.currentTimeMillis() - startTime > 5000L) {
				received = false;
				break;
			}
		}
		if (!received) {
			result = GvApiResult.RECV_DATA_TIMEOUT;
		} else {
			Logger.log(Log.INFO, "MlSendData", "接收数据：" + Utils.binToHex(reply, 0, reply.length));
			out.add(reply);
			result = MlRecvBuffer.lastResult;
		}
		return result;
	}

}
