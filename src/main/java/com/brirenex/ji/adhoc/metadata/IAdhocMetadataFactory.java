/*
 * Declares how callers obtain Ad Hoc metadata for data views, runtime data views, topics and data
 * sources, each by repository URI or by an already loaded object, together with a locale and time
 * zone.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;

/**
 * Factory for the Ad Hoc metadata objects of data views, topics and data sources.
 */
public interface IAdhocMetadataFactory {
	ExecutionContext getExecutionContext();

	AdhocMetadata getDataViewMetadata(String dataViewURI, Locale locale, TimeZone timeZone);
	AdhocMetadata getDataViewMetadata(AdhocDataView dataView, Locale locale, TimeZone timeZone);
	/**
	 * Only the runtime data view lookups declare a checked Exception.
	 */
	AdhocMetadata getRuntimeDataViewMetadata(String dataViewURI, Locale locale, TimeZone timeZone) throws Exception;
	AdhocMetadata getRuntimeDataViewMetadata(AdhocDataView dataView, Locale locale, TimeZone timeZone) throws Exception;
	/**
	 * Builds topic metadata directly from a parsed JasperReports dataset; the overload below adds
	 * a parameter map.
	 */
	AdhocTopicMetadata getTopicMetadata(AdhocEngineServiceImpl adhocEngine, JRDataset parsedQuery,	Locale locale, TimeZone timeZone);
	AdhocTopicMetadata getTopicMetadata(AdhocEngineServiceImpl adhocEngine, JRDataset parsedQuery,	Locale locale, TimeZone timeZone, Map params);
	/**
	 * Data source lookups also take a session id.
	 */
	AdhocMetadata getDatasourceMetadata(String datasourceURI, String sessionId, Locale locale, TimeZone timeZone);
	AdhocMetadata getDatasourceMetadata(ReportDataSource adHocReportDataSource, String sessionId, Locale locale, TimeZone timeZone);
	/**
	 * Topic overloads range from no source at all, through a URI or report unit, to a report unit
	 * paired with a repository path transformer.
	 */
	AdhocTopicMetadata getTopicMetadata(Locale locale, TimeZone timeZone);
	AdhocTopicMetadata getTopicMetadata(String topicURI, Locale locale, TimeZone timeZone);
	AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone);
	AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone, RepositoryPathTransformer  repoPathTransformer);
}
