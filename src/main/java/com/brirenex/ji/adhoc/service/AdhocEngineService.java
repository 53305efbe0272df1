package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocFormattingMaskResolver;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.datarator.jr.QueryInterceptor;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextManager;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.MessageSource;

/**
 * Gives Ad Hoc code its shared services; only the categorizer factory and data set cache getters
 * promise non-null results.
 */
public interface AdhocEngineService {

	/**
	 * Returns the {@link CategorizerFactory} to be used for working with Ad Hoc.
	 * 
	 * @return the non-null categorizer factory.
	 */
	public CategorizerFactory getCategorizerFactory();

	/**
	 * Returns the {@link DataSetCache} to be used for working with Ad Hoc.
	 * 
	 * @return the non-null data set cache.
	 */
	public DataSetCache getDataSetCache();

	/**
	 * Returns the `MessageSource to be used for I18n.
	 * 
	 * @return the message source.
	 */
	public MessageSource getMessages();

	/**
	 * Gets the repository context manager.
	 */
	public RepositoryContextManager getRepositoryContextManager();

	/**
	 * Returns the repo service to be used during runtime.
	 */
	public RepositoryService getRepositoryService();

	/**
	 * Returns the <i>execution context</i> to be used during runtime.
	 */
	public ExecutionContext getRuntimeExecutionContext();

	/**
	 * A data source service is produced for the given data source.
	 */
	public ReportDataSourceService createDataSourceService(ReportDataSource rds);
	public AdhocFormattingMaskResolver getAdhocFormattingMaskResolver();

	public String getExpressionEvaluatorBeanName();

	public BeanFactory getBeanFactory();

	public DataColumnFactory getDataColumnFactory();

	public InputStream getFileResourceDataStream(FileResource file);

	public FileResource getFinalFileResource(ResourceReference ref);

	public ConfigurationObject getSlConfig();

	public boolean isAllowDomainTopicAsDataSource();

	/**
	 * The bundle is looked up by base name and locale relative to the given resource container and
	 * execution context.
	 */
	public ResourceBundle loadResourceBundle(ExecutionContext ctx, ResourceContainer jrXmlResource, String resourceBundleBaseName, Locale locale);

	/**
	 * Same setting that AdhocDataStrategy exposes under the same name.
	 */
	public boolean isDisplayNullAsZeroForAggregateValue() ;

	/**
	 * Decided per category, so two categories may differ in whether dates use the client time
	 * zone.
	 */
	public boolean toApplyDateClientTimezoneFormatting(String category);

	/**
	 * The value as text under the mask, for the given locale and time zone; with useNBSPs spaces
	 * become non-breaking.
	 */
	public String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz, boolean useNBSPs);

	/**
	 * The hook for the queries ad hoc runs, or null when there is none.
	 */
	public QueryInterceptor getQueryInterceptor();
}
