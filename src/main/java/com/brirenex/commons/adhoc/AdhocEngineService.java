package com.brirenex.commons.adhoc;

import java.util.Set;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;

/**
 * The ad hoc engine as the semantic layer sees it: repository access, data source services,
 * the metadata of saved views and the folders and options that new topics and views take.
 */
public interface AdhocEngineService extends LegacyMetadataService {

	public RepositoryService getRepositoryService();

	public ObjectPermissionService getObjectPermissionService();

	public ReportDataSourceService createDataSourceService(ReportDataSource dataSource);

	/**
	 * The field metadata of a saved ad hoc view (or of the view object itself).
	 */
	public AdhocMetadata getAdhocMetadata(Object adhocDataViewObject);

	/**
	 * Names of the fields the view uses in its state.
	 */
	public Set<String> getFieldNamesUsed(Resource resource);

	/**
	 * True when the field is used by the view only through itself, so it may change without
	 * touching other fields.
	 */
	public boolean isIsolated(Resource adhocDataViewResource, Field field);

	public void saveDataView(ExecutionContext context, Resource dataView) throws Exception;

	public void saveResourceWithOverwrite(ExecutionContext context, Resource resource) throws Exception;

	public String getRealmsURI();

	public String getTempFolderName();

	public String getTenantId();

	public boolean isAlwaysPromptInputControls();

	/**
	 * Repository data sources that run queries of the given query language.
	 */
	public ResourceLookup[] getDataSources(ExecutionContext context, String queryLanguage);
}
