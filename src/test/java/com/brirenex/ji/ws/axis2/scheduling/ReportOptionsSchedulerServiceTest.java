/*
 * Before any test runs, saves a report unit and an options resource on it into the repository,
 * then writes two job rows directly through Hibernate: one on the report and one on the options.
 * Service beans are unwrapped from their Spring proxies so they can be called directly. The SOAP
 * test calls the same scheduler through Axis, with bean and array mappings registered for
 * JobSummary. The tests only read the state that start sets up, so their order does not matter.
 */
package com.brirenex.ji.ws.axis2.scheduling;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.hibernate.PersistentReportJob;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.ws.scheduling.Job;
import com.brirenex.jasperserver.ws.scheduling.JobSummary;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;
import com.brirenex.ji.ws.axis2.InProcessSoap;

import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * SOAP scheduling of reports and their options, behind the web services' licence filter: the scheduler service
 * (proReportSchedulerServiceImpl) lists the saved jobs through the scheduling facade, and the job bean translator
 * finds the report of a job on options, in the running program; Axis serves the scheduler service as ReportScheduler.
 */
public class ReportOptionsSchedulerServiceTest {

    private static ApplicationContext program;

    @BeforeClass
    public static void start() throws Exception {
        InProcessSoap.start();
        program = InProcessSoap.program;

        RepositoryService repository = program.getBean("concreteRepository", RepositoryService.class);
        // The report unit is saved first, because the options below are made on its URI.
        ReportUnit unit = AdhocContext.ordersReport(repository, "/reports/soap", "Orders");
        repository.saveResource(null, unit);
        // Stores options named Big in the report's own folder, at /reports/soap/Big, with no input
        // values; the jobs and assertions below use that path.
        program.getBean("reportOptionsService", ReportOptionsService.class)
                .saveOptions(null, "/reports/soap/Orders", "Big", Collections.emptyMap(), false);

        // Jobs are written straight to their table, bypassing the scheduler. Each job carries only
        // a label and a source URI.
        HibernateTemplate jobsTable = new HibernateTemplate(program.getBean("sessionFactory", SessionFactory.class));
        saveJob(jobsTable, "daily", "/reports/soap/Orders");
        saveJob(jobsTable, "big weekly", "/reports/soap/Big");
    }

    private static void saveJob(HibernateTemplate jobsTable, String label, String sourceURI) {
        PersistentReportJob job = new PersistentReportJob();
        job.setLabel(label);
        ReportJobSource source = new ReportJobSource();
        source.setReportUnitURI(sourceURI);
        job.setSource(source);
        jobsTable.save(job);
    }

    /**
     * Returns the target behind a Spring AOP proxy so calls skip its advice; a bean that is not a
     * proxy is returned as is.
     */
    private static Object target(String bean) throws Exception {
        Object service = program.getBean(bean);
        return service instanceof Advised ? ((Advised) service).getTargetSource().getTarget() : service;
    }

    @Test
    public void jobsOfAReportAndOfItsOptionsAreListedApart() throws Exception {
        ReportOptionsSchedulerService service = (ReportOptionsSchedulerService) target("proReportSchedulerServiceImpl");

        // Asking by the options' URI gives only the job on the options, and that job's report unit
        // is the options' URI, not the report's.
        JobSummary[] optionsJobs = service.getReportJobs("/reports/soap/Big");
        assertEquals(1, optionsJobs.length);
        assertEquals("big weekly", optionsJobs[0].getLabel());
        assertEquals("/reports/soap/Big", optionsJobs[0].getReportUnitURI());

        // Asking by the report gives only its own job: the job on the options is not counted for
        // the report.
        JobSummary[] reportJobs = service.getReportJobs("/reports/soap/Orders");
        assertEquals(1, reportJobs.length);
        assertEquals("daily", reportJobs[0].getLabel());
    }

    @Test
    public void theJobsOfReportOptionsAreListedOverSoap() throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(InProcessSoap.base + "/services/ReportScheduler");
        call.setOperationName(new QName("http://scheduling.axis2.ws.ji.brirenex.com", "getReportJobs"));
        // Both type names sit in the scheduling domain namespace, not in the operation's
        // namespace; the mappings below let Axis turn the returned array into JobSummary beans.
        QName summary = new QName("http://scheduling.ws.jasperserver.brirenex.com", "JobSummary");
        QName summaries = new QName("http://scheduling.ws.jasperserver.brirenex.com", "ArrayOfJobSummary");
        call.registerTypeMapping(JobSummary.class, summary, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.registerTypeMapping(JobSummary[].class, summaries, ArraySerializerFactory.class, ArrayDeserializerFactory.class);
        call.addParameter("reportURI", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(summaries, JobSummary[].class);

        JobSummary[] jobs = (JobSummary[]) call.invoke(new Object[] {"/reports/soap/Big"});
        assertEquals(1, jobs.length);
        assertEquals("big weekly", jobs[0].getLabel());
        // A URI with no jobs gives an empty array: neither null, which would fail on length, nor a
        // fault.
        assertEquals(0, ((JobSummary[]) call.invoke(new Object[] {"/reports/soap/Unscheduled"})).length);
    }

    @Test
    public void aJobOnOptionsTranslatesToTheReportTheOptionsReference() throws Exception {
        ProReportJobBeanTraslator translator = (ProReportJobBeanTraslator) target("reportJobBeanTraslator");
        Job job = new Job();

        // For a job on options, the translator follows the options to the report they reference;
        // for a job on the report itself, it returns that report. Both cases give Orders.
        job.setReportUnitURI("/reports/soap/Big");
        assertEquals("Orders", translator.getJobReport(job).getName());
        job.setReportUnitURI("/reports/soap/Orders");
        assertEquals("Orders", translator.getJobReport(job).getName());
    }
}
