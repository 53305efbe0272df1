/*
 * Stores and queries report jobs whose source URI points at a report options resource rather than
 * directly at a report unit. Options jobs are found by matching source.reportUnitURI against the
 * options URI, and the combined listing also adds the URIs of all options that belong to a report.
 * Reads run through executeCallback and return client summaries. Writes run through
 * executeWriteCallback and return the result of the inherited delete or update helpers. The class
 * default is a read-only transaction with SUPPORTS propagation, and each public method overrides
 * it with REQUIRED, with writes also setting readOnly to false.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.hibernate.HibernateReportJobsPersistenceService;
import com.brirenex.jasperserver.api.engine.scheduling.hibernate.PersistentReportJob;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class HibernateReportOptionsJobsPersistenceService extends HibernateReportJobsPersistenceService 
        implements ReportOptionsJobPersistenceService, ReportOptionsJobsInternalService {
    private ReportOptionsService optionsService;

    
	/**
	 * Runs in a transaction even for reads, so converting to summaries happens while the
	 * persistent jobs are still attached.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public List listOptionsJobs(final ExecutionContext context, final String reportOptionsURI) {
		return (List) executeCallback(new HibernateDaoImpl.DaoCallback() {
			public Object execute() {
                List persistentJobs = getReportOptionsJobs(reportOptionsURI);
                return toClientSummary(persistentJobs);
			}
		});
	}
	
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List listReportAndOptionsJobs(final ExecutionContext context, final String reportURI) {
		return (List) executeCallback(new HibernateDaoImpl.DaoCallback() {
			public Object execute() {
                List persistentJobs = getReportAndOptionsJobs(reportURI);
                return toClientSummary(persistentJobs);
			}
		});
	}
	
	
    /**
     * Returns the ids of the deleted jobs, which the scheduling facade passes to unscheduleJobs.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public long[] deleteReportOptionsJobs(final String reportOptionsURI) {
        return (long[]) executeWriteCallback(new HibernateDaoImpl.DaoCallback() {
            public Object execute() {
                List jobs = getReportOptionsJobs(reportOptionsURI);
                return deletePersistentJobs(jobs);
            }
        }, false);
    }
    
    
    /**
     * Jobs matching the old URI are given newURI as their source URI, and jobs stored against
     * other URIs are left untouched.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public long[] updateReportOptionsURI(final String oldURI, final String newURI) {
        return (long[]) executeWriteCallback(new HibernateDaoImpl.DaoCallback() {
            public Object execute() {
                List jobs = getReportOptionsJobs(oldURI);
                return updateReportURI(jobs, newURI);
            }
        }, false);
    }
	

	/**
	 * When the report has no options, it matches the report URI alone. Otherwise it builds an IN
	 * list with the report URI first and then each options URI; for example, two options give uris
	 * of length 3: the report, options 1 and options 2.
	 */
	protected List getReportAndOptionsJobs(String reportUnitURI) {
        HibernateTemplate hibernateTemplate = getHibernateTemplate();
        DetachedCriteria crit = DetachedCriteria.forClass(PersistentReportJob.class);
        ReportOptionsLookup[] reportOptions = getReportOptions(reportUnitURI);
        
        // Handles both a null and an empty result from the options lookup, so an IN list is only
        // built when it has option URIs to add.
        if (reportOptions == null || reportOptions.length == 0) {
            crit.add(Restrictions.eq("source.reportUnitURI", reportUnitURI));
        } else {
            String[] uris = new String[reportOptions.length + 1];
            
            uris[0] = reportUnitURI;
            for (int i = 0; i < reportOptions.length; i++) {
                uris[i + 1] = reportOptions[i].getURIString();
            }
            crit.add(Restrictions.in("source.reportUnitURI", uris));
        }
        List persistentJobs = hibernateTemplate.findByCriteria(crit);
        return persistentJobs;
	}

	protected ReportOptionsLookup[] getReportOptions(String reportUnitURI) {
		// Calls the options service with a null execution context.
		return getOptionsService().getReportOptionsList(null, reportUnitURI);
	}

	/**
	 * Report options jobs store the options URI in the same source.reportUnitURI column as
	 * ordinary jobs, so an equality match on it selects them.
	 */
	protected List getReportOptionsJobs(String optionsURI) {
        HibernateTemplate hibernateTemplate = getHibernateTemplate();
        DetachedCriteria crit = DetachedCriteria.forClass(PersistentReportJob.class);
        crit.add(Restrictions.eq("source.reportUnitURI", optionsURI));
        List persistentJobs = hibernateTemplate.findByCriteria(crit);
        return persistentJobs;
	}


	/**
	 * @return optionsService
	 */
	public ReportOptionsService getOptionsService() {
		return optionsService;
	}
	
	
	/**
	 * @param optionsService the optionsService to set
	 */
	public void setOptionsService(ReportOptionsService optionsService) {
		this.optionsService = optionsService;
	}
}
