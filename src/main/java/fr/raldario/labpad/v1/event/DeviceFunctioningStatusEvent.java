/*
 * Parses the device's reply to the functioning-status request. After the base Event constructor
 * has run on the shared reader, the class reads two single bytes: the functioning status, then the
 * tsmart presence. It exposes both through the DeviceFunctioningStatus interface. Its event id is
 * 0x100b.
 */
package fr.raldario.labpad.v1.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.utils.ByteReader;

/**
 * Event received with the Device Functionning Status.
 */
public class DeviceFunctioningStatusEvent extends Event implements DeviceFunctioningStatus {

    /**
     * Functionning status of the device
     */
    private final byte functioningStatus;
    private final byte tsmartPresence;

    public DeviceFunctioningStatusEvent(byte separator, ByteReader reader) {
        // The base constructor runs first with the same reader, so the two bytes below are read
        // from wherever it leaves the reader.
        super(separator, reader);

        // The read order must follow the payload: functioning status first, then tsmart presence.
        this.functioningStatus = reader.get();
        this.tsmartPresence    = reader.get();
    }

    @Override
    public byte getFunctioningStatus() {
        return this.functioningStatus;
    }

    @Override
    public byte getTsmartPresence() {
        return this.tsmartPresence;
    }

    @Override
    public String toString() {
        return "DeviceFunctioningStatusResult{" +
                "functioningStatus=" + this.functioningStatus +
                ", tsmartPresence=" + this.tsmartPresence + '}';
    }

    @Override
    protected int eventId() {
        return 0x100b;
    }
}
