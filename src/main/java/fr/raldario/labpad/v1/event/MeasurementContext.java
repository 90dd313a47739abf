/*
 * Holds three integers attached to a measurement: flags, sequence number and batch number. The
 * setters are package-private, so only code in the event package can fill an instance. Other
 * callers can only read the values, which default to 0.
 */
package fr.raldario.labpad.v1.event;

/**
 * Represents a context data attached to corresponding measurement
 */
public class MeasurementContext {

    private int flags;
    private int sequenceNumber;
    private int batchNumber;

    public int getFlags() {
        return flags;
    }

    /**
     * Package-private, so code outside fr.raldario.labpad.v1.event cannot change the flags after
     * construction.
     */
    void setFlags(int flags) {
        this.flags = flags;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    void setBatchNumber(int batchNumber) {
        this.batchNumber = batchNumber;
    }

    @Override
    public String toString() {
        // Prints the three values in declaration order. This is useful for logging a parsed
        // context.
        return "MeasurementContext{" +
                "flags=" + this.flags +
                ", sequenceNumber=" + this.sequenceNumber +
                ", batchNumber=" + this.batchNumber +
                '}';
    }
}
