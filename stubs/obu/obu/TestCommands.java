/*
 * Part of the OBU stand-in (see SimulatedObu): the TestInterface device commands, ETC switch, load
 * credit and firmware upgrade. Replies: tag + 0x10, status, length, then (tagged) the sub-tag and data.
 * - 0xAE C8 SN (written, answered with the SN that 0xAE C0 now reports), D4 00/01 (ETC on/off) and
 *   D5 (ETC status): both answered with 01 while the ETC is on, 00 while it is off.
 * - 0xA5 index key-data: a key in packets, index 0 starting it and each next index adding to it;
 *   answered with the key bytes held (2 bytes), or status 0x91 for an index out of sequence.
 * - 0xA9 (card) and 0xAA (ESAM) resets: an ATR (3B 6n 00 00 and the card's or ESAM's serial);
 *   0xAB, the ESAM's ATR and a fresh 8-byte random.
 * - The card's initialize for load (80 50 00 02 0B keyIndex amount(4) terminal(6) 10: old balance,
 *   online serial, key version, algorithm, random, MAC1) and credit for load (80 52 00 00 0B date(4)
 *   time(3) MAC2(4): TAC), which takes only the initialize for load just before it.
 * - 0xA0 upgrade commands, each answered with a result byte (0 ok, 1 refused or target mismatch,
 *   2 too large, 3 too small, 4 packet out of sequence): C3 a fresh challenge; C4 its answer, the
 *   challenge XOR the unit's upgrade key; C0 file info 01, device id, size (4); C1 a packet: the
 *   first 4 bytes of the device id, index (2), data; C2 finish, once all the announced bytes came.
 */
package obu;

import static obu.SimulatedCard.concat;
import static obu.SimulatedCard.digest;
import static obu.SimulatedCard.sw;
import static obu.SimulatedObu.reply;
import static obu.SimulatedObu.tagged;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public final class TestCommands implements SimulatedObu.Responder {

    /** The key the unit checks a challenge answer with, and the largest firmware it takes. */
    public byte[] upgradeKey = SimulatedCard.hex("67656E7669637430");
    public int firmwareLimit = 64 * 1024;

    private static final byte LOAD_KEY_VERSION = 0x01, ALGORITHM = 0x00;

    private final SimulatedObu obu;
    private final SecureRandom random = new SecureRandom();
    private final byte[] loadKey = new byte[16];
    private boolean etcOn = true;
    private int keyPackets, keyBytes;
    private int onlineSerial;
    /** The initialize for load just answered: key index, amount, terminal, random. */
    private byte[] pendingLoad;
    private byte[] challenge;
    private boolean authorized;
    private int firmwareSize = -1, received, packets;

    TestCommands(SimulatedObu obu) {
        this.obu = obu;
        random.nextBytes(loadKey);
        obu.card.cardExtensions.add(this::load);
    }

    @Override
    public byte[] answer(SimulatedObu unit, byte[] request) {
        if (obu.ml || request.length == 0) {
            return null;
        }
        SimulatedCard card = obu.card;
        int sub = request.length < 3 ? -1 : request[2] & 0xff;
        byte[] data = Arrays.copyOfRange(request, Math.min(3, request.length), request.length);
        switch (request[0] & 0xff) {
            case 0xAE:
                if (sub == 0xC8 && data.length > 0) {
                    obu.sn = new String(data, StandardCharsets.US_ASCII);
                    return tagged(0xBE, sub, data);
                } else if (sub == 0xD4) {
                    etcOn = data.length == 1 && data[0] == 0;
                }
                return sub == 0xD4 || sub == 0xD5 ? tagged(0xBE, sub, new byte[]{(byte) (etcOn ? 1 : 0)}) : null;
            case 0xA5:
                if (sub < 0) {
                    return null;
                } else if (sub != 0 && sub != keyPackets) {
                    return reply(0xB5, 0x91, new byte[0]);
                }
                keyPackets = sub + 1;
                keyBytes = (sub == 0 ? 0 : keyBytes) + data.length;
                return tagged(0xB5, sub, new byte[]{(byte) (keyBytes >> 8), (byte) keyBytes});
            case 0xA9:
                card.selected = SimulatedCard.MF;
                card.pinVerified = false;
                pendingLoad = null;
                return card.present ? reply(0xB9, 0, atr(card.issuer, 10, 10))
                        : reply(0xB9, CardCommands.NO_CARD, new byte[0]);
            case 0xAA:
            case 0xAB:
                card.esamSelected = SimulatedCard.MF;
                byte[] atr = atr(card.system, 10, 8);
                return request[0] == (byte) 0xAA ? reply(0xBA, 0, atr) : reply(0xBB, 0, concat(atr, fresh(8)));
            case 0xA0:
                if (sub < 0) {
                    return null;
                }
                byte result = (byte) upgrade(sub, data);
                return tagged(0xB0, sub, sub == 0xC3 ? challenge : new byte[]{result});
            default:
                return null;
        }
    }

    /** The result byte of an upgrade command (C3 is answered with its challenge instead). */
    private int upgrade(int ins, byte[] data) {
        byte[] id = obu.obuId;
        switch (ins) {
            case 0xC3:
                authorized = false;
                challenge = fresh(8);
                return 0;
            case 0xC4:
                byte[] expected = challenge == null ? null : challenge.clone();
                for (int i = 0; expected != null && i < expected.length; i++) {
                    expected[i] ^= upgradeKey[i];
                }
                challenge = null;
                authorized = expected != null && Arrays.equals(expected, data);
                return authorized ? 0 : 1;
            case 0xC0:
                if (!authorized || data.length != id.length + 5 || data[0] != 1
                        || !Arrays.equals(id, Arrays.copyOfRange(data, 1, 1 + id.length))) {
                    return 1;
                }
                int size = ByteBuffer.wrap(data, 1 + id.length, 4).getInt();
                received = packets = 0;
                firmwareSize = size > firmwareLimit ? -1 : size;
                return size > firmwareLimit || size < 0 ? 2 : size == 0 ? 3 : 0;
            case 0xC1:
                if (firmwareSize < 0 || data.length < 6 || !Arrays.equals(Arrays.copyOf(id, 4), Arrays.copyOf(data, 4))) {
                    return 1;
                } else if (((data[4] & 0xff) << 8 | data[5] & 0xff) != packets) {
                    return 4;
                }
                packets++;
                received += data.length - 6;
                return received > firmwareSize ? 2 : 0;
            case 0xC2:
                boolean whole = firmwareSize > 0 && received == firmwareSize;
                firmwareSize = -1;
                authorized = false;
                return whole ? 0 : 1;
            default:
                return 1;
        }
    }

    /** Initialize for load and credit for load; any other card command ends a pending load. */
    private byte[] load(byte[] apdu) {
        byte[] init = pendingLoad;
        pendingLoad = null;
        int ins = apdu.length < 5 ? -1 : (apdu[0] & 0xff) << 8 | apdu[1] & 0xff;
        SimulatedCard card = obu.card;
        if (ins == 0x8050) {
            if (apdu.length != 17 || apdu[4] != 0x0B) {
                return sw(SimulatedCard.WRONG_LENGTH);
            } else if (apdu[2] != 0 || apdu[3] != 2) {
                return sw(SimulatedCard.WRONG_P1P2);
            } else if (card.selected != SimulatedCard.ADF || !card.pinVerified) {
                return sw(SimulatedCard.NOT_SATISFIED);
            }
            byte[] head = concat(ByteBuffer.allocate(6).putInt(card.balance).putShort((short) onlineSerial).array(),
                    new byte[]{LOAD_KEY_VERSION, ALGORITHM}, fresh(4));
            pendingLoad = concat(Arrays.copyOfRange(apdu, 5, 16), Arrays.copyOfRange(head, 8, 12));
            return sw(SimulatedCard.OK, head, mac(head, pendingLoad));
        } else if (ins == 0x8052) {
            if (apdu.length != 16 || apdu[4] != 0x0B) {
                return sw(SimulatedCard.WRONG_LENGTH);
            } else if (init == null) {
                return sw(SimulatedCard.CONDITIONS);
            }
            card.balance += ByteBuffer.wrap(init, 1, 4).getInt();
            onlineSerial++;
            return sw(SimulatedCard.OK, mac(ByteBuffer.allocate(4).putInt(card.balance).array(), init,
                    Arrays.copyOfRange(apdu, 5, 12)));
        }
        return null;
    }

    /** 3B, T0 (TB1 and TC1 present, n historical bytes), TB1, TC1, n bytes of the file from offset. */
    private static byte[] atr(byte[] file, int offset, int n) {
        return concat(new byte[]{0x3B, (byte) (0x60 | n), 0, 0}, Arrays.copyOfRange(file, offset, offset + n));
    }

    private byte[] fresh(int n) {
        byte[] out = new byte[n];
        random.nextBytes(out);
        return out;
    }

    /** 4 bytes of SHA-256 keyed with the card's load key. */
    private byte[] mac(byte[]... parts) {
        return Arrays.copyOf(digest("SHA-256", loadKey, concat(parts)), 4);
    }
}
