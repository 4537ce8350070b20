/*
 * Splits an outgoing command into frames headed by 0x33, sends them in order, then blocks for up
 * to five seconds until a reply has been reassembled. Replies arrive on another thread through
 * recvCallback, which the constructor registers with BleWorker or BleService. The callback
 * stitches notification chunks into frames in ProtocolState, counts the frames and hands the full
 * set to ProtocolState.receiver. It then publishes the joined bytes in the static recvData. send
 * clears recvData before sending, so it only accepts a reply published after it starts.
 */
package com.lannovio.ble.sdk.ble.protocol.auth;

import android.util.Log;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.send.DelegatingSender;
import com.lannovio.ble.sdk.ble.send.Sender;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GdSendData extends DelegatingSender {
	/**
	 * Shared by all instances; send advances it through 1 to 15, then 0, then 1 again, and stamps
	 * it into byte 1 of every frame of one command.
	 */
	public static int sequence = 0;
	public static volatile byte[] recvData;

	public RecvDataCallback recvCallback = new RecvDataCallback() {

		@Override
		public void onRecvData(byte[] data) {
			Logger.log(Log.INFO, "GdSendData", "recvData：" + Utils.binToHex(data, 0, data.length));
			// An empty chunk is rejected. With mIsSupportWx, a chunk that starts a new frame must
			// begin with 0xFE; in plain mode every chunk, continuation or not, must begin with
			// 0x33.
			GvApiResult result = (data.length <= 0 || (ConfigFile.mIsSupportWx ? (ProtocolState.byteList.size() == 0 && data[0] != (byte)0xFE) : data[0] != 0x33)) ? GvApiResult.RECV_DATA_INVALID_ERROR : null;
			if (result == null && ProtocolState.byteList.size() == 0 && data.length < 4) {
				result = GvApiResult.RECV_DATA_INVALID_ERROR;
			}
			if (result == null) {
				//拼包
				if (ProtocolState.byteList.size() == 0) {
					if (ConfigFile.mIsSupportWx) {
						// Wx frames carry their total byte length big-endian in bytes 2 and 3, so
						// 0x00 0x28 gives 40.
						ProtocolState.expectedLength = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
					} else {
						// Plain frames: the payload length plus head, sequence, total, length and BCC.
						ProtocolState.expectedLength = (data[3] & 0xff) + 5;
					}
				}
				for (byte a : data) {
					ProtocolState.byteList.add(a);
				}
				// Until the buffered count equals expectedLength exactly, the call reports
				// RECV_DATA_INVALID_ERROR and keeps the bytes buffered.
				if (ProtocolState.byteList.size() == ProtocolState.expectedLength) {
					boolean frameValid = true;
					if (ProtocolState.frameList.size() == 0) {
						// 取到第一帧的帧数
						byte[] apdu = Utils.listToArray(ProtocolState.byteList, 0, ProtocolState.byteList.size());
						if (ConfigFile.mIsSupportWx) {
							if (apdu.length < 6) {
								frameValid = false;
							} else {
								// Wx replies with command 0x2711 or 0x2713 count as one frame; any
								// other is unwrapped by ApduUtils, and byte 2 of the result is
								// read the way a plain frame's is.
								int cmdId = ((apdu[4] << 8)& 0xFF00) | (apdu[5] & 0xff);
								if (!(cmdId == 0x2711 || cmdId == 0x2713)) {
									List<byte[]> frameTemp = new ArrayList<byte[]>();
									frameTemp.add(apdu);
									ApduUtils.stripFrameHeaders(frameTemp);
									ApduUtils.parseProtobufFrames(frameTemp);
									apdu = frameTemp.get(0);
									if (apdu == null || apdu.length < 3) {
										frameValid = false;
									} else {
										ProtocolState.frameCount = (apdu[2] & 0xff) - 128 + 1;
									}
								} else {
									ProtocolState.frameCount = 1;
								}
							}
						} else if (apdu.length < 3) {
							frameValid = false;
						} else {
							// Byte 2 of the first frame is 0x80 plus the number of frames still to
							// follow, so 0x82 gives frameCount 3.
							ProtocolState.frameCount = (apdu[2] & 0xff) - 128 + 1;
						}
					}
					if (!frameValid) {
						ProtocolState.reset();
						result = GvApiResult.RECV_DATA_LEN_ERROR;
					} else {
						// 拼包
						ProtocolState.frameList.add(Utils.listToArray(ProtocolState.byteList, 0, ProtocolState.byteList.size()));
						ProtocolState.byteList.clear();
						// 判断接收的帧数
						// RECV_DATA_IMPERFECT means more frames are still expected for this reply.
						result = (ProtocolState.frameCount == ProtocolState.frameList.size()) ? GvApiResult.SUCCESS : GvApiResult.RECV_DATA_IMPERFECT;
					}
				} else {
					result = GvApiResult.RECV_DATA_INVALID_ERROR;
				}
			}
			ProtocolState.lastResult = result;
			byte[] responseData = null;
			if (ProtocolState.lastResult == GvApiResult.SUCCESS) {
				List<byte[]> list = ProtocolState.frameList;
				ProtocolState.reset();
				
				// 解析数据
				for (byte[] frame : list) {
					Logger.log(Log.INFO, "frameRecv-data：" + Utils.binToHex(frame, 0, frame.length));
				}
				ProtocolState.lastResult = ProtocolState.receiver.handle(list);
				// Any non-null receiver result, error or not, publishes the frames joined end to
				// end, and send returns that result with the data in out; a null result leaves
				// recvData null, so send times out.
				if (ProtocolState.lastResult != null) {
					Logger.log("recv-datas：" + Utils.binToHex(list.get(0), 0, list.get(0).length));
					if (list.size() > 0) {
						StringBuilder sb = new StringBuilder();
						for (byte[] elem : list) {
							sb.append(Utils.binToHex(elem, 0, elem.length));
						}
						responseData = Utils.hexToBin(sb.toString());
					}
				}
			}
			// lastResult is written before this volatile write, so once send sees the reply it
			// also reads the result set for it.
			recvData = responseData;
		}
	};

	public GdSendData(Sender next) {
		super(next);
		Logger.log("GdSendData");
		if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
			BleWorker.setRecvDataCallback(recvCallback);
		} else {
			BleService.setRecvDataCallback(recvCallback);
		}
	}

	/**
	 * Cuts data into payloads of at most 95 bytes, sends each frame through next and returns the
	 * first failure; otherwise it polls every 5 ms for up to 5000 ms. On success it adds the reply
	 * to out and returns the reply's result; for 200 bytes, frameCount is 3 with payloads of 95,
	 * 95 and 10.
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
		if (0 == dataLen % 95) {
			frameCount = dataLen / 95;
		} else {
			frameCount = dataLen / 95 + 1;
		}
		GvApiResult result;
		int dataPos = 0;
		byte[] apdu;
		int frameNumber = 1;
		do {
			int sendLen = (dataLen > 95) ? 95 : dataLen;
			apdu = new byte[sendLen + 5];
			System.arraycopy(data, dataPos, apdu, 4, sendLen);
			apdu[0] = 0x33;
			apdu[1] = (byte) sequence;
			if (frameNumber == 1) {
				// Byte 2 counts the frames still to follow, with 0x80 set on the first frame only:
				// three frames get 0x82, 0x01 and 0x00.
				apdu[2] = (byte) (0x80 | ((frameCount - frameNumber) & 0x7F));
			} else {
				apdu[2] = (byte) ((frameCount - frameNumber) & 0x7F);
			}
			apdu[3] = (byte) (sendLen & 0xff);
			apdu[3 + sendLen + 1] = ApduUtils.xor(apdu, 1, 3 + sendLen + 1);

			frameNumber++;
			dataPos += sendLen;
			dataLen -= sendLen;
			Log.i("GdSendData", "sendData->" + Utils.binToHex(apdu, 0, apdu.length));
			result = next.send(apdu, out);
			if (result != GvApiResult.SUCCESS)
				return result;
		} while (dataLen > 0);

		long startTime = System.currentTimeMillis();
		boolean received = false;
		// Read once into reply: a later notification may set recvData back to null.
		byte[] reply;
		while (true) {
			if (null != (reply = GdSendData.recvData)) {
				Logger.log("mRecvData not null");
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
			Logger.log(Log.INFO, "GdSendData", "接收数据：" + Utils.binToHex(reply, 0, reply.length));
			out.add(reply);
			result = ProtocolState.lastResult;
		}
		return result;
	}

}
