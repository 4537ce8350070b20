/*
 * Part of the OBU stand-in (see SimulatedObu): the card and ESAM answers of a GD or PRE unit.
 */
package obu;

final class CardCommands implements SimulatedObu.Responder {

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        return null;
    }
}
