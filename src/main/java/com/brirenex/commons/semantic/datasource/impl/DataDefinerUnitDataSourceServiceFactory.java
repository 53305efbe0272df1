/*
 * Builds the report data source service for a DataDefinerUnit. It finds the data source the unit
 * refers to, asks the engine to create that source's own service, and wraps the result together
 * with the unit. The engine service and repository service are injected through setters and must
 * be set before createService runs. The repository is used only when the reference is not local.
 */
package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

/**
 * This is the {@link ReportDataSourceServiceFactory} implementation
 * that handles DataDefinerUnit data sources.
 * 
 * This keeps track of all the required services (Engine service, repository, etc)
 * 
 * 
 *
 */
public class DataDefinerUnitDataSourceServiceFactory implements
		ReportDataSourceServiceFactory {

	private EngineService engineService;
	private RepositoryService repositoryService;
	
	
	/** (non-Javadoc)
	 * @see com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory#createService(com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource)
	 */
	public ReportDataSourceService createService(
			ReportDataSource reportDataSource) {
		// Any other data source type is rejected with a JSException that names the offending
		// class, so this factory only works for DataDefinerUnit sources.
		if(! (reportDataSource instanceof DataDefinerUnit)) {
			throw new JSException("jsexception.invalid.custom.datasource", new Object[]{reportDataSource.getClass()});
		}
		
		DataDefinerUnit dduDataSource = (DataDefinerUnit)reportDataSource;
		ResourceReference dsRef = dduDataSource.getDataSource();
		ReportDataSource datasource;
		
		// A local reference already holds the resource itself; otherwise the resource is loaded
		// from the repository by its URI, in the engine's current runtime execution context.
		if(dsRef.isLocal()) {
			datasource = (ReportDataSource) dsRef.getLocalResource();
		} else {
			datasource = (ReportDataSource) repositoryService.getResource(engineService.getRuntimeExecutionContext(), dsRef.getReferenceURI());
		}
		
		// The engine must return a SemanticLayerDataSourceService for the referenced source, or
		// the cast below fails with a ClassCastException.
		ReportDataSourceService ret = engineService.createDataSourceService( datasource );
		
		return new DataDefinerUintDataSourceService((SemanticLayerDataSourceService)ret,
				dduDataSource);
	}

	/**
	 * @param engineService the engineService to set
	 */
	public void setEngineService(EngineService engineService) {
		this.engineService = engineService;
	}

	/**
	 * @param repositoryService the repositoryService to set
	 */
	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

}
