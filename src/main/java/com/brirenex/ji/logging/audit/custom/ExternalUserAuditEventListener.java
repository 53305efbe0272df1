/*
 * Filters audit events by the current Spring Security authentication and adds the tenant to some
 * login events. A principal that is present, not a MetadataUserDetails and not anonymous yields
 * true only for a login event that carries a loginFailure property. Otherwise login events return
 * true, and other events return false when they have no username.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ExternalUserAuditEventListener implements AuditEventListener {

    public boolean onSave(AuditEvent auditEvent) {

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        if ((auth != null) && (auth.getPrincipal() != null) &&
                (!(auth.getPrincipal() instanceof MetadataUserDetails))&&(!(auth instanceof AnonymousAuthenticationToken))) {
            //principal is not a repository user: only failed login attempts are kept
            if ("login".equals(auditEvent.getEventType())) {
                // The first loginFailure property found ends the scan with true; a login event
                // without one falls through to false.
                for (Object property : auditEvent.getAuditEventProperties()) {
                    AuditEventProperty eventProperty = (AuditEventProperty) property;
                    if ("loginFailure".equals(eventProperty.getPropertyType()))
                        return true;
                }
            }
            return false;
        } else {
            // Reached with a null authentication, a null principal, an anonymous token or a
            // MetadataUserDetails principal.
            if ("login".equals(auditEvent.getEventType())) {
                if ((auth != null) && (auth.getPrincipal() instanceof MetadataUserDetails)) {
                    String tenantId = ((MetadataUserDetails) auth.getPrincipal()).getTenantId();

                    // Blank tenant ids are skipped, so a tenant of " " leaves the event's own
                    // tenant id unchanged.
                    if ((tenantId != null) && (tenantId.trim().length() > 0)) {
                        auditEvent.setTenantId(tenantId);           //include organization in login info
                    }
                }
                return true;
            } else {
                // Only a null username leads to false; an empty username string still returns
                // true.
                if (auditEvent.getUsername() == null)
                    return false;
            }
            return true;
        }
    }
}
