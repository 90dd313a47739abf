package fr.raldario.labpad.v2.command;

import fr.raldario.labpad.Command;

/**
 * Command to get the measure status
 *
 * @see fr.raldario.labpad.v2.event.MeasureStatusEvent
 */
public class GetMeasureStatusCommand extends Command {
    /**
     * Empty payload; the device answers with a MeasureStatusEvent.
     */
    @Override
    protected byte[] data(byte pSeparator) {
        return new byte[0];
    }

    @Override
    protected int eventId() {
        return 0x29;
    }
}
