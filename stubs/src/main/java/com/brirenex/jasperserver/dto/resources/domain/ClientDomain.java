/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.ClientDomain,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import com.brirenex.jasperserver.dto.resources.BaseSemanticLayerDataSource;

/**
 * Client form of a domain: a semantic layer data source whose schema is a {@link Schema}.
 */
public class ClientDomain extends BaseSemanticLayerDataSource<ClientDomain, Schema> {
}
