package com.brirenex.commons.dataset;

/**
 * Raised when a data set cannot be read, built or iterated.
 */
public class DataSetException extends Exception {

    public DataSetException() {
        super();
    }

    public DataSetException(String message) {
        super(message);
    }

    public DataSetException(Throwable cause) {
        super(cause);
    }

    public DataSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
