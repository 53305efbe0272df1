/*
 * Exercises the diagnostic collectors resource in-process through InProcessRest. One test creates
 * a collector, stops it with a PATCH on its status, polls until it leaves SHUTTING_DOWN and
 * downloads its content as a ZIP. The other checks that names with a slash, or names that differ
 * from a taken name only in letter case, are refused with 400. The @After hook clears all
 * collectors after each test.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.ji.jaxrs.InProcessRest.Answer;

import org.junit.After;
import org.junit.Test;

/**
 * /diagnostic/collectors through 030's diagnostic remote service and the request validator.
 */
public class DiagnosticCollectorsRestTest {

    @After
    public void deleteAll() throws Exception {
        // A DELETE on the collection, with no id, removes every collector, so a name such as
        // "taken" is free again and the empty-list check in the next test holds.
        InProcessRest.call("DELETE", "diagnostic/collectors");
    }

    @Test
    public void stoppedCollectorIsDownloadedAsZip() throws Exception {
        Answer created = InProcessRest.call("POST", "diagnostic/collectors",
                "{\"name\":\"rest_trace\",\"verbosity\":\"low\",\"logFilterParameters\":{}}");
        // The answer body is the assertion message, so a failing status shows the server's error
        // text.
        assertEquals(created.body, 200, created.status);
        String id = created.json().get("id").asText();

        Answer patched = InProcessRest.call("PATCH", "diagnostic/collectors/" + id,
                "{\"items\":[{\"field\":\"status\",\"value\":\"stopped\"}]}");
        assertEquals(patched.body, 200, patched.status);
        // The collector stops in the background: wait (up to a minute) until it has left SHUTTING_DOWN.
        String status = "SHUTTING_DOWN";
        // The loop ends when the status changes or 60000 ms have passed; on timeout the status is
        // still SHUTTING_DOWN and the assertion below fails.
        for (long end = System.currentTimeMillis() + 60000; "SHUTTING_DOWN".equals(status) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            status = InProcessRest.call("GET", "diagnostic/collectors/" + id).json().get("status").asText();
        }
        assertEquals("STOPPED", status);

        Answer zip = InProcessRest.call("GET", "diagnostic/collectors/" + id + "/content", null, "Accept", "application/zip");
        assertEquals(zip.body, 200, zip.status);
        assertEquals("application/zip", zip.header("Content-Type"));
        // A ZIP archive opens with the bytes "PK", which survive the UTF-8 decoding of the body.
        assertTrue(zip.body.startsWith("PK"));
    }

    @Test
    public void collectorNamesThatAreNoFolderNamesOrTakenAreRefused() throws Exception {
        Answer bad = InProcessRest.call("POST", "diagnostic/collectors", "{\"name\":\"bad/name\",\"verbosity\":\"LOW\"}");
        assertEquals(bad.body, 400, bad.status);
        // An empty body on the listing shows that the refused POST created no collector.
        assertEquals(0, InProcessRest.call("GET", "diagnostic/collectors").body.length());

        assertEquals(200, InProcessRest.call("POST", "diagnostic/collectors",
                "{\"name\":\"taken\",\"verbosity\":\"LOW\",\"logFilterParameters\":{}}").status);
        // "Taken" differs from "taken" only in case, so its refusal shows that names are compared
        // without regard to case.
        assertEquals(400, InProcessRest.call("POST", "diagnostic/collectors",
                "{\"name\":\"Taken\",\"verbosity\":\"LOW\",\"logFilterParameters\":{}}").status);
    }
}
