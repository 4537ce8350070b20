/*
 * Part of the OBU stand-in (see SimulatedObu): the TestInterface device commands, ETC switch and firmware upgrade.
 */
package obu;

final class TestCommands implements SimulatedObu.Responder {

    @Override
    public byte[] answer(SimulatedObu obu, byte[] request) {
        return null;
    }
}
