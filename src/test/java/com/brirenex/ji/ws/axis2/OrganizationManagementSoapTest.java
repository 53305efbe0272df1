/*
 * Starts the shared in-process server once for the class, then drives the organization service
 * through a generated SOAP client aimed at its Axis endpoint, and reads the plain Axis service
 * listing over HTTP. Faults raised by the service reach the client as RemoteException, and
 * assertFault matches them by the text of their message. All tests act on the one server's
 * organizations, so whatever one test stores stays visible to the others.
 */
package com.brirenex.ji.ws.axis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.ji.license.LicenseBean;
import com.brirenex.ji.ws.axis2.mt.generate.WSTenant;
import com.brirenex.ji.ws.client.organization.OrganizationManagement;
import com.brirenex.ji.ws.client.organization.OrganizationManagementServiceLocator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Organizations over SOAP: 045's client calls 043's OrganizationManagementService as Axis serves it under /services,
 * over the host's organizations with the licence aspect around them.
 */
public class OrganizationManagementSoapTest {

    private static OrganizationManagement organizations;

    @BeforeClass
    public static void start() throws Exception {
        InProcessSoap.start();
        // The locator binds the client to this URL instead of to the address in its WSDL; base is
        // set only once InProcessSoap.start has returned, so the start call has to come first.
        organizations = new OrganizationManagementServiceLocator(InProcessSoap.base + "/services/OrganizationManagementService")
                .getOrganizationManagementService();
    }

    @Test
    public void servicesAreListed() throws Exception {
        // A GET on /services with no service name answers with Axis's HTML page of deployed
        // services, so both names appearing shows that server-config.wsdd was loaded.
        HttpURLConnection c = (HttpURLConnection) new URL(InProcessSoap.base + "/services").openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("DomainServices"));
            assertTrue(page, page.contains("OrganizationManagementService"));
        }
    }

    @Test
    public void withoutTheMultitenancyFeatureASecondOrganizationIsRefusedWithTheLicenceMessage() throws Exception {
        // The licence check lets the first organization under the root be made (no other test of this server makes
        // one), and no second one.
        WSTenant created = organizations.putTenant(tenant("soap_licensed", "Licensed"));
        // A tenant put with no parent id comes back placed under the root organization, whose id
        // is organizations.
        assertEquals("organizations", created.getParentId());

        // The expected text is read from the licence bundle, so the assertion follows whatever
        // that bundle says.
        assertFault(LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy"),
                tenant("soap_unlicensed", "Unlicensed"));
        // The refused tenant is not stored at all: getTenant answers null and the root's
        // sub-tenants hold only the first one.
        assertNull(organizations.getTenant("soap_unlicensed"));
        assertEquals(Arrays.asList("soap_licensed"), ids(organizations.getSubTenantList("organizations")));
    }

    @Test
    public void unsupportedSymbolsAndAMovedParentAreRefused() throws Exception {
        // A space in the id and a '<' in the name are each refused, and nothing is stored for
        // them.
        assertFault("Tenant ID contains not supported symbols", tenant("soap west", "West"));
        assertFault("Tenant Name contains not supported symbols", tenant("soap_north", "North<"));
        assertNull(organizations.getTenant("soap_north"));

        // The root organization has no parent: putting it under one is a move.
        assertFault("Parent tenant id cannot be changed when updating existing tenant.", tenant("organizations", "Root"));
        // The refused move leaves the root as it was, still named organizations.
        assertEquals("organizations", organizations.getTenant("organizations").getTenantName());
    }

    /**
     * Passes only when putTenant throws a RemoteException whose message contains the given text; a
     * normal return fails the test, and any other exception leaves the method.
     */
    private static void assertFault(String message, WSTenant tenant) {
        try {
            organizations.putTenant(tenant);
            fail("accepted " + tenant.getTenantId());
        } catch (RemoteException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    /**
     * The alias is set to the id, and the parent id is left unset, so the service picks the
     * parent.
     */
    private static WSTenant tenant(String id, String name) {
        WSTenant tenant = new WSTenant();
        tenant.setTenantId(id);
        tenant.setTenantAlias(id);
        tenant.setTenantName(name);
        return tenant;
    }

    /**
     * Keeps the order in which the service returned the tenants, so comparing the list to an
     * expected one also checks that order.
     */
    private static List<String> ids(WSTenant[] tenants) {
        List<String> ids = new ArrayList<String>();
        for (WSTenant tenant : tenants) {
            ids.add(tenant.getTenantId());
        }
        return ids;
    }
}
