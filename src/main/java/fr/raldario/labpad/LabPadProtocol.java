/*
 * Defines the contract between a caller and one protocol version. Commands go out through the
 * method calls, incoming raw bytes are handed to handleResponse, and results come back as typed
 * events through the Callback set with setCallback, each naming the protocol that produced it. A
 * separate Log receives text messages in the same way.
 */
package fr.raldario.labpad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import fr.raldario.labpad.command.LockInformation;
import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.event.DeviceFunctioningStatus;
import fr.raldario.labpad.event.IntegrationProfil;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.event.Version;
import fr.raldario.labpad.exception.LabPadException;

import java.util.Collection;

/**
 * Protocole d'échange avec le LabPad, implémenté par chaque version (v1, v2).
 */
public interface LabPadProtocol {

    Callback getCallback();

    void setCallback(Callback pCallback);

    Log getLogger();

    void setLogger(Log pLogger);

    Integer[] getVersion();

    void initialize();

    void lock(LockInformation pLockInformation);

    void deviceStatus();

    void unsynchronizeResult();

    void startMesure(ObservationInformation pObservationInformation);

    void mesureStatus();

    /**
     * Has the same signature as the BluetoothGattCallback method, so a GATT write result can be
     * forwarded straight to the protocol.
     */
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void disconnect();

    String getModel();

    boolean checkVersion(String pVersion);

    void handleResponse(byte[] pBytes);

    /**
     * Every method takes the sending protocol first, so one Callback can serve several protocol
     * instances; failures arrive as a LabPadException through didReceiveError.
     */
    interface Callback {
        void didReceiveVersion(LabPadProtocol pProtocol, Version pVersion);
        void didReceiveIntegrationProfil(LabPadProtocol pProtocol, IntegrationProfil pEvent);
        void didReceiveDeviceStatus(LabPadProtocol pProtocol, DeviceFunctioningStatus pEvent);
        void didReceiveMeasureResult(LabPadProtocol pProtocol, Observation pEvent);
        void didReceiveUnsynchronizeObservation(LabPadProtocol pProtocol, Collection<Observation> pObservations);
        void didReceiveMeasureStatus(LabPadProtocol pProtocol, MeasureStatus pEvent);
        void didLock(LabPadProtocol pProtocol, String pFlee);
        void didReceiveError(LabPadProtocol pProtocol, LabPadException pException);
    }

    interface Log {
        void log(LabPadProtocol pProtocol, String pMessage);
    }
}
