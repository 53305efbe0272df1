/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.impl.WebDeploymentInformation,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service.impl;

public class WebDeploymentInformation {

    private String deploymentURI;

    public String getDeploymentURI() {
        return deploymentURI;
    }

    public void setDeploymentURI(String deploymentURI) {
        this.deploymentURI = deploymentURI;
    }
}
