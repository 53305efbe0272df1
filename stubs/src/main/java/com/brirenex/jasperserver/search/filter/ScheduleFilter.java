/*
 * Stand-in for com.brirenex.jasperserver.search.filter.ScheduleFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.hibernate.PersistentReportJob;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.search.SearchCriteria;

import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Restricts a repository search to the resources that have report jobs owned by the current user: the saved jobs
 * (read through the session factory) are searched with the owner criteria, and their source URIs kept.
 */
public class ScheduleFilter extends BaseSearchFilter {
    private static final long serialVersionUID = 1L;

    private transient HibernateTemplate jobsTemplate;

    public void setSessionFactory(SessionFactory sessionFactory) {
        jobsTemplate = new HibernateTemplate(sessionFactory);
    }

    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        List<?> uris = Collections.emptyList();
        if (authentication != null && authentication.getPrincipal() instanceof User) {
            SearchCriteria jobs = SearchCriteria.forClass(PersistentReportJob.class);
            addOwnerCriteria(jobs, (User) authentication.getPrincipal());
            jobs.addProjection(Projections.property("source.reportUnitURI"));
            uris = jobsTemplate.findByCriteria(jobs);
        }
        criteria.add(Restrictions.in("URI", uris));
    }

    protected void addOwnerCriteria(SearchCriteria criteria, User user) {
        String ownerAlias = criteria.getAlias("owner", "o");
        criteria.add(Restrictions.eq(ownerAlias + ".username", user.getUsername()));
    }
}
