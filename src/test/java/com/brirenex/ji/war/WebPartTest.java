package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InMemoryUserAuthorityService;
import com.brirenex.jasperserver.api.security.FilterChainProxy;
import com.brirenex.jasperserver.inputcontrols.cascade.token.FilterCore;
import com.brirenex.jasperserver.multipleTenancy.MTWebAuthenticationDetails;
import com.brirenex.ji.logging.audit.context.AuditContextImpl;
import com.brirenex.ji.war.common.MTJSCommonController;
import com.brirenex.ji.war.control.DashboardController;
import com.brirenex.ji.war.control.ProOlapModelController;
import com.brirenex.ji.war.etl.ETLServlet;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;

import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * The web part as the program starts it: the login and logout pages, the dashboard and OLAP pages (behind the
 * licence filter: their controllers from the dispatcher's context), the heartbeat sent at start, the ETL redirect
 * and the charts' base path. The cloud metadata and heartbeat addresses point at a receiver of this test.
 */
public class WebPartTest {

    static HttpServer receiver;
    static final BlockingQueue<String> heartbeats = new ArrayBlockingQueue<String>(10);
    static WebApplicationContext root;
    static WebApplicationContext dispatcher;

    @BeforeClass
    public static void start() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/aws/latest/meta-data/instance-id", exchange -> answer(exchange, "i-0123456789"));
        receiver.createContext("/aws/latest/dynamic/instance-identity/document",
                exchange -> answer(exchange, "{\"accountId\":\"210987654321\",\"region\":\"eu-north-1\"}"));
        receiver.createContext("/heartbeat", exchange -> {
            heartbeats.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "");
        });
        receiver.start();
        String address = "http://localhost:" + receiver.getAddress().getPort();
        System.setProperty("aws.metadata.url", address + "/aws");
        System.setProperty("heartbeat.url", address + "/heartbeat");
        System.setProperty("heartbeat.enabled", "true");
        System.setProperty("heartbeat.permissionGranted", "true");
        ServerStartTest.start();
        WebAppContext app = (WebAppContext) ServerStartTest.server.getHandler();
        root = WebApplicationContextUtils.getRequiredWebApplicationContext(app.getServletContext());
        dispatcher = (WebApplicationContext) app.getServletContext().getAttribute(
                "org.springframework.web.servlet.FrameworkServlet.CONTEXT.dispatcher");
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        ServerStartTest.stop();
        receiver.stop(0);
        for (String name : new String[] {"aws.metadata.url", "heartbeat.url", "heartbeat.enabled", "heartbeat.permissionGranted"}) {
            System.clearProperty(name);
        }
    }

    @After
    public void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void loginPageCarriesLicenceCloudOrganizationAndReportGeneratorData() throws Exception {
        MTJSCommonController controller = dispatcher.getBean("commonController", MTJSCommonController.class);
        ServletFixtures.Request request = new ServletFixtures.Request();

        ModelAndView page = controller.login(request.request, new ServletFixtures.Response().response);

        assertEquals("modules/login/login", page.getViewName());
        assertEquals(Boolean.FALSE, request.attributes.get("isDevelopmentEnvironmentType"));
        assertEquals(Boolean.FALSE, request.attributes.get("usersExceeded"));
        assertEquals(Boolean.FALSE, request.attributes.get("banUser"));
        assertEquals(Boolean.FALSE, request.attributes.get("isAwsMpProduct"));
        assertEquals("i-0123456789", request.attributes.get("ec2InstanceId"));
        assertEquals("210987654321", request.attributes.get("awsAccountId"));
        assertEquals("[{\"id\":\"custom\",\"label\":\"Report from a custom template\",\"properties\":[]}]",
                request.session.attributes.get(MTJSCommonController.REPORT_GENERATORS_ATTR));
        // No organization under the root yet: the organization field is asked for.
        assertEquals(Boolean.FALSE, request.session.attributes.get("singleOrganization"));
    }

    @Test
    public void loginPageHidesTheOrganizationFieldOnlyWithExactlyOneOrganization() throws Exception {
        MTJSCommonController controller = dispatcher.getBean("commonController", MTJSCommonController.class);
        // Organizations are made behind the licence aspect, which allows one organization only.
        TenantService tenants = (TenantService) ((Advised) root.getBean("mtTenantService")).getTargetSource().getTarget();
        tenants.putTenant(null, tenant("login_first"));
        ServletFixtures.Request one = new ServletFixtures.Request();
        controller.login(one.request, new ServletFixtures.Response().response);
        tenants.putTenant(null, tenant("login_second"));
        ServletFixtures.Request two = new ServletFixtures.Request();
        controller.login(two.request, new ServletFixtures.Response().response);
        tenants.deleteTenant(null, "login_first");
        tenants.deleteTenant(null, "login_second");

        assertEquals(Boolean.TRUE, one.session.attributes.get("singleOrganization"));
        assertEquals(Boolean.FALSE, two.session.attributes.get("singleOrganization"));
    }

    @Test
    public void logoutEndsTheSessionAndRedirectsToTheOrganizationsLogin() throws Exception {
        MTJSCommonController controller = dispatcher.getBean("commonController", MTJSCommonController.class);
        AuditContextImpl auditContext = root.getBean("auditContext", AuditContextImpl.class);
        int before = auditContext.getAuditEvents("logout").size();
        ServletFixtures.Request request = new ServletFixtures.Request().param("showPasswordChange", "true");
        request.request.getSession();
        signIn(new MTWebAuthenticationDetails(request.request, "org 1"));

        ModelAndView answer = controller.logout(request.request, new ServletFixtures.Response().response);

        // The organization id is encoded twice.
        assertEquals("redirect:/login.html?orgId=org%2B1&showPasswordChange=true", answer.getViewName());
        assertTrue(request.session.invalidated);
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        // Audit is not in the licence: the program switched audit logging off at start, so no event is kept.
        assertEquals(before, auditContext.getAuditEvents("logout").size());
    }

    @Test
    public void logoutWithoutOrganizationStartsTheQueryWithTheFirstParameter() throws Exception {
        MTJSCommonController controller = dispatcher.getBean("commonController", MTJSCommonController.class);
        ServletFixtures.Request weakOnly = new ServletFixtures.Request().param("weakPassword", "true");
        signIn(new MTWebAuthenticationDetails(weakOnly.request, "null"));
        assertEquals("redirect:/login.html?weakPassword=true",
                controller.logout(weakOnly.request, new ServletFixtures.Response().response).getViewName());

        ServletFixtures.Request both = new ServletFixtures.Request().param("weakPassword", "true").param("showPasswordChange", "false");
        signIn(null);
        assertEquals("redirect:/login.html?showPasswordChange=false&weakPassword=true",
                controller.logout(both.request, new ServletFixtures.Response().response).getViewName());
    }

    @Test
    public void dashboardPagesAnswerTheLicencePageWithoutADashboardLicence() throws Exception {
        DashboardController controller = dispatcher.getBean("dashboardController", DashboardController.class);
        ServletFixtures.Request request = new ServletFixtures.Request().param("country", "Norway");

        ModelAndView designer = controller.designer(request.request, new ServletFixtures.Response().response);
        ModelAndView viewer = controller.viewer(request.request, new ServletFixtures.Response().response);
        ModelAndView exporter = controller.exporter(new ServletFixtures.Request().param("_dashboardExportExecutionID", "none").request,
                new ServletFixtures.Response().response);

        for (ModelAndView page : new ModelAndView[] {designer, viewer, exporter}) {
            assertEquals("modules/licenseFeatureUnavailable", page.getViewName());
            assertEquals("LIC_014_feature.not.licensed.dashboard", page.getModel().get("unavaibleFeature"));
            assertFalse(page.getModel().containsKey("dashboardparams"));
        }
        // Without a Referer the viewer's back link is the repository search.
        assertEquals("../flow.html?_flowId=searchFlow", request.session.attributes.get("backUrl"));
    }

    @Test
    public void dashboardViewerKeepsTheRefererAsBackLink() throws Exception {
        DashboardController controller = dispatcher.getBean("dashboardController", DashboardController.class);
        ServletFixtures.Request request = new ServletFixtures.Request();
        request.headers.put("Referer", "http://localhost/flow.html?_flowId=searchFlow&folderUri=/public");
        controller.viewer(request.request, new ServletFixtures.Response().response);
        request.headers.remove("Referer");
        controller.viewer(request.request, new ServletFixtures.Response().response);

        assertEquals("http://localhost/flow.html?_flowId=searchFlow&folderUri=/public", request.session.attributes.get("backUrl"));
    }

    @Test
    public void olapViewsAnswerTheAnalysisLicencePage() throws Exception {
        ProOlapModelController controller = dispatcher.getBean("olapModelController", ProOlapModelController.class);

        assertEquals("modules/licenseAnalysisFeatureUnavailable",
                controller.viewOlapModel(new ServletFixtures.Request().request, new ServletFixtures.Response().response).getViewName());
    }

    @Test
    public void heartbeatAtStartCarriesTheLicenceFeaturesAndReportRuns() throws Exception {
        String heartbeat = heartbeats.poll(30, TimeUnit.SECONDS);

        assertTrue(String.valueOf(heartbeat), heartbeat != null && heartbeat.contains("licAnalysisSupported=false"));
        assertTrue(heartbeat, heartbeat.contains("licAuditSupported=false"));
        assertTrue(heartbeat, heartbeat.contains("licMtSupported=false"));
        assertTrue(heartbeat, heartbeat.contains("curExecutions=0"));
    }

    @Test
    public void etlRedirectCarriesTheEncryptedUserName() throws Exception {
        WebAppContext app = (WebAppContext) ServerStartTest.server.getHandler();
        ServletHolder holder = app.getServletHandler().getServlet("etl");
        assertEquals(ETLServlet.class.getName(), holder.getClassName());
        UserImpl user = new UserImpl();
        user.setUsername("jasperadmin");
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null));
        ServletFixtures.Response response = new ServletFixtures.Response();

        holder.getServlet().service(new ServletFixtures.Request().request, response.response);

        String prefix = "http://localhost:8080/org.talend.administrator/login/actionLogin.do?method=submit&loginEncrypted=";
        assertTrue(response.redirect, response.redirect.startsWith(prefix));
        assertTrue(response.redirect.length() > prefix.length());
        assertFalse(response.redirect.contains("jasperadmin"));
    }

    @Test
    public void chartBasePathAndUrlAreSetAtStart() {
        DefaultJasperReportsContext jr = DefaultJasperReportsContext.getInstance();

        assertEquals("http://localhost:8080/fusion", jr.getProperty("com.brirenex.jasperreports.fusion.base.url"));
        assertEquals(new File("src/main/webapp/fusion").getAbsoluteFile(),
                new File(jr.getProperty("com.brirenex.jasperreports.fusion.base.path")).getAbsoluteFile());
    }

    @Test
    public void theHostFilterResolverResolvesADomainQuerysControlsThroughTheDomainFilterResolver() throws Exception {
        SemanticLayerFactory factory = root.getBean("semanticLayerFactory", SemanticLayerFactory.class);
        SemanticLayerDataSource domain = (SemanticLayerDataSource) root.getBean("concreteRepository", RepositoryService.class)
                .getResource(null, "/domains/SampleDomain");
        Map<String, Object> values = new HashMap<String, Object>();
        root.getBean("engineService", EngineService.class).createDataSourceService(domain).setReportParameterValues(values);
        SchemaImpl schema = (SchemaImpl) values.get("slSchema");
        QueryImpl query = (QueryImpl) factory.newQueryFromPresentationObjects(
                Arrays.asList(schema.getPresentationObjectById("order_id")), null);
        query.setQueryFilterString("customers.customer_country == country");
        String xml = factory.getXMLFromQuery(query);
        FilterCore resolver = root.getBean("filterResolver", FilterCore.class);

        assertEquals(new LinkedHashSet<String>(Collections.singletonList("country")), resolver.getParameterNames(xml, values));
        // without the control's value the query cannot run; with it, the value is the query's
        assertNull(resolver.resolveParameters(xml, values));
        values.put("country", "USA");
        assertEquals(Collections.singletonMap("country", "USA"), resolver.resolveParameters(xml, values));
        assertEquals(Collections.singleton("minQuantity"), resolver.getParameterNames("select * from orders where quantity > $P{minQuantity}", null));
    }

    @Test
    public void behindTheLicenceFiltersAnUnsignedRequestIsSentToTheLoginPageFlaggedOncePerSession() throws Exception {
        SecurityContextHolder.clearContext();
        ServletFixtures.Request first = new ServletFixtures.Request().to("GET", "/adhoc/ajax.html", null);
        first.headers.put("X-Requested-With", "XMLHttpRequest");
        ServletFixtures.Response firstAnswer = new ServletFixtures.Response();
        assertFalse(passesBehindTheLicenceFilters(first, firstAnswer));
        assertEquals("http://localhost:8080/login.html", firstAnswer.redirect);
        assertEquals("true", firstAnswer.headers.get("LoginRequested"));

        ServletFixtures.Request second = new ServletFixtures.Request().to("GET", "/adhoc/ajax.html", null);
        second.session = first.session;
        ServletFixtures.Response secondAnswer = new ServletFixtures.Response();
        assertFalse(passesBehindTheLicenceFilters(second, secondAnswer));
        assertEquals("http://localhost:8080/login.html", secondAnswer.redirect);
        assertNull(secondAnswer.headers.get("LoginRequested"));

        // the licence pages' lines: the failed page is open to all, the feature-unavailable page to users
        assertTrue(passesBehindTheLicenceFilters(new ServletFixtures.Request().to("GET", "/licensefailed.html", null), new ServletFixtures.Response()));
        assertFalse(passesBehindTheLicenceFilters(new ServletFixtures.Request().to("GET", "/licenseFeatureUnavailable.html", null), new ServletFixtures.Response()));
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("joeuser", null, AuthorityUtils.createAuthorityList("ROLE_USER")));
        ServletFixtures.Request signedIn = new ServletFixtures.Request().to("GET", "/licenseFeatureUnavailable.html", null);
        signedIn.request.getSession().setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, SecurityContextHolder.getContext());
        assertTrue(passesBehindTheLicenceFilters(signedIn, new ServletFixtures.Response()));
        assertTrue(passesBehindTheLicenceFilters(inSession(signedIn, "GET", "/adhoc/ajax.html"), new ServletFixtures.Response()));
    }

    @Test
    public void behindTheLicenceFiltersUsersOfTheRootAndOfAnOrganizationSignInFromTheLoginFormForTheirSession() throws Exception {
        TenantService tenants = (TenantService) ((Advised) root.getBean("mtTenantService")).getTargetSource().getTarget();
        tenants.putTenant(null, tenant("login_north"));
        InMemoryUserAuthorityService users = root.getBean("mtUserAuthorityService", InMemoryUserAuthorityService.class);
        users.putUser(null, user("ingrid", null, "ROLE_USER"));
        users.putUser(null, user("per", "login_north", "ROLE_ADMINISTRATOR"));
        users.putUser(null, user("tor", "login_north", "ROLE_USER"));
        try {
            // the only organization's users also from the form as served, which hides the organization field
            for (String[] form : new String[][] {{"ingrid", ""}, {"per", "login_north"}, {"tor", null}, {"per", null}}) {
                ServletFixtures.Request page = new ServletFixtures.Request().to("GET", "/flow.html", null).param("_flowId", "searchFlow");
                assertFalse(passesBehindTheLicenceFilters(page, new ServletFixtures.Response()));
                ServletFixtures.Response signedIn = new ServletFixtures.Response();
                assertFalse(passesBehindTheLicenceFilters(inSession(page, "POST", "/j_spring_security_check")
                        .param("j_username", form[0]).param("j_password", "secret").param("orgId", form[1]), signedIn));
                assertEquals(form[0], "http://localhost:8080/flow.html", signedIn.redirect);
                assertEquals(form[0].equals("ingrid") ? "" : "login_north", ((MTWebAuthenticationDetails) ((SecurityContext) page.session.attributes
                        .get(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).getAuthentication().getDetails()).getTenantId());

                assertTrue(form[0], passesBehindTheLicenceFilters(inSession(page, "GET", "/flow.html").param("_flowId", "searchFlow"),
                        new ServletFixtures.Response()));
                ServletFixtures.Request ajax = inSession(page, "GET", "/adhoc/ajax.html");
                ajax.headers.put("X-Requested-With", "XMLHttpRequest");
                assertTrue(form[0], passesBehindTheLicenceFilters(ajax, new ServletFixtures.Response()));
            }
            for (String orgId : new String[] {"login_north", null}) {
                ServletFixtures.Request wrong = new ServletFixtures.Request().to("POST", "/j_spring_security_check", null)
                        .param("j_username", "per").param("j_password", "guess").param("orgId", orgId);
                ServletFixtures.Response refused = new ServletFixtures.Response();
                assertFalse(passesBehindTheLicenceFilters(wrong, refused));
                assertEquals("/login.html?error=1", refused.redirect);
                assertTrue(wrong.session.attributes.get(WebAttributes.AUTHENTICATION_EXCEPTION) instanceof BadCredentialsException);
            }
        } finally {
            tenants.deleteTenant(null, "login_north");
        }
    }

    /** Runs a request through the filters of the "/**" chain but the licence filters: true if it reaches the page. */
    private static boolean passesBehindTheLicenceFilters(ServletFixtures.Request request, ServletFixtures.Response response) throws Exception {
        String chains = root.getBean("filterChainProxy", FilterChainProxy.class).getFilterInvocationDefinitionSource();
        Matcher line = Pattern.compile("(?m)^/\\*\\*=(.*)$").matcher(chains);
        assertTrue(chains, line.find() && line.group(1).contains("JILicenseFilter,licenseCheckFilter,"));
        boolean[] reached = {false};
        FilterChain next = (req, res) -> reached[0] = true;
        String[] names = line.group(1).replace("JILicenseFilter,licenseCheckFilter,", "").split(",");
        for (int i = names.length - 1; i >= 0; i--) {
            Filter filter = root.getBean(names[i].trim(), Filter.class);
            FilterChain rest = next;
            next = (req, res) -> filter.doFilter(req, res, rest);
        }
        next.doFilter(request.request, response.response);
        return reached[0];
    }

    private static void signIn(Object details) {
        UserImpl user = new UserImpl();
        user.setUsername("jasperadmin");
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null);
        authentication.setDetails(details);
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    private static ServletFixtures.Request inSession(ServletFixtures.Request previous, String method, String path) {
        ServletFixtures.Request request = new ServletFixtures.Request().to(method, path, null);
        request.session = previous.session;
        return request;
    }

    private static UserImpl user(String name, String tenantId, String role) {
        UserImpl user = new UserImpl();
        user.setUsername(name);
        user.setTenantId(tenantId);
        user.setPassword("secret");
        user.setEnabled(true);
        RoleImpl userRole = new RoleImpl();
        userRole.setRoleName(role);
        userRole.setTenantId(tenantId);
        user.addRole(userRole);
        return user;
    }

    private static TenantImpl tenant(String id) {
        TenantImpl tenant = new TenantImpl();
        tenant.setId(id);
        tenant.setAlias(id);
        return tenant;
    }
}
