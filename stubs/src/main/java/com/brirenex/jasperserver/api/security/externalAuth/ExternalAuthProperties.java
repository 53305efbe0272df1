/*
 * Stand-in for com.brirenex.jasperserver.api.security.externalAuth.ExternalAuthProperties,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.security.externalAuth;

public class ExternalAuthProperties {

    private String logoutUrl;
    private boolean alwaysRequestOrgIdOnLoginForm;

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public boolean isAlwaysRequestOrgIdOnLoginForm() {
        return alwaysRequestOrgIdOnLoginForm;
    }

    public void setAlwaysRequestOrgIdOnLoginForm(boolean alwaysRequestOrgIdOnLoginForm) {
        this.alwaysRequestOrgIdOnLoginForm = alwaysRequestOrgIdOnLoginForm;
    }
}
