/*
 * Stand-in for com.brirenex.jasperserver.war.action.ListReportsAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import java.util.List;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

public class ListReportsAction extends MultiAction {

    private RepositoryService repository;

    /**
     * The list step: the reports loadReports finds, in flow scope as "reports".
     */
    public Event listReports(RequestContext context) {
        context.getFlowScope().put("reports", loadReports(context));
        return success();
    }

    protected List loadReports(RequestContext context) {
        return repository.loadResourcesList(StaticExecutionContextProvider.getExecutionContext(),
                FilterCriteria.createFilter(ReportUnit.class));
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }
}
