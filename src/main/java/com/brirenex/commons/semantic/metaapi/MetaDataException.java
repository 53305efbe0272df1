/*
 * General metadata error; each constructor passes its arguments straight to the base exception.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.jasperserver.api.JSException;

public class MetaDataException extends JSException {
    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(Throwable cause) {
        super(cause);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetaDataException(String messageKey, Object[] args) {
        super(messageKey, args);
    }
}
