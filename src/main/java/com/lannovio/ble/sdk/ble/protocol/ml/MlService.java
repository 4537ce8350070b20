/*
 * Entry point for ML commands. Before building the commander, the constructor switches the shared
 * ConfigFile to the ML protocol, the FEE7 UUID and non-Wx framing. Each public method turns the
 * outcome into a ServiceStatus and returns null if an exception escapes.
 */
package com.lannovio.ble.sdk.ble.protocol.ml;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.GattUuids;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MlService {

	public final MlCommander commander;
	public MlService() {
		ConfigFile.mProtocol = Protocol.PROTOCOL_ML;
		ConfigFile.mUuid = GattUuids.FEE7_UUID;
		ConfigFile.mIsSupportWx = false;
		commander = new MlCommander();
	}

	public ServiceStatus<String> sendA3Command(String cmds) {
		ServiceStatus<String> status = null;
		try {
			List<byte[]> datas = new ArrayList<byte[]>();
			GvApiResult result = commander.sendA3(cmds, datas);
			if (result != GvApiResult.SUCCESS) {
				status = new ServiceStatus<>(result);
			} else {
				// On success, the reply payload, with the header and status word removed, is
				// returned as hex.
				String data = Utils.binToHex(datas.get(0), 0, datas.get(0).length);
				status = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
			}
		} catch (Exception e) {
			// Any exception, for example from an empty reply list, is only printed, and the method
			// returns null.
			e.printStackTrace();
		}
		return status;
	}

	public ServiceStatus<String> sendA5Command(String cmds) {
		ServiceStatus<String> status = null;
		try {
			List<byte[]> datas = new ArrayList<byte[]>();
			GvApiResult result = commander.sendA5(cmds, datas);
			if (result != GvApiResult.SUCCESS) {
				status = new ServiceStatus<>(result);
			} else {
				String data = Utils.binToHex(datas.get(0), 0, datas.get(0).length);
				status = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public <T> ServiceStatus<T> queryStatus(byte type) {
		ServiceStatus<T> status = null;
		try {
			List<byte[]> datas = new ArrayList<byte[]>();
			// 状态查询帧: 命令字 + 查询类型
			byte[] apdu = new byte[] { (byte) 0xA6, type };
			GvApiResult result = commander.sender.send(apdu, datas);
			if (result == GvApiResult.SUCCESS) {
				// Only the header is checked here, with no status word; the reply data is not
				// returned, only the result code.
				result = commander.checker.checkHeader((byte) 0xA6, datas, 2);
			}
			if (result != GvApiResult.SUCCESS) {
				status = new ServiceStatus<T>(result);
			} else {
				status = new ServiceStatus<T>(GvApiResult.SUCCESS.getCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
}
