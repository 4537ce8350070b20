/*
 * Frames outgoing TLV payloads behind a four-byte header and checks the device's replies. A reply
 * must echo the expected instruction and carry a zero status byte, and then its header prefix is
 * stripped in place. checkStatusWords runs those header checks first, then splits the remaining
 * payload into TLV records and requires each record's trailing status word to be 0x9000.
 */
package com.lannovio.ble.sdk.ble.protocol.pre;

import android.util.Log;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

public class PreCommandCodec {

    public byte[] buildCommand(byte commandType, byte instruction, String[] tlvRecords) {
        byte[] tlvData = ApduUtils.buildTlvRecords(tlvRecords.length, tlvRecords);
        // Returns null when the TLV encoder yields nothing, so callers must handle a null frame.
        if ((tlvData == null) || (tlvData.length <= 0)) {
            return null;
        }
        byte[] tlvBytes = new byte[tlvData.length + 4];

        // Header: instruction, command type, little-endian payload length
        tlvBytes[0] = instruction;
        tlvBytes[1] = commandType;
        // Example: a 300-byte payload (0x012C) gives 0x2C here and 0x01 in the next byte.
        tlvBytes[2] = (byte) (tlvData.length & 0xff);
        tlvBytes[3] = (byte) ((tlvData.length >> 8) & 0xff);
        System.arraycopy(tlvData, 0, tlvBytes, 4, tlvData.length);
        return tlvBytes;
    }

    /**
     * Only the first list element is examined. On success it is replaced in place, so callers read
     * the stripped payload from index 0 afterwards.
     */
    public GvApiResult parseResponse(byte instruction, List<byte[]> outputData, int offset) {
        if (outputData.get(0)[0] != instruction) {
            return GvApiResult.RECV_CMD_TYPE_ERROR;
        }
        if (outputData.get(0)[1] != 0) {
            Logger.log(Log.ERROR, String.valueOf(outputData.get(0)[1]));
            // The status byte is read unsigned, so 0xF0 maps to valueOf(240) rather than a
            // negative code.
            return GvApiResult.valueOf(outputData.get(0)[1] & 0xff);
        }
        // If offset is at or beyond the reply length, the buffer is left whole.
        if (offset < outputData.get(0).length) {
            outputData.set(0, Utils.interceptArray(outputData.get(0), offset, outputData.get(0).length - offset));
        }
        return GvApiResult.SUCCESS;
    }

    public GvApiResult checkStatusWords(byte instruction, List<byte[]> response, String[] expectedData, int offset) {
        GvApiResult result = parseResponse(instruction, response, offset);

        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        // expectedData is read after the parse and holds one hex record per slot; null slots are
        // skipped below.
        if (!ApduUtils.parseTlvRecords(Utils.binToHex(response.get(0), 0, response.get(0).length), expectedData.length, expectedData)) {
            return GvApiResult.TLV_DATA_PARSE_ERROR;
        }
        for (int i = 0; i < expectedData.length; i++) {
            if (expectedData[i] != null) {
                int len = expectedData[i].length();

                // The last two bytes of each response are the status word
                byte[] statusWords = Utils.hexToBin(expectedData[i].substring(len - 4, len));
                // Example: a record ending in 6A82 gives sw 0x6A82, which is not 0x9000, so the
                // check returns COS_RSP_SW_ERROR carrying that code. The first failing record ends
                // the check.
                int sw = ((statusWords[0] << 8) & 0xff00) | (statusWords[1] & 0xff);

                if (sw != 0x9000) {
                    GvApiResult checkResult = GvApiResult.COS_RSP_SW_ERROR;

                    checkResult.setCode(Integer.parseInt(Utils.intToHex(sw), 16));
                    return checkResult;
                }
            }
        }
        return GvApiResult.SUCCESS;
    }
}
