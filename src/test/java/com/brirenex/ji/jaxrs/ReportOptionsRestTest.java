/*
 * Saves one set of report options directly through the options service, then lists, reads and
 * deletes them over REST in JSON and XML. The request path repeats "reports": the first segment is
 * the resource root and the rest is the report URI /reports/Regions.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

/**
 * /reports/{reportUnitURI}/options through 030's remote report options service, over the options kept in the
 * repository. Skipped while the program's context has no remoteReportOptionsService.
 */
public class ReportOptionsRestTest {

    @Test
    public void optionsOfAReportAreListedAndDeleted() throws Exception {
        // Assume makes JUnit skip the test, not fail it, when the bean is absent.
        Assume.assumeTrue(InProcessRest.program().containsBean("remoteReportOptionsService"));
        InProcessRest.program().getBean("reportOptionsService", ReportOptionsService.class).saveOptions(new ExecutionContextImpl(),
                "/reports/Regions", "West only", Collections.<String, Object>singletonMap("region", "West"), false);

        Answer listed = InProcessRest.call("GET", "reports/reports/Regions/options");
        assertEquals(200, listed.status);
        JsonNode summary = listed.json().get("summaryList").get(0);
        assertEquals("West only", summary.get("label").asText());
        // The stored options sit in the report's folder, with the space of the label turned into
        // an underscore: "West only" becomes /reports/West_only.
        assertEquals("/reports/West_only", summary.get("uri").asText());
        Answer xml = InProcessRest.call("GET", "reports/reports/Regions/options", null, "Accept", "application/xml");
        assertTrue(xml.body, xml.body.contains("<label>West only</label>"));

        assertEquals(200, InProcessRest.call("DELETE", "reports/reports/Regions/options/West_only").status);
        Answer none = InProcessRest.call("GET", "reports/reports/Regions/options");
        // Once no options are left, both JSON and XML are answered with 204 rather than an empty
        // list.
        assertEquals(none.body, 204, none.status);
        Answer noneXml = InProcessRest.call("GET", "reports/reports/Regions/options", null, "Accept", "application/xml");
        assertEquals(noneXml.body, 204, noneXml.status);
        // Deleting the same id a second time is 404.
        assertEquals(404, InProcessRest.call("DELETE", "reports/reports/Regions/options/West_only").status);
    }
}
