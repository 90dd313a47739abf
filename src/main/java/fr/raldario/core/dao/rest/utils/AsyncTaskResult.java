/*
 * Holds the outcome of a background task: either a result with type NO_ERROR, or an exception
 * tagged with the category that Asynchronous uses to choose a callback.
 */
package fr.raldario.core.dao.rest.utils;

public class AsyncTaskResult<T> {

    public static enum ERROR_TYPE {NO_ERROR, LOGIN, HOUR, UPDATE, RESET, OTHER, RESOURCE_ACCESS, DISABLE}

    private final T result;

    private final Exception error;

    private final ERROR_TYPE type;

    public T getResult()        { return result; }

    public Exception getError() { return error; }

    public AsyncTaskResult(T pResult) {
        result = pResult;
        error  = null;
        type   = ERROR_TYPE.NO_ERROR;
    }

    public AsyncTaskResult(Exception pError, ERROR_TYPE pType) {
        result = null;
        error  = pError;
        type   = pType;
    }

    /**
     * Depends only on the type, not on whether an error is stored.
     */
    public boolean isFail() {
        return type != ERROR_TYPE.NO_ERROR;
    }

    public ERROR_TYPE getType() {
        return type;
    }

}
