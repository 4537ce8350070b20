/*
 * Encodes outgoing authentication frames and checks replies. buildCommand puts 0xA6 and a two-byte
 * little-endian length in front of a command byte and a hex payload. buildTlvFrame puts
 * instruction, class and length bytes in front of TLV records from ApduUtils. parseResponse checks
 * a reply's type and status bytes and can trim it in place in the list; parseTlvResponse adds TLV
 * decoding and checks each record's status word for 0x9000.
 */
package com.lannovio.ble.sdk.ble.protocol.auth;

import android.text.TextUtils;
import android.util.Log;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

/**
 * 指令头部 = 0xA6(指令头)+后续内容数据长度(2byte小端序)，后接指令类型(1Byte)和指令数据。
 */
public class CommandCodec {

    /**
     * The header is the instruction byte, the class byte, then the TLV length low byte first, not
     * counting the 4 header bytes: 300 TLV bytes give 0x2C, 0x01. Returns null when ApduUtils
     * yields no records.
     */
    public byte[] buildTlvFrame(byte classNumber, byte insNumber, String[] requestDatas) {//返回TLV指令帧，参数为指令
        byte[] tlv = ApduUtils.buildTlvRecords(requestDatas.length, requestDatas);
        if (tlv == null || tlv.length <= 0) {
            return null;
        }
        byte[] command = new byte[4 + tlv.length];
        command[0] = insNumber;
        command[1] = classNumber;
        command[2] = (byte) (tlv.length & 0xFF);
        command[3] = (byte) (tlv.length >> 8 & 0xFF);
        System.arraycopy(tlv, 0, command, 4, tlv.length);
        return command;
    }

    /**
     * 构造指令，指令头+指令内容
     *
     * @param cmdType
     * @param dataHex
     * @return
     */
    public byte[] buildCommand(byte cmdType, String dataHex) {
        String cmdStr;
        // A null or empty payload yields a frame carrying only the command byte.
        if (TextUtils.isEmpty(dataHex)) {
            cmdStr = String.format("%02X", cmdType);
        } else {
            cmdStr = String.format("%02X%s", cmdType, dataHex);
        }
        byte[] cmdBytes = Utils.hexToBin(cmdStr);
        byte[] command = new byte[3 + cmdBytes.length];
        command[0] = (byte) 0xA6;//固定使用0xA6头
        // The length counts the command byte and payload only: C2 with a 40-character hash gives
        // 21 bytes, header A6 15 00 and a 24-byte frame. Only the low 16 bits of the length are
        // written.
        command[1] = (byte) (cmdBytes.length & 0xFF);
        command[2] = (byte) (cmdBytes.length >> 8 & 0xFF);
        System.arraycopy(cmdBytes, 0, command, 3, cmdBytes.length);
        return command;
    }

    /**
     * 解析指令响应
     *
     * @param cmdType       指令类型
     * @param rspByteList   指令响应列表
     * @param subIndex      数据截取起始位置
     * @return
     */
    public GvApiResult parseResponse(byte cmdType, List<byte[]> rspByteList, int subIndex) {
        // A reply must hold at least its type and status bytes.
        if (rspByteList.isEmpty() || rspByteList.get(0) == null || rspByteList.get(0).length < 2) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        if (rspByteList.get(0)[0] != cmdType) {
            return GvApiResult.RECV_CMD_TYPE_ERROR;
        }
        if (rspByteList.get(0)[1] != 0) {
            Logger.log(Log.ERROR, String.valueOf(rspByteList.get(0)[1]));
            // A nonzero status byte is taken unsigned, so 0x85 becomes 133 before
            // GvApiResult.valueOf.
            return GvApiResult.valueOf(rspByteList.get(0)[1] & 0xFF);
        } else {//处理截取数据
            // Only the first entry is trimmed, in place: subIndex 2 on a 10-byte reply leaves its
            // last 8 bytes, while 0 or an index past the end leaves it whole.
            if (subIndex != 0 && subIndex < rspByteList.get(0).length) {
                byte[] data = Utils.interceptArray(rspByteList.get(0), subIndex, rspByteList.get(0).length - subIndex);
                rspByteList.set(0, data);
            }
        }
        return GvApiResult.SUCCESS;
    }

    /**
     * 解析TLV格式的指令响应
     *
     * @param cmdType
     * @param rspByteList
     * @param recordHex
     * @return
     */
    public GvApiResult parseTlvResponse(byte cmdType, List<byte[]> rspByteList, String[] recordHex, int subindex) {
        GvApiResult result = parseResponse(cmdType, rspByteList, subindex);//接收回来的数据
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        //解析指令的响应数据
        if (!ApduUtils.parseTlvRecords(Utils.binToHex(rspByteList.get(0), 0, rspByteList.get(0).length), recordHex.length, recordHex)) {
            return GvApiResult.TLV_DATA_PARSE_ERROR;
        }
        //检查指令接口是否成功
        for (int i = 0; i < recordHex.length; i++) {
            if (recordHex[i] != null) {
                int len = recordHex[i].length();
                // The last four hex characters of each record are its status word, read high byte
                // first. Null entries are skipped, and the first word other than 0x9000 ends the
                // check with COS_RSP_SW_ERROR.
                byte[] sw = Utils.hexToBin(recordHex[i].substring(len - 4, len));
                int swInt = sw[0] << 8 & 0xFF00 | sw[1] & 0xFF;
                if (swInt != 0x9000) {
                    result = GvApiResult.COS_RSP_SW_ERROR;
                    result.setCode(Integer.parseInt(Utils.intToHex(swInt), 16));
                    return result;
                }
            }
        }
        return GvApiResult.SUCCESS;
    }
}
