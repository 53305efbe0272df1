/*
 * Renders the dashboard URL in a Chrome page through the jasperreports Chrome service, sized to
 * the requested width and height. The page script polls once a second until the body's class
 * contains "rendered", and only then is the screenshot captured and returned as bytes. Progress
 * moves from 10 at start to 100 on success. dispose does nothing, so the injected Chrome instance
 * is left as it is.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration;
import com.brirenex.jasperserver.api.security.SystemLoggedInUserStorage;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.ji.dashboard.DashboardModelResource;

import net.sf.jasperreports.chrome.Chrome;
import net.sf.jasperreports.chrome.PageOptions;

public class ChromeDashboardRenderer extends BaseDashboardRenderer {
    /**
     * Supplied by the caller; only its service is used, to evaluate the page.
     */
    private Chrome chrome;

    public ChromeDashboardRenderer(
            DashboardExportExecution data,
            DashboardModelResource dashboardResource,
            String baseUrl,
            int maxWaitTime,
            User runAs,
            UserAndRoleConfiguration configurationBean,
            SystemLoggedInUserStorage systemLoggedInUserStorage,
            Chrome chrome) {
        super(data, dashboardResource, baseUrl, maxWaitTime, runAs, configurationBean, systemLoggedInUserStorage);
        this.chrome = chrome;
    }

    @Override
    protected byte[] renderDashboard(String url) {
        this.progress = 10;
        PageOptions pageOptions = new PageOptions();
        pageOptions.setIsolate(true);
        // Converts seconds to milliseconds; for example, a maxWaitTime of 30 gives 30000.
        pageOptions.setTimeout(1000L * maxWaitTime);
        pageOptions.setScreenWidth(params.getWidth());
        pageOptions.setScreenHeight(params.getHeight());
        // The callback's return value, the screenshot, becomes the evaluation result and is cast
        // to a byte array.
        byte[] data = (byte[]) chrome.getService().evaluateInPage(url, pageOptions, page -> {
            // wait until the page marks its body as rendered
            page.evaluatePromise(
                    "new Promise((resolve, reject) => {" +
                            "    let done = function() {" +
                            "        let rendered = document.body.className.indexOf('rendered') >= 0;" +
                            "        if (rendered) {resolve();}" +
                            "        return rendered;" +
                            "    };" +
                            "    setInterval(done, 1000);" +
                            "})"
            );
            // Reached only after the promise above resolves, so the capture shows the fully
            // rendered body.
            return page.captureScreenshot(
                    params.getWidth(),
                    params.getHeight(),
                    1.0d);
        });
        // Set only when evaluation returns normally; if it throws, progress stays at 10.
        this.progress = 100;
        return data;

    }

    /**
     * Nothing to release here.
     */
    @Override
    public void dispose() {

    }
}
