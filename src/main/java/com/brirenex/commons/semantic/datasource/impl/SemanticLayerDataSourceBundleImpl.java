/*
 * Holds one localization bundle for a semantic layer data source, pairing a resource reference to
 * the bundle file with a locale string.
 */
package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.io.Serializable;

/**
 * This class represents a single bundle reference with localization info
 */
public class SemanticLayerDataSourceBundleImpl implements SemanticLayerDataSourceBundle,
		Serializable {

	private ResourceReference bundle;
	private String localeStr;
	
	
	
	/** (non-Javadoc)
	 * @see com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle#getBundle()
	 */
	@Override
	public ResourceReference getBundle() {
		return bundle;
	}

	/** (non-Javadoc)
	 * @see com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle#setBundle(com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference)
	 */
	@Override
	public void setBundle(ResourceReference bundle) {
		this.bundle = bundle;
	}
	
	/** (non-Javadoc)
	 * @see com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle#setBundle(com.brirenex.jasperserver.api.metadata.common.domain.FileResource)
	 */
	@Override
	public void setBundle(FileResource bundle) {
		// The FileResource and URI setters both wrap their argument in a new ResourceReference and
		// pass it to setBundle(ResourceReference), which is the only place the field is written.
		setBundle(new ResourceReference(bundle));
	}

	
	/** (non-Javadoc)
	 * @see com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle#setBundleReference(java.lang.String)
	 */
	@Override
	public void setBundleReference(String referenceURI) {
		setBundle(new ResourceReference(referenceURI));
	}

	/** (non-Javadoc)
	 * @see com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle#getLocaleStr()
	 */
	@Override
	public String getLocaleStr() {
		// A locale that was never set, or was set to null, comes back as an empty string, so this
		// getter never returns null.
		return localeStr == null ? "" : localeStr;
	}

	/** (non-Javadoc)
	 * @see com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle#setLocaleStr(java.lang.String)
	 */
	@Override
	public void setLocaleStr(String localStr) {
		// Null is stored as given; only the getter replaces it.
		this.localeStr = localStr;
	}

}
