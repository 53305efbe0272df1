/*
 * Serves the dashboard designer, viewer and exporter pages as Spring multi-action handlers, and
 * picks the views once, when the license manager is injected. When the dashboard feature is not
 * licensed, every handler resolves to the same license-unavailable view. The viewer sends request
 * parameters, or a stored export job's parameters, to its page as JSON. The exporter renders a
 * stored job's style and markup and falls back to the viewer when no job is found. Every viewer
 * call also records in the session where the user came from.
 */
package com.brirenex.ji.war.control;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.remote.dashboard.DashboardExecutionParametersHolder;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class DashboardController extends MultiActionController {


    private static String BACK_URL_PARAM = "backUrl";
    private static String DEFAULT_BACK_URL = "../flow.html?_flowId=searchFlow";
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Set only by setLicenseManager, and the handlers return these instances or copies of them, so
     * the license manager must be injected before the first request.
     */
    private ModelAndView designerView;
    private ModelAndView viewerView;
    private ModelAndView exportView;

    @Resource
    private DashboardExecutionParametersHolder dashboardExecutionParametersHolder;

    @Resource
    public void setLicenseManager(LicenseManager licenseManager){
        if(licenseManager.isDashboardFeatureSupported()){
            designerView = new ModelAndView("modules/dashboard_v2/designer");
            viewerView = new ModelAndView("modules/dashboard_v2/viewer");
            exportView = new ModelAndView("modules/dashboard_v2/exporter");
        }else{
            // One instance is shared by all three fields, and viewer relies on that to recognise
            // the unlicensed case.
            ModelAndView view = new ModelAndView("modules/licenseFeatureUnavailable")
                    .addObject("unavaibleFeature", "LIC_014_feature.not.licensed.dashboard");
            exportView = view;
            viewerView = view;
            designerView = view;
        }
    }

    public ModelAndView designer(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return designerView;
    }

    public ModelAndView viewer(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView res = viewerView;
        HttpSession session = request.getSession();
        preserveReferer(request, session);
        Map parameters = request.getParameterMap();
        
        // The identity check is false only in the unlicensed case, where all three fields hold one
        // instance, so no parameters are serialized into the license-unavailable page. A request
        // with no parameters also keeps the shared view.
        if (parameters != null && !parameters.isEmpty() && designerView != viewerView) {
            if(request.getParameterMap().containsKey("_dashboardExportExecutionID")) {
                DashboardExportExecution execution =
                        dashboardExecutionParametersHolder.getExportJob(
                                ( (String[])parameters.get("_dashboardExportExecutionID") )[0]);

                // A missing job, or a job without parameters, yields an empty map, so the page
                // receives {} instead of the request's own parameters such as the execution ID.
                parameters = execution == null || execution.getParameters() == null
                    ? Collections.emptyMap() : execution.getParameters().getRawParameters();
            }
            
            // A new instance is built from the shared view's name and model, so the per-request
            // attribute is not added to the field that every request reuses.
            res = new ModelAndView(viewerView.getViewName(), viewerView.getModel())
                    .addObject("dashboardparams", mapper.writeValueAsString(parameters));
        }

        return res;
    }


    public ModelAndView exporter(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Map parameters = request.getParameterMap();
        DashboardExportExecution execution =
                    dashboardExecutionParametersHolder.getExportJob(
                            ( (String[])parameters.get("_dashboardExportExecutionID") )[0]);

        if(execution == null) {
            // With no stored job the request is handled as a viewer request, including the referer
            // bookkeeping.
            return viewer(request, response);
        }

        response.setHeader("Content-Type", "text/html; charset=utf-8" );
        return new ModelAndView(exportView.getViewName(), exportView.getModel())
                    .addObject("dashboardstyle", execution.getJrStyle())
                    .addObject("dashboardmarkup", execution.getMarkup());
    }

    /**
     * Keeps a back URL in the session: a non-empty Referer header always overwrites it, otherwise
     * an existing value is kept and only a missing or empty one is set to the default search-flow
     * URL.
     */
    private void preserveReferer(HttpServletRequest request, HttpSession session){
        //preserve referer
        String referer = request.getHeader("Referer");
        if(referer != null && !referer.isEmpty()) {
            session.setAttribute(BACK_URL_PARAM, referer);
        }else{
            String backUrl = (String) session.getAttribute(BACK_URL_PARAM);
            if(backUrl == null || backUrl.isEmpty()) session.setAttribute(BACK_URL_PARAM, DEFAULT_BACK_URL);
        }
    }
}
