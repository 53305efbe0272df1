package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportDataSourceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Semantic-layer data source holding the schema, security file, localization bundles and named
 * data source references. File, reference and URI setters all end up storing a ResourceReference.
 */
public class SemanticLayerDataSourceImpl extends ReportDataSourceImpl implements
		SemanticLayerDataSource, Serializable {

	private List<SemanticLayerDataSourceBundle> bundles = new LinkedList<SemanticLayerDataSourceBundle>();
	private String defaultBundleLocalStr;
	private ResourceReference schema;
	private ResourceReference securityFile;
	private Map<String,ResourceReference> dataSources = new HashMap<String, ResourceReference>();	
	private List<ResourceReference> resources = new ArrayList<ResourceReference>();
	

	/**
	 * @return the bundles
	 */
	public List getBundles() {
		return bundles;
	}

	/**
	 * @param bundles
	 *            the bundles to set
	 */
	public void setBundles(List bundles) {
		// The list is stored without copying and may be null; addBoundle recreates it in that
		// case.
		this.bundles = bundles;
	}
	
	public void addBoundle(SemanticLayerDataSourceBundle bundle) {
		// Covers a null list left by setBundles.
		if(this.bundles == null) {
			this.bundles = new LinkedList<SemanticLayerDataSourceBundle>();
		}
		this.bundles.add(bundle);
	}

	/**
	 * @return the defaultBundleLocalStr
	 */
	public String getDefaultBundleLocalStr() {
		return defaultBundleLocalStr;
	}

	/**
	 * @param defaultBundleLocalStr
	 *            the defaultBundleLocalStr to set
	 */
	public void setDefaultBundleLocalStr(String defaultBundleLocalStr) {
		this.defaultBundleLocalStr = defaultBundleLocalStr;
	}

	/**
	 * @return the schema
	 */
	public ResourceReference getSchema() {
		return schema;
	}

	/**
	 * @param schema
	 *            the schema to set
	 */
	public void setSchema(ResourceReference schema) {
		this.schema = schema;
	}
	
	/**
	 * @param schema
	 *            the schema to set
	 */
	public void setSchema(FileResource schema) {
		// Every schema overload funnels into setSchema(ResourceReference), so overriding that one
		// method sees every change.
		setSchema(new ResourceReference(schema));
	}

	/**
	 * @param referenceURI
	 *            the schema to set
	 */
	public void setSchemaReference(String referenceURI) {
		setSchema(new ResourceReference(referenceURI));
	}
	
	/**
	 * @return the securityFile
	 */
	public ResourceReference getSecurityFile() {
		return securityFile;
	}

	/**
	 * @param securityFile
	 *            the securityFile to set
	 */
	public void setSecurityFile(ResourceReference securityFile) {
		this.securityFile = securityFile;
	}
	
	/**
	 * @param securityFile
	 *            the securityFile to set
	 */
	public void setSecurityFile(FileResource securityFile) {
		// Like the schema setters, all forms are stored as a ResourceReference.
		setSecurityFile(new ResourceReference(securityFile));
	}

	/**
	 * @param referenceURI
	 *            the securityFile to set
	 */
	public void setSecurityFileReference(String referenceURI) {
		setSecurityFile(new ResourceReference(referenceURI));
	}
	

	/**
	 * Resets the security file
	 */
	public void deleteSecurityFile() {
		// Only drops the reference held by this object.
		this.securityFile = null;
	}
	
	/**
	 * Resets the schema
	 */
	public void deleteSchema() {
		this.schema = null;
	}
	
	
	
	/**
	 * Reports SemanticLayerDataSource as the interface this class implements.
	 */
	protected Class getImplementingItf(){
		return SemanticLayerDataSource.class;
	}

	public Map<String, ResourceReference> getDataSources() {
		return dataSources;
	}

	public void setDataSources(Map<String, ResourceReference> dataSources) {
		// The map is stored without copying, so later changes by the caller show through. Unlike
		// the bundle list, a null map is never replaced.
		this.dataSources = dataSources;
	}

	/**
	 * The files this domain holds: the schema, the security file and the bundles, then any
	 * resource added directly.
	 */
	public List<ResourceReference> getResources() {
		List<ResourceReference> all = new ArrayList<ResourceReference>();
		if (schema != null) {
			all.add(schema);
		}
		if (securityFile != null) {
			all.add(securityFile);
		}
		if (bundles != null) {
			for (SemanticLayerDataSourceBundle bundle : bundles) {
				if (bundle.getBundle() != null) {
					all.add(bundle.getBundle());
				}
			}
		}
		all.addAll(resources);
		return all;
	}

	public void addResource(ResourceReference resourceReference) {
		resources.add(resourceReference);
	}

	public void addResource(FileResource resource) {
		addResource(new ResourceReference(resource));
	}

	/**
	 * A file held locally by this domain, found by name; null when there is none.
	 */
	public FileResource getResourceLocal(String name) {
		for (ResourceReference reference : getResources()) {
			if (reference.isLocal() && name.equals(reference.getLocalResource().getName())) {
				return (FileResource) reference.getLocalResource();
			}
		}
		return null;
	}
}
