/*
 * Serializes command 0x61 with a payload of only the signature, written as an int length through
 * putInt and then its bytes. The signature starts empty and nothing here sets it, so the length
 * written is zero.
 */
package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

/**
 * Command to cancel the current observation.
 */
public class CancelObservationCommand extends Command {
    private byte[] signature = new byte[0];

    @Override
    protected byte[] data(byte pSeparator) {
        ByteWriter writer = new ByteWriter();
        writer.putInt(signature.length);
        writer.put(signature);
        return writer.get();
    }

    @Override
    protected int eventId() {
        return 0x61;
    }
}
