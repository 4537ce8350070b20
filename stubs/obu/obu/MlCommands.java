/*
 * Part of the OBU stand-in (see SimulatedObu): the ML protocol, whose replies echo the request tag.
 * Requests: A1 handshake, A2 state (card reset), A3 len APDU (to the card), A4 state (ESAM reset),
 * A5 len APDU (to the ESAM), A6 type (status query or control). Replies: tag, status (0 = success),
 * then A1 the unit's 25 bytes, A3/A5 len and the response data with its status word.
 */
package obu;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class MlCommands implements SimulatedObu.Responder {

    /** Status byte when no card sits in the slot (READ_CARD_ERROR). */
    private static final int NO_CARD = 0xE5;

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        if (!obu.ml || request.length == 0) {
            return null;
        }
        int tag = request[0] & 0xff;
        SimulatedCard card = obu.card;
        switch (tag) {
            case 0xA1:
                return request.length == 1 ? echo(tag, 0, handshake(obu)) : null;
            case 0xA2:
                if (request.length != 2) {
                    return null;
                } else if (!card.present) {
                    return echo(tag, NO_CARD);
                }
                card.selected = SimulatedCard.MF;
                card.pinVerified = false;
                return echo(tag, 0);
            case 0xA4:
                if (request.length != 2) {
                    return null;
                }
                card.esamSelected = SimulatedCard.MF;
                return echo(tag, 0);
            case 0xA3:
            case 0xA5:
                if (request.length < 2 || request.length != 2 + (request[1] & 0xff)) {
                    return null;
                } else if (tag == 0xA3 && !card.present) {
                    return echo(tag, NO_CARD);
                }
                byte[] apdu = Arrays.copyOfRange(request, 2, request.length);
                byte[] response = tag == 0xA3 ? card.card(apdu) : card.esam(apdu);
                return SimulatedCard.concat(echo(tag, 0, (byte) response.length), response);
            case 0xA6:
                return request.length == 2 ? echo(tag, 0) : null;
            default:
                return null;
        }
    }

    /**
     * Device type (1 aftermarket, 2 pre-installed), device number (16 bytes, zero padded), ESAM
     * version (type and version bytes of its system file), OBU version (the three numbers of its
     * version string), battery, card present, activated.
     */
    private static byte[] handshake(SimulatedObu obu) {
        byte[] system = obu.card.system;
        String[] numbers = obu.version.replaceAll("[^0-9.]", "").split("\\.");
        byte[] version = new byte[3];
        for (int i = 0; i < 3 && i < numbers.length; i++) {
            version[i] = (byte) Integer.parseInt(numbers[i]);
        }
        return SimulatedCard.concat(new byte[]{(byte) (obu.kind.ordinal() + 1)},
                Arrays.copyOf(obu.sn.getBytes(StandardCharsets.US_ASCII), 16),
                Arrays.copyOfRange(system, 8, 10), version,
                new byte[]{(byte) obu.battery, (byte) (obu.card.present ? 1 : 0), obu.card.activation()});
    }

    private static byte[] echo(int tag, int status, byte... data) {
        return SimulatedCard.concat(new byte[]{(byte) tag, (byte) status}, data);
    }
}
