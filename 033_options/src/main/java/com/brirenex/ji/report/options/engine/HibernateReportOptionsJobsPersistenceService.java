/*
 * Provides the persistence side of scheduling for report options: finding, deleting and
 * re-pointing scheduled jobs whose source URI names a report options resource, and listing a
 * report's jobs together with the jobs of all its options. Each public method wraps its work in a
 * DAO callback and looks up PersistentReportJob rows by the source.reportUnitURI property. The
 * rows are then either converted to client summaries or handed to the inherited delete and update
 * helpers. The class-level transaction is read-only with SUPPORTS propagation, and the two
 * mutating methods override it with REQUIRED, read-write transactions.
 */
package com.brirenex.ji.report.options.engine;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.hibernate.HibernateReportJobsPersistenceService;
import com.brirenex.jasperserver.api.engine.scheduling.hibernate.PersistentReportJob;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.jasperserver.core.util.DBUtil;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation=Propagation.SUPPORTS, readOnly=true)
public class HibernateReportOptionsJobsPersistenceService extends HibernateReportJobsPersistenceService
	implements ReportOptionsJobPersistenceService, ReportOptionsJobsInternalService
{
	/**
	 * Supplies the list of options resources for a report; it is injected through
	 * setOptionsService and must be set before getReportAndOptionsJobs runs, because
	 * getReportOptions dereferences it.
	 */
	private ReportOptionsService optionsService;
	
    @Transactional(propagation=Propagation.REQUIRED)
	public List listOptionsJobs(ExecutionContext context, final String reportOptionsURI) {
		return (List) executeCallback(new HibernateDaoImpl.DaoCallback() {
			public Object execute() {
				List persistentJobs = getReportOptionsJobs(reportOptionsURI);
				List jobs = toClientSummary(persistentJobs);
				return jobs;
			}
		});
	}

    @Transactional(propagation=Propagation.REQUIRED)
	public List listReportAndOptionsJobs(ExecutionContext context, final String reportURI) {
    	return (List) executeCallback(new HibernateDaoImpl.DaoCallback() {
    		public Object execute() {
    			List persistentJobs = getReportAndOptionsJobs(reportURI);
    			List jobs = toClientSummary(persistentJobs);
    			return jobs;
    		}
    	});
	}
    
    @Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public long[] deleteReportOptionsJobs(final String reportOptionsURI) {
		return (long[]) executeWriteCallback(new HibernateDaoImpl.DaoCallback() {
			public Object execute() {
				List jobs = getReportOptionsJobs(reportOptionsURI);
				return deletePersistentJobs(jobs);
			}
		}, false);
	}
    
    @Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public long[] updateReportOptionsURI(final String oldURI, final String newURI) {
		return (long[]) executeWriteCallback(new HibernateDaoImpl.DaoCallback() {
			public Object execute() {
				// Only jobs scheduled directly on the old options URI are re-pointed; jobs on the
				// base report keep their source URI.
				List jobs = getReportOptionsJobs(oldURI);
				return updateReportURI(jobs, newURI);
			}
		}, false);
	}

    protected List getReportAndOptionsJobs(String reportUnitURI) {
		HibernateTemplate hibernateTemplate = getHibernateTemplate();
		DetachedCriteria crit = DetachedCriteria.forClass(PersistentReportJob.class);
		ReportOptionsLookup[] reportOptions = getReportOptions(reportUnitURI);
		// With no options for the report, the query reduces to jobs on the report itself.
		// Otherwise the report URI and each options URI go into one list, so a report with two
		// options yields three URIs, and DBUtil builds the IN restriction from that list.
		if (reportOptions == null || reportOptions.length == 0) {
			crit.add( Restrictions.eq("source.reportUnitURI", reportUnitURI) );
		} else {
			List<String> uriList = new ArrayList<String>();
			uriList.add(reportUnitURI);
			for (int i = 0; i < reportOptions.length; i++) {
				uriList.add(reportOptions[i].getURIString());
			}
			crit.add(DBUtil.getBoundedInCriterion("source.reportUnitURI", uriList));
		}
		List persistentJobs = hibernateTemplate.findByCriteria(crit);
		return persistentJobs;
    }

	protected ReportOptionsLookup[] getReportOptions(String reportUnitURI) {
		// The options service is called with a null execution context.
		return getOptionsService().getReportOptionsList(null, reportUnitURI);
	}

	protected List getReportOptionsJobs(String optionsURI) {
		HibernateTemplate hibernateTemplate = getHibernateTemplate();
		DetachedCriteria crit = DetachedCriteria.forClass(PersistentReportJob.class);
		crit.add( Restrictions.eq("source.reportUnitURI", optionsURI) );
		List persistentJobs = hibernateTemplate.findByCriteria(crit);
		return persistentJobs;
	}
	
	public ReportOptionsService getOptionsService() {
		return optionsService;
	}

	public void setOptionsService(ReportOptionsService optionsService) {
		this.optionsService = optionsService;
	}	
}
