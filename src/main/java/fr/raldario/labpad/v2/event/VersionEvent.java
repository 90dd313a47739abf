/*
 * Decodes a version frame into a device type, serial number, software version and the list of test
 * codes the device reports, read in that order after the Event superclass takes the reader.
 */
package fr.raldario.labpad.v2.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.Version;
import fr.raldario.labpad.utils.ByteReader;

import java.util.Arrays;

public class VersionEvent extends Event implements Version {

    private final int deviceType;
    private final String serialNumber;
    private final String softwareVersionNumber;
    private final String[] availableTest;

    public VersionEvent(byte pSeparator, ByteReader pData) {
        super(pSeparator, pData);
        // The byte is widened to int and keeps its sign, so 0x02 gives 2 and 0xFF gives -1.
        this.deviceType = pData.get();
        this.serialNumber = pData.getString(13);
        this.softwareVersionNumber = pData.getString(8);
        // This count says how many test codes follow, each 10 wide. A count of 3 reads three
        // codes, and 0 gives an empty array. A byte of 0x80 or more reads as negative, and the
        // array allocation then throws NegativeArraySizeException.
        byte availableTestSize = pData.get();
        this.availableTest = new String[availableTestSize];
        for (int i = 0; i < availableTestSize; i++) {
            this.availableTest[i] = pData.getString(10);
        }
    }

    @Override
    protected int eventId() {
        return 0x100d;
    }

    @Override
    public int getDeviceType() {
        return this.deviceType;
    }

    @Override
    public String getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public String getSoftwareVersionNumber() {
        return this.softwareVersionNumber;
    }

    @Override
    public String[] getAvailableTest() {
        // This returns the internal array itself, so writes into it change this event and its
        // toString.
        return this.availableTest;
    }

    @Override
    public String toString() {
        return "VersionEvent{" +
                "deviceType=" + deviceType +
                ", serialNumber='" + serialNumber + '\'' +
                ", softwareVersionNumber='" + softwareVersionNumber + '\'' +
                ", availableTest=" + Arrays.toString(availableTest) +
                '}';
    }
}
