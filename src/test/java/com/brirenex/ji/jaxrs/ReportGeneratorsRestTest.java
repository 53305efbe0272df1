/*
 * Exercises the report generator endpoints through InProcessRest, which answers each call with a
 * status, the raw body and a JSON view of that body. The tests stand alone. The first lists
 * generators and looks them up by id. The second covers the three ways a POST is refused. The
 * third generates a report from a view saved just before the call. Only the third test signs in,
 * and it clears the security context in a finally block so that later tests in the same JVM do not
 * run with that authentication.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.EasyXMLizer;

import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * /reportGenerators served by the program's Jersey application: the engine service's default generator first, then
 * reportGeneratorFactory's, each by its id; a report is made only from an ad hoc view the repository holds.
 */
public class ReportGeneratorsRestTest {

    @Test
    public void generatorsAreListedAndFoundByTheirIds() throws Exception {
        // A GET on the bare path lists the generators. The order is asserted: index 0 must be
        // default and index 1 custom, so a change in how the generators are collected fails here
        // on the ids.
        InProcessRest.Answer list = InProcessRest.call("GET", "reportGenerators");
        // The body is passed as the assertion message, so a wrong status prints the server's
        // answer along with it.
        assertEquals(list.body, 200, list.status);
        assertEquals(2, list.json().get("generator").size());
        assertEquals("default", list.json().get("generator").get(0).get("id").asText());
        assertEquals("custom", list.json().get("generator").get(1).get("id").asText());

        InProcessRest.Answer one = InProcessRest.call("GET", "reportGenerators/default");
        assertEquals(one.body, 200, one.status);
        assertEquals("Standard report", one.json().get("label").asText());

        // An unknown id is answered with 404 and a JSON body that carries an errorCode, not with
        // an empty answer.
        InProcessRest.Answer none = InProcessRest.call("GET", "reportGenerators/none");
        assertEquals(404, none.status);
        assertEquals("generator.not.found", none.json().get("errorCode").asText());
    }

    @Test
    public void aReportIsRefusedForAnUnknownGeneratorAMissingLabelAndASourceThatIsNoView() throws Exception {
        // details names a domain, not an ad hoc view. It is reused for the unknown-generator case
        // and for the no-view case.
        String details = "{\"label\":\"Sales\",\"dataSourceUri\":\"/domains/SampleDomain\"}";
        // The unknown generator gives 404 even though details is otherwise complete.
        assertEquals(404, InProcessRest.call("POST", "reportGenerators/none", details).status);

        // A missing label gives 400, and the missing field is named as the first entry of
        // parameters.
        InProcessRest.Answer noLabel = InProcessRest.call("POST", "reportGenerators/default", "{\"dataSourceUri\":\"/domains/SampleDomain\"}");
        assertEquals(400, noLabel.status);
        assertEquals("label", noLabel.json().get("parameters").get(0).asText());

        // With a label present, the request fails on dataSourceUri because /domains/SampleDomain
        // is not an ad hoc view.
        InProcessRest.Answer noView = InProcessRest.call("POST", "reportGenerators/default", details);
        assertEquals(400, noView.status);
        assertEquals("illegal.parameter.value.error", noView.json().get("errorCode").asText());
        assertEquals("dataSourceUri", noView.json().get("parameters").get(0).asText());
    }

    @Test
    public void aReportGeneratedFromAViewIsAnsweredWithItsClientDescription() throws Exception {
        // The view's state is written to a resource and the view is saved through the engine
        // service, so the POST below finds it at /public/adhoc/GeneratorView. Without these steps
        // the request would meet the same no-view refusal as the previous test.
        AdhocDataView view = AdhocDataViewServiceTest.newView(InProcessRest.program(), "GeneratorView");
        InProcessRest.program().getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        InProcessRest.program().getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), view);
        // The security context set here is cleared in the finally block.
        InProcessRest.signInRootAdmin();
        try {
            InProcessRest.Answer report = InProcessRest.call("POST", "reportGenerators/default",
                    "{\"label\":\"Countries\",\"dataSourceUri\":\"/public/adhoc/GeneratorView\"}");
            assertEquals(report.body, 200, report.status);
            assertEquals("Countries", report.json().get("label").asText());
            // Only the folder of the new report's URI is fixed; the name within it is left to the
            // server.
            assertTrue(report.body, report.json().get("uri").asText().startsWith("/public/adhoc/"));

            // Asked again, the report generated before is answered, here asked and answered in XML.
            InProcessRest.Answer xml = InProcessRest.call("POST", "reportGenerators/default", "<reportDetails><label>Countries</label>"
                    + "<dataSourceUri>/public/adhoc/GeneratorView</dataSourceUri></reportDetails>",
                    "Content-Type", "application/xml", "Accept", "application/xml");
            // The XML answer is checked by substring, so element order and whitespace elsewhere in
            // the body do not matter.
            assertTrue(xml.body, xml.body.contains("<reportUnit>") && xml.body.contains("<label>Countries</label>"));
        } finally {
            SecurityContextHolder.clearContext();
        }
    }
}
