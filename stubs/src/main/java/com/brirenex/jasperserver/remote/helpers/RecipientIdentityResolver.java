/*
 * Stand-in for com.brirenex.jasperserver.remote.helpers.RecipientIdentityResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.helpers;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

public class RecipientIdentityResolver {

    private static final String ROOT_TENANT_ID = "organizations";

    public RecipientIdentity toIdentity(Object source) throws IllegalParameterValueException {
        if (source instanceof User) {
            return new RecipientIdentity(User.class, ((User) source).getUsername());
        }
        if (source instanceof Role) {
            return new RecipientIdentity(Role.class, ((Role) source).getRoleName());
        }
        if (source instanceof Tenant) {
            return new RecipientIdentity(Tenant.class, ((Tenant) source).getId());
        }
        throw new IllegalParameterValueException("recipient", String.valueOf(source));
    }

    /**
     * The path of the recipient's identity, as a recipient URI ends: its id, or what a multi-tenant resolver makes of it.
     */
    public String toIdentityUri(Object source) throws IllegalParameterValueException {
        return getIdentityUri(toIdentity(source));
    }

    protected String getIdentityUri(RecipientIdentity recipientIdentity) {
        return recipientIdentity.getId();
    }

    protected String makeIdentityId(String uri, String segment1, String segment2) {
        return segment2;
    }

    protected boolean isRootTenant(String tenantId) {
        return tenantId == null || ROOT_TENANT_ID.equals(tenantId);
    }
}
