package fr.raldario.labpad.v2.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.utils.ByteReader;

/**
 * Measure cycle completed event, received when the measurement cycle is done.
 */
public class MeasureCycleCompleted extends Event {
    /**
     * No payload beyond what the base constructor reads; the event only signals that the cycle is
     * complete.
     */
    public MeasureCycleCompleted(byte pSeparator, ByteReader pData) {
        super(pSeparator, pData);
    }

    @Override
    public String toString() {
        return "MeasureCycleCompleted{" +
                '}';
    }

    @Override
    protected int eventId() {
        return 0x100C;
    }
}
