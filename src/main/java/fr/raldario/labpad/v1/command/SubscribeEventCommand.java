package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.utils.ByteWriter;

public class SubscribeEventCommand extends Command {

    private byte[]  signature = new byte[0];
    /**
     * Defaults to false, so the no-argument constructor asks to disable event notification.
     */
    private boolean enable;

    public SubscribeEventCommand() {
    }

    public SubscribeEventCommand(boolean enable) {
        this.enable = enable;
    }

    /**
     * Changes the device Event subscription
     *
     * @param enable true to enable device Event notification, false to disable it
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Layout: the enable flag, then the signature, encryption and param flag bytes all zero, then
     * the signature length and its bytes.
     */
    @Override
    protected byte[] data(byte separator) {
        ByteWriter bw = new ByteWriter();
        bw.putBoolean(this.enable);
        bw.put((byte) 0); // signatureFlag
        bw.put((byte) 0); // encryptionFlag
        bw.put((byte) 0); // paramFlag
        bw.putInt(this.signature.length);
        bw.put(this.signature);

        return bw.get();
    }

    @Override
    protected int eventId() {
        return (int) '$';
    }
}
