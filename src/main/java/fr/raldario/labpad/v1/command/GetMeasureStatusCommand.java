/*
 * Requests the measure status with event id ')'. The payload is empty, and the reply is parsed by
 * MeasureStatusEvent.
 */
package fr.raldario.labpad.v1.command;

import fr.raldario.labpad.Command;

public class GetMeasureStatusCommand extends Command {
    @Override
    protected byte[] data(byte separator) {
        return new byte[0];
    }

    @Override
    protected int eventId() {
        return (int) ')';
    }
}
