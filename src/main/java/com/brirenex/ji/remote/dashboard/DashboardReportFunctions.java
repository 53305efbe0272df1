/*
 * Supplies the WEBPAGE_SCREENSHOT report-expression function. It loads a URL through the
 * JasperReports Chrome service and returns the captured image as a renderable.
 */
package com.brirenex.ji.remote.dashboard;

import net.sf.jasperreports.chrome.Chrome;
import net.sf.jasperreports.chrome.PageOptions;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.functions.AbstractFunctionSupport;
import net.sf.jasperreports.renderers.Renderable;
import net.sf.jasperreports.renderers.util.RendererUtil;

public class DashboardReportFunctions extends AbstractFunctionSupport {
    public Renderable WEBPAGE_SCREENSHOT(String url, int width, int height) {
        // Reads the JasperReportsContext that the fill passes as the JASPER_REPORTS_CONTEXT
        // parameter. Both the Chrome instance and the renderer factory below are built from it.
        JasperReportsContext jasperReportsContext = (JasperReportsContext)this.getContext().getParameterValue("JASPER_REPORTS_CONTEXT");
        Chrome chrome = Chrome.instance(jasperReportsContext);
        PageOptions options = new PageOptions();
        options.setScreenWidth(width);
        options.setScreenHeight(height);
        options.setIsolate(true);

        // Sets the page screen size to the same width and height that the capture uses.
        byte[] image = (byte[]) chrome.getService().evaluateInPage(url, options, page -> {
            return page.captureScreenshot(width, height, 1);
        });

        return RendererUtil.getInstance(jasperReportsContext).getRenderable(image);
    }

}
