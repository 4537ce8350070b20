/*
 * Part of the OBU stand-in (see SimulatedObu): the commands that ObuManager sends, all keyed by the
 * device key the unit's ESAM keeps. Request: A6 len(2, little-endian) command data; reply: B6
 * status L1(2, little-endian) command fields, with L1 = 1 + the fields.
 * - C8 01 L money, and C9 t L1 data1 t L2 data2 .. MAC(8, over data2): two fields, each a tag, a
 *   length and the value: the money and the card's balance (C8) or data1 (C9), then the unit's MAC
 *   over it. CA rn: activates the ESAM and answers the MAC over rn.
 * - CB (file id << 4 | 0 plain, 1 enciphered) data: the file id and the data, enciphered when
 *   asked, then a 64-byte signature over them. 0xAE CE: the SE id, the ESAM's serial number.
 * - ESAM APDUs: 80D9 imports a session key (04 00, a block enciphered under the device key whose
 *   first 16 bytes are the key, 00000010, a time stamp (16), the MAC over block and time stamp),
 *   80D7 deciphers with it, and 80CD signs its data once the ESAM is activated.
 * Cipher: AES-128/ECB, data padded with 80 00.. to 16 bytes; MAC: 8 bytes of SHA-256 over key and
 * data; signature: SHA-512 over key and data.
 */
package obu;

import static obu.SimulatedCard.concat;
import static obu.SimulatedCard.digest;
import static obu.SimulatedCard.sw;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ManagerCommands implements SimulatedObu.Responder {

    private static final int SM_DATA = 0x6988;

    private final SimulatedCard card;
    private byte[] sessionKey;

    ManagerCommands(SimulatedObu obu) {
        card = obu.card;
        card.esamExtensions.add(this::esam);
    }

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        if (obu.ml) {
            return null;
        } else if (request.length == 3 && request[0] == (byte) 0xAE && request[2] == (byte) 0xCE) {
            return SimulatedObu.tagged(0xBE, 0xCE, Arrays.copyOfRange(card.system, 10, 18));
        }
        int cmd = request.length < 4 || request[0] != (byte) 0xA6 ? 0 : request[3] & 0xff;
        if (cmd < 0xC8 || cmd > 0xCB) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(request, 4, request.length);
        byte[] key = card.deviceKey;
        if (data.length == 0) {
            return reply(cmd, CardCommands.TLV_LEN, new byte[0]);
        }
        byte[] fields;
        int l1 = data.length < 2 ? -1 : data[1] & 0xff, at = l1 + 2;
        switch (cmd) {
            case 0xC8:
                if (l1 < 0 || l1 != data.length - 2 || data[0] != 1) {
                    return reply(cmd, CardCommands.TLV_LEN, new byte[0]);
                }
                fields = signed(key, concat(Arrays.copyOfRange(data, 2, data.length),
                        new byte[]{(byte) (card.balance >> 24), (byte) (card.balance >> 16),
                                (byte) (card.balance >> 8), (byte) card.balance}));
                break;
            case 0xC9:
                int end = at + 2 > data.length ? data.length + 1 : at + 2 + (data[at + 1] & 0xff);
                if (l1 < 0 || end > data.length - 8) {
                    return reply(cmd, CardCommands.TLV_LEN, new byte[0]);
                } else if (!Arrays.equals(mac(key, Arrays.copyOfRange(data, at + 2, end)),
                        Arrays.copyOfRange(data, data.length - 8, data.length))) {
                    return reply(cmd, CardCommands.VERIFY, new byte[0]);
                }
                fields = signed(key, Arrays.copyOfRange(data, 2, at));
                break;
            case 0xCA:
                card.system[26] = 1;
                fields = mac(key, data);
                break;
            default:
                byte[] file = concat(new byte[]{(byte) ((data[0] & 0xff) >> 4)},
                        Arrays.copyOfRange(data, 1, data.length));
                byte[] payload = (data[0] & 0x0f) == 0 ? file : encipher(key, file);
                fields = concat(payload, sign(key, payload));
        }
        return reply(cmd, 0, fields);
    }

    /** The ESAM's APDUs 80D9, 80D7 and 80CD; null for any other. */
    private byte[] esam(byte[] apdu) {
        int ins = apdu.length < 5 || apdu[0] != (byte) 0x80 ? 0 : apdu[1] & 0xff;
        if (ins != 0xD9 && ins != 0xD7 && ins != 0xCD) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        if (data.length != (apdu[4] & 0xff) || data.length == 0 || ins == 0xD9 && data.length != 126
                || ins == 0xD7 && data.length % 16 != 0) {
            return sw(SimulatedCard.WRONG_LENGTH);
        } else if (ins == 0xD9) {
            byte[] block = Arrays.copyOfRange(data, 2, 98);
            if (!Arrays.equals(mac(card.deviceKey, block, Arrays.copyOfRange(data, 102, 118)),
                    Arrays.copyOfRange(data, 118, 126))) {
                return sw(SM_DATA);
            }
            sessionKey = Arrays.copyOf(cipher(Cipher.DECRYPT_MODE, card.deviceKey, block), 16);
            return sw(SimulatedCard.OK);
        } else if (ins == 0xD7 ? sessionKey == null : card.activation() == 0) {
            return sw(SimulatedCard.CONDITIONS);
        }
        return sw(SimulatedCard.OK, ins == 0xD7 ? cipher(Cipher.DECRYPT_MODE, sessionKey, data)
                : sign(card.deviceKey, data));
    }

    private static byte[] reply(int cmd, int status, byte[] fields) {
        int l1 = 1 + fields.length;
        return concat(new byte[]{(byte) 0xB6, (byte) status, (byte) l1, (byte) (l1 >> 8), (byte) cmd}, fields);
    }

    /** Two fields, tag length value: the data, and the MAC over it. */
    private static byte[] signed(byte[] key, byte[] data) {
        return concat(new byte[]{1, (byte) data.length}, data, new byte[]{2, 8}, mac(key, data));
    }

    /** AES-128/ECB under key, over data padded with 80 00.. when it is not a multiple of 16. */
    public static byte[] encipher(byte[] key, byte[] data) {
        byte[] padded = data;
        if (data.length % 16 != 0) {
            padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
            padded[data.length] = (byte) 0x80;
        }
        return cipher(Cipher.ENCRYPT_MODE, key, padded);
    }

    public static byte[] mac(byte[] key, byte[]... data) {
        return Arrays.copyOf(digest("SHA-256", key, concat(data)), 8);
    }

    public static byte[] sign(byte[] key, byte[]... data) {
        return digest("SHA-512", key, concat(data));
    }

    private static byte[] cipher(int mode, byte[] key, byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(mode, new SecretKeySpec(key, "AES"));
            return aes.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

}
