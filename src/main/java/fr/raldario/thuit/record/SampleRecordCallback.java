/*
 * Callback that receives a SampleRecord on success or an Exception on failure.
 */
package fr.raldario.thuit.record;

public interface SampleRecordCallback {

    void success(SampleRecord record);
    void fail(Exception e);
}
