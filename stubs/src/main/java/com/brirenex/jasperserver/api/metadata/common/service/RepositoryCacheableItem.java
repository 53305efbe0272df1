/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service;

public interface RepositoryCacheableItem {
}
