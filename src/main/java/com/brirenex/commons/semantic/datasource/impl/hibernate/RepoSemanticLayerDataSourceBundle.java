/*
 * Pairs one repository file with the locale string it applies to; RepoSemanticLayerDataSource
 * builds these from client bundles and reads them back.
 */
package com.brirenex.commons.semantic.datasource.impl.hibernate;

import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;

public class RepoSemanticLayerDataSourceBundle {
    private RepoFileResource bundle;
    private String localeStr;

    public RepoFileResource getBundle() {
        return bundle;
    }
    public void setBundle(RepoFileResource bundle) {
        this.bundle = bundle;
    }
    public String getLocaleStr() {
        return localeStr;
    }
    public void setLocaleStr(String localStr) {
        this.localeStr = localStr;
    }

}
