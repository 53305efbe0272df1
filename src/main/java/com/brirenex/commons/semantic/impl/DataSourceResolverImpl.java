/*
 * Resolves data source ids to report data sources through a map of references, which are either
 * local or fetched from the repository. It opens data source services through the engine and keeps
 * each one in a list until closeDataSourceServices closes and clears them. It also creates data
 * sets wired to the schema and to this resolver. The map, schema, engine service, repository and
 * factory must all be set before use, and newContext gives a copy that shares all of these but
 * keeps its own service list.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceResolverImpl implements DataSourceResolver, Cloneable {
	
	private static final Log log = LogFactory.getLog(DataSourceResolverImpl.class);

	// data source id => data source reference
	private Map<String, ResourceReference> dataSourceMap;
	private EngineService engineService;
	private RepositoryService repository;
	private SemanticLayerFactory semanticLayerFactory;

	private SchemaImpl schema;
	/**
	 * Every service handed out since the last close; it is only read and changed inside the
	 * synchronized open and close methods.
	 */
	private List<ReportDataSourceService> dataSourceServices = new ArrayList<ReportDataSourceService>();
	
	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}
	
	public EngineService getEngineService() {
		return engineService;
	}

	public void setEngineService(EngineService engine) {
		this.engineService = engine;
	}

	public RepositoryService getRepository() {
		return repository;
	}
	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}
	
	/**
	 * Each call opens a new service with no reuse, and the logged number is the list size, so the
	 * third open since the last close logs "#3".
	 */
	public synchronized ReportDataSourceService getDataSourceService(String dataSourceId) {
		ReportDataSourceService service = createDataSourceService(dataSourceId);
		dataSourceServices.add(service);
		log.debug("opening connection #" + dataSourceServices.size() + ": " + service);
		return service;
	}
	
	/**
	 * Opens a new service for the data source the id names; subclasses may hand out their own.
	 */
	protected ReportDataSourceService createDataSourceService(String dataSourceId) {
		// getDataSource throws IllegalArgumentException for an unknown id, so the failure reaches
		// the caller and nothing is added to the service list.
		ReportDataSource datasource = getDataSource(dataSourceId);
		// Virtual data sources get the schema's selected data source schemas before their service
		// is created, which needs the schema to be set.
		if(datasource instanceof VirtualReportDataSource) {
			((VirtualReportDataSource)datasource).setSchemas(schema.getSelectedDataSourceSchemas());
		}
		return engineService.createDataSourceService(datasource);
	}

	/**
	 * Closes services in the order they were opened and then clears the list, so a second call
	 * closes nothing. An exception from closeConnection ends the loop before the clear, leaving
	 * every service in the list.
	 */
	public synchronized void closeDataSourceServices() {
		int i = 0;
		for (ReportDataSourceService dss: dataSourceServices) {
			log.debug("closing connection #" + ++i + ": " + dss);
			dss.closeConnection();
		}
		dataSourceServices.clear();
	}
	
	
	public AbstractSemanticLayerDataSet createDataSet(String type) {
		AbstractSemanticLayerDataSet ds = semanticLayerFactory.createDataSet(type);
		// The new data set resolves resources through the schema and data sources through this
		// resolver, and its expression evaluator is pointed back at it, so expressions are
		// evaluated against this data set.
		ds.setResourceResolver(schema);
		ds.setDataSourceResolver(this);
		ds.getExpressionEvaluator().setDataSet(ds);
		return ds;
	}
	
	public ReportDataSource getDataSource(String dataSourceId) {

		ResourceReference dsReference = null;
		// A null map is handled the same way as an id missing from the map.
		if (dataSourceMap != null) {
			dsReference = dataSourceMap.get(dataSourceId);
		}
		if (dsReference == null) {
			throw new IllegalArgumentException("Invalid data source id: " + dataSourceId);
		}
		ReportDataSource datasource = null;
		// A local reference gives its embedded resource; otherwise the referenced URI is loaded
		// from the repository under the engine's runtime execution context.
		if (dsReference.isLocal()) {
			datasource = (ReportDataSource) dsReference.getLocalResource();
		} else {
			ExecutionContext exContext = engineService.getRuntimeExecutionContext(); 
			datasource = (ReportDataSource) getRepository().getResource(exContext, dsReference.getReferenceURI());
		}
		// The message shows "local" or the reference URI, together with the id, so the failing
		// reference can be found.
		if (datasource == null) {
			throw new IllegalArgumentException("Invalid data source URI: " 
				+ (dsReference.isLocal() ? "local" : dsReference.getReferenceURI()) + " from data source id: " + dataSourceId);
		}
		return datasource;
	}

	public Map<String, ResourceReference> getDataSourceMap() {
		return dataSourceMap;
	}

	public void setDataSourceMap(Map<String, ResourceReference> dataSourceMap) {
		this.dataSourceMap = dataSourceMap;
	}

	public SchemaImpl getSchema() {
		return schema;
	}

	public void setSchema(SchemaImpl schema) {
		this.schema = schema;
	}

	/**
	 * clone is shallow, so the map, schema, engine, repository and factory stay shared with the
	 * original. Only the service list is replaced, so closing one context never closes the other's
	 * connections.
	 */
	public DataSourceResolver newContext() {
		DataSourceResolverImpl newOne;
		try {
			newOne = (DataSourceResolverImpl) this.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because this class implements Cloneable.
			throw new RuntimeException("not supposed to happen");
		}
		newOne.dataSourceServices = new ArrayList<ReportDataSourceService>();
		return newOne;
	}
}
