/*
 * Holds descriptive device data: manufacturer, model, serial number, revisions, battery level,
 * record count, peripheral name and address. Nothing is parsed here; every value arrives through a
 * setter and is returned unchanged by the matching getter. Fields never set stay null, or 0 for
 * the record count.
 */
package fr.raldario.labpad.v1.event;

public class DeviceInformation {

    private String mManufacturerName;
    private String mModelNumber;
    private String mSerialNumber;
    private String mHardwareRevision;
    private String mFirmwareRevision;
    private String mSoftwareRevision;
    /**
     * The battery level is stored as text, not as a number.
     */
    private String mBatteryLevel;
    private int mNbRecords;
    private String mPeripheralName;
    /**
     * Filled by setAddress and read by getAddress.
     */
    private String mAdress;

    public void setManufacturerName(String manufacturerName) {
        mManufacturerName = manufacturerName;
    }
    public void setModelNumber(String modelNumber) {
        mModelNumber = modelNumber;
    }
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }
    public void setHardwareRevision(String hardwareRevision) {
        mHardwareRevision = hardwareRevision;
    }

    /**
     * These getters use underscore-style names that differ from the setters. For example,
     * setManufacturerName is paired with getManufacturer_name.
     */
    public String getManufacturer_name() { return mManufacturerName; }
    public String getModel_number() { return mModelNumber;}
    public String getSerial_number() { return mSerialNumber; }
    public String getHardware_revision() { return mHardwareRevision; }
    public String getFirmware_revision() { return mFirmwareRevision; }
    public String getSoftware_revision() { return mSoftwareRevision; }
    public String getBatteryLevel() { return mBatteryLevel; }
    /**
     * Returns 0 when setNbRecords was never called.
     */
    public int getNbrecords() { return mNbRecords; }
    public String getPeripheral_name() { return mPeripheralName; }
    public String getAddress() { return mAdress; }

    public void setFirmwareRevision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }
    public void setSoftwareRevision(String softwareRevision) {
        mSoftwareRevision = softwareRevision;
    }
    public void setBatteryLevel(String batteryLevel) {
        mBatteryLevel = batteryLevel;
    }
    public void setNbRecords(int nbRecords) { mNbRecords = nbRecords; }
    public void setPeripheralName(String peripheralName) { mPeripheralName = peripheralName; }
    public void setAddress(String address) { mAdress = address; }

    /**
     * Lists the record count first, then the remaining fields separated by single spaces. Unset
     * fields print as "null".
     */
    @Override
    public String toString() { return getNbrecords() + " " + getManufacturer_name() + " " + getModel_number() + " " + getSerial_number() + " " +
                                      getHardware_revision() + " " + getFirmware_revision() + " " + getSoftware_revision() + " " +
                                      getBatteryLevel() + " " + getPeripheral_name() + " " + getAddress();
    }
}
