/*
 * Asks the device for observations of a given type (event id '"'). The payload is the type byte,
 * then three flag bytes that are always zero, then the signature length. The type can be given to
 * the constructor or changed later with setObservationType.
 */
package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

public class GetObservationsCommand extends Command {

    /**
     * Defaults to 0 when the no-argument constructor is used. It is sent as the first payload
     * byte.
     */
    private byte   observationType;
    private byte[] signature;

    public GetObservationsCommand() {
        this.signature = new byte[0];
    }

    public GetObservationsCommand(byte observationType) {
        this.signature = new byte[0];
        this.observationType = observationType;
    }

    /**
     * Change the ObservationType to ask for
     *
     * @param observationType the observation type
     */
    public void setObservationType(byte observationType) {
        this.observationType = observationType;
    }

    @Override
    protected byte[] data(byte separator) {
        ByteWriter bw = new ByteWriter();
        bw.put(this.observationType);
        // The signature, encryption and parameter flags are all zero, so no signature, encryption
        // or parameters are announced.
        bw.put((byte) 0); // signatureFlag
        bw.put((byte) 0); // encryptionFlag
        bw.put((byte) 0); // paramFlag
        bw.putInt(this.signature.length);
        return bw.get();
    }

    @Override
    protected int eventId() {
        return (int) '"';
    }
}
