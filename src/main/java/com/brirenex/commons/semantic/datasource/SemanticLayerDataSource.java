/*
 * Describes a semantic layer data source as both a report data source and a resource container. It
 * holds a schema file, locale bundles, an optional security file and named JDBC data source
 * references.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import java.util.List;
import java.util.Map;

public interface SemanticLayerDataSource extends ReportDataSource, ResourceContainer
{
	public ResourceReference getSchema();
	public void setSchema(ResourceReference schemaRef);
	public void setSchema(FileResource schema);
	public void setSchemaReference(String referenceURI);
	
	/**
	 * The service casts each element to SemanticLayerDataSourceBundle when it builds its message
	 * source.
	 */
	public List getBundles();
	public void setBundles(List bundles);
	
	public String getDefaultBundleLocalStr();
	public void setDefaultBundleLocalStr(String localStr);
	
	public ResourceReference getSecurityFile();
	public void setSecurityFile(ResourceReference securityFile);
	public void setSecurityFile(FileResource securityFile);
	public void setSecurityFileReference(String securityFile);
	public void deleteSecurityFile();

	public void deleteSchema();
	
	/**
	 * these jdbc datasources can be defined and would be added to the
	 * schemas datasources map.
	 */
	public Map<String, ResourceReference> getDataSources();
	/**
	 * The service copies this map onto the schema when it first loads that schema.
	 */
	public void setDataSources(Map<String, ResourceReference> jdbcDataSources);
}
