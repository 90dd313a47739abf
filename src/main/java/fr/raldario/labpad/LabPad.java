/*
 * Drives one device over Bluetooth LE and relays its events to an application Callback. connect()
 * opens a GATT client whose callback discovers the service and enables indications on the response
 * characteristic. Once that descriptor write succeeds, it creates a v2 protocol that receives this
 * object as callback and logger. Incoming indications and write completions are passed to the
 * current protocol, whose callbacks land in the methods below, which cache device information and
 * forward to mCallback. Request methods do nothing until a protocol exists, and a null version
 * report swaps in a v1 protocol on the same connection.
 */
package fr.raldario.labpad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import fr.raldario.labpad.command.LockInformation;
import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.event.IntegrationProfil;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.event.Version;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Classe permettant de communiquer avec le Labpad
 */
public class LabPad implements LabPadProtocol.Callback, LabPadProtocol.Log{

    // Definition des requetes
    public enum Request {
        VERSION, SUBSCRIBE, DEVICE_FUNCTIONING, OBSERVATION, MEASURE, MEASURE_CANCEL, ALL_OBSERVATION, MEASURE_STATUS, SET_INTEGRATION_PROFILE, LOCK, UNKNOW
    }

    /**
     * Working mode reported in the integration profile, each constant tied to the byte the device
     * sends.
     */
    enum Mode {
        STANDALONE((byte) 0x00),
        PST((byte) 0x01),
        DOCTOR_OFFICE_SYNCHRONOUS((byte) 0x02),
        DOCTOR_OFFICE_ASYNCHRONOUS((byte) 0x03);

        private final byte mValue;

        Mode(byte pValue){
            mValue = pValue;
        }

        /**
         * Overload of the generated valueOf(String) that matches the wire byte by a linear scan,
         * so 0x02 gives DOCTOR_OFFICE_SYNCHRONOUS.
         */
        static Mode valueOf(byte pValue) {
            for (Mode m : Mode.values()) {
                if (pValue == m.mValue) {
                    return m;
                }
            }
            throw null;
        }
    }

    //UUID
    public static final UUID UUID_DO_SERVICE = UUID.fromString("2c1b2470-4a5f-11e5-9595-0002a5d5c51b");
    /**
     * The request and response characteristics both belong to UUID_DO_SERVICE, and only the
     * response one is subscribed to here.
     */
    public static final UUID UUID_CHARACTERISTIC_DO_REQUEST = UUID.fromString("2c1b2472-4a5f-11e5-9595-0002a5d5c51b");
    private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHARACTERISTIC_DO_RESPONSE = UUID.fromString("2c1b2473-4a5f-11e5-9595-0002a5d5c51b");
    /**
     * Standard Client Characteristic Configuration Descriptor; writing it is what makes the device
     * start sending indications.
     */
    private static final UUID UUID_CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "LabPad";

    private static final Integer[] VERSION = {0, 7}; // A modifier le cas échéant

    private static final byte DEFAULT_SEPARATOR = 124;

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private Callback mCallback;
    private Log mLog;
    /**
     * Null until connect(), and disconnect() returns early in that case. The GATT client is closed
     * by the disconnection callback rather than here.
     */
    private BluetoothGatt mGatt;

    /**
     * Null until the response descriptor write succeeds, and null again after disconnect().
     * Callers copy it into a local first so that the null check and the call use the same
     * reference.
     */
    private LabPadProtocol mProtocol;

    // Information device
    private int mDeviceType;
    private String mSerialNumber;
    private String mSoftwareVersionNumber;
    private List<String> mAvailableTest;
    private boolean mBreakGlass;
    private boolean mLockStatus;
    private Mode mMode;
    private String mFleet;

    /**
     * Package-private: instances come from LabPadManager scan results and do nothing until
     * connect().
     */
    LabPad(Context pContext, BluetoothDevice pDevice){
        mContext = pContext;
        mDevice = pDevice;
    }

    /**
     * Defini le callback qui sera notifié des evenements
     * @param pCallback
     */
    public void setCallback(Callback pCallback){
        this.mCallback = pCallback;
    }

    /**
     * Defini l'interface logger
     * @param pLog
     */
    public void setLog(Log pLog){
        this.mLog = pLog;
    }

    /**
     *  Connecte le device au bluetooth local
     * @param pCallback
     */
    public void connect(Callback pCallback){
        // mCallback must be non-null from here on, since the connection-state and protocol
        // callbacks call it without a check. Passing autoConnect false makes a direct connection
        // attempt.
        this.mCallback = pCallback;
        this.mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Déconnecte du device
     */
    public void disconnect(){
        if(mGatt == null){
            return;
        }
        // The protocol is dropped before the link so no further request goes through it.
        // didDisconnect arrives later, from the GATT callback, after close().
        if(mProtocol != null){
            mProtocol.disconnect();
            mProtocol = null;
        }
        mGatt.disconnect();
    }

    /**
     * Effectue une comparaison entre les versions du protocol
     * @param pVersion
     * @return
     */
    public boolean checkVersion(String pVersion){
        // Returns false before the protocol exists; otherwise the comparison is delegated to it.
        if(mProtocol == null){
            return false;
        }
        return mProtocol.checkVersion(pVersion);
    }

    /**
     * Verouille le labpad
     * @param pInformation
     */
    public void lock(LockInformation pInformation){
        // Like the other request methods below, the call is silently dropped while no protocol
        // exists. Results come back through the matching did... callbacks.
        if(mProtocol != null) {
            mProtocol.lock(pInformation);
        }
    }

    public void deviceStatus(){
        if(mProtocol != null) {
            mProtocol.deviceStatus();
        }
    }

    public void unsynchronizeResult(){
        if(mProtocol != null) {
            mProtocol.unsynchronizeResult();
        }
    }

    /**
     * Lance une mesure
     * @param pObservationInformation Informations sur l'observation
     */
    public void startMesure(ObservationInformation pObservationInformation){
        if(mProtocol != null) {
            mProtocol.startMesure(pObservationInformation);
        }
    }

    public void mesureStatus(){
        if(mProtocol != null) {
            mProtocol.mesureStatus();
        }
    }


    //Callback Specifique au labpad --------------------------------------

    @Override
    public void didReceiveVersion(LabPadProtocol pProtocol, Version pVersion){
        // A non-null version only fills the cached device fields. Null replaces the protocol with
        // the v1 implementation on the same GATT connection and restarts its initialization.
        if(pVersion != null) {
            this.mDeviceType = pVersion.getDeviceType();
            this.mSerialNumber = pVersion.getSerialNumber();
            this.mSoftwareVersionNumber = pVersion.getSoftwareVersionNumber();
            // Arrays.asList gives a fixed-size list backed by the array, which getAvailableTest()
            // returns as is.
            this.mAvailableTest = Arrays.asList(pVersion.getAvailableTest());
        }else{
            mProtocol = new fr.raldario.labpad.v1.LabPadProtocol(mGatt);
            mProtocol.setCallback(this);
            mProtocol.setLogger(this);
            mProtocol.initialize();
        }
    }

    @Override
    public void didReceiveIntegrationProfil(LabPadProtocol pProtocol, IntegrationProfil pEvent) {
        // The integration profile ends initialization: didInitialize fires only after mode and
        // fleet are cached, so getMode() and getFleet() are valid inside it.
        this.mMode = Mode.valueOf(pEvent.getMode());
        this.mFleet = pEvent.getFleetId();
        this.mCallback.didInitialize(this);
    }

    @Override
    public void didReceiveDeviceStatus(LabPadProtocol pProtocol, DeviceFunctioningStatus pEvent){
        // This relay and those below reach mCallback without a null check, so a callback must be
        // set before the protocol produces events.
        this.mCallback.didReceiveDeviceStatus(this, pEvent);
    }

    @Override
    public void didReceiveMeasureResult(LabPadProtocol pProtocol, Observation pEvent){
        this.mCallback.didReceiveMeasureResult(this, pEvent);
    }

    @Override
    public void didReceiveUnsynchronizeObservation(LabPadProtocol pProtocol, Collection<Observation> pObservations){
        this.mCallback.didReceiveUnsynchronizeObservation(this, pObservations);
    }

    @Override
    public void didReceiveMeasureStatus(LabPadProtocol pProtocol, MeasureStatus pEvent){
        this.mCallback.didReceiveMeasureStatus(this, pEvent);
    }

    @Override
    public void didLock(LabPadProtocol pProtocol, String pFlee){
        // The fleet reported by the lock replaces the one from the integration profile before
        // didLock is sent.
        this.mFleet = pFlee;
        this.mCallback.didLock(this);
    }

    @Override
    public void didReceiveError(LabPadProtocol pProtocol, LabPadException pException) {
        this.mCallback.didReceiveError(this, pException);
    }

    @Override
    public void log(LabPadProtocol pProtocol, String pMessage) {
        // Protocol log lines are dropped unless a logger was set with setLog().
        if (this.mLog != null){
            mLog.log(this, pMessage);
        }
    }

    // Accesseurs --------------------------------------------

    public String getName(){
        return this.mDevice.getName();
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getSoftwareVersionNumber() {
        return mSoftwareVersionNumber;
    }

    public List<String> getAvailableTest() {
        // Returns an empty list, not null, before a version has been received.
        return mAvailableTest == null ? Collections.<String>emptyList() : mAvailableTest;
    }

    public boolean isBreakGlass() {
        return mBreakGlass;
    }

    public boolean isLockStatus() {
        return mLockStatus;
    }

    public Mode getMode() {
        return mMode;
    }

    public String getFleet() {
        return this.mFleet;
    }

    public String getModel() {
        // Null until a protocol exists.
        LabPadProtocol protocol = mProtocol;
        return protocol == null ? null : protocol.getModel();
    }

    @Override
    public String toString() {
        return "LabPad{" +
                "serialNumber='" + mSerialNumber + '\'' +
                ", name='" + getName() + '\'' +
                '}';
    }

    public interface Callback {
        void didConnect(LabPad pLabPad);
        void didDisconnect(LabPad pLabPad);
        void didInitialize(LabPad pLabPad);
        void didReceiveDeviceStatus(LabPad pLabPad, DeviceFunctioningStatus pEvent);
        void didReceiveMeasureResult(LabPad pLabPad, Observation pEvent);
        void didReceiveUnsynchronizeObservation(LabPad pLabPad, Collection<Observation> pObservations);
        void didReceiveMeasureStatus(LabPad pLabPad, MeasureStatus pEvent);
        void didLock(LabPad pLabPad);
        void didReceiveError(LabPad pLabPad, LabPadException pException);
    }

    public interface Log {
        void log(LabPad pLabPad, String pMessage);
    }

    /**
     * Setup runs as a chain in which each step is started from the previous callback: connected,
     * discoverServices, enable indications, descriptor written, protocol created.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // didConnect is sent before discovery, so the app learns of the link before the
            // protocol exists. On disconnection the client is closed first, then didDisconnect is
            // sent, and other states are ignored.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                LabPad.this.mCallback.didConnect(LabPad.this);
                gatt.discoverServices();
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                LabPad.this.mCallback.didDisconnect(LabPad.this);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if(mLog != null) {
                mLog.log(LabPad.this, "onServicesDiscovered " + status);
            }
            // A failed discovery is only logged: no error reaches the callback and setup stops
            // here.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID_DO_SERVICE);
                setCharacteristicNotification(gatt, service.getCharacteristic(UUID_CHARACTERISTIC_DO_RESPONSE));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if(mLog != null) {
                mLog.log(LabPad.this, characteristic.getUuid() + " = " + Arrays.toString(characteristic.getValue()));
            }
            LabPadProtocol protocol = mProtocol;
            // Only values from the response characteristic reach the protocol, and only once it
            // exists. Anything indicated earlier is logged and dropped.
            if(protocol != null && UUID_CHARACTERISTIC_DO_RESPONSE.equals(characteristic.getUuid())) {
                protocol.handleResponse(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if(mLog != null) {
                mLog.log(LabPad.this, characteristic.getUuid() + " = " + status + " (" + Arrays.toString(characteristic.getValue()) + ")");
            }
            // Write completions arriving before a protocol exists are only logged.
            LabPadProtocol protocol = mProtocol;
            if(protocol != null) {
                protocol.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        // Enabling has two parts: the local flag lets Android deliver changes to
        // onCharacteristicChanged, and the descriptor write asks the device to send indications. A
        // false return means the write was not started and is reported as WRITE_DESCRIPTOR_FAIL;
        // otherwise the outcome arrives in onDescriptorWrite.
        private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR);
            // Indications, not notifications, are requested.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if(!gatt.writeDescriptor(descriptor)){
                if(mLog != null) {
                    mLog.log(LabPad.this, "write descriptor fail "+ characteristic.getUuid());
                }
                if(mCallback != null){
                    mCallback.didReceiveError(LabPad.this, new LabPadException("Can't write descriptor", LabPadErrorCode.WRITE_DESCRIPTOR_FAIL));
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(mLog != null) {
                mLog.log(LabPad.this, "onDescriptorWrite " + descriptor.getCharacteristic().getUuid() +" =  "+status);
            }
            // Success means indications are on, so the v2 protocol is built now on mGatt, the same
            // client this callback was registered with, and then initialized. A failure status
            // gives the same error code as a write that could not start.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                mProtocol = new fr.raldario.labpad.v2.LabPadProtocol(mGatt);
                mProtocol.setCallback(LabPad.this);
                mProtocol.setLogger(LabPad.this);
                mProtocol.initialize();
            } else {
                if(mCallback != null){
                    mCallback.didReceiveError(LabPad.this, new LabPadException("Write descriptor fail", LabPadErrorCode.WRITE_DESCRIPTOR_FAIL));
                }
            }
        }
    };
}
