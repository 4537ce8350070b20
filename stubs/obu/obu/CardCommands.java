/*
 * Part of the OBU stand-in (see SimulatedObu): the card and ESAM answers of a GD or PRE unit.
 * APDU exchanges: 0xA3 (card), 0xA1 with the channel type in the high nibble of byte 1 (0 card,
 * 1 and 2 ESAM) and, on PRE, 0xAC (ESAM). A request is tag, type, TLV length (2 bytes, low first),
 * TLV 80 L {n L apdu}; the reply is tag + 0x10, status, type, TLV length, TLV 81 L {n L response},
 * each response ending in its status word; the unit stops at the first one that is not 9000.
 * Besides: 0xA5 C2 (Bluetooth name), 0xAE E2 (activation) and 0xAD device authentication.
 */
package obu;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

final class CardCommands implements SimulatedObu.Responder {

    /** Device statuses: TLV tag, TLV length, no such channel type, no card, wrong device key. */
    static final int TLV_TAG = 0x8A, TLV_LEN = 0x8B, NO_MODULE = 0xE4, NO_CARD = 0xE5, VERIFY = 0xEC;

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        int tag = request[0] & 0xff;
        if (request.length == 3 && tag == 0xA5 && request[2] == (byte) 0xC2) {
            return SimulatedObu.tagged(0xB5, 0xC2, obu.name.getBytes(StandardCharsets.US_ASCII));
        }
        if (request.length == 3 && tag == 0xAE && request[2] == (byte) 0xE2) {
            return SimulatedObu.tagged(0xBE, 0xE2, new byte[]{obu.card.activation()});
        }
        if (tag == 0xAD) {
            return authenticate(obu.card, request);
        }
        if (request.length < 4 || !(tag == 0xA3 || tag == 0xA1 || tag == 0xAC && request[1] == 0)) {
            return null;
        }
        int type = (request[1] & 0xff) >> 4;
        boolean esam = tag == 0xAC || tag == 0xA1 && (type == 1 || type == 2);
        int length = (request[2] & 0xff) | (request[3] & 0xff) << 8;
        if (!esam && tag == 0xA1 && type != 0) {
            return tlvReply(tag, NO_MODULE, request[1], new byte[0]);
        } else if (!esam && !obu.card.present) {
            return tlvReply(tag, NO_CARD, request[1], new byte[0]);
        } else if (request.length != 4 + length || length < 2) {
            return tlvReply(tag, TLV_LEN, request[1], new byte[0]);
        } else if (request[4] != (byte) 0x80) {
            return tlvReply(tag, TLV_TAG, request[1], new byte[0]);
        }
        Function<byte[], byte[]> channel = esam ? obu.card::esam : obu.card::card;
        ByteArrayOutputStream responses = new ByteArrayOutputStream();
        try {
            ByteBuffer in = ByteBuffer.wrap(request, 5, length - 1);
            if (length(in) != in.remaining()) {
                return tlvReply(tag, TLV_LEN, request[1], new byte[0]);
            }
            while (in.hasRemaining()) {
                byte number = in.get();
                byte[] apdu = new byte[length(in)];
                in.get(apdu);
                byte[] response = channel.apply(apdu);
                write(responses, number, response);
                if (response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0) {
                    break;
                }
            }
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            return tlvReply(tag, TLV_LEN, request[1], new byte[0]);
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        write(tlv, (byte) 0x81, responses.toByteArray());
        return tlvReply(tag, 0, request[1], tlv.toByteArray());
    }

    /** AD L(2) C1 key keyId(4): the unit takes the key when it is its own (kept by the ESAM). */
    private static byte[] authenticate(SimulatedCard card, byte[] request) {
        int length = (request.length < 4 ? 0 : (request[1] & 0xff) | (request[2] & 0xff) << 8);
        if (length < 5 || request.length != 3 + length || request[3] != (byte) 0xC1) {
            return SimulatedObu.reply(0xBD, TLV_LEN, new byte[0]);
        }
        byte[] key = Arrays.copyOfRange(request, 4, request.length - 4);
        if (!Arrays.equals(key, card.deviceKey)) {
            return SimulatedObu.reply(0xBD, VERIFY, new byte[]{(byte) 0xC1});
        }
        byte[] keyId = Arrays.copyOfRange(request, request.length - 4, request.length);
        card.authenticatedKeyId = String.format("%08X", ByteBuffer.wrap(keyId).getInt());
        return SimulatedObu.tagged(0xBD, 0xC1, new byte[0]);
    }

    /** A TLV length: up to 0x80 in one byte, else 81 nn or 82 hh ll; -1 for any other form. */
    private static int length(ByteBuffer in) {
        int b = in.get() & 0xff;
        return b == 0x81 ? in.get() & 0xff : b == 0x82 ? in.getShort() & 0xffff : b > 0x82 ? -1 : b;
    }

    private static void write(ByteArrayOutputStream out, byte tag, byte[] value) {
        out.write(tag);
        int n = value.length;
        if (n > 0xff) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n > 0x80) {
            out.write(0x81);
        }
        out.write(n);
        out.write(value, 0, n);
    }

    /** Tag + 0x10, status, the request's type byte, TLV length (2 bytes, low first), TLV. */
    private static byte[] tlvReply(int tag, int status, byte type, byte[] tlv) {
        byte[] out = new byte[5 + tlv.length];
        out[0] = (byte) (tag + 0x10);
        out[1] = (byte) status;
        out[2] = type;
        out[3] = (byte) tlv.length;
        out[4] = (byte) (tlv.length >> 8);
        System.arraycopy(tlv, 0, out, 5, tlv.length);
        return out;
    }
}
