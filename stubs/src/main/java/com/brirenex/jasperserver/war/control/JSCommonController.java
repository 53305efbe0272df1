/*
 * Stand-in for com.brirenex.jasperserver.war.control.JSCommonController,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.control;

import javax.servlet.http.HttpServletRequest;

import com.brirenex.jasperserver.api.security.externalAuth.ExternalAuthProperties;

public class JSCommonController extends JRBaseMultiActionController {

    private ExternalAuthProperties externalAuthProperties;

    protected void setupLoginPage(HttpServletRequest req) {
    }

    protected ExternalAuthProperties getExternalAuthPropertiesBean() {
        return externalAuthProperties;
    }

    public void setExternalAuthProperties(ExternalAuthProperties externalAuthProperties) {
        this.externalAuthProperties = externalAuthProperties;
    }
}
