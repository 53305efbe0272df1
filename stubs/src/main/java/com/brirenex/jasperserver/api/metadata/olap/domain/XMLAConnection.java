/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.domain.XMLAConnection,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.domain;

public interface XMLAConnection extends OlapClientConnection {
}
