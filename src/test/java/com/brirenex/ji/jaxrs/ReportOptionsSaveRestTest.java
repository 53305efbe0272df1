/*
 * Saves one report, /reports/Sales, with a mandatory country control once for the class. The tests
 * then create, update and refuse option sets through REST and through the session's run-report
 * options service. Each test uses its own labels (Germany, Austria, Belgium, Twice, Chile) because
 * the report and the saved options stay in the repository across tests, and a repeated label is
 * refused. storedCountry reads back what was kept through the options service, not through REST.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;
import com.brirenex.ji.remote.services.RunReportOptionsService;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Options of a report created and updated over /reports/{reportUnitURI}/options: 030's remote report options
 * service checks the request against the report's input controls and keeps the options in the repository.
 */
public class ReportOptionsSaveRestTest {

    @BeforeClass
    public static void aReportWithAMandatoryControl() {
        InputControlImpl country = new InputControlImpl();
        country.setName("country");
        country.setLabel("Country");
        country.setMandatory(true);
        ReportUnitImpl report = new ReportUnitImpl();
        report.setParentFolder("/reports");
        report.setName("Sales");
        report.setLabel("Sales");
        report.addInputControl(country);
        // The report is saved straight into the repository with a null execution context. It must
        // exist before any request, since options for an unknown report are answered with 404.
        InProcessRest.program().getBean("concreteRepository", RepositoryService.class).saveResource(null, report);
    }

    @Test
    public void optionsAreCreatedThenUpdated() throws Exception {
        // The label comes as a query parameter and the control values come as the JSON body, each
        // control mapped to an array of values.
        Answer created = InProcessRest.call("POST", "reports/reports/Sales/options?label=Germany", "{\"country\":[\"Germany\"]}");
        assertEquals(created.body, 200, created.status);
        JsonNode summary = created.json();
        assertEquals("Germany", summary.get("id").asText());
        // The new options are placed next to the report, in /reports, and named after the label.
        assertEquals("/reports/Germany", summary.get("uri").asText());
        assertEquals("Germany", storedCountry("/reports/Germany"));

        // An update replaces the values. Two values are kept as a collection that String.valueOf
        // prints as [France, Spain], while the single value earlier read back as plain Germany.
        assertEquals(200, InProcessRest.call("PUT", "reports/reports/Sales/options/Germany", "{\"country\":[\"France\",\"Spain\"]}").status);
        assertEquals("[France, Spain]", storedCountry("/reports/Germany"));
    }

    @Test
    public void createdOptionsAreAnsweredInXml() throws Exception {
        for (String country : new String[] {"Austria", "Belgium"}) {
            Answer created = InProcessRest.call("POST", "reports/reports/Sales/options?label=" + country,
                    "{\"country\":[\"" + country + "\"]}", "Accept", "application/xml");
            assertEquals(created.body, 200, created.status);
            // The XML answer must hold id, label and uri as adjacent elements, in that order.
            assertTrue(created.body, created.body.contains("<id>" + country + "</id><label>" + country + "</label><uri>/reports/" + country + "</uri>"));
            assertEquals(country, storedCountry("/reports/" + country));
        }
    }

    @Test
    public void requestsTheOptionsRulesRefuseAreErrors() throws Exception {
        // The first save under Twice succeeds. The same label again without overwrite is 400 with
        // the confirm errorCode. With overwrite=true the values are replaced, Italy by Peru.
        assertEquals(200, InProcessRest.call("POST", "reports/reports/Sales/options?label=Twice", "{\"country\":[\"Italy\"]}").status);
        Answer twice = InProcessRest.call("POST", "reports/reports/Sales/options?label=Twice", "{\"country\":[\"Italy\"]}");
        assertEquals(twice.body, 400, twice.status);
        assertEquals("report.options.dialog.confirm.message", twice.json().get("errorCode").asText());
        assertEquals(200, InProcessRest.call("POST", "reports/reports/Sales/options?label=Twice&overwrite=true", "{\"country\":[\"Peru\"]}").status);
        assertEquals("Peru", storedCountry("/reports/Twice"));

        // With no label, both the errorCode and the message text are fixed.
        Answer noLabel = InProcessRest.call("POST", "reports/reports/Sales/options", "{\"country\":[\"Italy\"]}");
        assertEquals(noLabel.body, 400, noLabel.status);
        assertEquals("report.options.error.not.empty.label", noLabel.json().get("errorCode").asText());
        assertEquals("Enter a label.", noLabel.json().get("message").asText());
        // new String(new char[101]) holds 101 NUL characters, which replace turns into a label of
        // 101 x characters. The body {} is empty, yet the label error is the one answered.
        Answer tooLong = InProcessRest.call("POST", "reports/reports/Sales/options?label=" + new String(new char[101]).replace('\0', 'x'), "{}");
        assertEquals("report.options.error.too.long.label", tooLong.json().get("errorCode").asText());
        // With an acceptable label and no country value, the request is refused on its input
        // values.
        Answer noCountry = InProcessRest.call("POST", "reports/reports/Sales/options?label=Nowhere", "{}");
        assertEquals(noCountry.body, 400, noCountry.status);
        assertEquals("illegal.parameter.value.error", noCountry.json().get("errorCode").asText());
        // An unknown report and unknown options are both 404, even with an empty body.
        assertEquals(404, InProcessRest.call("POST", "reports/reports/NoSuchReport/options?label=Any", "{}").status);
        assertEquals(404, InProcessRest.call("PUT", "reports/reports/Sales/options/NoSuchOptions", "{}").status);
    }

    @Test
    public void theSessionsRunReportOptionsServiceKeepsOptionsNextToTheReport() throws Exception {
        // The service is called outside a web request, so the session attributes of
        // DashboardExportRestTest are bound to the thread first and reset in the finally block.
        RequestContextHolder.setRequestAttributes(new DashboardExportRestTest.SessionAttributes());
        try {
            RunReportOptionsService service = InProcessRest.program().getBean("runReportOptionsService", RunReportOptionsService.class);
            // Here the values are String arrays per control, and the report URI is given in full.
            assertEquals("/reports/Chile", service.createReportOptions("/reports/Sales", "Chile",
                    Collections.singletonMap("country", new String[] {"Chile"}), false).getUri());
            assertEquals("Chile", storedCountry("/reports/Chile"));
            // Only the Chile entry is counted, since options saved by other tests for the same
            // report may be listed too.
            assertEquals(1, service.getReportOptionsNamesForReport("/reports/Sales").stream().filter(o -> o.getId().equals("Chile")).count());
            try {
                // A report URI with no folder part is refused with IllegalParameterValueException.
                service.deleteReportOptions("Sales", "Chile");
                fail("a report URI without a folder has no options");
            } catch (IllegalParameterValueException expected) {
            }
            service.deleteReportOptions("/reports/Sales", "Chile");
            // After the delete, the repository holds nothing at the options URI.
            assertNull(InProcessRest.program().getBean("concreteRepository", RepositoryService.class).getResource(null, "/reports/Chile"));
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /**
     * Loads the options at optionsUri and returns their country value as text. An absent value
     * comes back as the string null.
     */
    private static String storedCountry(String optionsUri) {
        Object value = InProcessRest.program().getBean("reportOptionsService", ReportOptionsService.class)
                .loadReportOptions(new ExecutionContextImpl(), optionsUri).getInputValues().get("country");
        return String.valueOf(value);
    }
}
