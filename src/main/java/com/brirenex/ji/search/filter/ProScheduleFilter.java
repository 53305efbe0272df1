/*
 * Limits schedule searches to jobs whose owner has the user's username and whose owner tenant has
 * the user's tenant id.
 */
package com.brirenex.ji.search.filter;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.search.filter.ScheduleFilter;

import org.hibernate.criterion.Restrictions;

@Deprecated
public class ProScheduleFilter extends ScheduleFilter {

    protected void addOwnerCriteria(SearchCriteria criteria, User user) {
        String ownerAlias = criteria.getAlias("owner", "o");
        criteria.add(Restrictions.eq(ownerAlias + ".username", user.getUsername()));
        String tenantAlias = criteria.getAlias(ownerAlias + ".tenant","t");
        String tenantId = user.getTenantId();
        // A user with no tenant is matched against the tenant id organizations.
        if (tenantId == null) {
            tenantId = "organizations";
        }
        criteria.add(Restrictions.eq(tenantAlias + ".tenantId",tenantId));
    }
}
