/*
 * Builds the request for the device functioning status (event id '\''). The device's answer is
 * parsed by DeviceFunctioningStatusEvent. The payload holds only the signature length and bytes,
 * and the signature is always empty here.
 */
package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

/**
 * <p>
 * Use to ask if the device is currently in functionning state.
 */
public class GetDeviceFunctioningStatusCommand extends Command{

    private byte[] signature;

    public GetDeviceFunctioningStatusCommand() {
        this.signature = new byte[0];
    }

    @Override
    protected byte[] data(byte separator) {
        ByteWriter bw = new ByteWriter();
        // The length comes before the bytes so the receiver knows how many signature bytes follow.
        // Here that is zero.
        bw.putInt(this.signature.length);
        bw.put(this.signature);

        return bw.get();
    }

    @Override
    protected int eventId() {
        return (int) '\'';
    }
}
