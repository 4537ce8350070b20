package com.lannovio.ble.sdk.ble.send;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

/**
 * Adds the 8-byte frame header to outgoing data before passing to next.
 *
 * <p>Allocates a buffer of {@code dataSize + 8}, copies the data
 * starting at offset 8, then calls
 * {@link ApduUtils#fillFrameHeader(byte[])} to write the header
 * into the first 8 bytes.
 */
public class HeaderSender extends DelegatingSender {

    public HeaderSender(Sender nextSender) {
        super(nextSender);
    }

    @Override
    public GvApiResult send(byte[] data, List<byte[]> bleDataList) {
        // For 20 payload bytes this gives a 28-byte buffer with the payload at offsets 8 to 27.
        // Bytes 0 to 7 stay zero until the header is filled.
        byte[] bleData = new byte[data.length + 8];
        System.arraycopy(data, 0, bleData, 8, data.length);
        ApduUtils.fillFrameHeader(bleData);
        return super.send(bleData, bleDataList);
    }
}
