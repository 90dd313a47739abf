package fr.raldario.thuit.utils;

/**
 * <b>Description : </b><br/>
 * Enum représentant les états de reconnexion.
 */
enum ReconnectState {

    SUCCESS,
    LOGIN_FAIL,
    RESOURCE_ACCESS_ERROR,
    /**
     * Set only from a DaoException; the reconnect dialog shows no message for it.
     */
    ERROR

}
