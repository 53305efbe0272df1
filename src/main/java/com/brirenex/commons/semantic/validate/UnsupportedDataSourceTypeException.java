package com.brirenex.commons.semantic.validate;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;

/**
 * Raised for a data source a domain cannot be built on, because it gives no metadata.
 */
public class UnsupportedDataSourceTypeException extends DomainValidateException {
    public static final String ERROR_CODE = "domain.schema.datasource.unsupported";

    public UnsupportedDataSourceTypeException(ClientReferenceableDataSource dataSource) {
        super("Data source type is not supported: " + (dataSource == null ? null : dataSource.getUri()));
        setErrorDescriptor(new ErrorDescriptor().setErrorCode(ERROR_CODE).setMessage(getMessage())
                .setParameters(dataSource == null ? null : dataSource.getUri()));
    }
}
