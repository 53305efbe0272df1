/*
 * Looks up repository resources that depend on a given resource: a count and a paged list of
 * dashboards, and report units referring to a data view URI, up to a limit.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

import java.util.List;

/**
 * Finds resource dependencies within Adhoc components of JasperServer repository.
 */
public interface AdhocReferenceDetectionService {

    int findDashboardsCount(ExecutionContext context, Resource resource);


    List<ResourceLookup> findDashboards(ExecutionContext context, Resource dependentResource, int start, int pageSize);

    List<ResourceLookup> findReportUnitReferences(ExecutionContext context, String adhocDataViewURI, int limit);
}
