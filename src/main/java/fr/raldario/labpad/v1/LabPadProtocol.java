/*
 * Drives a LabPad over a Bluetooth GATT connection. Request methods and response handlers queue
 * commands through writeCommand, and the Sender thread writes each command chunk by chunk to the
 * request characteristic, waiting for onCharacteristicWrite before the next chunk. Incoming bytes
 * go through handleResponse into an EventBuilder, and each decoded event is paired with a request
 * code queued alongside its command, which decides how handleResult routes it to the callback.
 * Several handlers chain the next command themselves, such as version check to profile query, and
 * profile set to device lock.
 */
package fr.raldario.labpad.v1;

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
import fr.raldario.labpad.v1.command.DeviceLockCommand;
import fr.raldario.labpad.v1.command.GetDeviceFunctioningStatusCommand;
import fr.raldario.labpad.v1.command.GetIntegrationProfilCommand;
import fr.raldario.labpad.v1.command.GetMeasureStatusCommand;
import fr.raldario.labpad.v1.command.GetObservationsCommand;
import fr.raldario.labpad.v1.command.SetIntegrationProfilCommand;
import fr.raldario.labpad.v1.command.StartObservationCommand;
import fr.raldario.labpad.v1.command.SubscribeEventCommand;
import fr.raldario.labpad.v1.command.VersionCommand;
import fr.raldario.labpad.v1.event.DeviceFunctioningStatusEvent;
import fr.raldario.labpad.v1.event.IntegrationProfilEvent;
import fr.raldario.labpad.v1.event.MeasureCycleCompleted;
import fr.raldario.labpad.v1.event.MeasureStatusEvent;
import fr.raldario.labpad.v1.event.ObservationEvent;
import fr.raldario.labpad.v1.event.StatusEvent;
import fr.raldario.labpad.v1.event.VersionEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Cette classe gère transmissions émission et réception LabPad.
 */
public class LabPadProtocol implements fr.raldario.labpad.LabPadProtocol {

    //CHECKSTYLE:OFF
    private static final byte DEFAULT_SEPARATOR = 0x7C;
    //CHECKSTYLE:ON

    private static final Integer[] VERSION = {1, 2};

    //CHECKSTYLE:OFF
    private final Sender mSender = new Sender();

    private fr.raldario.labpad.LabPadProtocol.Log mLogger;
    private fr.raldario.labpad.LabPadProtocol.Callback mCallback;
    /**
     * Separator reported by the integration profile; zero until then, in which case
     * DEFAULT_SEPARATOR is used both to decode frames and to build commands.
     */
    private byte mSeparator;
    private BluetoothGatt mGatt;
    /**
     * Set by the sender after a successful characteristic write and cleared by
     * onCharacteristicWrite, both under mLock; the sender waits while it is true.
     */
    private boolean mWriting;
    /**
     * Kept from lock() until the LOCK status reply, because the lock command and the didLock
     * callback read it after the profile step.
     */
    private LockInformation mLockInformation;

    /**
     * Monitor that the sender thread holds for its whole loop, releasing it only while waiting;
     * writeCommand, stop and onCharacteristicWrite notify on it.
     */
    private final Object mLock = new Object();
    private final EventBuilder builder = new EventBuilder();

    /**
     * Observations collected from a multi-frame ALL_OBSERVATION reply; while it is non-empty,
     * handleResponse keeps that request code instead of dequeuing.
     */
    private final Collection<Observation> mObservations = new HashSet<>();
    //CHECKSTYLE:ON

    /**
     * Constructeur. Ce constructeur démarre le thread d'envoi des commandes.
     *
     * @param pGatt connexion GATT vers le LabPad
     */
    public LabPadProtocol(final BluetoothGatt pGatt) {
        mGatt = pGatt;

        // mSender is new with each instance and mRunning is set only inside run, so this is always
        // false here and each instance starts its own sender thread.
        if (!mSender.isRunning()) {
            final Thread thread = new Thread(mSender);
            thread.start();
        }
    }

    @Override
    public Callback getCallback() {
        return mCallback;
    }

    @Override
    public void setCallback(final Callback pCallback) {
        mCallback = pCallback;
    }

    @Override
    public Log getLogger() {
        return mLogger;
    }

    @Override
    public void setLogger(final Log pLogger) {
        this.mLogger = pLogger;
    }

    @Override
    public Integer[] getVersion() {
        return VERSION;
    }

    @Override
    public void initialize() {
        // Only the VERSION code is queued here; a compatible VersionEvent then chains the
        // integration profile query.
        writeCommand(new VersionCommand(), LabPad.Request.VERSION);
    }

    @Override
    public void lock(final LockInformation pLockInformation) {
        mLockInformation = pLockInformation;
        // The profile is set first; its status reply triggers the device lock command, whose own
        // reply ends in didLock.
        writeCommand(new SetIntegrationProfilCommand((byte) 2, DEFAULT_SEPARATOR, (byte) 0x00), LabPad.Request.SET_INTEGRATION_PROFILE);
    }

    @Override
    public void deviceStatus() {
        writeCommand(new SubscribeEventCommand(true), LabPad.Request.SUBSCRIBE);
    }

    @Override
    public void unsynchronizeResult() {
        writeCommand(new GetObservationsCommand((byte) 4), LabPad.Request.ALL_OBSERVATION);
    }

    @Override
    public void startMesure(final ObservationInformation pObservationInformation) {
        writeCommand(new StartObservationCommand(pObservationInformation), LabPad.Request.MEASURE);
    }

    @Override
    public void mesureStatus() {
        writeCommand(new GetMeasureStatusCommand(), LabPad.Request.MEASURE_STATUS);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // Cancelling before the notify below makes the woken sender see mCancel and drop the
        // remaining chunks of the command.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mSender.cancelOperation();
        }

        // Clearing mWriting under the lock releases waitForWritingReturn, whether or not the write
        // succeeded.
        synchronized (mLock) {
            mWriting = false;
            mLock.notifyAll();
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.WRITE_COMMAND));
        }
    }

    @Override
    public void disconnect() {
        mSender.stop();
    }

    /**
     * Cette méthode vérifie si une version logiciel est bien implémentée par
     * cette classe.
     *
     * @param pVersion version logiciel à vérifier. L'écriture d'une version suit le
     *                 pattern suivant: 'vv.vv-bb', vv.vv: version majeure et mineure; bb: 2 chiffres optionnels
     *                 représentant le numéro de build.
     * @return vrai si la version logiciel est identique ou supérieure. Si c'est
     * le cas, le driver doit être compatible.
     */
    @Override
    public boolean checkVersion(final String pVersion) {
        if (pVersion == null) {
            return false;
        }

        // One or two digits for major and minor with an optional two-digit build, so 1.2, 01.10
        // and 3.4-07 pass but 1.2.3 or 1.2-7 do not.
        if (!pVersion.matches("[0-9]{1,2}\\.[0-9]{1,2}(-[0-9]{2})?")) {
            return false;
        }

        // For 1.10-05 this yields 1, 10 and 05; the build part is never compared.
        final String[] datas = pVersion.split("\\.|-");
        final String major = datas[0];
        final String minor = datas[1];

        // Example with VERSION 1.2: 2.0 passes on major alone, 1.10 passes since 10 >= 2, while
        // 1.1 and 0.9 fail.
        final int majorInt = Integer.valueOf(major).compareTo(VERSION[0]);
        if (majorInt > 0) {
            return true;
        }

        return majorInt == 0 && Integer.valueOf(minor).compareTo(VERSION[1]) >= 0;
    }

    @Override
    public void handleResponse(final byte[] data) {
        try {
            // The separator follows the same rule as command building: the profile's value, or
            // DEFAULT_SEPARATOR while none has been received.
            builder.appendOrNew(data, mSeparator == 0x00 ? DEFAULT_SEPARATOR : mSeparator);
        } catch (final LabPadException e) {
            // A bad checksum is reported to the callback rather than thrown to the caller; no
            // event is produced for that frame.
            if (mCallback != null) {
                mCallback.didReceiveError(this, e);
            }
        }

        if (builder.hasResult()) {
            final Event result = builder.getResult();
            // One request code is dequeued per decoded frame, except while an ALL_OBSERVATION
            // reply holds observations: its later frames, up to its last status, answer that same
            // request. When the queue is empty, the previous code is reused.
            handleResult(result, mObservations.isEmpty() ? mSender.getLastSentCode() : LabPad.Request.ALL_OBSERVATION);
        }
    }

    /**
     * Dispatches on the runtime event type; an event of any other type is dropped along with its
     * already dequeued request code.
     */
    private void handleResult(final Event pEvent, final LabPad.Request pRequestCode) {
        if (pEvent instanceof VersionEvent) {
            handleVersionEvent((VersionEvent) pEvent, pRequestCode);
        } else if (pEvent instanceof IntegrationProfilEvent) {
            handleIntegrationProfilEvent((IntegrationProfilEvent) pEvent, pRequestCode);
        } else if (pEvent instanceof StatusEvent) {
            handleStatusEvent((StatusEvent) pEvent, pRequestCode);
        } else if (pEvent instanceof DeviceFunctioningStatusEvent) {
            handleDeviceFunctioningStatusEvent((DeviceFunctioningStatusEvent) pEvent, pRequestCode);
        } else if (pEvent instanceof ObservationEvent) {
            handleObservationEvent((ObservationEvent) pEvent, pRequestCode);
        } else if (pEvent instanceof MeasureCycleCompleted) {
            handleMeasureCycleCompletedEvent((MeasureCycleCompleted) pEvent, pRequestCode);
        } else if (pEvent instanceof MeasureStatusEvent) {
            handleMeasureStatusEvent((MeasureStatusEvent) pEvent, pRequestCode);
        }
    }

    /**
     * The profile query is queued with the UNKNOW code, so a status reply to it is ignored by
     * handleStatusEvent.
     */
    private void handleVersionEvent(final VersionEvent pEvent, final LabPad.Request pRequestCode) {
        if (checkVersion(pEvent.getSoftwareVersionNumber())) {
            mCallback.didReceiveVersion(this, pEvent);

            writeCommand(new GetIntegrationProfilCommand());
        } else {
            mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.BAD_VERSION));
        }
    }

    private void handleIntegrationProfilEvent(final IntegrationProfilEvent pEvent, final LabPad.Request pRequestCode) {
        // From here on, both frame decoding and command building use the device's separator.
        mSeparator = pEvent.getSeparator();
        mCallback.didReceiveIntegrationProfil(this, pEvent);
    }

    /**
     * A status frame does not say what it answers, so the request code paired with it selects the
     * handler; UNKNOW, DEVICE_FUNCTIONING and MEASURE_STATUS codes fall through with no action.
     */
    private void handleStatusEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        if (pRequestCode == LabPad.Request.VERSION) {
            handleVersionStatusEvent(pEvent, pRequestCode);
        } else if (pRequestCode == LabPad.Request.SUBSCRIBE) {
            handleDeviceStatusEvent(pEvent, pRequestCode);
        } else if (pRequestCode == LabPad.Request.ALL_OBSERVATION) {
            handleAllObservationStatusEvent(pEvent, pRequestCode);
        } else if (pRequestCode == LabPad.Request.MEASURE) {
            handleMeasureStatusEvent(pEvent, pRequestCode);
        } else if (pRequestCode == LabPad.Request.OBSERVATION) {
            handleObservationStatusEvent(pEvent, pRequestCode);
        } else if (pRequestCode == LabPad.Request.SET_INTEGRATION_PROFILE) {
            handleSetIntegrationProfileEvent(pEvent, pRequestCode);
        } else if (pRequestCode == LabPad.Request.LOCK) {
            handleLockEvent(pEvent, pRequestCode);
        }
    }

    /**
     * Only status 1 with error reason 0x8E is acted on, reporting a version callback with no
     * event; any other status paired with VERSION is ignored.
     */
    private void handleVersionStatusEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        //CHECKSTYLE:OFF
        if (pEvent.getStatus() == 1 && pEvent.getErrorReason() == 0x8E) {
            //CHECKSTYLE:ON
            mCallback.didReceiveVersion(this, null);
        }
    }

    /**
     * An accepted subscription with status 0 is followed by a functioning status query; other
     * statuses are ignored.
     */
    private void handleDeviceStatusEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        if (pEvent.getStatus() == 0) {
            writeCommand(new GetDeviceFunctioningStatusCommand(), LabPad.Request.DEVICE_FUNCTIONING);
        }
    }

    private void handleAllObservationStatusEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        if (pEvent.getStatus() == 0) {
            // Status 0 with frames still to follow keeps collecting; only the status announcing
            // none delivers the set.
            if (pEvent.getFollowingFrames() == 0) {
                // The callback gets an unmodifiable view, not a copy, and the clear right after
                // empties it, so a receiver must copy what it keeps during the call.
                mCallback.didReceiveUnsynchronizeObservation(this, Collections.unmodifiableCollection(mObservations));

                mObservations.clear();
            }
            //CHECKSTYLE:OFF
        } else if (pEvent.getStatus() == 1) {
            // A failed reply ends there: its observations are dropped.
            mObservations.clear();
            // Only error reason 0x27 is reported as an empty result; any other reason becomes an
            // error with no exception attached.
            if (pEvent.getErrorReason() == 0x27) {
                //CHECKSTYLE:ON
                mCallback.didReceiveUnsynchronizeObservation(this, Collections.<Observation>emptySet());
            } else {
                mCallback.didReceiveError(this, null);
            }
        }
    }

    /**
     * Only status 1 is acted on, with one callback per listed error reason; other reasons and
     * status 0 produce nothing.
     */
    private void handleMeasureStatusEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        //CHECKSTYLE:OFF
        if (pEvent.getStatus() == 1) {
            if (pEvent.getErrorReason() == 0x84) {
                //CHECKSTYLE:ON
                mCallback.didReceiveMeasureResult(this, null);
                //CHECKSTYLE:OFF
            } else if (pEvent.getErrorReason() == 0x88) {
                //CHECKSTYLE:ON
                mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.NOT_READY));
                //CHECKSTYLE:OFF
            } else if (pEvent.getErrorReason() == 0x27) {
                //CHECKSTYLE:ON
                mCallback.didReceiveUnsynchronizeObservation(this, Collections.<Observation>emptySet());
            }
        }
    }

    private void handleObservationStatusEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        //CHECKSTYLE:OFF
        if (pEvent.getStatus() == 1) {
            // Reason 0x27 maps to NO_OBSERVATION; other failures reach the callback with no
            // exception, and status 0 is ignored.
            if (pEvent.getErrorReason() == 0x27) {
                //CHECKSTYLE:ON
                mCallback.didReceiveError(this, new LabPadException(LabPadErrorCode.NO_OBSERVATION));
            } else {
                mCallback.didReceiveError(this, null);
            }
        }
    }

    private void handleSetIntegrationProfileEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        // Any status other than 1 counts as success and sends the device lock built from the
        // information saved by lock().
        if (pEvent.getStatus() == 1) {
            mCallback.didReceiveError(this, null);
        } else {
            writeCommand(new DeviceLockCommand(mLockInformation.getFlee(), mLockInformation.getLogo()), LabPad.Request.LOCK);
        }
    }

    private void handleLockEvent(final StatusEvent pEvent, final LabPad.Request pRequestCode) {
        if (pEvent.getStatus() == 1) {
            mCallback.didReceiveError(this, null);
        } else {
            // The flee value is read before mLockInformation is cleared, so didLock must come
            // first.
            mCallback.didLock(this, mLockInformation.getFlee());
            mLockInformation = null;
        }
    }

    private void handleDeviceFunctioningStatusEvent(final DeviceFunctioningStatusEvent pEvent, final LabPad.Request pRequestCode) {
        mCallback.didReceiveDeviceStatus(this, pEvent);

        if (pEvent.getFunctioningStatus() == 1) {
            // Queues a MEASURE code with no command, so a later frame is handled as a measure
            // reply; it sits behind any codes still pending.
            mSender.mRequestCodes.add(LabPad.Request.MEASURE);
        }
    }

    private void handleObservationEvent(final ObservationEvent pEvent, final LabPad.Request pRequestCode) {
        // Inside an ALL_OBSERVATION reply the event is kept for the final delivery; otherwise it
        // is delivered alone as a measure result.
        if (pRequestCode == LabPad.Request.ALL_OBSERVATION) {
            mObservations.add(pEvent);
        } else {
            mCallback.didReceiveMeasureResult(this, pEvent);
        }
    }

    private void handleMeasureCycleCompletedEvent(final MeasureCycleCompleted pEvent, final LabPad.Request pRequestCode) {
        // Under the OBSERVATION code, the resulting ObservationEvent goes to
        // didReceiveMeasureResult and a failed status to handleObservationStatusEvent.
        writeCommand(new GetObservationsCommand((byte) 5), LabPad.Request.OBSERVATION);
    }

    private void handleMeasureStatusEvent(final MeasureStatusEvent pEvent, final LabPad.Request pRequestCode) {
        // Under MEASURE_STATUS the event goes to the callback; under MEASURE it triggers the same
        // observation fetch as a completed cycle.
        if (pRequestCode == LabPad.Request.MEASURE_STATUS) {
            mCallback.didReceiveMeasureStatus(this, pEvent);
        } else if (pRequestCode == LabPad.Request.MEASURE) {
            writeCommand(new GetObservationsCommand((byte) 5), LabPad.Request.OBSERVATION);
        }
    }

    private boolean writeCommand(final Command pCommand) {
        // UNKNOW still takes a slot in the code queue, keeping codes aligned with commands.
        return writeCommand(pCommand, LabPad.Request.UNKNOW);
    }

    private boolean writeCommand(final Command pCommand, final LabPad.Request pRequestCode) {
        if (mLogger != null) {
            mLogger.log(this, pCommand.toString());
        }

        final boolean result = mSender.execute(pCommand, pRequestCode);

        // The notify needs mLock, so this blocks until the sender is inside wait(); it wakes
        // waitForCommand for the new entry.
        synchronized (mLock) {
            mLock.notifyAll();
        }

        return result;
    }

    @Override
    public String getModel() {
        return "INR";
    }

    /**
     * Runs on its own thread, taking queued commands one at a time and writing their chunks, with
     * at most one unacknowledged write pending.
     */
    private class Sender implements Runnable {

        private final Queue<Command> mWaitList = new ConcurrentLinkedQueue<>();
        /**
         * Request codes in command order, drained by getLastSentCode on the receiving side, one
         * per decoded frame, independently of when the command is actually written.
         */
        private final Queue<LabPad.Request> mRequestCodes = new ConcurrentLinkedQueue<>();

        /**
         * Lets frames that arrive with an empty code queue reuse the previous code.
         */
        private LabPad.Request mLastRequestCode;
        private boolean mRunning;
        /**
         * Set by a refused or failed write to drop the rest of the current command; reset at the
         * start of each command.
         */
        private boolean mCancel;

        public boolean execute(final Command pCommand, final LabPad.Request pRequestCode) {
            // The code is queued before the command, so it is already present when the sender
            // writes the command and a reply comes back.
            mRequestCodes.offer(pRequestCode);

            return mWaitList.offer(pCommand);
        }

        public boolean isRunning() {
            return mRunning;
        }

        void stop() {
            synchronized (mLock) {
                mRunning = false;
                mLock.notifyAll();
            }
        }

        LabPad.Request getLastSentCode() {
            // Polling consumes the code; example: a queue holding VERSION yields VERSION, then the
            // empty queue keeps yielding VERSION until a new code arrives.
            final LabPad.Request code = mRequestCodes.poll();
            if (code != null) {
                mLastRequestCode = code;
            }

            return mLastRequestCode;
        }

        @Override
        public void run() {
            mRunning = true;
            synchronized (mLock) {
                // stop() takes effect when the loop comes back here, after the current command
                // has been sent, or while the sender waits for a command.
                while (mRunning) {
                    waitForCommand();

                    if (!mRunning) {
                        break;
                    }

                    mCancel = false;

                    // The service and characteristic are looked up again for each command.
                    final BluetoothGattCharacteristic characteristic = mGatt.getService(LabPad.UUID_DO_SERVICE).getCharacteristic(
                            LabPad.UUID_CHARACTERISTIC_DO_REQUEST);
                    final Command command = mWaitList.poll();

                    final Iterator<byte[]> bytes = command.build(mSeparator == 0x00 ? DEFAULT_SEPARATOR : mSeparator);

                    while (bytes.hasNext() && !mCancel && mRunning) {
                        characteristic.setValue(bytes.next());

                        // A refused write is logged and the rest of the command is dropped, since
                        // no onCharacteristicWrite will follow.
                        if (!mGatt.writeCharacteristic(characteristic)) {
                            if (mLogger != null) {
                                mLogger.log(LabPadProtocol.this, "Impossible d'écrire dans la characteristic " + characteristic.getUuid());
                            }
                            mCancel = true;
                            continue;
                        }

                        // Set while still holding mLock, so onCharacteristicWrite cannot clear it
                        // before it is set; waitForWritingReturn then releases the lock until the
                        // acknowledgement.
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
            // Looping on the flag ignores notifies that are not the acknowledgement, such as those
            // from writeCommand; stop also ends the wait.
            while (mWriting && mRunning) {
                try {
                    mLock.wait();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void waitForCommand() {
            // Also woken by stop, so a stopped sender leaves without taking a command.
            while (mWaitList.isEmpty() && mRunning) {
                try {
                    mLock.wait();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
