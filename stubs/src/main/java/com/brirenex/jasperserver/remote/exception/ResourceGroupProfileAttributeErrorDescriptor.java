/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.ResourceGroupProfileAttributeErrorDescriptor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class ResourceGroupProfileAttributeErrorDescriptor extends ErrorDescriptor {

    public ResourceGroupProfileAttributeErrorDescriptor() {
        setErrorCode("domain.schema.resources.group.profile.attribute.exception");
        setMessage("Resource group contains invalid profile attribute");
    }
}
