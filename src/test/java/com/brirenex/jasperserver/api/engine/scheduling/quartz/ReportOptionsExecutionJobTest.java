/*
 * Saves the Sales report under /reports/jobs and options named Canada for it once per class. Each
 * test then gets a fresh job whose source is the options URI, with a job parameter for the city.
 * The tests initialise the job and load the report unit into it themselves, then collect
 * parameters and execute, checking the merged values and the filled title. Other tests cover an ad
 * hoc unit, the refusing execute(), and a run through the program's real Quartz scheduler, caught
 * by a job listener and replayed.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocReportUnitImpl;
import com.brirenex.ji.license.LicenseException;
import com.brirenex.ji.report.options.engine.ReportOptionsExecutionJob;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRPrintText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.ApplicationContext;

/**
 * The Quartz job of report options (033 ReportOptionsExecutionJob) in the running program. Its execute() checks
 * the licence first, which never passes; the work behind the check is run here as execute() runs it: the scheduler
 * context naming the program's beans and the job read from the job data (this test sits in the job base's package to
 * hand them over). A job saved through the scheduling service is handed to Quartz, fires at once and is refused by the
 * licence check; the job Quartz ran, with its scheduler context, fills the options' report behind the check.
 */
public class ReportOptionsExecutionJobTest {

    /**
     * Static and shared by all tests; set once in start().
     */
    private static ApplicationContext program;
    private static RepositoryService repository;
    /**
     * Used only when scheduling the job through the scheduling service.
     */
    private final ExecutionContext context = new ExecutionContextImpl();
    /**
     * Rebuilt by setUp before each test, so changes one test makes to it do not carry over.
     */
    private ReportOptionsExecutionJob job;

    /**
     * Saves the sample report Sales (sales.jrxml with the controls country, region and city) in the folder.
     */
    public static void saveSalesReport(RepositoryService repository, String folder) throws Exception {
        FileResource main = (FileResource) repository.newResource(null, FileResource.class);
        main.setName("sales.jrxml");
        main.setLabel("sales.jrxml");
        main.setFileType("jrxml");
        // The path is relative to the working directory, so the test must run from the module's
        // root folder.
        main.setData(Files.readAllBytes(Paths.get("src/test/resources/com/brirenex/ji/report/options/engine/sales.jrxml")));
        ReportUnit unit = (ReportUnit) repository.newResource(null, ReportUnit.class);
        unit.setParentFolder(folder);
        unit.setName("Sales");
        unit.setLabel("Sales");
        unit.setMainReport(main);
        // Three visible controls, named and labelled alike; no values are given to them here.
        for (String name : new String[] {"country", "region", "city"}) {
            InputControl control = (InputControl) repository.newResource(null, InputControl.class);
            control.setName(name);
            control.setLabel(name);
            control.setVisible(true);
            unit.addInputControl(control);
        }
        repository.saveResource(null, unit);
    }

    @BeforeClass
    public static void start() throws Exception {
        program = AdhocContext.get();
        repository = program.getBean("concreteRepository", RepositoryService.class);

        saveSalesReport(repository, "/reports/jobs");
        // Saves options named Canada for /reports/jobs/Sales holding country = Canada, which the
        // options URI /reports/jobs/Canada then names.
        program.getBean("reportOptionsService", ReportOptionsService.class)
                .saveOptions(null, "/reports/jobs/Sales", "Canada", Collections.singletonMap("country", "Canada"), false);
    }

    /** What execute() reads from the scheduler context and the job data, after the licence check. */
    @Before
    public void setUp() {
        SchedulerContext schedulerContext = new SchedulerContext();
        schedulerContext.put(ReportExecutionJob.SCHEDULER_CONTEXT_KEY_APPLICATION_CONTEXT, program);
        schedulerContext.put(ReportExecutionJob.SCHEDULER_CONTEXT_KEY_REPOSITORY, "repositoryService");
        schedulerContext.put(ReportExecutionJob.SCHEDULER_CONTEXT_KEY_ENGINE_SERVICE, "engineService");
        schedulerContext.put(ReportOptionsExecutionJob.SCHEDULER_CONTEXT_KEY_REPORT_OPTIONS_SERVICE_NAME, "reportOptionsService");
        ReportJob details = new ReportJob();
        details.setSource(new ReportJobSource());
        // The source points at the options resource, not at the report; initJobExecution resolves
        // it to the report's URI, as the first test asserts.
        details.getSource().setReportUnitURI("/reports/jobs/Canada");
        // The job itself supplies only the city.
        details.getSource().setParametersMap(Collections.singletonMap("city", "Toronto"));

        job = new ReportOptionsExecutionJob();
        job.schedulerContext = schedulerContext;
        job.applicationContext = program;
        job.jobDetails = details;
    }

    @Test
    public void theJobRunsTheOptionsReportWithDefaultsOptionValuesAndJobParametersInThatOrder() {
        ReportExecutionJob base = job;
        base.initJobExecution();
        assertEquals("/reports/jobs/Sales", base.getReportUnitURI());
        assertEquals("Canada", base.getRepositoryLinkDescription());
        // The tests load the report unit into the job before collecting parameters or executing,
        // looking it up by the URI that initJobExecution resolved.
        base.reportUnit = (ReportUnit) base.getRepository().getResource(base.executionContext, base.getReportUnitURI(), ReportUnit.class);

        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("country", "Canada");
        expected.put("region", "West");
        expected.put("city", "Toronto");
        // country comes from the saved options and city from the job parameters; region West is in
        // neither of them.
        assertEquals(expected, base.collectReportParameters());

        // The engine service fills the report with them.
        ReportUnitResult result = base.executeReport(null);
        // Takes the first element of the first page as the title, so the test depends on the
        // element order in sales.jrxml.
        JRPrintText title = (JRPrintText) result.getJasperPrint().getPages().get(0).getElements().get(0);
        // The three values in the order country, region, city.
        assertEquals("Canada West Toronto", title.getFullText());
    }

    @Test
    public void adHocReportUnitsAreNotRunButRecordedAsAnError() {
        ReportExecutionJob base = job;
        base.initJobExecution();
        base.reportUnit = new AdhocReportUnitImpl();

        // The ad hoc unit does not throw: executeReport returns null and records exactly one
        // exception, carrying that message key.
        assertNull(base.executeReport(null));
        assertEquals(1, base.exceptions.size());
        assertEquals("log.error.cannot.run.adhocReport", base.exceptions.get(0).getMessage());
    }

    @Test(expected = LicenseException.class)
    public void executeRefusesWithoutALicence() throws Exception {
        // Passes no execution context; the refusal must come before the context is read.
        job.execute(null);
    }

    @Test
    public void aSavedJobFiresInQuartzAndItsReportFillsBehindTheLicenceCheck() throws Exception {
        Scheduler quartz = program.getBean("reportJobScheduler", Scheduler.class);
        BlockingQueue<JobExecutionContext> fired = new LinkedBlockingQueue<JobExecutionContext>();
        // Registered without a matcher, the listener sees every job the scheduler runs, but it
        // queues only runs that failed with a LicenseException at the root of the failure.
        quartz.getListenerManager().addJobListener(new JobListenerSupport() {
            public String getName() {
                return "fired";
            }
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException refusal) {
                if (refusal != null && ExceptionUtils.getRootCause(refusal) instanceof LicenseException) {
                    fired.add(context);
                }
            }
        });
        // jobDetails is the same object that setUp built, now given a label before it is
        // scheduled.
        job.jobDetails.setLabel("Canada in Toronto");
        ReportJob scheduled = program.getBean("reportSchedulingService", ReportSchedulingService.class).scheduleJob(context, job.jobDetails);

        // poll returns null if no refused run arrives within 60 seconds, and the next line then
        // fails with a NullPointerException.
        JobExecutionContext firing = fired.poll(60, TimeUnit.SECONDS);
        assertEquals(scheduled, firing.getMergedJobDataMap().get(ReportExecutionJob.JOB_DATA_KEY_DETAILS));
        // A new instance of the class Quartz actually ran, made through its no-argument
        // constructor.
        ReportExecutionJob behind = (ReportExecutionJob) firing.getJobDetail().getJobClass().getDeclaredConstructor().newInstance();
        assertTrue(behind instanceof ReportOptionsExecutionJob);
        // The scheduler context comes from the scheduler that fired the job, so the bean names are
        // the program's own rather than those from setUp.
        behind.schedulerContext = firing.getScheduler().getContext();
        behind.applicationContext = (ApplicationContext) behind.schedulerContext.get(ReportExecutionJob.SCHEDULER_CONTEXT_KEY_APPLICATION_CONTEXT);
        behind.jobDetails = scheduled;
        behind.initJobExecution();
        behind.reportUnit = (ReportUnit) behind.getRepository().getResource(behind.executionContext, behind.getReportUnitURI(), ReportUnit.class);
        JRPrintText title = (JRPrintText) behind.executeReport(null).getJasperPrint().getPages().get(0).getElements().get(0);
        assertEquals("Canada West Toronto", title.getFullText());
    }
}
