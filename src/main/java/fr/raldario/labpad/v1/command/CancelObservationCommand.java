/*
 * Builds the payload for the cancel-observation command (event id 'a'). The payload is only the
 * signature length followed by the signature bytes; the signature is always empty here, so it
 * comes down to a zero length.
 */
package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

public class CancelObservationCommand extends Command {

    private byte[]   signature;

    public CancelObservationCommand() {
        this.signature = new byte[0];
    }

    @Override
    protected byte[] data(byte separator) {
        ByteWriter bw = new ByteWriter();
        bw.putInt(this.signature.length);
        bw.put(this.signature);
        return bw.get();
    }

    @Override
    protected int eventId() {
        return 'a';
    }

}
