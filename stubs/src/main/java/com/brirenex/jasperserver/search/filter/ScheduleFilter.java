/*
 * Stand-in for com.brirenex.jasperserver.search.filter.ScheduleFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.search.SearchCriteria;

import org.hibernate.criterion.Restrictions;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Restricts a search of scheduled jobs to those owned by the current user.
 */
public class ScheduleFilter extends BaseSearchFilter {
    private static final long serialVersionUID = 1L;

    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof User) {
            addOwnerCriteria(criteria, (User) authentication.getPrincipal());
        }
    }

    protected void addOwnerCriteria(SearchCriteria criteria, User user) {
        String ownerAlias = criteria.getAlias("owner", "o");
        criteria.add(Restrictions.eq(ownerAlias + ".username", user.getUsername()));
    }
}
