package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.war.mail.MailService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Servlet filter that applies license rules before the rest of the chain. When the license is not
 * accepted, the request passes through unchanged.
 */
public class LicenseCheckFilter implements Filter {

    // used not to send in logs Exceeded users message every time
    private boolean userLimitWarningSent = false;
    /**
     * This is a separate flag, so entering shutdown state sends one more notice even after the
     * normal-state notice went out.
     */
    private boolean shutdownUserLimitWarningSent = false;

    private static Log LOG = LogFactory.getLog(LicenseCheckFilter.class);

    private UserAuthorityService userService;
    private MailService mailService;

    private List<String> availableFlows = new ArrayList<String>();

    private LicenseReportCounter reportCounter;

    LicenseBean licenseBean = LicenseBean.getInstance();

    public LicenseCheckFilter(){}


    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }


    public void setLicenseReportCounter(LicenseReportCounter param) {
        this.reportCounter = param;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        LicenseManager licenseManager = LicenseManager.getInstance();

        // isLicenseAccepted() returns a Boolean that is unboxed here. The status must therefore
        // carry a non-null value, or this line throws NullPointerException.
        boolean isLicenseAccepted = licenseManager.checkLicense().isLicenseAccepted();
        if (isLicenseAccepted) {
            // first - check SHUTDOWN mode
            boolean isShutDownState = licenseManager.isShutDownState();
            // if system is in SHUTDOWN state - then only limited set of flows can be accessed, that is flows that representated by getAvailableFlows
            // if not - redirect to Home flow
            if (isShutDownState && request.getParameter("_flowId") != null && !getAvailableFlows().contains(request.getParameter("_flowId"))) {
                ((HttpServletResponse) response).sendRedirect("flow.html?_flowId=homeFlow");
                // The chain is skipped after the redirect. Requests with no _flowId are never
                // restricted by the shutdown check.
                return;
            }

            //check whether the number of users is over the license limit
            //only a warning is issued here, nothing is blocked
            int usersOverLimit = licenseManager.checkNumberOfUsersOverLimit();
            if (usersOverLimit > 0) {
                // JasperServer may run with a non-standard context path
                // so we need it to be able to construct sensible links for JS
                // retrieving context path
                String requestURL = ((HttpServletRequest) request).getRequestURL().toString();
                String requestURI = ((HttpServletRequest) request).getRequestURI();
                String contextPath = ((HttpServletRequest) request).getContextPath();
                String uriToSent = requestURL.substring(0, requestURL.indexOf(requestURI));
                if ((contextPath != null) && (contextPath.length() > 0)) {
                    uriToSent += contextPath;
                }

                // This runs on every request while users are over the limit. The flags inside
                // limit output to once per state for this filter instance.
                notifyUsersOverLimit(usersOverLimit, uriToSent, isShutDownState);
            }

            //on free or limited editions check whether the report executions limit is reached
            //if it is true - redirect user to search flow
            if (LicenseManager.isProductEditionFreeOrLimited()) {
                checkIfReportExecutionsAvailable((HttpServletRequest) request, (HttpServletResponse) response);
                // A redirect commits the response. Returning here keeps the rest of the chain from
                // writing to a committed response.
                if (response.isCommitted()) {
                    return;
                }
            }
        }
        // Reached both when the license is not accepted and when every check above lets the
        // request through.
        chain.doFilter(request, response);
    }

    //Only viewer, ad hoc and designer entry flows are checked.
    //Skipped are:
    //1) resources already open in a designer session of the current user (no report runs counting)
    //2) requests made from a dashboard frame
    public void checkIfReportExecutionsAvailable(HttpServletRequest pRequest, HttpServletResponse response)
            throws IOException, ServletException {

        //retrieve a flow path
        String path = pRequest.getParameter("_flowId");
        // Falls back to the servlet path for non-flow requests such as "/reportGenerator.html".
        if (path == null) {
            path = pRequest.getServletPath();
        }

        // The flow-name checks run first, so the report counter and the designer-session lookup
        // are consulted only for counted entry flows. The session lookup reads the current
        // authentication's name, so an authenticated security context must be present whenever it
        // is reached.
        if ((isDashboardViewerFlow(path, pRequest) || isAdhocFlowRequest(path, pRequest) || isDesignerFlowPath(path))
                && reportCounter.isReportRunsLimitReached() && !isResourceInDesignerSession(path, pRequest) && !isViewAsDashboardFrame(pRequest)) {
            // The flag is stored before the redirect so it is already in the session when the
            // redirected request arrives.
            pRequest.getSession().setAttribute("showReportRunsWarning", true);
            response.sendRedirect("flow.html?_flowId=searchFlow&lastMode=true");
        }
    }

    private boolean isViewAsDashboardFrame(HttpServletRequest pRequest) {
        String frame = pRequest.getParameter("viewAsDashboardFrame");
        // Boolean.valueOf is true only for "true", ignoring case. Any other value is false.
        return frame != null && Boolean.valueOf(frame);
    }

    private boolean isDashboardViewerFlow(String pPath, HttpServletRequest pRequest) {
        // Any value of dashboardViewer, even an empty one, exempts these flows.
        return Arrays.asList("viewReportFlow", "dashboardRuntimeFlow").contains(pPath) && pRequest.getParameter("dashboardViewer") == null;
    }

    private boolean isAdhocFlowRequest(String path, HttpServletRequest pRequest) {
        return "adhocFlow".equals(path) && !isAdhocEventId(pRequest) && !isExistingReportInit(pRequest);
    }

    private boolean isAdhocEventId(HttpServletRequest pRequest) {
        // A missing _eventId yields null, which matches none of these entries, so the request is
        // counted.
        return Arrays.asList("fields", "preFilters", "display", "saveAsTopic", "save", "done", "cancelRedirect").contains(pRequest.getParameter("_eventId"));
    }

    private boolean isExistingReportInit(HttpServletRequest pRequest) {
        String clientKey = pRequest.getParameter(CLIENT_KEY);
        String eventId = pRequest.getParameter("_eventId");
        // initForExistingReport is exempt only when no clientKey is present.
        return "initForExistingReport".equals(eventId) && clientKey == null;
    }

    private boolean isDesignerFlowPath(String pPath) {
        return Arrays.asList("dashboardDesignerFlow", "/reportGenerator.html").contains(pPath);
    }

    private boolean isResourceInDesignerSession(String path, HttpServletRequest pRequest) {
        String clientKey = pRequest.getParameter(CLIENT_KEY);
        String userIdentifier = SecurityContextHolder.getContext().getAuthentication().getName();
        String resourceUri = null;
        // Without clientKey, the resource URI comes from the "resource" parameter, and only for
        // these two flows. With clientKey, it comes from the session: the dashboard attribute is
        // checked before the ad hoc one, and the first non-null wins.
        if (clientKey == null && Arrays.asList("dashboardDesignerFlow", "adhocFlow").contains(path)) {
            resourceUri = pRequest.getParameter("resource");
        } else if (clientKey != null) {
            for (String designerReportType : Arrays.asList(DASHBOARD_REPORT, ADHOC_REPORT)) {
                Resource resource = (Resource) LicenseUtils.getSessionAttribute(designerReportType, pRequest);
                if (resource != null) {
                    resourceUri = resource.getURIString();
                    break;
                }
            }
        }
        // A null URI counts as not being in a designer session, so the request stays subject to
        // the limit.
        return (resourceUri != null && reportCounter.isResourceInDesignerSessions(resourceUri, userIdentifier));
    }

    private void notifyUsersOverLimit(int pUsersOverLimit, String path, boolean isShutdownState) {
        // send emails and write a warning in logs once per state (normal and shutdown)
        // path already contains the context path to make links compliant with JRS
        if (!isShutdownState) {
            // The flag is set before sending, so if sending throws, no later request retries the
            // mail or the log warning.
            if (!userLimitWarningSent) {
                userLimitWarningSent = true;

                // true selects the "first" email body. The shutdown branch sends the "last" one.
                sendUsersExceededEmail(true, pUsersOverLimit, path);
                LOG.warn(licenseBean.getResourceString("LIC_022_license.users_exceeded.log.message", new Object[]{pUsersOverLimit}));
            }
        } else {
            if (!shutdownUserLimitWarningSent) {
                shutdownUserLimitWarningSent = true;

                sendUsersExceededEmail(false, pUsersOverLimit, path);
                LOG.warn(licenseBean.getResourceString("LIC_022_license.users_exceeded.log.message", new Object[]{pUsersOverLimit}));
            }
        }
    }

    //collect info about Administrators and Superusers recipients
    //users list is limited to 100
    private Map<String, String> getRecipients() {
        List<User> administrators = userService.getUsersWithRole(null, "ROLE_ADMINISTRATOR", "", 0, 100);
        List<User> superusers = userService.getUsersWithRole(null, "ROLE_SUPERUSER", "", 0, 100);
        // avoid doubling users that have both Superuser and Administrator role
        for (User user : superusers) {
            // Duplicates are found with User.equals. The merged list holds up to 200 users.
            if (!administrators.contains(user)) administrators.add(user);
        }

        Map<String, String> userEmails = new HashMap<String, String>();
        for (User user : administrators) {
            String emailAddress = user.getEmailAddress();
            if ((emailAddress != null) && (emailAddress.length() > 0)) {
                // Entries are keyed by full name, so recipients who share a full name collapse to
                // one entry and only the last address is mailed.
                userEmails.put(user.getFullName(), user.getEmailAddress());
            }
        }

        return userEmails;
    }

    // send emails with two different email bodies - first time, and last time
    // start and last times differentiated by passed flag
    private void sendUsersExceededEmail(boolean firstTime, Integer usersOverLimit, String signURI) {
        Map<String, String> users = getRecipients();
        String topic = licenseBean.getResourceString("LIC_022_license.users.exceeded.email.subject");
        String message;
        if (firstTime) {
            message = "LIC_022_license.users.exceeded.first.email.body";
        } else {
            message = "LIC_022_license.users.exceeded.last.email.body";
        }
        for (String user : users.keySet()) {

            // Arguments in order: recipient full name, base URL, number of users over the limit.
            String body = licenseBean.getResourceString(message, new Object[]{user, signURI, usersOverLimit});
            mailService.sendEmailNotification(topic, body, users.get(user));
        }
    }


    private List getAvailableFlows() {
        // The list is filled on first use. The size check keeps later calls from adding the names
        // again.
        if (availableFlows.size() == 0) {
            availableFlows.add("homeFlow");
            availableFlows.add("userListFlow");
            availableFlows.add("tenantFlow");
            availableFlows.add("treeFlow");
        }
        return availableFlows;
    }

    /**
     * CLIENT_KEY is a request parameter name. DASHBOARD_REPORT and ADHOC_REPORT are session
     * attribute names read through LicenseUtils.
     */
    public static final String CLIENT_KEY = "clientKey";
    public static final String DASHBOARD_REPORT = "dashboardReport";
    public static final String ADHOC_REPORT = "adhocReport";

}
