/*
 * Validates replies that begin with an echoed command byte and a status byte, and cuts them down
 * to their payload inside the caller's list. checkHeader checks the header; checkCosData runs it
 * and then also checks a trailing two-byte status word.
 */
package com.lannovio.ble.sdk.ble.protocol.ml;

import android.util.Log;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

/**
 * 对Cos返回的数据进行校验
 */
public class CosResponseParser {
	public GvApiResult checkHeader(byte cmd, List<byte[]> datas, int idx) {
		GvApiResult result = GvApiResult.SUCCESS;
		if (datas.get(0).length < 2) {
			result = GvApiResult.RECV_DATA_LEN_ERROR;
		} else if (datas.get(0)[0] != cmd) {
			result = GvApiResult.RECV_CMD_TYPE_ERROR;
		} else if (datas.get(0)[1] != 0) {
			Logger.log(Log.ERROR, String.valueOf(datas.get(0)[1]));
			// A nonzero status byte is read unsigned and mapped straight to a result code.
			result = GvApiResult.valueOf(datas.get(0)[1] & 0xFF);
		} else {
			// If idx is at or past the end, element 0 is left unstripped.
			if (idx < datas.get(0).length) {
				byte[] data = Utils.interceptArray(datas.get(0), idx, datas.get(0).length - idx);
				Logger.log("data->" + Utils.binToHex(data, 0, data.length));
				datas.set(0, data);
			}
		}
		return result;
	}
	
	public GvApiResult checkCosData(byte cmd, List<byte[]> datas, int idx) {
		Logger.log("Ml-checkCosData");
		GvApiResult result = checkHeader(cmd, datas, idx);
		if (result != GvApiResult.SUCCESS) {
			return result;
		}
		//校验错误码，并返回cos命令返回的数据。
		String hex = Utils.binToHex(datas.get(0), 0, datas.get(0).length);
		int len = hex.length();
		if (len < 4) {
			return GvApiResult.RECV_DATA_LEN_ERROR;
		}
		// The last two bytes are the status word: with idx 3, A3 00 xx 01 02 90 00 leaves 01 02 90
		// 00, the status is 0x9000, and the list becomes just 01 02.
		byte[] statusWord = Utils.hexToBin(hex.substring(len - 4, len));
		int errCode = ((statusWord[0] << 8)& 0xFF00) | (statusWord[1] & 0xff);
		if (errCode != 0x9000) {
			result = GvApiResult.COS_RSP_SW_ERROR;
			result.setCode(Integer.parseInt(Utils.intToHex(errCode), 16));
		} else {
			byte[] data = Utils.hexToBin(hex.substring(0, len - 4));
			datas.clear();
			datas.add(data);
		}
		return result;
	}

}
