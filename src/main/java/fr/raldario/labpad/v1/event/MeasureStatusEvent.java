package fr.raldario.labpad.v1.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.utils.ByteReader;

/**
 * Event received with the Measure Status.
 */
public class MeasureStatusEvent extends Event implements MeasureStatus {

    /**
     * The total number of observations in Device memory.
     */
    private final int nbTotalObs;
    /**
     * The number of unread observations in Device memory
     */
    private final int nbUnreadObs;
    /**
     * The total number of measurements performed with the device.
     */
    private final int nbTotalMeas;
    /**
     * The number of unread measurements in device.
     */
    private final int nbUnreadMeas;
    /**
     * The total number of QC performed with the device.
     */
    private final int nbTotalQC;
    /**
     * The number of unread QC in device.
     */
    private final int nbUnreadQC;

    /**
     * Reads six ints in fixed pairs of total then unread: observations, measurements, QC. Swapping
     * any two reads mislabels every counter after them.
     */
    public MeasureStatusEvent(byte separator, ByteReader reader) {
        super(separator, reader);

        this.nbTotalObs   = reader.getInt();
        this.nbUnreadObs  = reader.getInt();
        this.nbTotalMeas  = reader.getInt();
        this.nbUnreadMeas = reader.getInt();
        this.nbTotalQC    = reader.getInt();
        this.nbUnreadQC   = reader.getInt();
    }

    @Override
    public int getNbTotalObs() {
        return this.nbTotalObs;
    }

    @Override
    public int getNbUnreadObs() {
        return this.nbUnreadObs;
    }

    @Override
    public int getNbTotalMeas() {
        return this.nbTotalMeas;
    }

    @Override
    public int getNbUnreadMeas() {
        return this.nbUnreadMeas;
    }

    @Override
    public int getNbTotalQC() {
        return this.nbTotalQC;
    }

    @Override
    public int getNbUnreadQC() {
        return this.nbUnreadQC;
    }

    @Override
    public String toString() {
        return "MeasureStatusEvent{" +
                "nbTotalObs=" + this.nbTotalObs +
                ", nbUnreadObs=" + this.nbUnreadObs +
                ", nbTotalMeas=" + this.nbTotalMeas +
                ", nbUnreadMeas=" + this.nbUnreadMeas +
                ", nbTotalQC=" + this.nbTotalQC +
                ", nbUnreadQC=" + this.nbUnreadQC +
                '}';
    }

    @Override
    protected int eventId() {
        return 0x100a;
    }
}
