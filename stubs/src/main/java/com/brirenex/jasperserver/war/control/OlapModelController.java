/*
 * Stand-in for com.brirenex.jasperserver.war.control.OlapModelController,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.control;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class OlapModelController extends JRBaseMultiActionController {

    /**
     * The OLAP view page, or the licence page when the analysis feature may not be used.
     */
    public ModelAndView viewOlapModel(HttpServletRequest req, HttpServletResponse res) {
        if (!isAnalysisFeatureSupported()) {
            return new ModelAndView("modules/licenseAnalysisFeatureUnavailable");
        }
        return new ModelAndView("modules/olap/viewOlapModel");
    }

    /**
     * Whether the analysis feature may be used; the base answers no, a licensed subclass decides.
     */
    protected Boolean isAnalysisFeatureSupported() {
        return Boolean.FALSE;
    }
}
