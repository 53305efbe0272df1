package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.ji.jaxrs.InProcessRest.Answer;
import com.brirenex.ji.license.LicenseBean;
import com.brirenex.ji.license.LicenseMultiTenancyNotSupportedException;

import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * /organizations served by the program's Jersey application over its Spring context: the resource, 030's tenant
 * service and converter, and the host's organizations with the licence aspect around them.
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
    public void withoutTheMultitenancyFeatureASecondOrganizationIsRefusedWithTheLicenceError() throws Exception {
        // The licence check lets the first organization under the root be made (no other test of this context
        // makes one), and no second one.
        assertEquals(201, InProcessRest.call("POST", "organizations?createDefaultUsers=false", "{\"alias\":\"licensed\"}").status);
        assertRefusedByTheLicence("POST", "organizations?createDefaultUsers=false", "{\"alias\":\"unlicensed\"}");
        assertEquals(404, InProcessRest.call("GET", "organizations/unlicensed").status);
        // Nor can the one organization be removed.
        assertRefusedByTheLicence("DELETE", "organizations/licensed", null);
        assertEquals(200, InProcessRest.call("GET", "organizations/licensed").status);

        // Listing is not gated: the one organization, in pages.
        Answer page = InProcessRest.call("GET", "organizations?q=licen&offset=0&limit=1");
        assertEquals(200, page.status);
        assertEquals("1", page.header("Total-Count"));
        assertEquals("licensed", page.json().get("list").get(0).get("id").asText());
        Answer pastEnd = InProcessRest.call("GET", "organizations?q=licen&offset=5");
        assertEquals(204, pastEnd.status);
        assertEquals("1", pastEnd.header("Total-Count"));
        assertEquals("0", pastEnd.header("Result-Count"));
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
        // The root's alias is taken.
        assertEquals(400, InProcessRest.call("POST", "organizations?createDefaultUsers=false", "{\"alias\":\"organizations\"}").status);
        assertEquals(404, InProcessRest.call("POST", "organizations", "{\"alias\":\"orphan\",\"parentId\":\"nowhere\"}").status);
        assertEquals(404, InProcessRest.call("DELETE", "organizations/nowhere").status);
    }

    @Test
    public void organizationsAnswerInXmlAsInJsonAndTakeXmlBodies() throws Exception {
        Answer xml = InProcessRest.call("GET", "organizations/organizations", null, "Accept", "application/xml");
        assertEquals(xml.body, 200, xml.status);
        assertTrue(xml.body, xml.body.contains("<id>organizations</id>"));
        assertEquals("organizations", InProcessRest.call("GET", "organizations/organizations").json().get("id").asText());

        Answer badAlias = InProcessRest.call("POST", "organizations", "<organization><alias>bad alias</alias></organization>",
                "Content-Type", "application/xml", "Accept", "application/xml");
        assertEquals(badAlias.body, 400, badAlias.status);
        assertTrue(badAlias.body, badAlias.body.contains("<errorCode>illegal.parameter.value.error</errorCode>"));
    }

    /**
     * The REST application maps no licence error: it goes on to the container.
     */
    private static void assertRefusedByTheLicence(String method, String path, String body) throws Exception {
        try {
            InProcessRest.call(method, path, body);
            fail(method + " " + path + " was not refused");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LicenseMultiTenancyNotSupportedException);
            String notLicensed = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy");
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith(notLicensed));
        }
    }
}
