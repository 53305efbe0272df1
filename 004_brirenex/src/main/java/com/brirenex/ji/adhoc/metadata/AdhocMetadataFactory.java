/*
 * Builds ad hoc metadata objects for topics, data views and OLAP data sources, and picks the
 * concrete metadata class from what the repository resource holds. Methods that take a URI fetch
 * the resource from the engine service's repository. They use the execution context that
 * setAdhocEngineService captures, so that setter must run before any lookup. For a data view the
 * OLAP test runs first: an OLAP connection plus a cubeName property gives OLAP metadata. Otherwise
 * a local topicJRXML resource gives data view metadata, and anything else is rejected with
 * IllegalArgumentException.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapClientConnection;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.license.LicenseException;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class AdhocMetadataFactory implements BeanFactoryAware
{
	private AdhocEngineServiceImpl adhocEngineService;
	private OlapConnectionService olapConnectionService;
	private String expressionEvaluatorBeanName;
	/**
	 * Set only in setAdhocEngineService from the engine's runtime execution context, and null
	 * until that setter has run.
	 */
	private ExecutionContext ctx;
	
	// spring beans
	private BeanFactory beanFactory;
	
	public AdhocTopicMetadata getTopicMetadata()
	{
		// Uses the JVM's default locale and time zone, and no topic report unit is attached.
		return new AdhocTopicMetadata(adhocEngineService, Locale.getDefault(), TimeZone.getDefault());
	}
	
	public AdhocTopicMetadata getTopicMetadata(Locale locale, TimeZone timeZone)
	{
		return new AdhocTopicMetadata(adhocEngineService, locale, timeZone);
	}

	public AdhocTopicMetadata getTopicMetadata(String topicUri, Locale locale, TimeZone timeZone)
	{
		// The cast assumes the URI names a ReportUnit, and any other resource type fails here with
		// ClassCastException.
		final ReportUnit topicReportUnit = (ReportUnit)adhocEngineService.getRepositoryService().getResource(ctx, topicUri);
		return getTopicMetadata(topicReportUnit, locale, timeZone);
	}

	public AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone)
	{
		// Defaults initDatasource to true, so the topic's data source is always initialized on
		// this path.
		return getTopicMetadata(topicReportUnit, locale, timeZone, true);
	}
	
	public AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone, boolean initDatasource)
	{
		AdhocTopicMetadata md = new AdhocTopicMetadata(adhocEngineService, topicReportUnit, locale, timeZone);
		// With initDatasource false the metadata is built from the report unit alone and
		// initDatasource is never called.
		if (initDatasource)
			md.initDatasource(adhocEngineService, topicReportUnit.getDataSource());
		return md;
	}
	
	/**
	 * Same as the four-argument variant, but the repository path transformer is handed to the
	 * metadata constructor.
	 */
	public AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone, boolean initDatasource,RepositoryPathTransformer repoPathTransformer )
	{
		AdhocTopicMetadata md = new AdhocTopicMetadata(adhocEngineService, topicReportUnit, locale, timeZone,repoPathTransformer);
		if (initDatasource)
			md.initDatasource(adhocEngineService, topicReportUnit.getDataSource());
		return md;
	}

	public AdhocMetadata getDataViewMetadata(String reportUri, Locale locale, TimeZone timeZone)
	{
		AdhocDataView dataView = (AdhocDataView)adhocEngineService.getRepositoryService().getResource(ctx, reportUri);
		
		// The OLAP test comes before the topic test, so a view with both an OLAP connection plus
		// cubeName and a topicJRXML resource gets OLAP metadata.
		if (isOLAP(dataView))
		{
			// The final resource and cube name are resolved again here, after isOLAP already
			// resolved them once.
			Resource dataSource = adhocEngineService.getFinalResource(ctx, dataView.getDataSource(), Resource.class);
			String cubeName = dataView.getAdhocState().getProperty("cubeName");
			try
			{				
				return new AdhocOLAPMetadata(adhocEngineService, olapConnectionService, dataSource.getURIString(), dataSource.getResourceType(), cubeName, locale);
			}
			catch(LicenseException e)
			{
				// License failures surface as a message-only error, and every other exception is
				// wrapped in RuntimeException because this method declares no checked exceptions.
				throw new JSShowOnlyErrorMessage(e.getMessage());
			}
			catch(Exception e)
			{
				throw new RuntimeException("exception getting olap metadata", e);
			}
		}
		else if (hasTopic(dataView))
		{
			return new AdhocDataviewMetadata(adhocEngineService, dataView, locale, timeZone);
		}
		else
			throw new IllegalArgumentException("unable to determine type of ad hoc report for uri: " + reportUri);
	}

	public AdhocMetadata getDatasourceMetadata(String dsUri, String cubeName, Locale locale) throws Exception
	{
		// Only OlapClientConnection data sources are accepted, and the cube name is passed through
		// unchecked, so a non-empty name that the schema lacks fails in the AdhocOLAPMetadata
		// constructor.
		ReportDataSource ds = (ReportDataSource)adhocEngineService.getRepositoryService().getResource(ctx, dsUri);
		if (ds instanceof OlapClientConnection)
		{
			return new AdhocOLAPMetadata(adhocEngineService, olapConnectionService, dsUri, ds.getResourceType(), cubeName, locale);
		}
		else
			throw new IllegalArgumentException("unable to determine type of datasource for uri: " + dsUri);
	}
	
	private boolean isOLAP(AdhocDataView dataView)
	{
		Resource dataSource = adhocEngineService.getFinalResource(ctx, dataView.getDataSource(), Resource.class);
		String cubeName = dataView.getAdhocState().getProperty("cubeName");
		// Both conditions are required: an OLAP connection without a cubeName property is not
		// treated as OLAP and falls through to the topic test.
		return (dataSource instanceof OlapClientConnection) && (cubeName != null);
	}
	
	private boolean hasTopic(AdhocDataView dataView)
	{
		// The presence of a local resource named topicJRXML is what marks a view as topic-based.
		return (dataView.getResourceLocal("topicJRXML") != null);
	}
	
	/**
	 * Branches the same way as getDataViewMetadata but returns the runtime data view subclass, and
	 * it lets OLAP constructor exceptions propagate unwrapped through its throws clause.
	 */
	public AdhocMetadata getRuntimeDataViewMetadata(String reportUri, Locale locale, TimeZone timeZone) throws Exception
	{
		AdhocDataView dataView = (AdhocDataView)adhocEngineService.getRepositoryService().getResource(ctx, reportUri);
		if (isOLAP(dataView))
		{
			Resource dataSource = adhocEngineService.getFinalResource(ctx, dataView.getDataSource(), Resource.class);
			String cubeName = dataView.getAdhocState().getProperty("cubeName");

			return new AdhocOLAPMetadata(adhocEngineService, olapConnectionService, dataSource.getURIString(), dataSource.getResourceType(), cubeName, locale);
		}
		else if (hasTopic(dataView))
		{
			return new AdhocRuntimeDataviewMetadata(adhocEngineService, dataView, locale, timeZone);
		}
		else
			throw new IllegalArgumentException("unable to determine type of ad hoc report for uri: " + reportUri);
	}

	public AdhocTopicMetadata getTopicMetadata(AdhocEngineServiceImpl engine, JRDataset dataset, Locale locale, TimeZone timeZone)
	{
		// Uses the engine passed in rather than the injected one, and no repository lookup happens
		// because fields and query come straight from the dataset.
		return new AdhocRuntimeDataviewMetadata(engine, dataset, locale, timeZone);
	}
	
	public AdhocTopicMetadata getDataChooserMetadata(String datasourceURI, Locale locale, TimeZone timeZone, Map<String, ?> reportParameters) throws Exception
	{
		return new AdhocDomainQueryMetadata(adhocEngineService, datasourceURI, locale, timeZone, reportParameters);
	}

	public void setAdhocEngineService(AdhocEngineServiceImpl adhocEngineService) 
	{
		this.adhocEngineService = adhocEngineService;
		// Registers this factory back on the engine, so the two objects refer to each other.
		adhocEngineService.setAdhocMetadataFactory(this);
		ctx = adhocEngineService.getRuntimeExecutionContext();
	}

	public AdhocEngineServiceImpl getAdhocEngineService() 
	{
		return adhocEngineService;
	}

	public void setOlapConnectionService(OlapConnectionService olapConnectionService) 
	{
		this.olapConnectionService = olapConnectionService;
	}

	public OlapConnectionService getOlapConnectionService() 
	{
		return olapConnectionService;
	}

	public void setExpressionEvaluatorBeanName(String expressionEvaluatorBeanName) 
	{
		this.expressionEvaluatorBeanName = expressionEvaluatorBeanName;
	}
	
	public String getExpressionEvaluatorBeanName() 
	{
		return expressionEvaluatorBeanName;
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException 
	{
		this.beanFactory = beanFactory;
	}
}
