package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

import java.util.List;

/**
 * Service for finding references between Adhoc resources; see the method comment for what it
 * returns.
 */
public interface AdhocReferenceDetectionService {
	/**
	 * Finds all the view uri's referenced by the data view at the given uri
	 */
	List<ResourceLookup> findReportUnitReferences(ExecutionContext context, String reportUnitUri, int nestedLevel);
}
