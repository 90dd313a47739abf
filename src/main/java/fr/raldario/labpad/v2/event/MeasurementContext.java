/*
 * Holds three int values, flags, sequence number and batch number, each 0 until set. Getters are
 * public while the setters are package-private, so only code in the event package can fill an
 * instance. toString lists all three values.
 */
package fr.raldario.labpad.v2.event;

public class MeasurementContext {
    private int flags;
    private int sequenceNumber;
    private int batchNumber;

    public int getFlags() {
        return flags;
    }

    void setFlags(int pFlags) {
        flags = pFlags;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    void setSequenceNumber(int pSequenceNumber) {
        sequenceNumber = pSequenceNumber;
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    void setBatchNumber(int pBatchNumber) {
        batchNumber = pBatchNumber;
    }

    @Override
    public String toString() {
        return "MeasurementContext{" +
                "flags=" + flags +
                ", sequenceNumber=" + sequenceNumber +
                ", batchNumber=" + batchNumber +
                '}';
    }
}
