/*
 * Stand-in for com.brirenex.jasperserver.api.common.service.ImplementationObjectFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.service;

public interface ImplementationObjectFactory {

    Class getInterface(Class implementationClass);
}
