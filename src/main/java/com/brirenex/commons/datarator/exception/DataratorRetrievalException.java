package com.brirenex.commons.datarator.exception;

/**
 * Raised when the data of a view cannot be retrieved.
 */
public class DataratorRetrievalException extends RuntimeException {

    public DataratorRetrievalException(Throwable cause) {
        super(cause);
    }

    public DataratorRetrievalException(String message, Throwable cause) {
        super(message, cause);
    }
}
