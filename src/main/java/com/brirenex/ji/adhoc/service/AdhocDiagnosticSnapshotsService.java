/*
 * Declares the diagnostic snapshot operations: saving cache keys for a URI, setting diagnostic
 * cache options, checking export, URIs and data collection, reading cached data by key, and
 * storing the cache for a list of resources.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public  interface AdhocDiagnosticSnapshotsService {

	/**
	 * Shared string keys for callers and implementations of this interface.
	 */
	public static final String IS_DIAGNOSTIC = "isDiagnostic";

    public static final String DIAGNOSTIC_MODE = "diagnosticMode";

	public void saveKeys(String URI, Map parameters, DataSetCacheOptions snapshotOptions,String name);

	public void setDiagnosticCacheOptions(String category, Map parameters,
			Map<String, String> attributes,DataSetCacheOptions cacheOptions) ;



	public boolean checkExport(String URI);

	public InputStream getCachedDataInputStream(String key);

	public boolean checkIfCollectingData(String msg);

	public String checkURI(String uri) ;
	
	public void setAdhocDiagnosticModeAndStoreCache(List<ResourceReference> resources,Object currentState);
}
