/*
 * Serves three license notice pages; each handler logs, at info level, a localized message from
 * the LicenseBean singleton followed by the contact-support text, then returns the name of a view
 * under modules/ without reading the request or response.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.war.control.JRBaseMultiActionController;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;

public class LicenseController extends JRBaseMultiActionController {

    private static Log LOG = LogFactory.getLog(LicenseController.class);

    public LicenseController() {
    }

    /**
     * Logs the LIC_019 failure text and renders modules/licenseFailed; nothing in the body throws,
     * despite the declared ServletException.
     */
    public ModelAndView licenseFailed(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        LOG.info(LicenseBean.getInstance().getResourceString("LIC_019_license.failed") +
                LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support"));
        return new ModelAndView("modules/licenseFailed");
    }

    /**
     * Differs from licenseFeatureUnavailable only in using the analysis-specific message key and
     * view name.
     */
    public ModelAndView licenseAnalysisFeatureUnavailable(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        LOG.info(LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.analysis") +
                LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support"));
        return new ModelAndView("modules/licenseAnalysisFeatureUnavailable");
    }

    /**
     * General unlicensed-feature notice, using the same LIC_014 message family without the
     * analysis suffix.
     */
    public ModelAndView licenseFeatureUnavailable(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        LOG.info(LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed") +
                LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support"));
        return new ModelAndView("modules/licenseFeatureUnavailable");
    }

}
