/*
 * Renders a dashboard to image bytes by building a page URL from the export parameters and passing
 * it to the subclass's renderDashboard. When markup is supplied, call uses the exporter page with
 * no credentials. Otherwise it uses the viewer page with credentials: the username is qualified
 * with the tenant, and an externally defined user is swapped for a temporary random-password user
 * that the finally block removes. The bytes and dashboard label go into the shared screenshot
 * object, and dispose runs after every attempt, failed or not.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration;
import com.brirenex.jasperserver.api.security.SystemLoggedInUserStorage;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.ji.dashboard.DashboardModelResource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseDashboardRenderer implements DashboardRenderer<DashboardScreenshot> {

    private static final Log log = LogFactory.getLog(BaseDashboardRenderer.class);

    protected DashboardExportExecution params;
    protected DashboardModelResource dashboardResource;
    protected String baseUrl;
    /**
     * One result object per renderer, filled in by call and returned from it.
     */
    protected DashboardScreenshot wrapper = new DashboardScreenshot();
    /**
     * Reported by getProgress; the constructor sets it to 5 and subclasses advance it while
     * rendering.
     */
    protected int progress = 0;
    /**
     * ChromeDashboardRenderer treats this as seconds and multiplies it by 1000 for its page
     * timeout.
     */
    protected int maxWaitTime;
    protected User owner;
    protected UserAndRoleConfiguration configuration;
    protected SystemLoggedInUserStorage systemLoggedInUserStorage;

    public BaseDashboardRenderer(
            DashboardExportExecution data,
            DashboardModelResource dashboardResource,
            String baseUrl,
            int maxWaitTime,
            User runAs,
            UserAndRoleConfiguration configurationBean,
            SystemLoggedInUserStorage systemLoggedInUserStorage
    ) {
        this.params = data;
        this.dashboardResource = dashboardResource;
        this.baseUrl = baseUrl;
        this.owner = runAs;
        this.configuration = configurationBean;
        this.systemLoggedInUserStorage = systemLoggedInUserStorage;
        this.maxWaitTime = maxWaitTime;
        // Replaces the field's initial 0, so a newly built renderer already reports 5.
        this.progress = 5;
    }

    @Override
    public DashboardScreenshot call() throws Exception {
        // Makes the finally block remove a temporary user only when one was actually registered.
        boolean systemLoggedInUserStorageIsUsed = false;
        // Read before the try so the finally block removes the same username and password used for
        // registration.
        String username = this.owner.getUsername();
        String password = this.owner.getPassword();
        try {
            String url;
            // Non-empty markup selects the exporter page, so no tenant or temporary-user handling
            // happens on this branch.
            if (params.getMarkup() != null && !params.getMarkup().isEmpty()) {
                url = dashboardPageUrlRender();
            } else {
                if (this.owner.getTenantId() != null && !this.owner.getTenantId().isEmpty()) {
                    // For example, user "joe" in tenant "t1" becomes "joe", the configured
                    // separator, then "t1".
                    username = username + this.configuration.getUserNameSeparator() + this.owner.getTenantId();
                }
                if (owner.isExternallyDefined()) {
                    // The random password returned here replaces the owner's password in the URL
                    // and is later needed to remove the user.
                    User user = systemLoggedInUserStorage.storeUserWithRandomPassword(username);
                    systemLoggedInUserStorageIsUsed = true;
                    password = user.getPassword();
                }
                url = dashboardPageUrlRun(username, password);
            }
            byte[] data = renderDashboard(url);
            wrapper.setImageData(data);
            // With no resource, the label is left as whatever the screenshot object already holds.
            if (dashboardResource != null) {
                wrapper.setDashboardLabel(dashboardResource.getLabel());
            }
        } catch (Exception e) {
            log.error("Error rendering dashboard", e);
            // Rethrown after logging so the caller sees the failure; the finally block still
            // cleans up.
            throw e;
        } finally {
            if (systemLoggedInUserStorageIsUsed) {
                systemLoggedInUserStorage.removeUser(username, password);
            }
            // Runs on both success and failure, after any temporary user is removed.
            dispose();
        }
        return wrapper;
    }

    protected abstract byte[] renderDashboard(String url);

    @Override
    public int getProgress() {
        return progress;
    }

    /**
     * Produces baseUrl/dashboard/viewer.html?_dashboardExportExecutionID=id, then optional
     * reference size, locale and time zone, then credentials, the frame flag and "#" plus the
     * encoded dashboard URI.
     */
    private String dashboardPageUrlRun(String userName, String password) throws UnsupportedEncodingException {
        StringBuilder res = new StringBuilder(baseUrl);

        res.append("/dashboard/viewer.html")
                .append("?")
                .append("_dashboardExportExecutionID").append("=").append(params.getId());

        // Both sizes must be positive; for example, height 600 with width 0 adds neither
        // parameter.
        if (params.getReferenceHeight() > 0
                && params.getReferenceWidth() > 0) {
            res
                    .append("&")
                    .append("dashboardReferenceHeight")
                    .append("=").append(params.getReferenceHeight())
                    .append("&")
                    .append("dashboardReferenceWidth")
                    .append("=").append(params.getReferenceWidth());
        }

        // Locale and time zone are appended as given, without URL encoding, unlike the credentials
        // and URI below.
        if (params.getOutputLocale() != null && !params.getOutputLocale().isEmpty()) {
            res.append('&')
                    .append("userLocale").append('=').append(params.getOutputLocale());
        }
        if (params.getOutputTimeZone() != null && !params.getOutputTimeZone().isEmpty()) {
            res.append('&')
                    .append("userTimezone").append('=').append(params.getOutputTimeZone());
        }

        // Credentials and URI are UTF-8 URL-encoded; the URI is placed after "#" as the URL
        // fragment.
        res.append("&j_password=").append(URLEncoder.encode(password, "UTF-8"))
                .append("&j_username=").append(URLEncoder.encode(userName, "UTF-8"))
                .append("&viewAsDashboardFrame=true")
                .append("#")
                .append(URLEncoder.encode(params.getUri(), "UTF-8"));

        return res.toString();
    }

    /**
     * Exporter URL carries only the execution id and the frame flag.
     */
    private String dashboardPageUrlRender() {

        return new StringBuilder(baseUrl)
                .append("/dashboard/exporter.html")
                .append("?")
                .append("_dashboardExportExecutionID").append("=").append(params.getId())
                .append("&viewAsDashboardFrame=true")
                .toString();
    }
}
