/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesResolverImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileAttributesResolverImpl implements ProfileAttributesResolver {

    /** {attribute('name')} or {attribute('name', 'category')} in a data source's connection settings */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "\\{attribute\\(\\s*'([^']*)'\\s*(?:,\\s*'([^']*)'\\s*)?\\)}");

    private static final String SKIP_PROFILE_ATTRIBUTES_RESOLVING = "skipProfileAttributesResolving";

    public static boolean isSkipProfileAttributesResolving(Resource resource) {
        return resource != null && resource.getAttributes() != null
                && resource.getAttributes().contains(SKIP_PROFILE_ATTRIBUTES_RESOLVING);
    }

    public boolean isParametrizedResource(Resource resource) {
        return isParametrizedResource(resource, null);
    }

    /**
     * True when the resource's connection settings use profile attributes, all of the given category (any category
     * when it is null).
     */
    public boolean isParametrizedResource(Resource resource, ProfileAttributeCategory category) {
        if (!(resource instanceof JdbcReportDataSource) || isSkipProfileAttributesResolving(resource)) {
            return false;
        }
        JdbcReportDataSource ds = (JdbcReportDataSource) resource;
        Matcher m = ATTRIBUTE.matcher(ds.getConnectionUrl() + " " + ds.getUsername() + " " + ds.getPassword());
        boolean found = false;
        while (m.find()) {
            if (category != null && !category.name().equalsIgnoreCase(m.group(2) == null ? "" : m.group(2).trim())) {
                return false;
            }
            found = true;
        }
        return found;
    }
}
