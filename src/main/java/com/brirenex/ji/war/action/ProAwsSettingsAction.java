/*
 * Extends the AWS settings web flow action so that, after the base init, request scope also
 * carries an isAwsMpProduct flag from LicenseManager.isAwsMpAMI().
 */
package com.brirenex.ji.war.action;

import com.brirenex.jasperserver.war.action.AwsSettingsAction;
import com.brirenex.ji.license.LicenseManager;

import org.springframework.webflow.execution.RequestContext;

public class ProAwsSettingsAction extends AwsSettingsAction {
    @Override
    public void init(RequestContext context) {
        super.init(context);
        context.getRequestScope().put("isAwsMpProduct", LicenseManager.isAwsMpAMI());
    }
}
