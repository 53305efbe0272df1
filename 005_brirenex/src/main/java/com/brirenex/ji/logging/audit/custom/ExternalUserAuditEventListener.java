/*
 * Decides whether an audit event is kept by reading the authentication in the current security
 * context. When a principal is present, is not a MetadataUserDetails and the token is not
 * anonymous, only login events carrying a "loginFailure" property are kept. All other events for
 * such a principal are dropped. In every other case, login events are kept and take the tenant id
 * of an internal principal, and other events are kept only when they have a username.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;

import java.util.Iterator;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;

/**
 * This listener is registered only if ldap or other external producer of roles and users is used
 */
public class ExternalUserAuditEventListener implements AuditEventListener {

    public boolean onSave(AuditEvent auditEvent) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth!=null && auth.getPrincipal()!=null && !(auth.getPrincipal() instanceof MetadataUserDetails) &&
            !(auth instanceof AnonymousAuthenticationToken)){

            // Example: an external user's successful login has no "loginFailure" property, so the
            // loop ends and the return false below drops it.
            if ("login".equals(auditEvent.getEventType())) {
                for (Iterator iterator = auditEvent.getAuditEventProperties().iterator(); iterator.hasNext();) {
                    AuditEventProperty auditEventProperty = (AuditEventProperty) iterator.next();

                    // external user login failure
                    if ("loginFailure".equals(auditEventProperty.getPropertyType())){
                        return true;
                    }
                }
            }
            return false;
        } else {
            if ("login".equals(auditEvent.getEventType())) {
                // Missing or anonymous authentication also reaches this branch, so this check
                // guards the cast below. A blank or whitespace-only tenant id leaves the event's
                // tenant unchanged.
                if (auth!=null && auth.getPrincipal() instanceof MetadataUserDetails){
                    String tenantId = ((MetadataUserDetails)auth.getPrincipal()).getTenantId();
                    if (tenantId!=null && tenantId.trim().length()>0){
                        auditEvent.setTenantId(tenantId);
                    }
                }

                return true;
            }
            // Non-login events without a username, such as those raised with no authentication,
            // are dropped here.
            if (auditEvent.getUsername() == null){
                // we certainly want only internal uers
                return false;
            }

        }
        return true;

    }
}
