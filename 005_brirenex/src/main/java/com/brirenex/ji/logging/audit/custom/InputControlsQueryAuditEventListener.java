package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.logging.audit.context.AuditContextStaticProvider;

/**
 * Copies resource type to audit event as default implementation sets it only if Input Control object event exists
 * For Input Controls Query event we need it explicitly
 */
public class InputControlsQueryAuditEventListener implements AuditEventListener {

    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Events with no properties are rejected. All others are kept, and resource type is set only
     * when the URI names an existing resource.
     */
    public boolean onSave(AuditEvent auditEvent) {
        int propertySize = auditEvent.getAuditEventProperties().size();

        // Existence is checked first, so getResource is reached only for a resource that exists.
        if (propertySize > 0 && auditEvent.getResourceUri() != null &&
                repositoryService.resourceExists(null, auditEvent.getResourceUri())) {
            Resource resource = repositoryService.getResource(null, auditEvent.getResourceUri());
            AuditContextStaticProvider.getAuditContext().setResourceTypeToAuditEvent(resource.getResourceType(), auditEvent);
        }

        // no event properties, skip audit event
        return propertySize > 0;
    }
}
