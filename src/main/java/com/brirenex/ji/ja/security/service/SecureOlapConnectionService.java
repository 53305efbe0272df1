/*
 * Extends the OLAP connection service with one step that applies security from a secured Mondrian
 * connection definition to a live Mondrian connection and returns the resulting Mondrian Role.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

import mondrian.olap.Connection;
import mondrian.olap.Role;

public interface SecureOlapConnectionService extends OlapConnectionService {

	public Role secureConnection(ExecutionContext context, SecureMondrianConnection sMonCon, Connection conn);

}
