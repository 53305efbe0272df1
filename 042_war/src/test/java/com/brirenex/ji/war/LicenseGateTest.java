package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.license.LicenseMultiTenancyNotSupportedException;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The licence stays in force in the running program: no licence file is found, so the licence filters and aspects
 * answer with the licence error. Starts the program as ServerStartTest does.
 */
public class LicenseGateTest {

    static WebApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        ServerStartTest.start();
        context = WebApplicationContextUtils.getRequiredWebApplicationContext(
                ((WebAppContext) ServerStartTest.server.getHandler()).getServletContext());
    }

    @AfterClass
    public static void stop() throws Exception {
        ServerStartTest.stop();
    }

    @Test
    public void licenceManagerReportsTheMissingLicenceFile() {
        LicenseManager licenseManager = context.getBean("licenseManager", LicenseManager.class);
        LicenseCheckStatus status = licenseManager.checkLicense();

        assertFalse(licenseManager.isLicenseValid());
        assertFalse(status.isLicenseAccepted());
        assertTrue(status.getMessage(), status.getMessage().startsWith("No licence: the licence file "));
        assertTrue(status.getMessage(), status.getMessage().contains(File.separator + "jasperserver.license"));
    }

    @Test
    public void restRequestIsRefusedWithTheLicenceMessage() throws Exception {
        String body = ServerStartTest.get("/rest_v2/reports", 403);

        assertEquals(LicenseManager.getInstance().checkLicense().getMessage(), body);
    }

    @Test
    public void pageRequestIsSentToTheLicenceFailedPage() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStartTest.base + "/flow.html?_flowId=searchFlow").openConnection();
        c.setInstanceFollowRedirects(false);

        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.matches(Pattern.quote(ServerStartTest.base) + "/licensefailed\\.html(;jsessionid=.*)?"));
    }

    @Test
    public void secondOrganizationIsRefusedWithoutTheMultitenancyFeature() {
        TenantService tenantService = context.getBean("mtTenantService", TenantService.class);
        tenantService.putTenant(null, tenant("licence_first"));

        try {
            tenantService.putTenant(null, tenant("licence_second"));
            fail("a second organization was created without the multitenancy feature");
        } catch (LicenseMultiTenancyNotSupportedException expected) {
            assertNull(tenantService.getTenant(null, "licence_second"));
        }
    }

    private static TenantImpl tenant(String id) {
        TenantImpl tenant = new TenantImpl();
        tenant.setId(id);
        tenant.setAlias(id);
        return tenant;
    }
}
