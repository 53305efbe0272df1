/*
 * Makes recipient identities tenant-aware. Ids of tenant-qualified recipients are built with
 * MultiTenancyConfiguration.makeQualifiedName, and getIdentityUri parses them back into a tenant
 * path. toIdentity and getIdentityUri are two directions of one mapping, so both depend on the
 * same qualified-name format from the configuration.
 */
package com.brirenex.ji.remote.helpers;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.helpers.RecipientIdentity;
import com.brirenex.jasperserver.remote.helpers.RecipientIdentityResolver;

import javax.annotation.Resource;

public class MTRecipientIdentityResolver extends RecipientIdentityResolver {
    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    /**
     * The uri argument is ignored, and the id depends only on the two segments.
     */
    protected String makeIdentityId(String uri, String segment1, String segment2) {
        return multiTenancyConfiguration.makeQualifiedName(segment1, segment2);
    }

    @Override
    public RecipientIdentity toIdentity(Object source) throws IllegalParameterValueException {
        // The base resolver builds the identity first, and its plain id is then wrapped with the
        // source's tenant id.
        final RecipientIdentity recipientIdentity = super.toIdentity(source);
        if (source instanceof TenantQualified) {
            final TenantQualified tenantQualified = (TenantQualified) source;
            recipientIdentity.setId(multiTenancyConfiguration.makeQualifiedName(
                    tenantQualified.getTenantId(), recipientIdentity.getId()));
        }
        return recipientIdentity;
    }

    @Override
    protected String getIdentityUri(RecipientIdentity recipientIdentity) {
        if (TenantQualified.class.isAssignableFrom(recipientIdentity.getRecipientClass())) {
            final TenantQualifiedName tenantQualifiedName = multiTenancyConfiguration.parseQualifiedName(recipientIdentity.getId());
            final String tenantId = tenantQualifiedName.getTenantId();
            // Example: an id that parses to tenant "t1" and name "joe" gives the URI "t1/joe".
            // When isRootTenant reports true for the tenant, the base URI is used instead.
            if (!isRootTenant(tenantId)) {
                return tenantId.concat("/").concat(tenantQualifiedName.getName());
            }
        }
        return super.getIdentityUri(recipientIdentity);
    }
}
