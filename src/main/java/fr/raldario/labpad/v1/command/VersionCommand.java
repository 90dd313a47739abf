/*
 * Requests the device version with event id ' '. The payload is empty.
 */
package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;

public class VersionCommand extends Command{
    @Override
    protected byte[] data(byte separator) {
        return new byte[0];
    }

    @Override
    protected int eventId() {
        return (int) ' ';
    }
}
