/*
 * Makes the XMLA servlet use SecureXmlaHandlerImpl, which is created on first request and cached
 * in the inherited xmlaHandler field.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.war.xmla.XmlaServletImpl;

import mondrian.xmla.XmlaHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML/A servlet customization (Simple)
 * 
 */
public class SecureXmlaServletImpl extends XmlaServletImpl {
	private static final Log log = LogFactory.getLog(SecureXmlaServletImpl.class);

	/** {@inheritDoc} */
	@Override
	protected XmlaHandler getXmlaHandler() {
		// Subclasses may override this again to cache their own handler type instead.
		if (xmlaHandler == null) {
			log.debug("getXmlaHandler");
			xmlaHandler = new SecureXmlaHandlerImpl(makeDataSources(getServletConfig(), true), this.catalogLocator, getRepository(), getConnectionService(), getOlapManagementService());
		}
		return xmlaHandler;
	}
}
