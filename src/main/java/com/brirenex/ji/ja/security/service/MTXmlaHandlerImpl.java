package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

import java.util.HashMap;
import java.util.Map;

import mondrian.spi.CatalogLocator;
import mondrian.xmla.DataSourcesConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Multi-tenant XMLA handler. Besides the configured data sources it knows each of them qualified
 * with the logged-in user's organization, under the name "<data source>;TenantID=<tenant id>",
 * which is the form the tenant request rewrite (addTenantId.xsl) gives the DataSourceInfo.
 */
public class MTXmlaHandlerImpl extends SecureXmlaHandlerImpl {

	private static final Log log = LogFactory.getLog(MTXmlaHandlerImpl.class);

	static final String TENANTID_SEPARATOR = ";" + MTXmlaServletImpl.TENANTID_LABEL;

	private TenantService tenantService;

	public MTXmlaHandlerImpl(DataSourcesConfig.DataSources dataSources, CatalogLocator catalogLocator, RepositoryService repository, OlapConnectionService connectionService, OlapManagementService olapManagementService) {
		super(dataSources, catalogLocator, repository, connectionService, olapManagementService);
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public TenantService getTenantService() {
		return tenantService;
	}

	/**
	 * The configured entries, plus the tenant-qualified ones when the logged-in user belongs to an
	 * organization that the tenant service knows.
	 */
	@Override
	public Map<String, DataSourcesConfig.DataSource> getDataSourceEntries() {
		Map<String, DataSourcesConfig.DataSource> entries = super.getDataSourceEntries();
		String tenantId = getCurrentTenantId();
		if (tenantId == null || tenantService == null || tenantService.getTenant(null, tenantId) == null) {
			return entries;
		}
		Map<String, DataSourcesConfig.DataSource> result = new HashMap<String, DataSourcesConfig.DataSource>(entries);
		for (Map.Entry<String, DataSourcesConfig.DataSource> entry : entries.entrySet()) {
			result.put(entry.getKey() + TENANTID_SEPARATOR + tenantId, entry.getValue());
		}
		if (log.isDebugEnabled()) {
			log.debug("XMLA data sources for tenant " + tenantId + ": " + result.keySet());
		}
		return result;
	}

	private String getCurrentTenantId() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth != null && auth.getPrincipal() instanceof MetadataUserDetails) {
			String tenantId = ((MetadataUserDetails) auth.getPrincipal()).getTenantId();
			return (tenantId != null && tenantId.length() > 0) ? tenantId : null;
		}
		return null;
	}
}
