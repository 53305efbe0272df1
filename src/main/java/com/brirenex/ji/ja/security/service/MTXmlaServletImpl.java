/*
 * Routes each XMLA POST by tenant. The whole request body is read once, and tenant-tagged requests
 * from non-superusers are rejected. For a tenant user, an XSLT inserts the tenant id into the
 * request before it goes to the parent servlet. The original body is served instead when there is
 * no tenant or the rewritten request names an unconfigured datasource. The captured response goes
 * to the client, and for non-superusers a DISCOVER_DATASOURCES response is first filtered through
 * a second XSLT that carries the tenant id.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.ja.security.service.wrappers.XMLAHttpServletRequestWrapper;
import com.brirenex.ji.ja.security.service.wrappers.XMLAHttpServletResponseWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mondrian.xmla.DataSourcesConfig;
import mondrian.xmla.XmlaException;
import mondrian.xmla.XmlaHandler;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * XMLA Servlet customizations that supports Multi-tenancy
 * 
 */
public class MTXmlaServletImpl extends SecureXmlaServletImpl {
	private static final Log log = LogFactory.getLog(MTXmlaServletImpl.class);

	final static String FILTER_XSLT = "com/brirenex/jasperserver/war/xmla/filterDatasources.xsl";
	final static String ADD_TENANTID_XSLT = "com/brirenex/jasperserver/war/xmla/addTenantId.xsl";
	/**
	 * Literal text in both stylesheets that is replaced by the tenant id before each transform.
	 */
	final static String ORG_LABEL = "organization_unknown_placeholder";
	final static String DISCOVER_METHOD = "DISCOVER_DATASOURCES";
	final static String CATALOG_METHOD = "DBSCHEMA_CATALOG";
	final static String SUPERUSER = "superuser";
	/**
	 * Marker whose presence anywhere in the raw request text counts as a tenant-specific request,
	 * which only superusers may send.
	 */
	final static String TENANTID_LABEL = "TenantID=";

	/** {@inheritDoc} */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String username = null;
			String tenantId = null;
			boolean isSuperUser = false;
			MetadataUserDetails userDetails = getCurrentUserDetails();
			// if there are details set them
			if (userDetails != null) {
				username = userDetails.getUsername();
				tenantId = userDetails.getTenantId();
				isSuperUser = isSuperUser(userDetails);
			}

			// The body is read fully into a string so that it can be inspected and then replayed,
			// original or rewritten, through the request wrapper.
			StringWriter writer = new StringWriter();
			// get the request text
			IOUtils.copy(request.getInputStream(), writer, charEncoding);
			String requestText = writer.toString();
			// A plain substring test, so the marker appearing anywhere in the body, not only in a
			// datasource element, triggers the rejection.
			if (!(isSuperUser) && (requestText.contains(TENANTID_LABEL))) {
				log.error("Security exception for XMLA request " + requestText);
				log.error("Only Superuser may request a tenant specific datasource");
				throw new ServletException(new SecurityException("Only Superuser may request a tenant specific datasource"));
			}
			// wrap the HTTP request
			XMLAHttpServletRequestWrapper requestWrapper = new XMLAHttpServletRequestWrapper(request, requestText.getBytes(charEncoding));
			XMLAHttpServletResponseWrapper responseWrapper = new XMLAHttpServletResponseWrapper(response);
			String responseText = null;
			// check if incoming request is not a discover datasources
			if ((!requestText.contains(DISCOVER_METHOD)) && (tenantId != null) && (tenantId.length() > 0) && (!isSuperUser)) {
				// add tenant info to incoming XML
				String addTanentStyle = XMLUtils.loadStyle(ADD_TENANTID_XSLT);
				// Only non-superusers with a non-empty tenant id reach this rewrite, and
				// DISCOVER_DATASOURCES requests never do.
				addTanentStyle = addTanentStyle.replaceAll(ORG_LABEL, tenantId);
				StringWriter newRequestWritter = new StringWriter();
				XMLUtils.transform(new StringReader(requestText), newRequestWritter, addTanentStyle);
				String newRequesText = newRequestWritter.toString();
				if (dataSourceExists(newRequesText)) {// only tenant datasources
														// that are configured
					log.debug("XMLA serving datasource for tenant " + tenantId);
					// The parent servlet sees the tenant-tagged body and writes into the response
					// wrapper, so the output can be read back as text here.
					requestWrapper.setContentData(newRequesText.getBytes(charEncoding));
					super.doPost(requestWrapper, responseWrapper);
					responseText = new String(responseWrapper.getBytes(), charEncoding);
				}
			}
			if (responseText == null) { // no tenant info? let's try to serve a
										// common datasource
				log.debug("XMLA serving a public datasource");
				// This fallback serves superusers, users without a tenant, discover requests and
				// tenant requests whose rewritten datasource is not configured.
				requestWrapper.setContentData(requestText.getBytes(charEncoding));
				super.doPost(requestWrapper, responseWrapper);
				responseText = new String(responseWrapper.getBytes(), charEncoding);
			}
			// check if incoming request is a discover datasources
			if ((requestText.contains(DISCOVER_METHOD)) && (!isSuperUser)) {
				// Superusers get the discover response unfiltered; without a tenant id the
				// placeholder stays in the stylesheet as it is.
				String style = XMLUtils.loadStyle(FILTER_XSLT);
				if ((tenantId != null) && (tenantId.length() > 0))
					style = style.replaceAll(ORG_LABEL, tenantId);
				StringWriter newResultWritter = new StringWriter();
				XMLUtils.transform(new StringReader(responseText), newResultWritter, style);
				String newResult = newResultWritter.toString();
				IOUtils.copy(new StringReader(newResult), response.getOutputStream(), charEncoding);
			} else { // just serve the response
				IOUtils.copy(new StringReader(responseText), response.getOutputStream(), charEncoding);
			}
		} catch (Throwable t) {
			// All errors go here in final catch-release
			log.error("MT XMLA Servlet Error, ROOT CAUSE:");
			// Every failure, including the superuser check above, leaves as a ServletException
			// after its root cause is logged.
			log.error(XmlaException.getRootCause(t), XmlaException.getRootCause(t));
			throw new ServletException(t);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected XmlaHandler getXmlaHandler() {
		// The handler is built once and cached in the inherited field. dataSourceExists reads its
		// datasource entries, so both see the same configuration.
		if (xmlaHandler == null) {
			log.debug("getXmlaHandler");
			MTXmlaHandlerImpl handler = new MTXmlaHandlerImpl(makeDataSources(getServletConfig(), true), this.catalogLocator, getRepository(), getConnectionService(), getOlapManagementService());
			handler.setTenantService(tenantService);
			xmlaHandler = handler;
		}
		return xmlaHandler;
	}

	/**
	 * Check if the logged in user is a superuser.
	 */
	private boolean isSuperUser(MetadataUserDetails userDetails) {
		// A non-empty tenant id rules out superuser status whatever the roles. For a user with no
		// tenant, a role named ROLE_SUPERUSER lowercases to contain "superuser" and qualifies.
		if ((userDetails.getTenantId() != null) && (userDetails.getTenantId().length() > 0))
			return false;
		Set<Role> s = userDetails.getRoles();
		for (Role r : s) {
			if (r.getRoleName().toLowerCase().contains(SUPERUSER))
				return true;
		}
		return false;
	}

	/**
	 * Checks if the data source is configured in the XMLA handler
	 */
	private boolean dataSourceExists(String newRequesText) {
		// parse out the DataSourceInfo element
		String DSname = newRequesText.split("DataSourceInfo")[1];
		DSname = DSname.substring(1, DSname.length() - 2);
		// check if we have this key in the catalog
		Map<String, DataSourcesConfig.DataSource> DSMap = this.getXmlaHandler().getDataSourceEntries();
		return DSMap.containsKey(DSname);
	}

	/**
	 * Used to get current user from the current session.
	 */
	protected MetadataUserDetails getCurrentUserDetails() {
		// Returns null when no authentication is set; otherwise the principal is cast, so a
		// principal of another type throws.
		MetadataUserDetails ret = null;
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth != null)
			ret = (MetadataUserDetails) auth.getPrincipal();
		return ret;
	}
}
