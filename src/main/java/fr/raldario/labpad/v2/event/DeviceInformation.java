/*
 * Holds descriptive values about a device, filled one by one through setters and read back through
 * getters. The values are maker, model, serial, hardware, firmware and software revisions, battery
 * level, record count, peripheral name and address. It does no parsing or checking of its own. Any
 * field not set stays null, or 0 for the record count. toString joins all ten values with single
 * spaces, starting with the record count.
 */
package fr.raldario.labpad.v2.event;

public class DeviceInformation {
    private String mManufacturerName;
    private String mModelNumber;
    private String mSerialNumber;
    private String mHardwareRevision;
    private String mFirmwareRevision;
    private String mSoftwareRevision;
    private String mBatteryLevel;
    private int mNbRecords;
    private String mPeripheralName;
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
     * Getter names use underscores and do not always match their setters. For example,
     * setManufacturerName pairs with getManufacturer_name, and setNbRecords pairs with
     * getNbrecords.
     */
    public String getManufacturer_name() {
        return mManufacturerName;
    }

    public String getModel_number() {
        return mModelNumber;
    }

    public String getSerial_number() {
        return mSerialNumber;
    }

    public String getHardware_revision() {
        return mHardwareRevision;
    }

    public String getFirmware_revision() {
        return mFirmwareRevision;
    }

    public String getSoftware_revision() {
        return mSoftwareRevision;
    }

    public String getBatteryLevel() {
        return mBatteryLevel;
    }

    public int getNbrecords() {
        return mNbRecords;
    }

    public String getPeripheral_name() {
        return mPeripheralName;
    }

    /**
     * getAddress and setAddress read and write the field mAdress.
     */
    public String getAddress() {
        return mAdress;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        mSoftwareRevision = softwareRevision;
    }

    public void setBatteryLevel(String batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public void setNbRecords(int nbRecords) {
        mNbRecords = nbRecords;
    }

    public void setPeripheralName(String peripheralName) {
        mPeripheralName = peripheralName;
    }

    public void setAddress(String address) {
        mAdress = address;
    }

    /**
     * Null fields print as the text null, so a fresh object prints 0 followed by nine null words.
     */
    public String toString(){
        return getNbrecords()+" "+getManufacturer_name()+" "+getModel_number()+" "+getSerial_number()+" "
                +getHardware_revision()+" "+getFirmware_revision()+" "+getSoftware_revision()+" "+getBatteryLevel()
                +" "+getPeripheral_name()+" "+getAddress();
    }
}
