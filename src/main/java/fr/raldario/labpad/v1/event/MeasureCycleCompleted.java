package fr.raldario.labpad.v1.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.utils.ByteReader;

/**
 * Event received when signaling that the measurement cycle is completed.
 */
public class MeasureCycleCompleted extends Event {

    /**
     * Carries no fields of its own. Only what the superclass constructor reads is consumed.
     */
    public MeasureCycleCompleted(byte separator, ByteReader reader) {
        super(separator, reader);
    }

    @Override
    public String toString() {
        return "MeasureCycleCompleted{}";
    }

    @Override
    protected int eventId() {
        return 0x100c;
    }
}
