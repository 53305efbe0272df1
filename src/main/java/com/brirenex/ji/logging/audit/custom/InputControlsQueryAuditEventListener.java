/*
 * Looks up the repository resource named by an audit event's URI and copies that resource's type
 * onto the event through the static audit context. The runtime execution context is used for both
 * repository calls. Events with no properties return false and trigger no lookup. All others
 * return true, whether or not the resource exists.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.logging.audit.context.AuditContextStaticProvider;

public class InputControlsQueryAuditEventListener implements AuditEventListener {

    /**
     * Must be set before onSave receives an event that has properties and a non-null URI, because
     * that case calls it.
     */
    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public boolean onSave(AuditEvent auditEvent) {
        ExecutionContext executeOnlyContext = ExecutionContextImpl.getRuntimeExecutionContext();
        int propertySize = auditEvent.getAuditEventProperties().size();
        // The existence check runs first, so getResource is only called for a URI the repository
        // reports as existing.
        if (propertySize>0 && auditEvent.getResourceUri()!=null && repositoryService.resourceExists(executeOnlyContext, auditEvent.getResourceUri())){
            Resource resource = repositoryService.getResource(executeOnlyContext, auditEvent.getResourceUri());
            AuditContextStaticProvider.getAuditContext()
                    .setResourceTypeToAuditEvent(resource.getResourceType(), auditEvent);
        }
        if (propertySize>0)
            return true;
        else
            return false;
    }

}
