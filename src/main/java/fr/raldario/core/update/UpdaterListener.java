package fr.raldario.core.update;

/**
 * Told by Updater how an application update goes.
 */
public interface UpdaterListener {

    /**
     * The server offers a newer version.
     */
    void onUpdateDetected();

    /**
     * The new package has been downloaded.
     */
    void onUpdateDownloaded();

    /**
     * The check or the download failed.
     */
    void onUpdateFail();
}
