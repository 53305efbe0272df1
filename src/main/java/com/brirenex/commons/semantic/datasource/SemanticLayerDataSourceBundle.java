/*
 * Pairs a locale string with a resource bundle file, which can be set as a reference, as a file
 * resource or as a repository URI.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

public interface SemanticLayerDataSourceBundle {
	public String getLocaleStr();
	public void setLocaleStr(String localeStr);
	public ResourceReference getBundle();
	public void setBundle(ResourceReference bundle);
	public void setBundle(FileResource bundle);
	public void setBundleReference(String uri);
}
