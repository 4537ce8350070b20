/*
 * Part of the OBU stand-in (see SimulatedObu): the 0xA6 authentication commands C0 to C7.
 */
package obu;

final class AuthCommands implements SimulatedObu.Responder {

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        return null;
    }
}
