/*
 * Holds a semantic layer data source in exportable form: schema and security file references, a
 * map of aliases to data source references, the default bundle locale and an array of bundle
 * beans. On export, additionalCopyFrom converts each repository reference to a reference bean
 * through the export handler; on import, additionalCopyTo converts each bean back through the
 * import handler. Empty or missing data source maps and bundle lists are exported as null fields,
 * while null fields are imported as an empty map and an empty list, so the imported data source
 * never receives null for either.
 */
package com.brirenex.commons.semantic.datasource.export;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceBundleImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SemanticLayerDatasourceBean extends ResourceBean {
	

	private ResourceReferenceBean schema;
	private ResourceReferenceBean securityFile;
	/**
	 * Keys are alias strings and values are ResourceReferenceBean objects; null when the exported
	 * source had no data sources.
	 */
	private Map dataSources;
	private String defaultBundleLocalStr;
	/**
	 * Null when the exported source had no bundles; otherwise one bean per bundle in list order.
	 */
	private SemanticLayerDataSourceBundleBean[] bundles;

	@SuppressWarnings("unchecked")
	@Override
	protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
	    // The resource passed in must be a SemanticLayerDataSource, or the cast throws
	    // ClassCastException.
	    SemanticLayerDataSource ds = (SemanticLayerDataSource) res;
	    setSchema(exportHandler.handleReference(ds.getSchema()));
	    setSecurityFile(exportHandler.handleReference(ds.getSecurityFile()));
	    copyDataSourcesFrom(ds, exportHandler);
	    setDefaultBundleLocalStr(ds.getDefaultBundleLocalStr());
	    copyBundlesFrom(ds, exportHandler);
	}
	
	@SuppressWarnings("unchecked")
	protected void copyDataSourcesFrom(SemanticLayerDataSource ds, ResourceExportHandler exportHandler) {
		Map dsSources = ds.getDataSources();
		// A new map replaces any earlier one, so data sources from a previous export of this bean
		// do not carry over.
		if (dsSources != null && ! dsSources.isEmpty()) {
			dataSources = new HashMap();
			for (Iterator it = dsSources.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				String alias = (String) entry.getKey();
				ResourceReference ref = (ResourceReference) entry.getValue();
				// Keeps the alias as the key and stores the export handler's bean for the
				// reference in place of the reference itself.
				ResourceReferenceBean refBean = exportHandler.handleReference(ref);
				dataSources.put(alias, refBean);
			}
		} else {
			dataSources = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void copyBundlesFrom(SemanticLayerDataSource ds, ResourceExportHandler exportHandler) {
		List dsBundles = ds.getBundles();
		if (dsBundles != null && ! dsBundles.isEmpty()) {
			// The array is sized from the list, and idx fills it in iteration order, so bundle
			// positions match the source list.
			bundles = new SemanticLayerDataSourceBundleBean[dsBundles.size()];
			int idx = 0;
			for (Iterator it = dsBundles.iterator(); it.hasNext(); ) {
				SemanticLayerDataSourceBundle dsBundle = (SemanticLayerDataSourceBundle) it.next();
				SemanticLayerDataSourceBundleBean bundle = new SemanticLayerDataSourceBundleBean();
				bundle.copyFrom(dsBundle, exportHandler);
				bundles[idx] = bundle;
				idx++;
			}
		} else {
			bundles = null;
		}
	}

	@SuppressWarnings("unchecked")
	protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler) {
		// The order of setters mirrors additionalCopyFrom, with each reference passed back through
		// the import handler.
		SemanticLayerDataSource ds = (SemanticLayerDataSource) res;
		ds.setSchema(importHandler.handleReference(getSchema()));
		ds.setSecurityFile(importHandler.handleReference(getSecurityFile()));
		copyDataSourcesTo(ds, importHandler);
		ds.setDefaultBundleLocalStr(getDefaultBundleLocalStr());
		copyBundlesTo(ds, importHandler);
	}
	
	@SuppressWarnings("unchecked")
	protected void copyDataSourcesTo(SemanticLayerDataSource ds, ResourceImportHandler importHandler) {
		// Built even when there is nothing to copy, so an export with no data sources imports as
		// an empty map rather than null.
		Map dsSources = new HashMap();
		if (dataSources != null && ! dataSources.isEmpty()) {
			for (Iterator it = dataSources.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				String alias = (String) entry.getKey();
				ResourceReferenceBean refBean = (ResourceReferenceBean) entry.getValue();
				// Each alias keeps its key while its bean is turned back into a repository
				// reference.
				ResourceReference ref = importHandler.handleReference(refBean);
				dsSources.put(alias, ref);
			}
		}
		ds.setDataSources(dsSources);
	}
	
	@SuppressWarnings("unchecked")
	protected void copyBundlesTo(SemanticLayerDataSource ds, ResourceImportHandler importHandler) {
		List dsBundles;
		if (bundles == null || bundles.length == 0) {
			// A null or zero-length array imports as an empty list, never as null.
			dsBundles = new ArrayList(0);
		} else {
			dsBundles = new ArrayList(bundles.length);
			for (int i = 0; i < bundles.length; i++) {
				SemanticLayerDataSourceBundleBean bundleBean = bundles[i];
				// Each bundle is a new SemanticLayerDataSourceBundleImpl filled by its bean, so
				// imported bundles share no objects with the bean array.
				SemanticLayerDataSourceBundle bundle = new SemanticLayerDataSourceBundleImpl();
				bundleBean.copyTo(bundle, importHandler);
				dsBundles.add(bundle);
			}
		}
		ds.setBundles(dsBundles);
	}

	public ResourceReferenceBean getSchema() {
		return schema;
	}

	public void setSchema(ResourceReferenceBean schema) {
		this.schema = schema;
	}

	public ResourceReferenceBean getSecurityFile() {
		return securityFile;
	}

	public void setSecurityFile(ResourceReferenceBean securityFile) {
		this.securityFile = securityFile;
	}

	public Map getDataSources() {
		return dataSources;
	}

	public void setDataSources(Map dataSources) {
		this.dataSources = dataSources;
	}

	public String getDefaultBundleLocalStr() {
		return defaultBundleLocalStr;
	}

	public void setDefaultBundleLocalStr(String defaultBundleLocalStr) {
		this.defaultBundleLocalStr = defaultBundleLocalStr;
	}

	public SemanticLayerDataSourceBundleBean[] getBundles() {
		return bundles;
	}

	public void setBundles(SemanticLayerDataSourceBundleBean[] bundles) {
		this.bundles = bundles;
	}
}
