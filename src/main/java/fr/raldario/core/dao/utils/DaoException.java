package fr.raldario.core.dao.utils;

/**
 * Unchecked; wraps any failure of a DAO, local or remote.
 */
public class DaoException extends RuntimeException {

    public DaoException(String detailMessage) {
        super(detailMessage);
    }

    public DaoException(Throwable throwable) {
        super(throwable);
    }
}
