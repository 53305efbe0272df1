package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;

import com.brirenex.ji.jaxrs.InProcessRest.Answer;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * /organizations served by the program's Jersey application over its Spring context: the resource, 030's tenant
 * service and converter, and the host's organizations.
 */
public class OrganizationsRestTest {

    @Before
    public void signIn() {
        InProcessRest.signInRootAdmin();
    }

    @After
    public void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void organizationsAreCreatedListedInPagesUpdatedAndDeleted() throws Exception {
        assertEquals(201, InProcessRest.call("POST", "organizations?createDefaultUsers=false", "{\"alias\":\"sales_north\"}").status);
        assertEquals(201, InProcessRest.call("POST", "organizations?createDefaultUsers=false", "{\"alias\":\"sales_south\"}").status);
        assertEquals(201, InProcessRest.call("POST", "organizations?createDefaultUsers=false",
                "{\"alias\":\"sales_south_west\",\"parentId\":\"sales_south\"}").status);

        // Searched under the root at any depth, sorted by id, second page of one.
        Answer page = InProcessRest.call("GET", "organizations?q=sales&sortBy=id&offset=1&limit=1");
        assertEquals(200, page.status);
        assertEquals("1", page.header("Start-Index"));
        assertEquals("1", page.header("Result-Count"));
        assertEquals("3", page.header("Total-Count"));
        assertEquals("sales_south", page.json().get("list").get(0).get("id").asText());
        // Only the children of the given root, one level down.
        Answer children = InProcessRest.call("GET", "organizations?rootTenantId=sales_south&maxDepth=1");
        assertEquals("1", children.header("Total-Count"));
        assertEquals("sales_south", children.json().get("list").get(0).get("parentId").asText());

        Answer updated = InProcessRest.call("PUT", "organizations/sales_north", "{\"tenantName\":\"Sales North\",\"parentId\":\"organizations\"}");
        assertEquals(200, updated.status);
        JsonNode stored = InProcessRest.call("GET", "organizations/sales_north").json();
        assertEquals("Sales North", stored.get("tenantName").asText());
        assertEquals("sales_north", stored.get("alias").asText());

        assertEquals(204, InProcessRest.call("DELETE", "organizations/sales_north").status);
        Answer gone = InProcessRest.call("GET", "organizations/sales_north");
        assertEquals(404, gone.status);
        assertEquals("resource.not.found", gone.json().get("errorCode").asText());
    }

    @Test
    public void requestsTheServiceRefusesAreErrorsWithTheirCodes() throws Exception {
        // The caller's own root organization can be neither deleted nor changed.
        Answer deleteRoot = InProcessRest.call("DELETE", "organizations/organizations");
        assertEquals(400, deleteRoot.status);
        assertEquals("illegal.parameter.value.error", deleteRoot.json().get("errorCode").asText());
        assertEquals(400, InProcessRest.call("PUT", "organizations/organizations", "{\"tenantName\":\"Root\"}").status);

        Answer badAlias = InProcessRest.call("POST", "organizations", "{\"alias\":\"bad alias\"}");
        assertEquals(400, badAlias.status);
        assertEquals("illegal.parameter.value.error", badAlias.json().get("errorCode").asText());
        assertEquals(201, InProcessRest.call("POST", "organizations?createDefaultUsers=false", "{\"alias\":\"twice\"}").status);
        assertEquals(400, InProcessRest.call("POST", "organizations?createDefaultUsers=false", "{\"alias\":\"twice\"}").status);
        assertEquals(404, InProcessRest.call("POST", "organizations", "{\"alias\":\"orphan\",\"parentId\":\"nowhere\"}").status);
        assertEquals(404, InProcessRest.call("DELETE", "organizations/nowhere").status);

        // An offset past the end gives an empty page that still tells the total.
        Answer pastEnd = InProcessRest.call("GET", "organizations?q=twice&offset=5");
        assertEquals(204, pastEnd.status);
        assertEquals("1", pastEnd.header("Total-Count"));
        assertEquals("0", pastEnd.header("Result-Count"));
    }
}
