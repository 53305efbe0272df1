/*
 * Stand-in for com.brirenex.jasperserver.search.service.ChildrenLoaderService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.service;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

import java.util.List;

/**
 * Supplies the children shown under a resource in the repository tree (for example the saved options of a report).
 */
public interface ChildrenLoaderService {

    boolean hasChildren(String uri);

    List<ResourceLookup> getChildren(String uri);
}
