/*
 * Servlet filter that checks the license on each request through LicenseManager. When the license
 * is accepted, it stores any about-to-expire warning in the session and passes the request on.
 * When it is not, it records the failure reason in the session, then redirects to the configured
 * failure page, or lets the request through for that page and resources once a reason is stored,
 * so the page can render. The static licenseMessageLogged flag, shared by all instances, limits
 * the status message to one log line until the next failure.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.war.JSSessionLocaleResolver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class JILicenseFilter implements Filter, InitializingBean {
    private static Log log = LogFactory.getLog(JILicenseFilter.class);
    private String licenseFailedUrl;
    private static boolean licenseMessageLogged = false;

    public JILicenseFilter() {
    }

    public void afterPropertiesSet() throws Exception {
    }

    public void init(FilterConfig ignored) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        LicenseManager licenseManager = LicenseManager.getInstance();

        // The locale resolved from the request is stored as LicenseBean's default before the check
        // runs.
        LicenseBean.setDefaultLocale(new JSSessionLocaleResolver().resolveLocale(req));
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();

        if (!licenseCheckStatus.isLicenseAccepted()) {
            processLicenseFailed(req, (HttpServletResponse) response, licenseCheckStatus, chain);
            // Set after processLicenseFailed has already redirected or passed the request on; it
            // records whether the license has limited activations and is inactive.
            req.getSession().setAttribute("canRetryLicenseCheck",
                    licenseManager.licenseHasLimitedActivationsAndInactive());
            return;
        }

        if (licenseManager.isLicenseAboutToExpire()) {
            req.getSession().setAttribute("licenseWarning", licenseManager.getLicenseAboutToExpireMessage());
        }

        // Logs the accepted status once; processLicenseFailed clears the flag, so the first
        // accepted request after a failure logs again.
        if (!licenseMessageLogged) {
            log.warn(licenseCheckStatus.getMessage());
            licenseMessageLogged = true;
        }
        chain.doFilter(request, response);
    }

    protected void processLicenseFailed(HttpServletRequest request, HttpServletResponse response,
                                        LicenseCheckStatus licenseCheckStatus, FilterChain chain) throws IOException, ServletException {
        String uri = request.getRequestURI();
        log.debug("req.getRequestURI()=" + request.getRequestURI());
        // Worked case: the first blocked request to a page finds no reason in the session and is
        // redirected. The redirected request for "/licensefailed.html" then finds the reason and
        // matches the failure URL, so it passes, as do its scripts and images, which isResourceURI
        // treats as resources. Without this branch the failure page would redirect to itself.
        if (request.getSession().getAttribute("licenseFailedReason") != null && (isResourceURI(uri) || uri.contains(getLicenseFailedUrl()))) {
            log.debug("resetting license message");
            request.getSession().setAttribute("licenseFailedReason", licenseCheckStatus.getMessage());
            request.getSession().setAttribute("contactMessage", licenseCheckStatus.getContactMessage());
            log.debug("going through the filters");
            chain.doFilter(request, response);
            return;
        }

        request.getSession().setAttribute("licenseFailedReason", licenseCheckStatus.getMessage());
        request.getSession().setAttribute("contactMessage", licenseCheckStatus.getContactMessage());
        licenseMessageLogged = false;

        log.warn(licenseCheckStatus.getMessage());

        redirect(request, response);
    }

    protected void redirect(ServletRequest request, ServletResponse response) throws IOException {
        String redirectUrl = getRedirectUrl(request);
        HttpServletResponse thisResponse = (HttpServletResponse) response;
        if (log.isDebugEnabled()) {
            log.debug("Redirecting to: " + redirectUrl);
        }

        thisResponse.sendRedirect(thisResponse.encodeRedirectURL(redirectUrl));
    }

    /**
     * Builds an absolute URL from scheme, server name, port and context path, followed by the
     * failure URL; the port is always written, even when it is the scheme's default.
     */
    protected String getRedirectUrl(ServletRequest request) {
        HttpServletRequest req = (HttpServletRequest) request;
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();

        String contextPath = req.getContextPath();
        return scheme + "://" + serverName + ":" + serverPort + contextPath + getLicenseFailedUrl();
    }

    public String getLicenseFailedUrl() {
        return this.licenseFailedUrl;
    }

    public void setLicenseFailedUrl(String licenseFailedUrl) {
        this.licenseFailedUrl = licenseFailedUrl;
    }

    /**
     * Anything not ending in ".html", ".htm" or "jsp" counts as a resource: "/app.js" is a
     * resource, "/home.html" is not. The "jsp" test has no dot, so any path ending in those three
     * letters is treated as a page.
     */
    public static final boolean isResourceURI(String uri) {
        boolean newPage = uri.endsWith(".html") || uri.endsWith(".htm") || uri.endsWith("jsp");
        return !newPage;
    }
}
