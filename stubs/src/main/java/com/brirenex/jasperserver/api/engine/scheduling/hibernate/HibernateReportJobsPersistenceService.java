/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.hibernate.HibernateReportJobsPersistenceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call:
 * saved report jobs in the embedded database, through Hibernate.
 */
package com.brirenex.jasperserver.api.engine.scheduling.hibernate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.ReportJobsInternalService;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoTenant;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser;

public class HibernateReportJobsPersistenceService extends HibernateDaoImpl
        implements ReportJobsPersistenceService, ReportJobsInternalService {

    @Transactional(propagation = Propagation.REQUIRED)
    public List listJobs(ExecutionContext context, final String reportUnitURI) {
        return (List) executeCallback(new DaoCallback() {
            public Object execute() {
                DetachedCriteria crit = DetachedCriteria.forClass(PersistentReportJob.class);
                crit.add(Restrictions.eq("source.reportUnitURI", reportUnitURI));
                return toClientSummary(getHibernateTemplate().findByCriteria(crit));
            }
        });
    }

    /**
     * Keeps the job's label, source report URI and parameter values, and its owner (the signed-in user); the job gets
     * the id it was saved under.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public ReportJob saveJob(ExecutionContext context, final ReportJob job) {
        return (ReportJob) executeWriteCallback(new DaoCallback() {
            public Object execute() {
                PersistentReportJob persistentJob = new PersistentReportJob();
                persistentJob.setLabel(job.getLabel());
                ReportJobSource source = new ReportJobSource();
                source.setReportUnitURI(job.getSource().getReportUnitURI());
                source.setParametersMap(job.getSource().getParametersMap());
                persistentJob.setSource(source);
                persistentJob.setOwner(owner());
                getHibernateTemplate().save(persistentJob);
                job.setId(persistentJob.getId());
                return job;
            }
        });
    }

    /**
     * The signed-in user's row, added with its organization's on first use; a user of no organization is kept under
     * the root organization "organizations". Null when nobody is signed in.
     */
    protected RepoUser owner() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getPrincipal() instanceof User)) {
            return null;
        }
        User user = (User) authentication.getPrincipal();
        String tenantId = user.getTenantId() == null ? "organizations" : user.getTenantId();
        List owners = getHibernateTemplate().find("from RepoUser u where u.username = ? and u.tenant.tenantId = ?",
                user.getUsername(), tenantId);
        if (!owners.isEmpty()) {
            return (RepoUser) owners.get(0);
        }
        List tenants = getHibernateTemplate().find("from RepoTenant t where t.tenantId = ?", tenantId);
        RepoTenant tenant = tenants.isEmpty() ? new RepoTenant() : (RepoTenant) tenants.get(0);
        if (tenants.isEmpty()) {
            tenant.setTenantId(tenantId);
            getHibernateTemplate().save(tenant);
        }
        RepoUser owner = new RepoUser();
        owner.setUsername(user.getUsername());
        owner.setEnabled(user.isEnabled());
        owner.setTenant(tenant);
        getHibernateTemplate().save(owner);
        return owner;
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public long[] deleteReportUnitJobs(final String reportUnitURI) {
        return (long[]) executeWriteCallback(new DaoCallback() {
            public Object execute() {
                DetachedCriteria crit = DetachedCriteria.forClass(PersistentReportJob.class);
                crit.add(Restrictions.eq("source.reportUnitURI", reportUnitURI));
                return deletePersistentJobs(getHibernateTemplate().findByCriteria(crit));
            }
        }, false);
    }

    /**
     * Job summaries: id, label, source report URI and parameter values of each job.
     */
    protected List toClientSummary(List persistentJobs) {
        List<ReportJob> jobs = new ArrayList<ReportJob>(persistentJobs.size());
        for (Iterator it = persistentJobs.iterator(); it.hasNext(); ) {
            PersistentReportJob persistentJob = (PersistentReportJob) it.next();
            ReportJob job = new ReportJob();
            job.setId(persistentJob.getId());
            job.setLabel(persistentJob.getLabel());
            ReportJobSource source = new ReportJobSource();
            source.setReportUnitURI(persistentJob.getSource().getReportUnitURI());
            source.setParametersMap(persistentJob.getSource().getParametersMap());
            job.setSource(source);
            jobs.add(job);
        }
        return jobs;
    }

    protected long[] deletePersistentJobs(List persistentJobs) {
        long[] ids = ids(persistentJobs);
        getHibernateTemplate().deleteAll(persistentJobs);
        return ids;
    }

    protected long[] updateReportURI(List persistentJobs, String newURI) {
        for (Iterator it = persistentJobs.iterator(); it.hasNext(); ) {
            PersistentReportJob persistentJob = (PersistentReportJob) it.next();
            persistentJob.getSource().setReportUnitURI(newURI);
            getHibernateTemplate().update(persistentJob);
        }
        return ids(persistentJobs);
    }

    private long[] ids(List persistentJobs) {
        long[] ids = new long[persistentJobs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((PersistentReportJob) persistentJobs.get(i)).getId();
        }
        return ids;
    }
}
