/*
 * Builds command 0x22 from one observation-type byte, three zero bytes and the int signature
 * length.
 */
package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

/**
 * Command to get observations
 */
public class GetObservationsCommand extends Command {
    /**
     * Stays 0 when the no-argument constructor is used and setObservationType is never called.
     */
    private byte observationType;
    private byte[] signature = new byte[0];

    public GetObservationsCommand() {
    }

    public GetObservationsCommand(byte pObservationType) {

        observationType = pObservationType;
    }

    public void setObservationType(byte pObservationType) {

        observationType = pObservationType;
    }

    @Override
    protected byte[] data(byte pSeparator) {
        ByteWriter writer = new ByteWriter();
        writer.put(observationType);
        // Three zero bytes follow the type byte, so the length field starts at offset 4 of the
        // payload.
        writer.put((byte) 0);
        writer.put((byte) 0);
        writer.put((byte) 0);
        writer.putInt(signature.length);

        return writer.get();
    }

    @Override
    protected int eventId() {
        return 0x22;
    }
}
