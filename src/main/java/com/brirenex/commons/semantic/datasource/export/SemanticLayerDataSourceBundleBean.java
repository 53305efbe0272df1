/*
 * Carries one localized bundle of a semantic layer data source through repository export and
 * import as a locale string and a bundle reference. copyFrom turns the bundle resource into a
 * reference bean through the export handler, and copyTo turns that bean back into a reference
 * through the import handler, so each direction needs the matching handler.
 */
package com.brirenex.commons.semantic.datasource.export;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

public class SemanticLayerDataSourceBundleBean {
	
	private String localeStr;
	private ResourceReferenceBean bundle;
	
	public void copyFrom(SemanticLayerDataSourceBundle slBundle, ResourceExportHandler exportHandler) {
		setLocaleStr(slBundle.getLocaleStr());
		setBundle(exportHandler.handleReference(slBundle.getBundle()));
	}
	
	public void copyTo(SemanticLayerDataSourceBundle slBundle, ResourceImportHandler importHandler) {
		slBundle.setLocaleStr(getLocaleStr());
		slBundle.setBundle(importHandler.handleReference(getBundle()));
	}

	public String getLocaleStr() {
		return localeStr;
	}

	public void setLocaleStr(String localeStr) {
		this.localeStr = localeStr;
	}

	public ResourceReferenceBean getBundle() {
		return bundle;
	}

	public void setBundle(ResourceReferenceBean bundle) {
		this.bundle = bundle;
	}
}
