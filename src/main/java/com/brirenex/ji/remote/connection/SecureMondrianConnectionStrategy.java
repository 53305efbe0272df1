/*
 * Registers the OLAP connection strategy as a Spring service for ClientSecureMondrianConnection
 * descriptions.
 */
package com.brirenex.ji.remote.connection;

import com.brirenex.jasperserver.dto.resources.ClientSecureMondrianConnection;

import org.springframework.stereotype.Service;

@Service
public class SecureMondrianConnectionStrategy extends OlapConnectionStrategy<ClientSecureMondrianConnection> {
}
