/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate;

public interface PersistentObjectResolver {

    Object getPersistentObject(Object clientObject);
}
