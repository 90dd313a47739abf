/*
 * Parses the device's reply with event id 0x100B. After the Event base constructor has run, two
 * single bytes are read from pData in order as the functioning status and the tsmart presence.
 * Both are final and exposed through the DeviceFunctioningStatus getters.
 */
package fr.raldario.labpad.v2.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.utils.ByteReader;

/**
 * Device functioning status event, received in response to the getDeviceFunctioningStatus command.
 */
public class DeviceFunctioningStatusEvent extends Event implements DeviceFunctioningStatus {
    private final byte functioningStatus;
    private final byte tsmartPresence;

    /**
     * Read order matters: the first byte read becomes functioningStatus and the next becomes
     * tsmartPresence. Swapping these lines swaps the fields.
     */
    public DeviceFunctioningStatusEvent(byte pSeparator, ByteReader pData) {
        super(pSeparator, pData);
        functioningStatus = pData.get();
        tsmartPresence = pData.get();
    }

    @Override
    public byte getFunctioningStatus() {
        return functioningStatus;
    }

    @Override
    public byte getTsmartPresence() {
        return tsmartPresence;
    }

    @Override
    public String toString() {
        // The label printed is DeviceFunctioningStatusResult, not the class name.
        return "DeviceFunctioningStatusResult{" +
                "functioningStatus=" + functioningStatus +
                ", tsmartPresence=" + tsmartPresence +
                '}';
    }

    @Override
    protected int eventId() {
        return 0x100B;
    }
}
