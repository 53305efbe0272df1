/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.operation.CopyMoveOperationStrategy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.operation;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;

public interface CopyMoveOperationStrategy {

    String copyResource(Resource source, Resource destination, boolean overwrite, String renameTo)
            throws ResourceNotFoundException, AccessDeniedException, ResourceAlreadyExistsException, IllegalParameterValueException;

    String moveResource(Resource source, Resource destination, boolean overwrite, String renameTo)
            throws ResourceNotFoundException, AccessDeniedException, ResourceAlreadyExistsException, IllegalParameterValueException;
}
