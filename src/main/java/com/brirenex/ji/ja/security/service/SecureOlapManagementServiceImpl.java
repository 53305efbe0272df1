/*
 * Configures the OLAP management service to use SecureMondrianConnection as its Mondrian
 * connection class and to map repository URIs through an optional RepositoryPathTransformer.
 * actIfRelatedToMondrianConnection only delegates to the superclass.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.olap.service.impl.OlapManagementServiceImpl;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

/**
 * An OlapManagementServiceImpl that uses SecureMondrianConnection as its Mondrian connection class
 * and transforms URIs with an optional path transformer.
 */
public class SecureOlapManagementServiceImpl extends OlapManagementServiceImpl {

	private RepositoryPathTransformer pathTransformer;

	@Override
	protected void actIfRelatedToMondrianConnection(Resource resource, MondrianConnectionAction act) {
		super.actIfRelatedToMondrianConnection(resource, act);
	}
	
	protected Class getMondrianConnectionClass() {
		return SecureMondrianConnection.class;
	}

	/**
	 * With no transformer set, URIs are returned unchanged; otherwise each is converted with
	 * toInternalPath.
	 */
	protected String transformUri(String uri) {
		if (getPathTransformer() != null) {
			return getPathTransformer().toInternalPath(uri);
		} else {
			return uri;
		}
	}

	public RepositoryPathTransformer getPathTransformer() {
		return pathTransformer;
	}

	public void setPathTransformer(RepositoryPathTransformer pT) {
		pathTransformer = pT;
	}

}
