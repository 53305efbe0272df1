/*
 * Registers the OLAP connection strategy as a Spring service for ClientXmlaConnection
 * descriptions.
 */
package com.brirenex.ji.remote.connection;

import com.brirenex.jasperserver.dto.resources.ClientXmlaConnection;

import org.springframework.stereotype.Service;

@Service
public class XmlaConnectionStrategy extends OlapConnectionStrategy<ClientXmlaConnection> {
}
