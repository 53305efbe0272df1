package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

/**
 * Exception thrown when a dashboard export request is invalid
 */
public class InvalidExportRequestException extends ErrorDescriptorException {

    private static final long serialVersionUID = 1L;

    /**
     * Error code for a dashboard export request with a format that cannot be exported.
     */
    public static final String ERROR_CODE_INVALID_EXPORT_FORMAT = "dashboard.export.invalid.format";

    /**
     * Constructor taking an error descriptor holding the information for this error.
     *
     * @param errorDescriptor The error descriptor
     */
    public InvalidExportRequestException(ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }
}
