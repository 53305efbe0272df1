/*
 * Parses a permission recipient URI of the form protocol:/name or protocol:/tenant/name into a
 * PermissionsRecipientIdentity, picking the recipient class by protocol and building a
 * tenant-qualified name through the multi-tenancy configuration for the longer form.
 */
package com.brirenex.ji.jaxrs.permission;

import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentity;
import com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentityResolver;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("mTPermissionsRecipientIdentityResolver")
public class MTPermissionRecipientIdentityResolver extends PermissionsRecipientIdentityResolver {
    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    @Override
    public PermissionsRecipientIdentity toIdentity(String uri) throws IllegalParameterValueException {
        if (uri == null) {
            throw new IllegalParameterValueException("recipientUri", "null");
        }
        // Exactly one colon is allowed, so "p:/a:b" yields three parts and is rejected.
        String[] protocolLevel = uri.split(":");
        if (protocolLevel.length != 2) {
            throw new IllegalParameterValueException("recipientUri", uri);
        }
        String[] segments = protocolLevel[1].split("/");
        // The path must start with a slash: "/jdoe" splits to ["", "jdoe"], while "/" alone gives
        // an empty array because split drops trailing empty strings.
        if (segments.length == 0 || !segments[0].equals("")) {
            throw new IllegalParameterValueException("recipientUri", uri);
        }
        // An unknown protocol is reported against the type parameter, not the whole URI.
        Class<?> clazz = (Class) map.get(protocolLevel[0]);
        if (clazz == null) {
            throw new IllegalParameterValueException("type", protocolLevel[0]);
        }
        PermissionsRecipientIdentity identity;
        // The count includes the leading empty string, so two means a bare name.
        if (segments.length == 2) {
            identity = new PermissionsRecipientIdentity((Class) clazz, segments[1]);
        } else if (segments.length == 3) {
            // tenant-qualified recipient: /tenantId/name
            identity = new PermissionsRecipientIdentity((Class) clazz, multiTenancyConfiguration.makeQualifiedName(segments[1], segments[2]));
        } else {
            throw new IllegalParameterValueException("recipientUri", uri);
        }
        return identity;
    }
}
