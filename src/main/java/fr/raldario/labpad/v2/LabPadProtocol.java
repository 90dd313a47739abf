/*
 * Drives a lab device over one Bluetooth GATT characteristic: each public request method queues a
 * command on a background Sender thread, which splits it into frames and writes them one at a
 * time, waiting for onCharacteristicWrite before the next frame. Incoming bytes go through
 * handleResponse into the EventBuilder, and each finished event is paired with a request code
 * taken from a queue that is filled in step with the command queue. The event type plus that code
 * pick a handler, which reports through the callback and often chains the next command, such as
 * version check then profile read, or profile set then lock. The separator learned from the
 * integration profile is shared by framing and parsing, and mLock guards the writing flag and
 * every wait of the sender.
 */
package fr.raldario.labpad.v2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import fr.raldario.labpad.Command;
import fr.raldario.labpad.Event;
import fr.raldario.labpad.LabPad;
import fr.raldario.labpad.command.LockInformation;
import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.labpad.v2.command.DeviceLockCommand;
import fr.raldario.labpad.v2.command.GetDeviceFunctioningStatusCommand;
import fr.raldario.labpad.v2.command.GetIntegrationProfilCommand;
import fr.raldario.labpad.v2.command.GetMeasureStatusCommand;
import fr.raldario.labpad.v2.command.GetObservationsCommand;
import fr.raldario.labpad.v2.command.SetIntegrationProfilCommand;
import fr.raldario.labpad.v2.command.StartObservationCommand;
import fr.raldario.labpad.v2.command.SubscribeEventCommand;
import fr.raldario.labpad.v2.command.VersionCommand;
import fr.raldario.labpad.v2.event.DeviceFunctioningStatusEvent;
import fr.raldario.labpad.v2.event.IntegrationProfilEvent;
import fr.raldario.labpad.v2.event.MeasureCycleCompleted;
import fr.raldario.labpad.v2.event.MeasureStatusEvent;
import fr.raldario.labpad.v2.event.ObservationEvent;
import fr.raldario.labpad.v2.event.StatusEvent;
import fr.raldario.labpad.v2.event.VersionEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LabPadProtocol implements fr.raldario.labpad.LabPadProtocol {
    /**
     * Used for framing and parsing while mSeparator is still zero.
     */
    private static final byte DEFAULT_SEPARATOR = '|';
    /**
     * Lowest firmware version checkVersion accepts, major then minor.
     */
    private static final Integer[] VERSION = { 1, 0 };

    private fr.raldario.labpad.LabPadProtocol.Callback mCallback;
    private final Sender mSender = new Sender();
    private BluetoothGatt mGatt;
    /**
     * Set by the sender once a write has started and cleared by onCharacteristicWrite, both while
     * holding mLock.
     */
    private boolean mWriting;
    /**
     * Monitor shared by the sender thread, writeCommand, stop and the write callback; the sender
     * holds it for its whole loop and gives it up only inside wait.
     */
    private final Object mLock = new Object();
    /**
     * Keeps partial response bytes across handleResponse calls until a whole event is built.
     */
    private final EventBuilder builder = new EventBuilder();

    /**
     * Kept from lock() until the LOCK status succeeds; both the SET_INTEGRATION_PROFILE and LOCK
     * handlers dereference it.
     */
    private LockInformation mLockInformation;
    /**
     * Collects the observation frames of one ALL_OBSERVATION reply; while it is non-empty,
     * handleResponse stops dequeuing request codes.
     */
    private final Collection<Observation> mObservations = new HashSet<Observation>();
    private fr.raldario.labpad.LabPadProtocol.Log mLogger;

    /**
     * Zero until an IntegrationProfilEvent sets it.
     */
    private byte mSeparator;

    public LabPadProtocol(BluetoothGatt pGatt) {
        mGatt = pGatt;
        // Commands written before the sender thread starts just wait in its queues until its loop
        // runs.
        if (!mSender.isRunning()) {
            new Thread(mSender).start();
        }
    }

    @Override
    public fr.raldario.labpad.LabPadProtocol.Callback getCallback() {
        return mCallback;
    }

    @Override
    public void setCallback(fr.raldario.labpad.LabPadProtocol.Callback pCallback) {
        // Most handlers call the callback without a null check, so it needs to be set before any
        // command is issued.
        mCallback = pCallback;
    }

    @Override
    public fr.raldario.labpad.LabPadProtocol.Log getLogger() {
        return mLogger;
    }

    @Override
    public void setLogger(fr.raldario.labpad.LabPadProtocol.Log pLogger) {
        mLogger = pLogger;
    }

    @Override
    public Integer[] getVersion() {
        return VERSION;
    }

    @Override
    public void initialize() {
        // Opens the handshake: a VERSION reply that passes checkVersion chains a read of the
        // integration profile.
        writeCommand(new VersionCommand(), LabPad.Request.VERSION);
    }

    @Override
    public void lock(LockInformation pLockInformation) {
        mLockInformation = pLockInformation;

        // Sets the profile with DEFAULT_SEPARATOR; a success status chains DeviceLockCommand,
        // whose own success status calls didLock, so pLockInformation must not be null.
        writeCommand(new SetIntegrationProfilCommand((byte) 2, DEFAULT_SEPARATOR, (byte) 0), LabPad.Request.SET_INTEGRATION_PROFILE);
    }

    @Override
    public void deviceStatus() {
        // A success status for the subscription chains a device functioning status query.
        writeCommand(new SubscribeEventCommand(true), LabPad.Request.SUBSCRIBE);
    }

    @Override
    public void unsynchronizeResult() {
        // The reply can span several observation frames before a final status, which releases them
        // all at once.
        writeCommand(new GetObservationsCommand((byte) 4), LabPad.Request.ALL_OBSERVATION);
    }

    @Override
    public void startMesure(ObservationInformation pObservationInformation) {
        writeCommand(new StartObservationCommand(pObservationInformation), LabPad.Request.MEASURE);
    }

    @Override
    public void mesureStatus() {
        writeCommand(new GetMeasureStatusCommand(), LabPad.Request.MEASURE_STATUS);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // mCancel is set before mWriting is cleared and the sender woken, so on waking the sender
        // drops the remaining frames of this command.
        if(status != BluetoothGatt.GATT_SUCCESS) mSender.cancelOperation();

        synchronized (mLock) {
            mWriting = false;
            mLock.notifyAll();
        }

        if(status != BluetoothGatt.GATT_SUCCESS) {
            mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.WRITE_COMMAND));
        }
    }

    @Override
    public void disconnect() {
        // Only ends the sender loop; the GATT connection is not touched here.
        mSender.stop();
    }

    @Override
    public String getModel() {
        return "Evolution";
    }

    @Override
    public boolean checkVersion(String pVersion) {
        if(pVersion == null) return false;
        // Accepts one or two digit major and minor parts with an optional two digit suffix after a
        // dash; the suffix is split off but never compared.
        if(!pVersion.matches("[0-9]{1,2}\\.[0-9]{1,2}(-[0-9]{2})?")) return false;
        String[] vals = pVersion.split("\\.|-");
        String left = vals[0];
        String right = vals[1];
        // Examples against 1.0: "1.0" ties the major and 0 >= 0 gives true, "2.0-01" wins on major
        // 2, "0.9" loses on major 0, and "1" fails the pattern.
        int leftCompare = Integer.valueOf(left).compareTo(VERSION[0]);
        if(leftCompare > 0) return true;
        if(leftCompare == 0) {
            return Integer.valueOf(right).compareTo(VERSION[1]) >= 0;
        }
        return false;
    }

    @Override
    public void handleResponse(byte[] pBytes) {
        try {
            // A parse error is reported, yet the builder is still checked below, so an earlier
            // complete result is not lost.
            builder.appendOrNew(pBytes, mSeparator == 0 ? DEFAULT_SEPARATOR : mSeparator);
        } catch (LabPadException e) {
            if(mCallback != null) {
                mCallback.didReceiveError(this, e);
            }
        }
        // Each finished result consumes one request code, so replies must arrive in the order
        // their commands were queued.
        if(builder.hasResult()) {
            // While an ALL_OBSERVATION reply holds observations, its later frames, up to its last
            // status, answer that same request instead of dequeuing the next code.
            handleResult(builder.getResult(), mObservations.isEmpty() ? mSender.getLastSentCode() : LabPad.Request.ALL_OBSERVATION);
        }
    }

    private void handleResult(Event pEvent, LabPad.Request pRequestCode) {
        if(pEvent instanceof VersionEvent) {
            handleVersionEvent((VersionEvent) pEvent, pRequestCode);
        } else if(pEvent instanceof IntegrationProfilEvent) {
            handleIntegrationProfilEvent((IntegrationProfilEvent) pEvent, pRequestCode);
        } else if(pEvent instanceof StatusEvent) {
            handleStatusEvent((StatusEvent) pEvent, pRequestCode);
        } else if(pEvent instanceof DeviceFunctioningStatusEvent) {
            handleDeviceFunctioningStatusEvent((DeviceFunctioningStatusEvent) pEvent, pRequestCode);
        } else if(pEvent instanceof ObservationEvent) {
            handleObservationEvent((ObservationEvent) pEvent, pRequestCode);
        } else if(pEvent instanceof MeasureCycleCompleted) {
            handleMeasureCycleCompletedEvent((MeasureCycleCompleted)pEvent, pRequestCode);
        } else if(pEvent instanceof MeasureStatusEvent) {
            handleMeasureStatusEvent((MeasureStatusEvent)pEvent, pRequestCode);
        }
    }

    private void handleVersionEvent(VersionEvent pEvent, LabPad.Request pRequestCode) {
        if(checkVersion(pEvent.getSoftwareVersionNumber())) {
            mCallback.didReceiveVersion(this, pEvent);

            // Queued with UNKNOW, which keeps the code queue aligned; the IntegrationProfilEvent
            // reply is handled by its type regardless of code.
            writeCommand(new GetIntegrationProfilCommand());
        } else {
            mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.BAD_VERSION));
        }
    }

    private void handleIntegrationProfilEvent(IntegrationProfilEvent pEvent, LabPad.Request pRequestCode) {
        // From here on, both command framing and response parsing use the device's separator.
        mSeparator = pEvent.getSeparator();
        mCallback.didReceiveIntegrationProfil(this, pEvent);
    }

    /**
     * A plain status frame does not say which request it answers, so the paired code picks the
     * handler; codes such as UNKNOW, DEVICE_FUNCTIONING and MEASURE_STATUS are ignored.
     */
    private void handleStatusEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        if(pRequestCode == LabPad.Request.VERSION) {
            handleVersionStatusEvent(pEvent, pRequestCode);
        } else if(pRequestCode == LabPad.Request.SUBSCRIBE) {
            handleDeviceStatusEvent(pEvent, pRequestCode);
        } else if(pRequestCode == LabPad.Request.ALL_OBSERVATION) {
            handleAllObservationStatusEvent(pEvent, pRequestCode);
        } else if(pRequestCode == LabPad.Request.MEASURE) {
            handleMeasureStatusEvent(pEvent, pRequestCode);
        } else if(pRequestCode == LabPad.Request.OBSERVATION) {
            handleObservationStatusEvent(pEvent, pRequestCode);
        } else if(pRequestCode == LabPad.Request.SET_INTEGRATION_PROFILE) {
            handleSetIntegrationProfileEvent(pEvent, pRequestCode);
        } else if(pRequestCode == LabPad.Request.LOCK) {
            handleLockEvent(pEvent, pRequestCode);
        }
    }

    // status 0 = success, 1 = failure
    private void handleLockEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        // Any status other than 1 is taken as success.
        if(pEvent.getStatus() == 1) {
            mCallback.didReceiveError(this, null);
        } else {
            mCallback.didLock(this, mLockInformation.getFlee());
            mLockInformation = null; // une fois le poste verrouillé, on supprime les informations de verrouillage
        }
    }

    private void handleSetIntegrationProfileEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        if(pEvent.getStatus() == 1) {
            mCallback.didReceiveError(this, null);
        } else {
            // Queued with LOCK so its status reaches handleLockEvent.
            writeCommand(new DeviceLockCommand(mLockInformation.getFlee(), mLockInformation.getLogo()), LabPad.Request.LOCK);
        }
    }

    private void handleObservationStatusEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        if(pEvent.getStatus() == 1) {
            // Reason 39 maps to NO_OBSERVATION; any other failure is reported with a null
            // exception, and success is ignored.
            if(pEvent.getErrorReason() == 39) {
                mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.NO_OBSERVATION));
            } else {
                mCallback.didReceiveError(this, null);
            }
        }
    }

    private void handleMeasureStatusEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        // A success status is ignored; a failure reason outside 132, 136 and 39 is dropped without
        // a callback.
        if(pEvent.getStatus() == 1) {
            if(pEvent.getErrorReason() == 132) {
                mCallback.didReceiveMeasureResult(this, null);
            } else if(pEvent.getErrorReason() == 136) {
                mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.NOT_READY));
            } else if(pEvent.getErrorReason() == 39) {
                mCallback.didReceiveUnsynchronizeObservation(this, Collections.<Observation>emptySet());
            }
        }
    }

    private void handleAllObservationStatusEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        if(pEvent.getStatus() == 0) {
            // A non-zero count of following frames means more observations are coming, so the set
            // keeps growing.
            if(pEvent.getFollowingFrames() == 0) {
                // Clearing empties the set, so handleResponse resumes dequeuing codes for the next
                // result.
                mCallback.didReceiveUnsynchronizeObservation(this, Collections.unmodifiableCollection(mObservations));
                mObservations.clear();
            }
        } else if(pEvent.getStatus() == 1) {
            // A failed reply ends there: its observations are dropped.
            mObservations.clear();
            if(pEvent.getErrorReason() == 39) {
                mCallback.didReceiveUnsynchronizeObservation(this, Collections.<Observation>emptySet());
            } else {
                mCallback.didReceiveError(this, null);
            }
        }
    }

    private void handleDeviceStatusEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        if(pEvent.getStatus() == 0) {
            // The DeviceFunctioningStatusEvent reply is handled by its type, not by this code.
            writeCommand(new GetDeviceFunctioningStatusCommand(), LabPad.Request.DEVICE_FUNCTIONING);
        }
    }

    private void handleVersionStatusEvent(StatusEvent pEvent, LabPad.Request pRequestCode) {
        if(pEvent.getStatus() == 1) {
            // Only reason 142 is reported; every other failure and every success is silently
            // dropped.
            if(pEvent.getErrorReason() == 142) {
                mCallback.didReceiveVersion(this, null);
            }
        }
    }

    private void handleDeviceFunctioningStatusEvent(DeviceFunctioningStatusEvent pEvent, LabPad.Request pRequestCode) {
        mCallback.didReceiveDeviceStatus(this, pEvent);
        if(pEvent.getFunctioningStatus() == 1) {
            // Queues a MEASURE code with no command, so the next result the device sends by itself
            // is routed as a measure reply; a MeasureStatusEvent then triggers the observation
            // fetch.
            mSender.mRequestCodes.add(LabPad.Request.MEASURE);
        }
    }

    private void handleObservationEvent(ObservationEvent pEvent, LabPad.Request pRequestCode) {
        if(pRequestCode == LabPad.Request.ALL_OBSERVATION) {
            // With ALL_OBSERVATION the event is held for the final status; any other code delivers
            // it at once as a measure result.
            mObservations.add(pEvent);
        } else {
            mCallback.didReceiveMeasureResult(this, pEvent);
        }
    }

    private void handleMeasureCycleCompletedEvent(MeasureCycleCompleted pEvent, LabPad.Request pRequestCode) {
        // Same fetch as after a MEASURE MeasureStatusEvent; its OBSERVATION code routes a failed
        // status to handleObservationStatusEvent.
        writeCommand(new GetObservationsCommand((byte) 5), LabPad.Request.OBSERVATION);
    }

    private void handleMeasureStatusEvent(MeasureStatusEvent pEvent, LabPad.Request pRequestCode) {
        // Any other request code leaves this event unhandled.
        if(pRequestCode == LabPad.Request.MEASURE_STATUS) {
            mCallback.didReceiveMeasureStatus(this, pEvent);
        } else if(pRequestCode == LabPad.Request.MEASURE) {
            writeCommand(new GetObservationsCommand((byte) 5), LabPad.Request.OBSERVATION);
        }
    }

    private boolean writeCommand(Command pCommand) {
        // Even a command whose reply is routed by type queues a code, otherwise every later reply
        // would be paired with the wrong request.
        return writeCommand(pCommand, LabPad.Request.UNKNOW);
    }

    private boolean writeCommand(Command pCommand, LabPad.Request pRequestCode) {
        if(mLogger != null) mLogger.log(this, pCommand.toString());
        // Enqueues the code before the command, so the code is present by the time the sender can
        // send the command.
        boolean result = mSender.execute(pCommand, pRequestCode);
        // Taking the lock can block until the sender waits, since its loop holds mLock; the notify
        // then wakes it out of waitForCommand.
        synchronized (mLock) {
            mLock.notifyAll();
        }
        return result;
    }

    private class Sender implements Runnable {
        /**
         * Parallel queues drained independently: commands by the sender thread, codes by
         * handleResponse through getLastSentCode.
         */
        private final Queue<Command> mWaitList = new ConcurrentLinkedQueue<Command>();
        private final Queue<LabPad.Request> mRequestCodes = new ConcurrentLinkedQueue<LabPad.Request>();
        /**
         * Becomes true only once run starts, and false through stop.
         */
        private boolean mRunning;
        /**
         * Reused whenever the code queue is empty.
         */
        private LabPad.Request mLastRequestCode;
        /**
         * Reset before each command; set by a refused write or a failed write callback.
         */
        private boolean mCancel;

        public boolean execute(Command pCommand, LabPad.Request pRequestCode) {
            mRequestCodes.offer(pRequestCode);
            return mWaitList.offer(pCommand);
        }

        public boolean isRunning() {
            return mRunning;
        }

        void stop() {
            // The loop checks this flag between commands and between frames, so a command already
            // started sends no further frame.
            synchronized (mLock) {
                mRunning = false;
                mLock.notifyAll();
            }
        }

        LabPad.Request getLastSentCode(){
            // With codes [VERSION], the first result gets VERSION, and a second result with the
            // queue empty gets VERSION again.
            LabPad.Request code = mRequestCodes.poll();
            if(code != null) {
               mLastRequestCode = code;
            }
            return mLastRequestCode;
        }

        @Override
        public void run() {
            mRunning = true;
            synchronized (mLock) {
                // Holding mLock across the loop means writeCommand, stop and the write callback
                // only get in while this thread is inside wait.
                while (mRunning) {
                    waitForCommand();
                    if (!mRunning) break;
                    mCancel = false;
                    // The characteristic is looked up again for each command from the service
                    // UUID.
                    BluetoothGattCharacteristic characteristic = mGatt.getService(LabPad.UUID_DO_SERVICE).getCharacteristic(LabPad.UUID_CHARACTERISTIC_DO_REQUEST);
                    // The separator is read when the command is framed, so commands framed before
                    // the profile arrives use DEFAULT_SEPARATOR.
                    Iterator frames = mWaitList.poll().build(mSeparator == 0 ? DEFAULT_SEPARATOR : mSeparator);
                    while (frames.hasNext() && !mCancel && mRunning) {
                        characteristic.setValue((byte[]) frames.next());
                        if (!mGatt.writeCharacteristic(characteristic)) {
                            if (mLogger != null) mLogger.log(LabPadProtocol.this, "Impossible d'écrire dans la characteristic " + characteristic.getUuid());
                            mCancel = true;
                            // Continuing re-tests the loop condition, which mCancel now fails, so
                            // the remaining frames are dropped.
                            continue;
                        }
                        // Set while still holding mLock, so the write callback, which needs that
                        // lock, can only clear it after this thread waits.
                        mWriting = true;
                        waitForWritingReturn();
                    }
                }
            }
        }

        public void cancelOperation() {
            mCancel = true;
        }

        private void waitForWritingReturn() {
            // Returns once the callback clears mWriting or stop clears mRunning.
            while (mWriting && mRunning) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop keeps waiting while its condition
                    // holds.
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void waitForCommand() {
            // Returns once a command is queued or stop clears mRunning.
            while (mWaitList.isEmpty() && mRunning) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
