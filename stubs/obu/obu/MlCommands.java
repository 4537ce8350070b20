/*
 * Part of the OBU stand-in (see SimulatedObu): the ML protocol, whose replies echo the request tag.
 */
package obu;

final class MlCommands implements SimulatedObu.Responder {

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        return null;
    }
}
