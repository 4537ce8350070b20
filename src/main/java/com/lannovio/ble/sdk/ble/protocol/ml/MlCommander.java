/*
 * Builds the ML send and receive chains and wraps hex command strings into framed requests. Their
 * replies must echo the command, carry a zero status and end in a 0x9000 status word.
 */
package com.lannovio.ble.sdk.ble.protocol.ml;

import com.lannovio.ble.sdk.ble.recv.Receiver;
import com.lannovio.ble.sdk.ble.recv.TerminalReceiver;
import com.lannovio.ble.sdk.ble.send.BusyGuardSender;
import com.lannovio.ble.sdk.ble.send.Sender;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

public class MlCommander {
    public Sender sender;

    public final CosResponseParser checker;

	public MlCommander() {
        sender = new MlSendData(new BusyGuardSender());

        Receiver mlFrameParser = new MlFrameParser(new TerminalReceiver());
        // MlSendData's receive callback passes finished replies to this handler, so it must be set
        // before any reply arrives.
        MlRecvBuffer.setRecvHandler(mlFrameParser);

        checker = new CosResponseParser();
	}

	public GvApiResult sendA3(String cmds, List<byte[]> out) {
		// 数据帧: 命令字 + 长度 + 数据
		byte[] cmd = Utils.hexToBin(cmds);
		byte[] apdu = new byte[cmd.length + 2];
		apdu[0] = (byte) 0xA3;
		// Only the low 8 bits of the length fit; for example, 00A40000 becomes A3 04 00 A4 00 00.
		apdu[1] = (byte) cmd.length;
		System.arraycopy(cmd, 0, apdu, 2, cmd.length);
		GvApiResult result = sender.send(apdu, out);
		if (result != GvApiResult.SUCCESS) {
			return result;
		} else {
			// The payload is taken from index 3 of the reply.
			return checker.checkCosData((byte) 0xA3, out, 3);
		}
	}

	public GvApiResult sendA5(String cmds, List<byte[]> out) {
		byte[] cmd = Utils.hexToBin(cmds);
		byte[] apdu = new byte[cmd.length + 2];
		apdu[0] = (byte) 0xA5;
		apdu[1] = (byte) cmd.length;
		System.arraycopy(cmd, 0, apdu, 2, cmd.length);
		GvApiResult result = sender.send(apdu, out);
		if (result != GvApiResult.SUCCESS) {
			return result;
		} else {
			return checker.checkCosData((byte) 0xA5, out, 3);
		}
	}
}
