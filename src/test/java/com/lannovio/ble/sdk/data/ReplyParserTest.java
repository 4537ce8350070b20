/*
 * Feeds hand-built reply byte lists straight to the GD and PRE codecs and frame checkers, with no
 * unit involved, to check that each kind of malformed reply maps to its own GvApiResult. reply()
 * wraps one hex reply as the single-element list the parsers take. frame() wraps a payload in a 33
 * frame with either a correct or an inverted BCC. A further test checks that GvApiResult.valueOf
 * turns each code back into its own constant.
 */
package com.lannovio.ble.sdk.data;

import static org.junit.Assert.assertEquals;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.ble.protocol.auth.CommandCodec;
import com.lannovio.ble.sdk.ble.protocol.auth.FrameReceiver;
import com.lannovio.ble.sdk.ble.protocol.pre.FrameChecker;
import com.lannovio.ble.sdk.ble.protocol.pre.PreCommandCodec;
import com.lannovio.ble.sdk.ble.recv.TerminalReceiver;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The error paths of the reply parsers the card and device jobs rest on, GD and PRE. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParserTest {

    /** A good 0xB3 reply to one APDU: 81 04 01 02 90 00 after tag, status, type and length. */
    private static final String GOOD = "B300000600" + "8104" + "01029000";

    @Before
    public void setUp() {
        ObuHost.reset();
    }

    private static List<byte[]> reply(String hex) {
        List<byte[]> list = new ArrayList<>();
        list.add(Utils.hexToBin(hex));
        return list;
    }

    /** A 33-frame around the payload, its BCC spoiled when asked. */
    private static List<byte[]> frame(String payload, boolean badBcc) {
        // The header is 33 01 80, then the payload length in bytes as two hex digits (GOOD is 22
        // hex digits, so 0B), then the payload, and last a zero placeholder for the BCC.
        byte[] data = Utils.hexToBin("3301" + "80" + String.format("%02X", payload.length() / 2) + payload + "00");
        byte bcc = 0;
        // The BCC is the XOR of every byte after the leading 33, up to but not including the BCC
        // byte itself.
        for (int i = 1; i < data.length - 1; i++) {
            bcc ^= data[i];
        }
        // Inverting the BCC always gives a different byte, so a spoiled frame never passes by
        // chance.
        data[data.length - 1] = (byte) (badBcc ? ~bcc : bcc);
        List<byte[]> list = new ArrayList<>();
        list.add(data);
        return list;
    }

    @Test
    public void everyCodeLooksUpItsOwnResult() {
        for (GvApiResult result : GvApiResult.values()) {
            // COS_RSP_SW_ERROR carries the last status word as its code
            if (result != GvApiResult.SUCCESS && result != GvApiResult.ERROR && result != GvApiResult.COS_RSP_SW_ERROR) {
                assertEquals(result, GvApiResult.valueOf(result.getCode()));
            }
        }
    }

    @Test
    public void gdRepliesWithWrongTagStatusTlvOrBccAreRejected() {
        CommandCodec codec = new CommandCodec();
        String[] apdu = new String[1];
        // The expected tag matches, and the record 01 02 90 00 yields its two data bytes as the
        // response.
        assertEquals(GvApiResult.SUCCESS, codec.parseTlvResponse((byte) 0xB3, reply(GOOD), apdu, 5));
        assertEquals("9000", apdu[0]);
        // Asking for tag B1 while the reply carries B3 gives the command type error.
        assertEquals(GvApiResult.RECV_CMD_TYPE_ERROR, codec.parseTlvResponse((byte) 0xB1, reply(GOOD), apdu, 5));
        // A nonzero status byte, E5, with an empty body maps to READ_CARD_ERROR.
        assertEquals(GvApiResult.READ_CARD_ERROR, codec.parseTlvResponse((byte) 0xB3, reply("B3E5000000"), apdu, 5));
        // outer tag 80 instead of 81; a field longer than the reply
        assertEquals(GvApiResult.TLV_DATA_PARSE_ERROR,
                codec.parseTlvResponse((byte) 0xB3, reply("B300000600" + "8004" + "01029000"), apdu, 5));
        // Here the inner length 05 claims more bytes than the two that are left.
        assertEquals(GvApiResult.TLV_DATA_PARSE_ERROR,
                codec.parseTlvResponse((byte) 0xB3, reply("B300000600" + "8104" + "01059000"), apdu, 5));

        // The GD frame receiver accepts the framed good reply and rejects the same frame with its
        // BCC inverted.
        FrameReceiver receiver = new FrameReceiver(new TerminalReceiver());
        assertEquals(GvApiResult.SUCCESS, receiver.handle(frame(GOOD, false)));
        assertEquals(GvApiResult.DATA_BCC_VERIFY_ERROR, receiver.handle(frame(GOOD, true)));
    }

    @Test
    public void preRepliesWithWrongTagStatusTlvOrBccAreRejected() {
        PreCommandCodec codec = new PreCommandCodec();
        String[] apdu = new String[1];
        // The same reply, with the PRE tag BC in place of B3.
        String good = "BC" + GOOD.substring(2);
        assertEquals(GvApiResult.SUCCESS, codec.checkStatusWords((byte) 0xBC, reply(good), apdu, 5));
        assertEquals("9000", apdu[0]);
        assertEquals(GvApiResult.RECV_CMD_TYPE_ERROR, codec.checkStatusWords((byte) 0xB3, reply(good), apdu, 5));
        // On the PRE codec the status byte E4 maps to NOT_SUPPORT_MODULE.
        assertEquals(GvApiResult.NOT_SUPPORT_MODULE, codec.checkStatusWords((byte) 0xBC, reply("BCE4000000"), apdu, 5));
        assertEquals(GvApiResult.TLV_DATA_PARSE_ERROR,
                codec.checkStatusWords((byte) 0xBC, reply("BC00000600" + "8104" + "01059000"), apdu, 5));

        FrameChecker checker = new FrameChecker(new TerminalReceiver());
        assertEquals(GvApiResult.SUCCESS, checker.handle(frame(good, false)));
        assertEquals(GvApiResult.DATA_BCC_VERIFY_ERROR, checker.handle(frame(good, true)));
    }
}
