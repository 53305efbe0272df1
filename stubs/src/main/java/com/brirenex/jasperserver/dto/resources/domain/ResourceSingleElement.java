/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

/**
 * Column or calculated field of a resource group.
 */
public class ResourceSingleElement extends AbstractResourceSingleElement<ResourceSingleElement> {
}
