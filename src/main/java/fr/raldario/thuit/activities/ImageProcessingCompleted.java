package fr.raldario.thuit.activities;

/**
 * Told when the background processing of an image ends.
 */
public interface ImageProcessingCompleted {
    void onTaskCompleted();

    void onTaskCanceled();
}
