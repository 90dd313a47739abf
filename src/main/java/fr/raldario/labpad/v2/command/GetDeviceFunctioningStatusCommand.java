/*
 * Serializes command 0x27, whose payload is only the signature as an int length followed by its
 * bytes. The signature starts empty and is never set here, so the payload carries a zero length.
 */
package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

/**
 * Command to get the device functioning status.
 */
public class GetDeviceFunctioningStatusCommand extends Command {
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
        return 0x27;
    }
}
