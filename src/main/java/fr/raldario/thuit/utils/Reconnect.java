/*
 * Outcome of the reconnect task: the constructor picked by the exception's static type sets
 * mState, and each one taking an exception also keeps it for the UI thread.
 */
package fr.raldario.thuit.utils;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;

/**
 * <b>Description : </b><br/>
 * Représente un reconnect.
 */

class Reconnect {

    ReconnectState mState;
    Exception mException;

    public Reconnect() {
        mState = ReconnectState.SUCCESS;
    }

    public Reconnect(LoginException pLogin) {
        mState = ReconnectState.LOGIN_FAIL;
        mException = pLogin;
    }

    public Reconnect(DaoException pDao) {
        mState = ReconnectState.ERROR;
        mException = pDao;
    }

    /**
     * Any exception not typed as LoginException or DaoException lands here.
     */
    public Reconnect(Exception pLogin) {
        mState = ReconnectState.RESOURCE_ACCESS_ERROR;
        mException = pLogin;
    }
}
