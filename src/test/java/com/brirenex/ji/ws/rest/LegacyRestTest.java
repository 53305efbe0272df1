/*
 * Sends raw HTTP requests to the REST servlet of the shared server and compares the status and the
 * body, joined into one string, with expected text. The user test depends on the order of its
 * calls: create, a refused update, an accepted update, then a read. The job summary test saves a
 * report and options on it before asking for summaries.
 */
package com.brirenex.ji.ws.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;
import com.brirenex.ji.ws.axis2.InProcessSoap;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The legacy REST resources (043 Organization, MTUser, ProJobSummary) as the /rest servlet serves them, behind the
 * licence filter, over the host's organizations, users, repository and scheduler.
 */
public class LegacyRestTest {

    @BeforeClass
    public static void start() throws Exception {
        InProcessSoap.start();
    }

    @Test
    public void anOrganizationIsReadAsXmlAndAMissingOneIsNotFound() throws Exception {
        // The result is the status, a space, then the body, so the first twelve characters being
        // '200 <tenant>' means the body starts with the tenant element, with no XML declaration
        // before it.
        assertEquals("200 <tenant>", request("GET", "/rest/organization/organizations", null).substring(0, 12));
        assertTrue(request("GET", "/rest/organization/organizations", null).contains("<id>organizations</id>"));
        // A missing organization answers 404; only the status is compared.
        assertEquals("404", request("GET", "/rest/organization/nowhere", null).substring(0, 3));
    }

    @Test
    public void aUserIsUpdatedOnlyUnderItsOwnTenantQualifiedName() throws Exception {
        String clerk = "<user><username>restclerk</username><tenantId>organizations</tenantId>"
                + "<fullName>Rest Clerk</fullName><enabled>true</enabled></user>";
        // Creating the user by PUT to the collection answers 201 with an empty body, which is why
        // only a trailing space follows the status.
        assertEquals("201 ", request("PUT", "/rest/user/", clerk));
        // A user is keyed as name|tenant. A key whose tenant differs from the one in the body, as
        // with elsewhere, is refused with 400.
        assertEquals("400", request("POST", "/rest/user/restclerk|elsewhere", clerk).substring(0, 3));
        // The accepted update answers 200 with no body. The replace turns Rest Clerk into Chief
        // Clerk, which the next read finds.
        assertEquals("200 ", request("POST", "/rest/user/restclerk|organizations", clerk.replace("Rest", "Chief")));
        assertTrue(request("GET", "/rest/user/restclerk|organizations", null).contains("<fullName>Chief Clerk</fullName>"));
    }

    @Test
    public void jobsAreSummarizedForReportOptionsButNotForAFolder() throws Exception {
        ReportUnitImpl report = new ReportUnitImpl();
        report.setParentFolder("/reports");
        report.setName("RestOrders");
        report.setLabel("RestOrders");
        InProcessSoap.program.getBean("concreteRepository", RepositoryService.class).saveResource(null, report);
        InProcessSoap.program.getBean("reportOptionsService", ReportOptionsService.class)
                .saveOptions(null, "/reports/RestOrders", "RestWeekly", Collections.emptyMap(), false);

        // Options with no jobs give 200 and an empty list element, while a folder path gives 404.
        assertEquals("200 <jobSummaryList></jobSummaryList>", request("GET", "/rest/jobsummary/reports/RestWeekly", null));
        assertEquals("404", request("GET", "/rest/jobsummary/reports", null).substring(0, 3));
    }

    /** The status and the body of the answer. */
    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(InProcessSoap.base + path).openConnection();
        c.setRequestMethod(method);
        // Output is turned on only when there is a body, and the body is written before
        // getResponseCode, because reading the response completes the request.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For statuses of 400 and above the body is in the error stream, which is null when the
        // server sent none; in that case the result is just the status and a space.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
