/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetDetailLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

public class ClientDatasetDetailLevel extends AbstractClientDatasetLevel {
}
