/*
 * Runtime exception for metadata fields that cannot be found, carrying an ErrorDescriptor built
 * from QUERY_METADATA_FIELDS_NOT_FOUND next to its free-text message.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;

/**
 * Thrown to indicate that metadata fields is not found.
 */
public class QueryMetadataFieldsNotFoundException extends RuntimeException implements ErrorDescriptorHolder<QueryMetadataFieldsNotFoundException> {

    private ErrorDescriptor errorDescriptor;

    public QueryMetadataFieldsNotFoundException(String message, String[] parameters){
        super(message);
        // The cast hands the array over as the varargs array itself, so each parameter becomes a
        // separate descriptor argument; the message is set independently of them.
        this.errorDescriptor = QueryExecutionsErrorCode.QUERY_METADATA_FIELDS_NOT_FOUND.createDescriptor((Object[])parameters);
    }

    @Override
    public ErrorDescriptor getErrorDescriptor() {
        return this.errorDescriptor;
    }

    @Override
    public QueryMetadataFieldsNotFoundException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        // Overrides the constructor's descriptor and returns this for chaining.
        this.errorDescriptor = errorDescriptor;
        return this;
    }
}
