/*
 * Decodes a version frame: only the 13-character serial number and the 8-character software
 * version are read from the reader, while device type and the test list are fixed values.
 */
package fr.raldario.labpad.v1.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.Version;
import fr.raldario.labpad.utils.ByteReader;

public class VersionEvent extends Event implements Version {

	private final int deviceType;
	private final String[] availableTest;
	private final String serialNumber;
	private final String softwareVersionNumber;

	public VersionEvent(byte separator, ByteReader result) {
		super(separator, result);
		deviceType = 0;
		// Fixed single-entry list, not read from the frame; getAvailableTest returns this same
		// array on each call.
		availableTest = new String[] { "46418-0" };
		this.serialNumber = result.getString(13);
		this.softwareVersionNumber = result.getString(8);
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String getSoftwareVersionNumber() {
		return softwareVersionNumber;
	}

	@Override
	public String[] getAvailableTest() {
		return availableTest;
	}

	@Override
	public String toString() {
		return "VersionResult{" +
				"serialNumber='" + serialNumber + '\'' +
				", softwareVersionNumber='" + softwareVersionNumber + '\'' +
				'}';
	}

	@Override
	protected int eventId() {
		return 0x1002;
	}

	@Override
	public int getDeviceType() {
		// Returns the literal 0 rather than the field.
		return 0;
	}
}
