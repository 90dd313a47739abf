/*
 * Finds devices whose Bluetooth name contains "labpad", ignoring case, and wraps each in a new
 * LabPad for the callback. startScan() first reports the matching bonded devices as one list,
 * possibly empty. It then starts an LE scan that reports each later match as a single-element
 * list. No list of seen devices is kept, so one device can be reported several times, each time as
 * a distinct LabPad.
 */
package fr.raldario.labpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LabPadManager {

    private static final String LABPAD_NAME = "labpad";
    private final Context mContext;
    /**
     * Tracks only startScan()/stopScan() calls, not the scanner's actual state.
     */
    private boolean mScanning = false;

    private final LabPadManagerCallback mCallback;

    public LabPadManager(Context pContext, LabPadManagerCallback pCallback) {
        this.mContext = pContext;
        this.mCallback = pCallback;
    }

    public void startScan(){
        mScanning = true;
        List<LabPad> resultList = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        for(BluetoothDevice device : bondedDevices){
            String name = device.getName();
            if(name != null && name.toLowerCase().contains(LABPAD_NAME)) {
                resultList.add(new LabPad(mContext, device));
            }
        }
        mCallback.onScanResult(this, resultList);
        getLeScanner(adapter).startScan(scanCallback);
    }

    public void stopScan(){
        mScanning = false;
        // Flushing before stopping hands any batched results to onBatchScanResults. With no
        // scanner available, nothing is done.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if(scanner != null) {
            scanner.flushPendingScanResults(scanCallback);
            scanner.stopScan(scanCallback);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    private BluetoothLeScanner getLeScanner(BluetoothAdapter pBluetoothAdapter) {
        return pBluetoothAdapter.getBluetoothLeScanner();
    }

    private ScanCallback scanCallback = new ScanCallback(){
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String name = result.getDevice().getName();
            if(name != null && name.toLowerCase().contains(LABPAD_NAME)) {
                LabPad labPad = new LabPad(mContext, result.getDevice());
                mCallback.onScanResult(LabPadManager.this, Collections.singletonList(labPad));
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Each match in a batch gets its own callback call rather than one shared list.
            for(ScanResult result : results){
                String name = result.getDevice().getName();
                if(name != null && name.toLowerCase().contains(LABPAD_NAME)) {
                    LabPad labPad = new LabPad(mContext, result.getDevice());
                    mCallback.onScanResult(LabPadManager.this, Collections.singletonList(labPad));
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failures go to the callback with the scanner's error code.
            mCallback.onScanFailed(errorCode);
        }
    };
}
