/*
 * Metadata error for data sources the metadata API cannot handle, with constructors mirroring the
 * base class's message, argument and cause forms.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.jasperserver.api.JSException;

public class MetaDataDataSourceNotSupportedException extends JSException {
    public MetaDataDataSourceNotSupportedException(String message, Object[] arguments) {
        super(message, arguments);
    }

    public MetaDataDataSourceNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetaDataDataSourceNotSupportedException(String message) {
        super(message);
    }

    public MetaDataDataSourceNotSupportedException(Throwable cause) {
        super(cause);
    }
}
