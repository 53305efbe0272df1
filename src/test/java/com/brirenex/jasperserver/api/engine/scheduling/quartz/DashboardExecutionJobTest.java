/*
 * Runs the scheduled dashboard export's work step by step in the running program. startedJob saves
 * a dashboard with one report frame, signs in on the current thread, and builds and initialises
 * the job with a scheduler context naming program beans. The executor producer then makes an
 * executor for a job context whose every output goes to one temporary file. The executor creates
 * its outputs while filling the parameters, then executes, and the first output writes the image,
 * whose size and pixels the tests read back. The sign-in and request attributes are bound to the
 * thread and are cleared after each test.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.jaxrs.DashboardExportRestTest.SessionAttributes;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.metadata.common.domain.DataContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;
import com.brirenex.ji.remote.dashboard.DashboardExecutionJob;
import com.brirenex.ji.remote.dashboard.InternalDashboardExecutor;
import com.brirenex.ji.report.options.engine.ReportOptionsExecutionJob;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.quartz.SchedulerContext;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The scheduled dashboard export (030 DashboardExecutionJob) in the running program. Its execute() checks the licence
 * first, which never passes; the work behind the check is run as the scheduler runs it: the job over a dashboard with
 * a report frame on the sample data, the program's executor producer and the dashboard executor it hands the job to,
 * and the job's output written to a file (this test sits in the job base's package to hand the job its context).
 */
public class DashboardExecutionJobTest {

    /**
     * Undoes what startedJob binds to the thread, so a later test on the same thread does not
     * start signed in or with leftover request attributes.
     */
    @After
    public void signOut() {
        RequestContextHolder.resetRequestAttributes();
        SecurityContextHolder.clearContext();
    }

    @Test
    public void theJobExportsTheDashboardImageAtItsReferenceSizeToAFile() throws Exception {
        ApplicationContext program = AdhocContext.get();
        RepositoryService repository = program.getBean("concreteRepository", RepositoryService.class);
        // 877x620 is the rendered 3508x2480 divided by four on both sides (3508/4 = 877, 2480/4 =
        // 620), so the scaled image fills the reference size exactly.
        ReportExecutionJob base = startedJob(program, repository, 877, 620);
        // startedJob builds a DashboardExecutionJob, so the cast holds; the base type is kept to
        // read jobDetails and to call clear().
        DashboardExecutionJob job = (DashboardExecutionJob) base;
        ReportJob details = base.jobDetails;

        // A fresh temporary file, removed when the JVM exits; FileJobContext opens it anew for
        // each data container it hands out.
        File file = File.createTempFile("dashboard", ".png");
        file.deleteOnExit();
        ReportJobContext jobContext = new FileJobContext(job, details, file);
        // The producer chooses the executor from the job context; the next line pins that choice
        // to the dashboard executor.
        InternalReportExecutor executor = (InternalReportExecutor) program.getBean("reportExecutorProducer",
                InternalReportExecutorProducer.class).createReportExecutor(jobContext);
        assertEquals(InternalDashboardExecutor.class, executor.getClass());
        Map<String, Object> parameters = new HashMap<String, Object>();
        // createOutputs also fills parameters, here with the dashboard label and the repository
        // URI of an image file resource that the next two lines check. Its result is copied into a
        // mutable list.
        List<ReportExecutionOutput> outputs = new ArrayList<ReportExecutionOutput>(executor.createOutputs(parameters));
        assertEquals("Orders dashboard", parameters.get("DashboardLabel"));
        assertTrue(repository.getResource(null, (String) parameters.get("image")) instanceof FileResource);
        executor.executeReport(parameters, outputs);
        assertTrue(executor.hasResult());

        List<ReportOutput> written = new ArrayList<ReportOutput>();
        // Each ReportOutput is handed to the consumer; its filename is the context's base name
        // OrdersDashboard with the .png extension.
        outputs.get(0).createReportOutput(jobContext, written::add);
        assertEquals("OrdersDashboard.png", written.get(0).getFilename());
        // The browser renders at least 3508x2480; the output is scaled to the job's reference size.
        BufferedImage image = ImageIO.read(file);
        assertEquals(877, image.getWidth());
        assertEquals(620, image.getHeight());

        // clear() removes the image resource that createOutputs saved, which the null lookup below
        // confirms.
        base.clear();
        assertNull(repository.getResource(null, (String) parameters.get("image")));
    }

    @Test
    public void aDashboardOfOtherProportionsIsScaledWholeIntoTheReferenceSize() throws Exception {
        // The browser renders 3508x2480; into 877x800 the smaller factor (1/4) makes it 877x620, so the whole
        // dashboard is kept and the rows below it stay empty (the larger factor would crop its right part away).
        BufferedImage image = exportedImage(877, 800);
        assertEquals(877, image.getWidth());
        assertEquals(800, image.getHeight());
        // (876,610) is in the last column and inside the scaled dashboard's 620 rows, and must be
        // white; (0,700) lies in the 180 rows below it (800 - 620), which must not be white.
        assertEquals(Color.WHITE.getRGB(), image.getRGB(876, 610));
        assertNotEquals(Color.WHITE.getRGB(), image.getRGB(0, 700));
    }

    /**
     * The dashboard exported by the scheduled job as PNG (output format 16) at the given reference size.
     */
    private static BufferedImage exportedImage(int referenceWidth, int referenceHeight) throws Exception {
        // Repeats the first test's steps without its checks, discarding each ReportOutput, since
        // only the written file is returned.
        ApplicationContext program = AdhocContext.get();
        RepositoryService repository = program.getBean("concreteRepository", RepositoryService.class);
        ReportExecutionJob base = startedJob(program, repository, referenceWidth, referenceHeight);
        DashboardExecutionJob job = (DashboardExecutionJob) base;
        ReportJob details = base.jobDetails;

        File file = File.createTempFile("dashboard", ".png");
        file.deleteOnExit();
        ReportJobContext jobContext = new FileJobContext(job, details, file);
        InternalReportExecutor executor = (InternalReportExecutor) program.getBean("reportExecutorProducer",
                InternalReportExecutorProducer.class).createReportExecutor(jobContext);
        Map<String, Object> parameters = new HashMap<String, Object>();
        List<ReportExecutionOutput> outputs = new ArrayList<ReportExecutionOutput>(executor.createOutputs(parameters));
        executor.executeReport(parameters, outputs);
        outputs.get(0).createReportOutput(jobContext, output -> { });
        // The file is already written at this point, so clearing the job's repository resource
        // before reading it changes nothing in the image.
        base.clear();
        return ImageIO.read(file);
    }

    /**
     * The scheduled job of the dashboard with a report frame, started as the scheduler starts it, signed in as superuser.
     */
    private static ReportExecutionJob startedJob(ApplicationContext program, RepositoryService repository,
            int referenceWidth, int referenceHeight) throws Exception {
        // The dashboard and the report it frames must be in the repository before the job resolves
        // its source URI.
        repository.saveResource(null, dashboardWithReportFrame(repository));
        // The principal wraps a user named superuser, with no credentials and no authorities, in
        // this thread's security context.
        UserImpl user = new UserImpl();
        user.setUsername("superuser");
        user.setPassword("superuser");
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, Collections.emptyList()));
        // Binds request attributes to this thread for code that reads the request or session
        // during the job.
        RequestContextHolder.setRequestAttributes(new SessionAttributes());

        // Only the application context goes in as an object; the other entries carry program bean
        // names as strings.
        SchedulerContext schedulerContext = new SchedulerContext();
        schedulerContext.put(ReportExecutionJob.SCHEDULER_CONTEXT_KEY_APPLICATION_CONTEXT, program);
        schedulerContext.put(ReportExecutionJob.SCHEDULER_CONTEXT_KEY_REPOSITORY, "repositoryService");
        schedulerContext.put(ReportOptionsExecutionJob.SCHEDULER_CONTEXT_KEY_REPORT_OPTIONS_SERVICE_NAME, "reportOptionsService");
        schedulerContext.put(DashboardExecutionJob.SCHEDULER_CONTEXT_KEY_EXPORT_DASHBOARD_SERVICE, "exportDashboardService");
        schedulerContext.put(DashboardExecutionJob.SCHEDULER_CONTEXT_KEY_CONFIGURATION_BEAN, "webConfiguration");
        ReportJob details = new ReportJob();
        details.setSource(new ReportJobSource());
        details.getSource().setReportUnitURI("/public/OrdersDashboard");
        details.getSource().setReferenceWidth(referenceWidth);
        details.getSource().setReferenceHeight(referenceHeight);
        // A single output format, the 16 that exportedImage's comment gives as PNG.
        details.setOutputFormatsSet(Collections.singleton((byte) 16));
        // The fields are set directly instead of through execute(), and initJobExecution has to
        // come after all three are set.
        ReportExecutionJob base = new DashboardExecutionJob();
        base.schedulerContext = schedulerContext;
        base.applicationContext = program;
        base.jobDetails = details;
        base.initJobExecution();
        return base;
    }

    private static DashboardModelResource dashboardWithReportFrame(RepositoryService repository) throws Exception {
        // ordersReport does not save the unit, so it is saved here so that the frame's reference
        // to /public/Orders resolves.
        ReportUnit unit = AdhocContext.ordersReport(repository, "/public", "Orders");
        repository.saveResource(null, unit);

        DashboardNestedResource frame = new DashboardNestedResource();
        frame.setId("orders");
        frame.setType("reportUnit");
        // The frame refers to the saved report by URI, with the frame type reportUnit.
        frame.setResource(new ResourceReference("/public/Orders"));
        DashboardModelResource dashboard = new DashboardModelResource();
        dashboard.setParentFolder("/public");
        dashboard.setName("OrdersDashboard");
        dashboard.setLabel("Orders dashboard");
        dashboard.setResources(Collections.singletonList(frame));
        return dashboard;
    }

    /**
     * What the scheduler hands the executor: the job run, and its outputs written to one file.
     */
    private static final class FileJobContext implements ReportJobContext {
        private final ReportExecutionJob job;
        private final ReportJob details;
        private final File file;

        FileJobContext(ReportExecutionJob job, ReportJob details, File file) {
            this.job = job;
            this.details = details;
            this.file = file;
        }

        public ReportExecutionJob getReportExecutionJob() {
            return job;
        }

        public ReportJob getReportJob() {
            return details;
        }

        public String getReportUnitURI() {
            return details.getSource().getReportUnitURI();
        }

        /**
         * A fixed base name, which is where OrdersDashboard.png comes from.
         */
        public String getBaseFilename() {
            return "OrdersDashboard";
        }

        /**
         * Every output gets a container over the same file, whatever its Output is. Each time the
         * container's stream is requested, a new FileOutputStream truncates the file, so the last
         * writer wins.
         */
        public DataContainer createDataContainer(Output output) {
            return () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    // A failure to open the file is rethrown unchecked, keeping the original
                    // exception as its cause.
                    throw new UncheckedIOException(e);
                }
            };
        }
    }
}
