/*
 * Checks that every licence check refuses when the web application that ServerStartTest starts in
 * Jetty finds no licence file. Beans come from the Spring web application context held by the
 * servlet context of the server's WebAppContext handler. HTTP requests go through
 * ServerStartTest.base and get. Each test covers one gate: the licence manager's status, REST,
 * page and XMLA requests, services with a licence check, the multitenancy limit, feature queries,
 * diagnostics, the Hibernate seat listener, the report run counter, the report library's licence
 * provider, activation and the property store.
 */
package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperreports.license.LicenseException;
import com.brirenex.jasperreports.license.LicenseProvider;
import com.brirenex.jasperreports.license.LicenseProviderFactory;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.logging.audit.domain.client.AuditEventImpl;
import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.service.Diagnostic;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.ji.ja.security.service.MTXmlaServletImpl;
import com.brirenex.ji.license.LicenseActivationFacade;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.license.LicenseMultiTenancyNotSupportedException;
import com.brirenex.ji.license.LicenseReportCounter;
import com.brirenex.ji.license.ProInstanceProductTypeResolver;
import com.brirenex.ji.license.UserCountSaveListener;
import com.brirenex.ji.logging.audit.service.AuditService;
import com.jp.protection.pub.pro.integration.LicensingFacadeResult;

import dev.entities.Customer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletRegistration;

import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.hibernate.event.EventListeners;
import org.hibernate.impl.SessionFactoryImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The licence stays in force in the running program: no licence file is found, so the licence filters and aspects
 * answer with the licence error. Starts the program as ServerStartTest does.
 */
public class LicenseGateTest {

    /**
     * Set once in start and shared by all tests. It is the root web application context, so every
     * bean name used here must be defined there.
     */
    static WebApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        ServerStartTest.start();
        // getRequiredWebApplicationContext throws IllegalStateException when the servlet context
        // holds no root context, so a failed start shows up here rather than inside a test.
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
        // The message names the licence file's path. The test matches only its start and the
        // separator plus file name, so it holds whatever directory is searched.
        LicenseCheckStatus status = licenseManager.checkLicense();

        assertFalse(licenseManager.isLicenseValid());
        assertFalse(status.isLicenseAccepted());
        assertTrue(status.getMessage(), status.getMessage().startsWith("No licence: the licence file "));
        assertTrue(status.getMessage(), status.getMessage().contains(File.separator + "jasperserver.license"));
    }

    @Test
    public void restRequestIsRefusedWithTheLicenceMessage() throws Exception {
        // The REST call is expected to end with status 403, and its body must equal the licence
        // message exactly.
        String body = ServerStartTest.get("/rest_v2/reports", 403);

        assertEquals(LicenseManager.getInstance().checkLicense().getMessage(), body);
    }

    @Test
    public void pageRequestIsSentToTheLicenceFailedPage() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStartTest.base + "/flow.html?_flowId=searchFlow").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read. The pattern
        // allows a jsessionid path parameter after the licence failed page.
        c.setInstanceFollowRedirects(false);

        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.matches(Pattern.quote(ServerStartTest.base) + "/licensefailed\\.html(;jsessionid=.*)?"));
    }

    @Test
    public void xmlaRequestIsSentToTheLicenceFailedPage() throws Exception {
        // The XMLA servlet is first confirmed as MTXmlaServletImpl mapped to /xmla, so the request
        // below goes to a mapped servlet path.
        ServletRegistration xmla = context.getServletContext().getServletRegistration("xmla");
        assertEquals(MTXmlaServletImpl.class.getName(), xmla.getClassName());
        assertTrue(xmla.getMappings().contains("/xmla"));
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStartTest.base + "/xmla").openConnection();
        c.setInstanceFollowRedirects(false);
        // Writing through getOutputStream makes HttpURLConnection send a POST. Its body is only a
        // bare Envelope element.
        c.setDoOutput(true);
        c.getOutputStream().write("<Envelope/>".getBytes(StandardCharsets.UTF_8));

        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.matches(Pattern.quote(ServerStartTest.base) + "/licensefailed\\.html(;jsessionid=.*)?"));
    }

    @Test
    public void servicesGivenTheLicenceManagerByAnnotationRefuseWithIt() {
        try {
            // The OLAP connection request must fail with a JSException whose message is exactly
            // the licence manager's current message.
            context.getBean("olapConnectionService", OlapConnectionService.class)
                    .getOlapConnection(new ExecutionContextImpl(), "/analysis/connections/Foodmart");
            fail("an OLAP connection was made without a licence");
        } catch (JSException expected) {
            assertEquals(LicenseManager.getInstance().checkLicense().getMessage(), expected.getMessage());
        }
        AuditService auditService = context.getBean("auditService", AuditService.class);
        // The count is read before saving, with false as its argument. Without a licence the saved
        // runReport event must leave that count unchanged.
        int events = auditService.getAuditEventCount(false);
        AuditEventImpl event = new AuditEventImpl();
        event.setEventType("runReport");

        auditService.saveEvent(event);

        assertEquals(events, auditService.getAuditEventCount(false));
    }

    @Test
    public void secondOrganizationIsRefusedWithoutTheMultitenancyFeature() {
        TenantService tenantService = context.getBean("mtTenantService", TenantService.class);
        // The first organization is accepted and only the second is refused. The refusal must
        // leave no tenant stored under its id.
        tenantService.putTenant(null, tenant("licence_first"));

        try {
            tenantService.putTenant(null, tenant("licence_second"));
            fail("a second organization was created without the multitenancy feature");
        } catch (LicenseMultiTenancyNotSupportedException expected) {
            assertNull(tenantService.getTenant(null, "licence_second"));
        }
    }

    @Test
    public void withoutLicenceNoFeatureIsSupportedAndNoLimitApplies() {
        LicenseManager licenseManager = LicenseManager.getInstance();

        // Each feature constant is checked on its own, and its name is the assertion message, so a
        // failure names the feature.
        for (String feature : Arrays.asList(LicenseManager.ANALYSIS_FEATURES, LicenseManager.AUDIT_FEATURES,
                LicenseManager.MULTITENANCY_FEATURES, LicenseManager.DASHBOARD_FEATURES, LicenseManager.ADHOC_FEATURES)) {
            assertFalse(feature, licenseManager.isFeatureSupported(feature));
        }
        assertFalse(LicenseManager.isAdHocFeatureSupported());
        // Without a licence there is also no expiry date, no near expiry, no free or limited
        // edition and no shutdown state. The message is compared across two checks, so it must be
        // the same each time.
        assertNull(licenseManager.getLicenseExpirationDate());
        assertFalse(licenseManager.isLicenseAboutToExpire());
        assertFalse(LicenseManager.isProductEditionFreeOrLimited());
        // canEnableUsers is given a mutable ArrayList copy of the names, not the fixed-size
        // Arrays.asList view.
        assertTrue(licenseManager.canEnableUsers(new ArrayList<String>(Arrays.asList("joeuser", "demo"))));
        assertFalse(licenseManager.isShutDownState());
        assertEquals(licenseManager.checkLicense().getMessage(), licenseManager.checkLicense().getMessage());
    }

    @Test
    public void diagnosticsReportTheInvalidLicenceAndNoMarketplaceInstance() {
        // The wrapper's diagnostic data is read by attribute name through value. With no licence,
        // the available report run count is Integer.MAX_VALUE.
        Diagnostic wrapper = context.getBean("licenseDiagnosticWrapper", Diagnostic.class);

        assertEquals(Boolean.FALSE, value(wrapper, "IsLicenseValid"));
        assertEquals(Boolean.FALSE, value(wrapper, "LicenseAboutToExpire"));
        assertEquals(Integer.MAX_VALUE, value(wrapper, "ReportRunsAvailableCount"));
        assertFalse(ProInstanceProductTypeResolver.getInstance().isMpAmi());
        assertFalse(LicenseManager.isAwsMpAMI());
        // The resolver is passed to the same helper, so it is itself a Diagnostic. Its product
        // type name is expected to be empty here.
        assertEquals("", value(ProInstanceProductTypeResolver.getInstance(), "ProductTypeName"));
    }

    @Test
    public void withoutLicenceTheSeatListenerOnTheUserSessionFactoryLetsANewUserBeStored() {
        SessionFactoryImpl sessionFactory = context.getBean("sessionFactory", SessionFactoryImpl.class);
        EventListeners listeners = sessionFactory.getEventListeners();
        // The seat listener must sit at index 0 of the save, saveOrUpdate and persist listener
        // arrays, so it runs first for each of these events.
        assertTrue(listeners.getSaveEventListeners()[0] instanceof UserCountSaveListener);
        assertTrue(listeners.getSaveOrUpdateEventListeners()[0] instanceof UserCountSaveListener);
        assertTrue(listeners.getPersistEventListeners()[0] instanceof UserCountSaveListener);
        // With no licence the licensed user count is zero, yet the save below must still commit.
        assertEquals(Integer.valueOf(0), LicenseManager.getInstance().getLicenseUsersCount());
        RepoUser user = new RepoUser();
        user.setUsername("licence_seat_user");
        user.setEnabled(true);

        // The save commits in its own session. A second session then loads the user by its
        // generated id, so the row must have reached the database and not only the first session.
        Session session = sessionFactory.openSession();
        try {
            session.beginTransaction();
            session.save(user);
            session.getTransaction().commit();
        } finally {
            session.close();
        }

        session = sessionFactory.openSession();
        try {
            assertEquals("licence_seat_user", ((RepoUser) session.get(RepoUser.class, user.getId())).getUsername());
        } finally {
            session.close();
        }
    }

    @Test
    public void reportRunCounterCountsTodaysRunsWithoutALimitOutsideFreeEditions() {
        // The counts are read first because the counter may already hold earlier runs, so only an
        // increase of one is asserted.
        LicenseReportCounter counter = context.getBean("licenseReportCounter", LicenseReportCounter.class);
        int runs = counter.getNumberOfRuns();
        int today = counter.getNumberOfRunsDuringLastDay();

        counter.incrementReportRuns();

        assertEquals(runs + 1, counter.getNumberOfRuns());
        // getNumberOfRunsDuringLastDay returns a boxed number, so intValue is taken for the
        // comparison with an int.
        assertEquals(today + 1, counter.getNumberOfRunsDuringLastDay().intValue());
        // One more run reaches neither the run limit nor the warning threshold.
        assertFalse(counter.isReportRunsLimitReached());
        assertFalse(counter.isRunsAboveWarningThreshold());
    }

    @Test
    public void reportLibraryLicenceChecksAskTheProgramAndAreRefused() {
        List<LicenseProviderFactory> factories =
                DefaultJasperReportsContext.getInstance().getExtensions(LicenseProviderFactory.class);
        // Exactly one LicenseProviderFactory extension must be registered with the report library,
        // so the provider made below is the only one the library finds.
        assertEquals(1, factories.size());
        LicenseProvider provider = factories.get(0).createProvider(DefaultJasperReportsContext.getInstance());

        assertFalse(provider.checkLicense(true));
        assertNull(provider.getLicenseInfo().getExpirationDate());
        try {
            // Requiring feature ANA must throw LicenseException, and the message must contain the
            // key license.invalid.state.
            provider.requireFeature("ANA");
            fail("the report library's licence check passed without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("license.invalid.state"));
        }
    }

    @Test
    public void activationAtTheConfiguredLicenceHostIsRefused() throws Exception {
        // The system property js.license.host must name the local host over http. The facade
        // targets port 8080 there, and activation with an empty licence body and a blank Customer
        // must fail with no licence contents.
        assertEquals("http://localhost", System.getProperty("js.license.host"));
        LicenseActivationFacade facade = new LicenseActivationFacade(new URL(System.getProperty("js.license.host") + ":8080"));

        LicensingFacadeResult result = facade.activateLicense(new byte[0], new Customer(), "key", null, "localhost", new HashMap());

        assertFalse(result.isSuccess());
        assertNull(result.getLicenseContents());
    }

    @Test
    public void propertyStoreReadsBackWhatItSaved() {
        PropertiesManagementService store = context.getBean("storagePropertiesManagementService", PropertiesManagementService.class);
        // The first reload drops any unsaved changes left by earlier use. After saveProperties the
        // second setProperty changes only memory, and reloading brings back the saved value.
        store.reloadProperties();
        store.setProperty("licence.test.key", "stored value");
        store.saveProperties();
        store.setProperty("licence.test.key", "unsaved value");

        store.reloadProperties();

        assertEquals("stored value", store.getProperty("licence.test.key"));
        assertNotNull(store.entrySet());
    }

    /**
     * Looks the attribute up with a new DiagnosticAttribute holding only the name, so the map key
     * must match by name. If the key is absent, get returns null and the call throws
     * NullPointerException.
     */
    private static Object value(Diagnostic diagnostic, String name) {
        return diagnostic.getDiagnosticData().get(new DiagnosticAttribute(name)).getDiagnosticAttributeValue();
    }

    /**
     * Builds a tenant whose id and alias are both the given string. Nothing else is set before it
     * is passed to putTenant.
     */
    private static TenantImpl tenant(String id) {
        TenantImpl tenant = new TenantImpl();
        tenant.setId(id);
        tenant.setAlias(id);
        return tenant;
    }
}
