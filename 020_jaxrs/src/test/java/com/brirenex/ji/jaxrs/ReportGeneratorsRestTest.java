package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * /reportGenerators served by the program's Jersey application: the engine service's default generator first, then
 * reportGeneratorFactory's, each by its id; a report is made only from an ad hoc view the repository holds.
 */
public class ReportGeneratorsRestTest {

    @Test
    public void generatorsAreListedAndFoundByTheirIds() throws Exception {
        InProcessRest.Answer list = InProcessRest.call("GET", "reportGenerators");
        assertEquals(list.body, 200, list.status);
        assertEquals(2, list.json().get("generator").size());
        assertEquals("default", list.json().get("generator").get(0).get("id").asText());
        assertEquals("custom", list.json().get("generator").get(1).get("id").asText());

        InProcessRest.Answer one = InProcessRest.call("GET", "reportGenerators/default");
        assertEquals(one.body, 200, one.status);
        assertEquals("Standard report", one.json().get("label").asText());

        InProcessRest.Answer none = InProcessRest.call("GET", "reportGenerators/none");
        assertEquals(404, none.status);
        assertEquals("generator.not.found", none.json().get("errorCode").asText());
    }

    @Test
    public void aReportIsRefusedForAnUnknownGeneratorAMissingLabelAndASourceThatIsNoView() throws Exception {
        String details = "{\"label\":\"Sales\",\"dataSourceUri\":\"/domains/SampleDomain\"}";
        assertEquals(404, InProcessRest.call("POST", "reportGenerators/none", details).status);

        InProcessRest.Answer noLabel = InProcessRest.call("POST", "reportGenerators/default", "{\"dataSourceUri\":\"/domains/SampleDomain\"}");
        assertEquals(400, noLabel.status);
        assertEquals("label", noLabel.json().get("parameters").get(0).asText());

        InProcessRest.Answer noView = InProcessRest.call("POST", "reportGenerators/default", details);
        assertEquals(400, noView.status);
        assertEquals("illegal.parameter.value.error", noView.json().get("errorCode").asText());
        assertEquals("dataSourceUri", noView.json().get("parameters").get(0).asText());
    }
}
