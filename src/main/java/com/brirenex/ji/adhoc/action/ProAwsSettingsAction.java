/*
 * Adds an isAwsMpProduct flag, taken from the license manager, to the request scope during this
 * web flow action's initialisation.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.war.action.AwsSettingsAction;
import com.brirenex.ji.license.LicenseManager;

import org.springframework.webflow.execution.RequestContext;

/**
 * Pro AwsSettingsAction
 */
public class ProAwsSettingsAction extends AwsSettingsAction {

    @Override
    public void init(RequestContext context) {
        // The parent's init runs first, so the flag is added on top of whatever it puts in scope.
        super.init(context);
        context.getRequestScope().put("isAwsMpProduct", LicenseManager.isAwsMpAMI());
    }
}
