/*
 * Boots the report options context before each test, saves a report at /reports/Sales, and saves
 * options labelled East for it with two values. The tests then check four round trips against that
 * fixture. The fields hold the running context, its repository and resource configuration, one
 * execution context used by every call, and the saved values, which later serve as the expected
 * result. Two inline handlers map repository references to and from beans by URI alone and throw
 * on any other call. The schedule helper posts jobs through the scheduling service bean. The last
 * test exports jobs into an XML element and files under a temporary folder, then imports them
 * back.
 */
package com.brirenex.ji.report.options.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.export.Parameters;
import com.brirenex.jasperserver.export.modules.ModuleContexts;
import com.brirenex.jasperserver.export.modules.common.ReportParameterValueBean;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceModuleConfiguration;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.report.options.engine.ReportOptionsSchedulingService;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsContext;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Report options written to and read from their export bean, the job importer's targets, and the jobs of a report and
 * of its options exported by the program's jobs exporter and imported back, with the program's translator, exporter and
 * importer beans.
 */
public class ReportOptionsExportTest {

    /**
     * Opened in setUp and closed in tearDown, so each test gets its own beans.
     */
    private GenericXmlApplicationContext context;
    private RepositoryService repository;
    private ResourceModuleConfiguration configuration;
    /**
     * One execution context, passed to every repository, service and scheduler call in the class.
     */
    private final ExecutionContext executionContext = new ExecutionContextImpl();
    /**
     * Saved as the East options in setUp, and compared with what the bean copy and the translator
     * give back.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * JUnit creates a fresh directory before each test and removes it afterwards; the jobs
     * exporter writes into it and the importer reads from it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Every bean fetched below comes from this context, which start() builds and refreshes.
        context = ReportOptionsContext.start();
        repository = context.getBean("repositoryService", RepositoryService.class);
        configuration = context.getBean("resourceModuleConfiguration", ResourceModuleConfiguration.class);
        // The report has to exist first, because the options saved below reference /reports/Sales.
        ReportUnit report = (ReportUnit) repository.newResource(executionContext, ReportUnit.class);
        report.setParentFolder("/reports");
        report.setName("Sales");
        report.setLabel("Sales");
        repository.saveResource(executionContext, report);
        // One single value and one list value, so the round trips cover both shapes.
        values.put("country", "USA");
        values.put("cities", Arrays.asList("Boston", "Denver"));
        // Saved with label East and no overwrite; the options land at /reports/East, the path the
        // tests read them from.
        context.getBean("reportOptionsService", ReportOptionsService.class).saveOptions(executionContext, "/reports/Sales", "East", values, false);
    }

    @After
    public void tearDown() {
        context.close();
    }

    /** The exporter's side: references by their URI. */
    private final ResourceExportHandler exportHandler = new ResourceExportHandler() {
        // Only the reference URI is carried over, so the bean's external URI is the report path
        // itself, /reports/Sales here.
        public ResourceReferenceBean handleReference(ResourceReference reference) {
            ResourceReferenceBean bean = new ResourceReferenceBean();
            bean.setExternalURI(reference.getReferenceURI());
            return bean;
        }
        public ResourceModuleConfiguration getConfiguration() {
            return configuration;
        }
        // Data, queueing and marking calls throw, so the test fails if copying options ever needs
        // more than the reference.
        public void handleData(Resource resource, String dataFileName, InputStream data) {
            throw new UnsupportedOperationException();
        }
        public void queueResource(String uri, boolean ignoreMissing) {
            throw new UnsupportedOperationException();
        }
        public void markExported(String uri) {
            throw new UnsupportedOperationException();
        }
    };

    /** The importer's side: references to the URI they were exported with. */
    private final ResourceImportHandler importHandler = new ResourceImportHandler() {
        // Builds the reference from the external URI unchanged, so the URI survives export and
        // import as it was.
        public ResourceReference handleReference(ResourceReferenceBean referenceBean) {
            return new ResourceReference(referenceBean.getExternalURI());
        }
        public ResourceModuleConfiguration getConfiguration() {
            return configuration;
        }
        public ExecutionContext getExecutionContext() {
            return executionContext;
        }
        // As on the export side, any call that needs file data, other resources or the source
        // version throws.
        public byte[] handleData(ResourceBean resourceBean, String dataFileName, String dataAttribute) {
            throw new UnsupportedOperationException();
        }
        public String handleResource(String uri, boolean ignoreMissing) {
            throw new UnsupportedOperationException();
        }
        public boolean fileExists(String path) {
            throw new UnsupportedOperationException();
        }
        public String getSourceJsVersion() {
            throw new UnsupportedOperationException();
        }
    };

    @Test
    public void optionsGoThroughTheirExportBeanAndBack() {
        // Reads the options that setUp saved at the path made from label East.
        ReportOptions exported = (ReportOptions) repository.getResource(executionContext, "/reports/East", ReportOptions.class);
        ReportOptionsBean bean = new ReportOptionsBean();
        // The copy fills in the report reference, the options name and the values; the reference
        // goes through exportHandler.
        bean.additionalCopyFrom(exported, exportHandler);

        assertEquals("/reports/Sales", bean.getReport().getExternalURI());
        // The options name joins the report name and the label with an underscore: Sales and East
        // give Sales_East.
        assertEquals("Sales_East", bean.getOptionsName());
        // The two entries, country and cities, become two value beans.
        assertEquals(2, bean.getInputValues().length);

        // A fresh, unsaved ReportOptions is the target of the import copy.
        ReportOptions imported = (ReportOptions) repository.newResource(executionContext, ReportOptions.class);
        bean.additionalCopyTo(imported, importHandler);

        assertEquals("/reports/Sales", imported.getReport().getReferenceURI());
        assertEquals("Sales_East", imported.getOptionsName());
        // Equality with the original map shows that the cities list comes back as an equal list.
        assertEquals(values, imported.getInputValues());
    }

    @Test
    public void valuesAreTranslatedForTheReportOfOptionsAndOnlyForInputControlContainers() {
        // Fetched under the host's translator bean name and cast to the options-aware translator.
        ReportOptionsParametersTranslator translator = context.getBean("reportParametersTranslator", ReportOptionsParametersTranslator.class);
        // The beans are built against the report's own URI.
        ReportParameterValueBean[] beans = translator.getBeanParameterValues("/reports/Sales", values);

        // Translating back for the options URI /reports/East gives the original map, so the
        // options resolve to their report's values.
        assertEquals(values, translator.getParameterValues("/reports/East", beans, executionContext));
        // An empty bean array gives null, not an empty map.
        assertEquals(null, translator.getParameterValues("/reports/East", new ReportParameterValueBean[0], executionContext));
        try {
            // A URI with no resource makes the translator throw JSResourceNotFoundException
            // instead of returning values.
            translator.getParameterValues("/reports/Missing", beans, executionContext);
            fail("values translated for a missing report");
        } catch (JSResourceNotFoundException e) {
            // refused
        }
    }

    @Test
    public void jobsAreImportedForReportsAndOptionsOnly() {
        ReportOptionsJobsImporter importer = context.getBean("reportJobsImporter", ReportOptionsJobsImporter.class);

        // checkReportUnit accepts both a report and its options, and rejects a URI that has no
        // resource.
        assertTrue(importer.checkReportUnit("/reports/Sales"));
        assertTrue(importer.checkReportUnit("/reports/East"));
        assertFalse(importer.checkReportUnit("/reports/Missing"));
    }

    /**
     * Builds a job with only a label, a source URI and parameters set, and returns the job that
     * the scheduling service gives back.
     */
    private ReportJob schedule(String uri, String label, Map<String, Object> parameters) {
        ReportJob job = new ReportJob();
        job.setLabel(label);
        job.setSource(new ReportJobSource());
        job.getSource().setReportUnitURI(uri);
        job.setReportParameters(parameters);
        return context.getBean("reportSchedulingService", ReportSchedulingService.class).scheduleJob(executionContext, job);
    }

    @Test
    public void jobsOfReportsAndOptionsAreExportedAndImportedBack() {
        // The job values differ from the East options values (Canada against USA), so the final
        // check shows that the imported job kept its own values.
        Map<String, Object> jobValues = new LinkedHashMap<String, Object>();
        jobValues.put("country", "Canada");
        jobValues.put("cities", new ArrayList<String>(Arrays.asList("Toronto", "Ottawa")));
        schedule("/reports/Sales", "Daily sales", jobValues);
        // A job on the options URI, with null parameters.
        schedule("/reports/East", "Weekly east", null);
        // Selects the report-jobs module for the /reports folder; the importer later reuses the
        // same parameters.
        Parameters parameters = ModuleContexts.parameter("report-jobs", "/reports");
        // The exporter adds one reportUnit child to this element for each unit it exports.
        Element index = DocumentHelper.createElement("reportJobs");
        ReportOptionsJobsExporter exporter = context.getBean("reportJobsExporter", ReportOptionsJobsExporter.class);
        exporter.init(ModuleContexts.exporting(parameters, index, folder.getRoot()));
        assertTrue(exporter.toProcess());
        exporter.process();
        // Two entries, one for /reports/Sales and one for /reports/East.
        assertEquals(2, index.elements("reportUnit").size());

        // Adds an entry for a URI that has no resource; the importer's result below leaves it out.
        index.addElement("reportUnit").addText("/reports/Missing");
        // The same bean that schedule used, cast to the options-aware service so that jobs of
        // options can be listed.
        ReportOptionsSchedulingService scheduler = context.getBean("reportSchedulingService", ReportOptionsSchedulingService.class);
        ReportOptionsJobsImporter importer = context.getBean("reportJobsImporter", ReportOptionsJobsImporter.class);
        // The importer reads the index and the files that were written to the same temporary
        // folder.
        importer.init(ModuleContexts.importing(parameters, folder.getRoot()), index);
        // The result lists the URIs that jobs were imported for, in index order, and skips
        // /reports/Missing.
        assertEquals(Arrays.asList("/reports/Sales", "/reports/East"), importer.process());

        List<?> salesJobs = scheduler.getScheduledJobs(executionContext, "/reports/Sales");
        // Sales now has its original job plus the imported copy.
        assertEquals(2, salesJobs.size());
        // The test expects the imported copy at index 1, after the job scheduled earlier.
        assertEquals("Daily sales", ((ReportJob) salesJobs.get(1)).getLabel());
        // the imported job carries the parameter values it was exported with, which its run fills the report with
        assertEquals(jobValues, ((ReportJob) salesJobs.get(1)).getSource().getParametersMap());
        // East likewise has its original job plus the imported one.
        assertEquals(2, scheduler.getOptionsScheduledJobs(executionContext, "/reports/East").size());
    }
}
