/*
 * Error descriptor exception for a schema presentation reference that is invalid. It carries a
 * fixed error code, a message containing the path, and the same path as the invalidReference
 * property.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

/**
 * Indicates that schema presentation contains an invalid reference
 */
public class InvalidReferenceException extends ErrorDescriptorException {

    public InvalidReferenceException(String resourcePath) {
        super(new ErrorDescriptor()
                .setErrorCode("domain.schema.presentation.element.invalid.reference")
                .setMessage("Schema presentation contains invalid reference: " + resourcePath)
                .addProperties(
                        new ClientProperty("invalidReference", resourcePath)
                ));
    }
}
