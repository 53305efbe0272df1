/*
 * Stand-in for com.brirenex.jasperserver.war.action.ListReportsAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.action.MultiAction;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

public class ListReportsAction extends MultiAction {

    private RepositoryService repository;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }
}
