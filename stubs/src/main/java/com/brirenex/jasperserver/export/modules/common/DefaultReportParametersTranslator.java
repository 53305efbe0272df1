/*
 * Stand-in for com.brirenex.jasperserver.export.modules.common.DefaultReportParametersTranslator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.common;

import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public class DefaultReportParametersTranslator {

    private RepositoryService repository;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public ReportParameterValueBean[] getBeanParameterValues(String reportUnitURI, Map<String, Object> values) {
        throw new UnsupportedOperationException("DefaultReportParametersTranslator.getBeanParameterValues");
    }

    public Map<String, Object> getParameterValues(String reportUnitURI, ReportParameterValueBean[] beanValues, ExecutionContext context) {
        throw new UnsupportedOperationException("DefaultReportParametersTranslator.getParameterValues");
    }

    public Map<String, Object> getParameterValues(ReportUnit reportUnit, ReportParameterValueBean[] beanValues, ExecutionContext context) {
        throw new UnsupportedOperationException("DefaultReportParametersTranslator.getParameterValues");
    }
}
