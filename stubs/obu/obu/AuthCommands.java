/*
 * Part of the OBU stand-in (see SimulatedObu): the 0xA6 authentication commands C0 to C7.
 * Request: A6 len(2, little-endian) command data. Reply: B6 status L1(2, little-endian) command
 * fields, with L1 = 1 + the fields. The unit keeps a secret key of its own, the random and A1 of
 * its last C0 or C6, the S1 of its last C1 or C3, and the certificate it issues; it computes every
 * field from these and from the request.
 */
package obu;

import static obu.SimulatedCard.concat;
import static obu.SimulatedCard.digest;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

public final class AuthCommands implements SimulatedObu.Responder {

    private static final int VERIFY_ERROR = 0xEC, CMD_LEN_SMALLER = 0xEB, NOT_SUPPORTED = 0xE3;

    /** A faulty unit: added to the L1 it writes, the fields left as they are. */
    public int lengthSkew;
    /** A faulty unit: bytes it leaves off the end of each reply. */
    public int cut;

    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[16];
    private byte[] rnd1 = new byte[0];
    private byte a1;
    private byte[] s1 = new byte[128];

    AuthCommands() {
        random.nextBytes(key);
    }

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        if (obu.ml || request.length < 4 || request[0] != (byte) 0xA6) {
            return null;
        }
        int cmd = request[3] & 0xff;
        if (cmd < 0xC0 || cmd > 0xC7) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(request, 4, request.length);
        int status = 0;
        byte[] fields = new byte[0];
        switch (cmd) {
            case 0xC0:
                fields = concat(fresh(32), new byte[]{a1});
                break;
            case 0xC1: // version, e1 (64 bytes or more), signature1 (32)
                if (data.length < 97) {
                    status = CMD_LEN_SMALLER;
                    break;
                }
                s1 = expand(128, key, data);
                fields = concat(s1, expand(128, key, rnd1, Arrays.copyOfRange(data, 1, data.length - 32)),
                        cert(obu));
                break;
            case 0xC2: // digest of S1 (20)
                fields = digest("SHA-1", key, s1, data);
                break;
            case 0xC3: // version, signature2 (32)
                s1 = expand(128, key, data);
                fields = concat(s1, expand(128, key, s1), sn(obu));
                break;
            case 0xC6:
                byte[] rnd = fresh(16);
                fields = concat(sn(obu), rnd, s1, new byte[]{a1});
                break;
            case 0xC7: // certificate, A1 (1)
                boolean issued = rnd1.length > 0 && data.length > 1 && data[data.length - 1] == a1
                        && Arrays.equals(cert(obu), Arrays.copyOf(data, data.length - 1));
                status = issued ? 0 : VERIFY_ERROR;
                break;
            default:
                status = NOT_SUPPORTED;
        }
        int l1 = 1 + fields.length + lengthSkew;
        byte[] reply = concat(new byte[]{(byte) 0xB6, (byte) status, (byte) l1, (byte) (l1 >> 8), (byte) cmd},
                fields);
        return Arrays.copyOf(reply, Math.max(2, reply.length - cut));
    }

    /** A new random of n bytes, and the A1 that goes with it. */
    private byte[] fresh(int n) {
        rnd1 = new byte[n];
        random.nextBytes(rnd1);
        a1 = digest("SHA-256", key, rnd1)[0];
        return rnd1;
    }

    /** The unit's certificate: its SN, then 133 bytes signed with its key. */
    private byte[] cert(SimulatedObu obu) {
        return concat(sn(obu), expand(133, key, sn(obu)));
    }

    /** The SN as 8 BCD bytes: the digits of the unit's SN, zero-padded on the left. */
    private static byte[] sn(SimulatedObu obu) {
        String digits = "0000000000000000" + obu.sn.replaceAll("\\D", "");
        digits = digits.substring(digits.length() - 16);
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** n bytes of SHA-256 in counter mode over the parts. */
    private static byte[] expand(int n, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte i = 0; out.size() < n; i++) {
            out.writeBytes(digest("SHA-256", concat(new byte[]{i}, concat(parts))));
        }
        return Arrays.copyOf(out.toByteArray(), n);
    }
}
