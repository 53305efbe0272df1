/*
 * Tests the scheduling service for reports and their options, with jobs kept as
 * PersistentReportJob rows that the test reads and writes directly through a HibernateTemplate.
 * Each test starts a fresh context, empties the job table, and saves a Sales report, its East
 * options and one job for each. The tests then list and remove jobs through the service, and
 * delete or move resources through the repository to check that the jobs follow. They also check
 * that deletes during an upgrade run leave jobs alone, and that the job validator accepts both
 * reports and options.
 */
package com.brirenex.ji.report.options.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorsImpl;
import com.brirenex.jasperserver.api.common.util.UpgradeRunMonitor;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.hibernate.PersistentReportJob;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.report.options.metadata.ReportOptionsContext;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Scheduled jobs of reports and their options, kept in the scheduling table, and the repository listeners
 * and job validator that keep them in step with the repository.
 */
public class ReportOptionsSchedulingTest {

    private GenericXmlApplicationContext context;
    private RepositoryService repository;
    private ReportOptionsService optionsService;
    private ReportOptionsSchedulingService scheduling;
    /**
     * Writes and reads job rows on the context's own session factory, so no scheduling service
     * call is involved.
     */
    private HibernateTemplate jobsTable;
    private final ExecutionContext executionContext = new ExecutionContextImpl();

    @Before
    public void setUp() {
        context = ReportOptionsContext.start();
        repository = context.getBean("repositoryService", RepositoryService.class);
        optionsService = context.getBean("reportOptionsService", ReportOptionsService.class);
        scheduling = context.getBean("reportSchedulingService", ReportOptionsSchedulingService.class);
        jobsTable = new HibernateTemplate(context.getBean("sessionFactory", SessionFactory.class));
        // Deletes every existing job row so each test starts with exactly the two jobs saved
        // below.
        jobsTable.deleteAll(jobsTable.loadAll(PersistentReportJob.class));

        ReportUnit report = (ReportUnit) repository.newResource(executionContext, ReportUnit.class);
        report.setParentFolder("/reports");
        report.setName("Sales");
        report.setLabel("Sales");
        repository.saveResource(executionContext, report);
        optionsService.saveOptions(executionContext, "/reports/Sales", "East", Collections.singletonMap("country", "USA"), false);
        saveJob("daily", "/reports/Sales");
        saveJob("east weekly", "/reports/East");
    }

    @After
    public void tearDown() {
        context.close();
    }

    /**
     * A job with only a label and a source URI is enough for the listing, removal and move checks.
     */
    private void saveJob(String label, String sourceURI) {
        PersistentReportJob job = new PersistentReportJob();
        job.setLabel(label);
        ReportJobSource source = new ReportJobSource();
        source.setReportUnitURI(sourceURI);
        job.setSource(source);
        jobsTable.save(job);
    }

    /**
     * Labels are sorted so the assertions do not depend on the order in which the service returns
     * jobs.
     */
    private List<String> labels(List jobs) {
        List<String> labels = new ArrayList<String>();
        for (Object job : jobs) {
            labels.add(((ReportJob) job).getLabel());
        }
        Collections.sort(labels);
        return labels;
    }

    @Test
    public void jobsOfOptionsAreListedAndRemoved() {
        assertEquals(Collections.singletonList("east weekly"), labels(scheduling.getOptionsScheduledJobs(executionContext, "/reports/East")));
        // Listing for the report returns its own job and the jobs of its options.
        assertEquals(List.of("daily", "east weekly"), labels(scheduling.getReportAndOptionsScheduledJobs(executionContext, "/reports/Sales")));

        ((ReportOptionsSchedulingInternalService) scheduling).removeReportOptionsJobs("/reports/East");

        // After removal the options have no jobs, while the report's own job stays.
        assertTrue(scheduling.getOptionsScheduledJobs(executionContext, "/reports/East").isEmpty());
        assertEquals(Collections.singletonList("daily"), labels(scheduling.getReportAndOptionsScheduledJobs(executionContext, "/reports/Sales")));
    }

    @Test
    public void deletingAReportOrOptionsRemovesTheirJobs() {
        // Deleting the options through the repository removes their job without touching the
        // report's.
        repository.deleteResource(executionContext, "/reports/East");
        assertTrue(scheduling.getOptionsScheduledJobs(executionContext, "/reports/East").isEmpty());
        assertEquals(Collections.singletonList("daily"), labels(scheduling.getReportAndOptionsScheduledJobs(executionContext, "/reports/Sales")));

        // Deleting the report then leaves the job table empty.
        repository.deleteResource(executionContext, "/reports/Sales");
        assertTrue(jobsTable.loadAll(PersistentReportJob.class).isEmpty());
    }

    @Test
    public void duringAnUpgradeDeletesKeepTheJobs() {
        // While the upgrade monitor runs, the delete leaves both jobs in place; stop sits in
        // finally so the monitor is never left running.
        UpgradeRunMonitor.start();
        try {
            repository.deleteResource(executionContext, "/reports/East");
        } finally {
            UpgradeRunMonitor.stop();
        }
        assertEquals(2, jobsTable.loadAll(PersistentReportJob.class).size());
    }

    @Test
    public void movingAReportMovesItsOptionsAndTheirJobs() {
        // Moving the report into /archive takes its options along, updates their report URI and
        // keeps their job pointing at the new options URI.
        repository.moveResource(executionContext, "/reports/Sales", "/archive");

        assertTrue(optionsService.reportOptionsExists(executionContext, "/archive/East"));
        assertEquals("/archive/Sales", optionsService.getReportOptionsList(executionContext, "/archive/Sales")[0].getReportURI());
        assertEquals(Collections.singletonList("east weekly"), labels(scheduling.getOptionsScheduledJobs(executionContext, "/archive/East")));
    }

    @Test
    public void theJobValidatorAcceptsReportsAndOptions() {
        ProReportJobValidator validator = context.getBean("reportJobValidator", ProReportJobValidator.class);
        ValidationErrorsImpl errors = new ValidationErrorsImpl();

        // Errors accumulate in one object: the report and the options add none, and the missing
        // report adds exactly one with the inexistent-report code.
        validator.validateReportURI(errors, "/reports/Sales");
        validator.validateReportURI(errors, "/reports/East");
        assertTrue(errors.getErrors().isEmpty());

        validator.validateReportURI(errors, "/reports/Missing");
        assertEquals(1, errors.getErrors().size());
        ValidationError error = errors.getErrors().get(0);
        assertEquals("error.report.job.report.inexistent", error.getErrorCode());
    }
}
