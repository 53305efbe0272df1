/*
 * Each test starts the full report options context and saves /reports/Sales and /reports/Costs,
 * each with a visible control country and a read-only control region. It then drives the options
 * service against them. Options are stored in the report's folder under a name made from their
 * label, so labels compete across a whole folder, not per report. The tests cover the life cycle
 * from save to delete, duplicate labels, overwriting and lookups of missing options.
 */
package com.brirenex.ji.report.options.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The options service of the program's context, storing options in the repository beside their report.
 */
public class ReportOptionsServiceTest {

    private GenericXmlApplicationContext context;
    private RepositoryService repository;
    private ReportOptionsService service;
    private final ExecutionContext executionContext = new ExecutionContextImpl();

    @Before
    public void setUp() {
        context = ReportOptionsContext.start();
        repository = context.getBean("repositoryService", RepositoryService.class);
        service = context.getBean("reportOptionsService", ReportOptionsService.class);
        // Both reports sit in /reports, so options of either one compete for the same names.
        saveReport("/reports/Sales");
        saveReport("/reports/Costs");
    }

    @After
    public void tearDown() {
        context.close();
    }

    /** A report with a visible control "country" and a read-only control "region". */
    private void saveReport(String uri) {
        ReportUnit report = (ReportUnit) repository.newResource(executionContext, ReportUnit.class);
        // Splits at the last slash: /reports/Sales gives folder /reports and name Sales.
        report.setParentFolder(uri.substring(0, uri.lastIndexOf('/')));
        report.setName(uri.substring(uri.lastIndexOf('/') + 1));
        report.setLabel(report.getName());
        report.addInputControl(control("country", false));
        report.addInputControl(control("region", true));
        repository.saveResource(executionContext, report);
    }

    private InputControl control(String name, boolean readOnly) {
        InputControl control = (InputControl) repository.newResource(executionContext, InputControl.class);
        control.setName(name);
        control.setLabel(name);
        // Both controls are visible; readOnly alone decides whether a loaded value is kept.
        control.setVisible(true);
        control.setReadOnly(readOnly);
        return control;
    }

    /**
     * Both keys are always present, and region may map to null.
     */
    private Map<String, Object> values(String country, String region) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("country", country);
        values.put("region", region);
        return values;
    }

    @Test
    public void optionsAreCreatedListedLoadedRenamedAndDeleted() {
        ReportOptions created = service.saveOptions(executionContext, "/reports/Sales", "Q1 east", values("USA", "West"), false);
        assertEquals("/reports/Q1_east", created.getURIString());
        // The report name and the label are joined, with the label's space turned into an
        // underscore: Sales_Q1_east.
        assertEquals("Sales_Q1_east", created.getOptionsName());

        ReportOptionsLookup[] list = service.getReportOptionsList(executionContext, "/reports/Sales");
        assertEquals(1, list.length);
        assertEquals("/reports/Q1_east", list[0].getURIString());
        assertEquals("/reports/Sales", list[0].getReportURI());
        assertTrue(service.hasReportOptions(executionContext, "/reports/Sales"));
        // A report without options gives null, not an empty array.
        assertNull(service.getReportOptionsList(executionContext, "/reports/Costs"));

        // The read-only control's value is not loaded back.
        ReportOptions loaded = service.loadReportOptions(executionContext, "/reports/Q1_east");
        assertEquals(Collections.singletonMap("country", "USA"), loaded.getInputValues());

        // The same object is relabelled and saved again; its URI stays /reports/Q1_east, while the
        // lookup by label follows the new label.
        loaded.setLabel("Q2 east");
        service.saveOptions(executionContext, loaded);
        // The lookup by report and the old label now finds nothing.
        assertNull(service.loadReportOptions(executionContext, "/reports/Sales", "Q1 east"));
        assertEquals("/reports/Q1_east", service.loadReportOptions(executionContext, "/reports/Sales", "Q2 east").getURIString());

        // Deleting through the repository, not the service, is enough for the service to stop
        // listing the options.
        repository.deleteResource(executionContext, "/reports/Q1_east");
        assertTrue(!service.reportOptionsExists(executionContext, "/reports/Q1_east"));
        assertNull(service.getReportOptionsList(executionContext, "/reports/Sales"));
    }

    @Test
    public void aLabelTakenInTheFolderIsRefused() {
        // Only labels matter in this test, so region is left null.
        service.saveOptions(executionContext, "/reports/Sales", "Q1", values("USA", null), false);
        ReportOptions other = service.saveOptions(executionContext, "/reports/Sales", "Q2", values("Mexico", null), false);

        // Giving the second options the first one's label and saving them must throw
        // ReportOptionsAlreadyExists with a message key.
        other.setLabel("Q1");
        try {
            service.saveOptions(executionContext, other);
            fail("duplicate label saved");
        } catch (ReportOptionsAlreadyExists e) {
            assertEquals("report.options.error.already.exists", e.getMessage());
        }
        // Options of another report in the same folder share the labels.
        try {
            // Here the clash is with options of a different report, so a different exception type
            // is expected than above.
            service.saveOptions(executionContext, "/reports/Costs", "Q1", values("Canada", null), false);
            fail("label of another report's options taken");
        } catch (ReportOptionsOtherReport e) {
            // refused
        }
    }

    @Test
    public void anExistingLabelIsReplacedOnlyWhenOverwriting() {
        service.saveOptions(executionContext, "/reports/Sales", "Q1", values("USA", null), false);

        // Without overwrite, saving an existing label returns null and leaves the stored values as
        // they were.
        assertNull(service.saveOptions(executionContext, "/reports/Sales", "Q1", values("Peru", null), false));
        assertEquals("USA", service.loadReportOptions(executionContext, "/reports/Q1").getInputValues().get("country"));

        // With overwrite the values are replaced at the same URI, so the list still has one entry.
        service.saveOptions(executionContext, "/reports/Sales", "Q1", values("Peru", null), true);
        assertEquals("Peru", service.loadReportOptions(executionContext, "/reports/Q1").getInputValues().get("country"));
        assertEquals(1, service.getReportOptionsList(executionContext, "/reports/Sales").length);
    }

    @Test
    public void missingOptionsThrowUnlessIgnored() {
        // The flag true turns a missing resource into null.
        assertNull(service.loadReportOptions(executionContext, "/reports/None", true));
        try {
            // Without the flag, a JSException with the message key is thrown.
            service.loadReportOptions(executionContext, "/reports/None");
            fail("missing options loaded");
        } catch (JSException e) {
            assertEquals("report.options.exception.not.found", e.getMessage());
        }
    }
}
