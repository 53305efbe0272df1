/*
 * Error raised when one resource is referenced by more than one data island; its descriptor
 * carries a fixed error code, the given message and the resource name.
 */
package com.brirenex.ji.remote.Exception;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

public class ResourceReferencedByMultiDataIslandsException extends ErrorDescriptorException {
    public static final String ERROR_CODE = "domain.schema.multiple.data.islands.same.resource";

    public ResourceReferencedByMultiDataIslandsException(String message, String dataIslandResource) {
        // The resource name is stored under the property key elementName.
        super(new ErrorDescriptor().setErrorCode(ERROR_CODE).setMessage(message)
                .addProperties(new ClientProperty().setKey("elementName").setValue(dataIslandResource)));
    }
}
