/*
 * Builds command 0x24 as the enable flag, three zero bytes, then the signature as an int length
 * followed by its bytes.
 */
package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

/**
 * Command to subscribe device event.
 */
public class SubscribeEventCommand extends Command {
    private byte[] signature = new byte[0];
    /**
     * False unless it is set through the one-argument constructor or setEnable.
     */
    private boolean enable;

    public SubscribeEventCommand() {
    }

    public SubscribeEventCommand(boolean pEnable) {

        enable = pEnable;
    }

    public void setEnable(boolean pEnable) {

        enable = pEnable;
    }

    @Override
    protected byte[] data(byte pSeparator) {
        ByteWriter writer = new ByteWriter();
        writer.putBoolean(enable);
        // Three zero bytes follow the flag before the signature length, the same layout
        // GetObservationsCommand uses after its type byte.
        writer.put((byte) 0);
        writer.put((byte) 0);
        writer.put((byte) 0);
        writer.putInt(signature.length);
        writer.put(signature);

        return writer.get();
    }

    @Override
    protected int eventId() {
        return 0x24;
    }
}
