package fr.raldario.labpad;

import android.app.Application;
import android.os.Looper;

import fr.raldario.labpad.command.ObservationInformation;
import fr.raldario.labpad.event.Observation;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.stub.labpad.LabPadBluetooth;
import fr.raldario.stub.labpad.LabPadDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's LabPad code against the stand-in device, through Robolectric's Bluetooth stack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LabPadDeviceTest {
    /**
     * Device state that the tests set; v1 and the stored observations are set before connect.
     */
    private final LabPadDevice mDevice = new LabPadDevice();
    /**
     * Filled from the callback's thread and drained by await on the test thread, so both sides
     * lock it.
     */
    private final List<Object[]> mCalls = new ArrayList<>();
    private LabPad mLabPad;

    @Before
    public void setUp() {
        LabPadBluetooth.install(mDevice);
        List<LabPad> found = new ArrayList<>();
        new LabPadManager(RuntimeEnvironment.getApplication(), new LabPadManagerCallback() {
            @Override
            public void onScanResult(LabPadManager pManager, List<LabPad> pLabPads) {
                found.addAll(pLabPads);
            }

            @Override
            public void onScanFailed(int pErrorCode) {
            }
        }).startScan();
        // Read right after startScan, so the scan must report the bonded device before startScan
        // returns; an empty list would throw here.
        mLabPad = found.get(0);
    }

    private void connect() {
        // A dynamic proxy records every Callback method without each one being written out, and it
        // always answers null.
        mLabPad.connect((LabPad.Callback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LabPad.Callback.class},
                (proxy, method, args) -> {
                    synchronized (mCalls) {
                        // a collection handed over is a view that the protocol clears afterwards
                        Object argument = args.length > 1 ? args[1] : null;
                        mCalls.add(new Object[]{method.getName(), argument instanceof Collection ? new ArrayList<>((Collection<?>) argument) : argument});
                    }
                    return null;
                }));
        // Tests start only after the device has answered the initialisation.
        await("didInitialize");
    }

    /** Waits for the callback, running the main looper meanwhile, and returns its argument. */
    private Object await(String pMethod) {
        // Ten-second deadline; each pass runs the main looper, checks the record, then sleeps 5
        // ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mCalls) {
                for (Object[] call : mCalls) {
                    if (call[0].equals(pMethod)) {
                        // Removing the match consumes it, so a second await for the same name
                        // waits for a new call; returning at once keeps the loop from going on
                        // over a changed list.
                        mCalls.remove(call);
                        return call[1];
                    }
                }
            }
            LockSupport.parkNanos(5000000);
        }
        // The message counts the calls still unconsumed.
        throw new AssertionError(pMethod + " not called, calls: " + mCalls.size());
    }

    @Test
    public void aV1DeviceRefusingTheV2VersionIsSpokenToInV1() {
        mDevice.v1 = true;
        mDevice.fleet = "LABO";

        connect();

        assertEquals("INR", mLabPad.getModel());
        assertEquals(mDevice.serialNumber, mLabPad.getSerialNumber());
        assertEquals("LABO", mLabPad.getFleet());
    }

    @Test
    public void statusErrorsOfTheDeviceReachTheCallback() {
        connect();

        mLabPad.unsynchronizeResult();
        assertTrue(((Collection<?>) await("didReceiveUnsynchronizeObservation")).isEmpty());

        // A device that is already measuring makes startMesure fail with NOT_READY through
        // didReceiveError.
        mDevice.measuring = true;
        mLabPad.startMesure(observation());
        assertEquals(LabPadErrorCode.NOT_READY, ((LabPadException) await("didReceiveError")).getLabPadErrorCode());
    }

    @Test
    public void unreadObservationsComeWholeThoughAnotherRequestFollows() {
        assertUnreadObservationsComeWhole();
    }

    @Test
    public void unreadV1ObservationsComeWholeThoughAnotherRequestFollows() {
        mDevice.v1 = true;
        assertUnreadObservationsComeWhole();
    }

    /** The device's two unread observations, asked for just before its measure status, reach their own callbacks. */
    private void assertUnreadObservationsComeWhole() {
        for (String accessionNumber : new String[]{"A1", "A2"}) {
            LabPadDevice.Record record = new LabPadDevice.Record();
            record.loinc = "46418-0";
            record.accessionNumber = accessionNumber;
            mDevice.observations.add(record);
        }
        connect();

        // Both requests go out back to back, and the test passes only if the two-observation
        // answer still arrives whole with both entries.
        mLabPad.unsynchronizeResult();
        mLabPad.mesureStatus();

        // await finds calls in any order, so the two answers may come either way round.
        assertEquals(2, ((Collection<?>) await("didReceiveUnsynchronizeObservation")).size());
        await("didReceiveMeasureStatus");
    }

    @Test
    public void aMeasureIsReadBackWhenItsCycleCompletes() {
        connect();
        mLabPad.deviceStatus();
        await("didReceiveDeviceStatus");

        mLabPad.startMesure(observation());

        Observation result = (Observation) await("didReceiveMeasureResult");
        assertEquals("APPOINTMENT-UUID", result.getAccessionNumber());
        assertEquals(2.5f, result.getMeasureValue1(), 0);
    }

    @Test
    public void aMeasureReadsTheOperatorAndPatientNamesBack() {
        assertNamesReadBack();
    }

    @Test
    public void aV1MeasureReadsTheOperatorAndPatientNamesBack() {
        mDevice.v1 = true;
        assertNamesReadBack();
    }

    /** The names go out joined by the separator '|', the first names empty, and come back apart. */
    private void assertNamesReadBack() {
        connect();
        mLabPad.deviceStatus();
        await("didReceiveDeviceStatus");
        ObservationInformation information = observation();
        information.setOperatorCode("IDE1");
        information.setOperatorLastName("MARTIN");
        // Empty first names check that an empty field between separators survives the round trip.
        information.setOperatorFirstName("");
        information.setPatientLastName("DUPONT");
        information.setPatientFirstName("");

        mLabPad.startMesure(information);

        Observation result = (Observation) await("didReceiveMeasureResult");
        assertEquals("IDE1", result.getOperatorCode());
        assertEquals("MARTIN", result.getOperatorLastName());
        assertEquals("", result.getOperatorFirstName());
        assertEquals("DUPONT", result.getPatientLastName());
        assertEquals("", result.getPatientFirstName());
    }

    private static ObservationInformation observation() {
        ObservationInformation information = new ObservationInformation();
        information.setLoinc("46418-0");
        information.setAccessionNumber("APPOINTMENT-UUID");
        information.setPatientId("P1");
        information.setPatientBirthDate(new Date());
        information.setPatientSex('F');
        return information;
    }
}
