/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.DefaultReportJobValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling;

import com.brirenex.jasperserver.api.common.domain.ValidationErrors;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

public class DefaultReportJobValidator {

    private RepositoryService repository;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    protected void validateReportURI(ValidationErrors errors, String reportUnitURI) {
        throw new UnsupportedOperationException("DefaultReportJobValidator.validateReportURI");
    }
}
