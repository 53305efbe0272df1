/*
 * Registers the OLAP connection strategy as a Spring service for ClientMondrianConnection
 * descriptions.
 */
package com.brirenex.ji.remote.connection;

import com.brirenex.jasperserver.dto.resources.ClientMondrianConnection;

import org.springframework.stereotype.Service;

@Service
public class MondrianConnectionStrategy extends OlapConnectionStrategy<ClientMondrianConnection> {
}
