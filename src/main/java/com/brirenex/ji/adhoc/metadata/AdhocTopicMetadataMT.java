/*
 * Topic metadata that, when it is given a repository path transformer, also passes the data source
 * URI to the generated report in its internal path form.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.Locale;
import java.util.TimeZone;

public class AdhocTopicMetadataMT extends AdhocTopicMetadata {

	private RepositoryPathTransformer repoPathTransformer;
	
	public AdhocTopicMetadataMT(AdhocEngineServiceImpl adhocEngineService, ReportUnit topicReportUnit, Locale locale,
			TimeZone timeZone, RepositoryPathTransformer repoPathTransformer) {
		super(adhocEngineService, topicReportUnit, locale, timeZone, null);
		this.repoPathTransformer = repoPathTransformer;
	}

	@Override
	public void setDataSourceURI(String dataSourceURI) {
		super.setDataSourceURI(dataSourceURI);
		// Without a transformer only the superclass behaviour applies and no datasourceURI
		// parameter is added; with one, each call overwrites the previous value.
		if (repoPathTransformer != null) {
			// Pass the internal form of the URI to the generated report.
			extraReportParameters.put("datasourceURI", repoPathTransformer.toInternalPath(dataSourceURI));
		}
	}
	
}
