/*
 * Parses the device's reply with event id 0x100A into six final int counters, total and unread,
 * for observations, measures and QC. The constructor reads the six ints from pData in a fixed
 * order, each total followed by its unread count. The MeasureStatus getters return them unchanged,
 * and toString lists all six.
 */
package fr.raldario.labpad.v2.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.event.MeasureStatus;
import fr.raldario.labpad.utils.ByteReader;

/**
 * Measure status event, received in response to {@link fr.raldario.labpad.v2.command.GetMeasureStatusCommand} command.
 *
 * @see fr.raldario.labpad.event.MeasureStatus
 */
public class MeasureStatusEvent extends Event implements MeasureStatus {
    private final int nbTotalObs;
    private final int nbUnreadObs;
    private final int nbTotalMeas;
    private final int nbUnreadMeas;
    private final int nbTotalQC;
    private final int nbUnreadQC;

    /**
     * The six reads take no offsets, so their order here sets the expected layout: obs total, obs
     * unread, measure total, measure unread, QC total, QC unread. Reordering these lines moves
     * each value into the wrong field.
     */
    public MeasureStatusEvent(byte pSeparator, ByteReader pData) {
        super(pSeparator, pData);
        nbTotalObs = pData.getInt();
        nbUnreadObs = pData.getInt();
        nbTotalMeas = pData.getInt();
        nbUnreadMeas = pData.getInt();
        nbTotalQC = pData.getInt();
        nbUnreadQC = pData.getInt();
    }

    @Override
    public int getNbTotalObs() {
        return nbTotalObs;
    }

    @Override
    public int getNbUnreadObs() {
        return nbUnreadObs;
    }

    @Override
    public int getNbTotalMeas() {
        return nbTotalMeas;
    }

    @Override
    public int getNbUnreadMeas() {
        return nbUnreadMeas;
    }

    @Override
    public int getNbTotalQC() {
        return nbTotalQC;
    }

    @Override
    public int getNbUnreadQC() {
        return nbUnreadQC;
    }

    @Override
    public String toString() {
        return "MeasureStatusEvent{" +
                "nbTotalObs=" + nbTotalObs +
                ", nbUnreadObs=" + nbUnreadObs +
                ", nbTotalMeas=" + nbTotalMeas +
                ", nbUnreadMeas=" + nbUnreadMeas +
                ", nbTotalQC=" + nbTotalQC +
                ", nbUnreadQC=" + nbUnreadQC +
                '}';
    }

    @Override
    protected int eventId() {
        return 0x100A;
    }
}
