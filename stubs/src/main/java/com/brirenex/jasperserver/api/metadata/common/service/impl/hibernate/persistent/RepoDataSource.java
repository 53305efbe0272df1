/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoDataSource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent;

public abstract class RepoDataSource extends RepoResource {
}
