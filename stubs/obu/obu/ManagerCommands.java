/*
 * Part of the OBU stand-in (see SimulatedObu): the 0xA6 C8 to CB and 0xAE CE commands that ObuManager sends.
 */
package obu;

final class ManagerCommands implements SimulatedObu.Responder {

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        return null;
    }
}
