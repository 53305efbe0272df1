/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service;

public interface ResourceFactory {

    Class getImplementationClass(Class itfClass);

    Class getImplementationClass(String id);

    Object newObject(Class itfClass);
}
