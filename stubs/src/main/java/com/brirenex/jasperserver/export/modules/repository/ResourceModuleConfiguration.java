/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.ResourceModuleConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.export.modules.common.DefaultReportParametersTranslator;

/**
 * Settings shared by the repository export and import modules.
 */
public class ResourceModuleConfiguration {

    private RepositoryService repository;
    private DefaultReportParametersTranslator reportParametersTranslator;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public DefaultReportParametersTranslator getReportParametersTranslator() {
        return reportParametersTranslator;
    }

    public void setReportParametersTranslator(DefaultReportParametersTranslator reportParametersTranslator) {
        this.reportParametersTranslator = reportParametersTranslator;
    }
}
