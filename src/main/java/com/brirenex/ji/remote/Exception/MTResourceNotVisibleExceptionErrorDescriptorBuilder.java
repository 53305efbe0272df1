/*
 * Maps a multi-tenancy resource-not-visible exception to the error descriptor of an access-denied
 * exception built from the same message, so the client sees it as an access denial.
 */
package com.brirenex.ji.remote.Exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ErrorDescriptorBuilder;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;

import org.springframework.stereotype.Component;

@Component
public class MTResourceNotVisibleExceptionErrorDescriptorBuilder implements
        ErrorDescriptorBuilder<MTResourceNotVisibleException> {

    @Override public ErrorDescriptor build(MTResourceNotVisibleException exception) {
        // Only the message carries over from the original exception.
        return new AccessDeniedException(exception.getMessage()).getErrorDescriptor();
    }
}
