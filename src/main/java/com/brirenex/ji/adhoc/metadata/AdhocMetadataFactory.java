/*
 * Produces Ad Hoc metadata for topics, data views and data sources, choosing an OLAP, topic,
 * domain or runtime variant by inspecting repository resources. Lookups go through the engine's
 * repository service with an execution context captured in setAdhocEngineService, so that setter
 * must run before any URI-based call. Every metadata instance built here passes through
 * configureCheckSources, which copies the factory's three check-sources flags into it. OLAP
 * metadata receives an MDX expression evaluator from the Spring bean factory when it has none. The
 * non-runtime data view lookups and the URI-based runtime lookup call checkReferences before
 * returning.
 */
package com.brirenex.ji.adhoc.metadata;

import com.google.common.base.Preconditions;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.JSProfileAttributeException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapClientConnection;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.service.AdhocEngineService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.license.LicenseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Creates Ad Hoc metadata for topics, data views and data sources, applying the
 * configured check-sources settings to every instance it returns.
 */
public class AdhocMetadataFactory implements BeanFactoryAware, IAdhocMetadataFactory {
  /**
   * Set through setAdhocEngineService, which also fills ctx; supplies the repository service,
   * final-resource resolution and the runtime context.
   */
  private AdhocEngineServiceImpl adhocEngineService;
  private OlapConnectionService olapConnectionService;
  private String expressionEvaluatorBeanName;

  /**
   * Runtime execution context captured once in setAdhocEngineService and reused for every
   * repository lookup here; it stays null until that setter runs.
   */
  private ExecutionContext ctx;
  private BeanFactory beanFactory;
  /**
   * Escape characters handed to topics built from a plain ReportUnit; DataDefinerUnit topics
   * receive null instead.
   */
  private String topicEscapedVariableChars;
  
  /**
   * These three flags are copied into each returned metadata instance by configureCheckSources.
   */
  private boolean skipCheckSourcesForReports;
  private boolean skipCheckSourcesForViews;
  private boolean checkSourcesInStrictMode;
  

  /**
   * @return  the saved execution context
   */
  public ExecutionContext getExecutionContext()
  {
    return ctx;
  }

  /**
   * Returns a new instance of AdhocTopicMetadata based on the default locale and timezone.
   */  
  public AdhocTopicMetadata getTopicMetadata() {
    AdhocTopicMetadata metadata = new AdhocTopicMetadata(adhocEngineService, Locale.getDefault(), TimeZone.getDefault());
    configureCheckSources(metadata);
    
    return metadata;
  }
  
  /**
   * Returns a new instance of AdhocTopicMetadata based on the given locale and timezone.
   */  
  public AdhocTopicMetadata getTopicMetadata(Locale locale, TimeZone timeZone) {
    AdhocTopicMetadata metadata = new AdhocTopicMetadata(adhocEngineService, locale, timeZone);
    configureCheckSources(metadata);
    
    return metadata;
  }
  
  @Override
  public AdhocTopicMetadata getTopicMetadata(String topicUri, Locale locale, TimeZone timeZone) {
    // The cast requires the resource at the URI to be a ReportUnit, otherwise a ClassCastException
    // is thrown; unlike the ReportUnit overload, this path also runs checkReferences.
    ReportUnit topicReportUnit = (ReportUnit) adhocEngineService.getRepositoryService().getResource(ctx, topicUri);
    AdhocTopicMetadata topicMetadata = getTopicMetadata(topicReportUnit, locale, timeZone);
    topicMetadata.checkReferences();
    return topicMetadata;
  }
  
  public boolean isResourcePresent(String Uri){
	  // Existence test only: true when the repository returns any resource for the URI under the
	  // stored context.
	  Resource resource=adhocEngineService.getRepositoryService().getResource(ctx, Uri);
	  return resource!=null;
	  
  }
  
  @Override
  public AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone){
    // A DataDefinerUnit gets null escape characters while any other ReportUnit gets the configured
    // string; initDatasource then runs on the new instance before the flags are applied.
    String escapedVariableChars = topicReportUnit instanceof DataDefinerUnit ? null : getTopicEscapedVariableChars();
    AdhocTopicMetadata md = new AdhocTopicMetadata(adhocEngineService, topicReportUnit, locale, timeZone, escapedVariableChars);
    md.initDatasource(adhocEngineService, topicReportUnit.getDataSource() );
    configureCheckSources(md);
    return md;
  }
  
  /**
   * Returns a multi-tenant topic metadata built with the given repository path transformer
   */  
  @Override
  public AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone, RepositoryPathTransformer repoPathTransformer) {
    // The multi-tenant variant takes the path transformer instead of escape characters, then is
    // initialized and configured in the same order as the plain overload.
    AdhocTopicMetadata md = new AdhocTopicMetadataMT(adhocEngineService, topicReportUnit, locale, timeZone, repoPathTransformer);
    md.initDatasource(adhocEngineService, topicReportUnit.getDataSource());
    configureCheckSources(md);
    return md;
  }
 
  @Override
  public AdhocMetadata getDataViewMetadata(String uri, Locale locale, TimeZone timeZone)
  {
    // A null URI fails here with NullPointerException before any repository access.
    Preconditions.checkNotNull(uri);
    
    AdhocDataView dataView = (AdhocDataView) adhocEngineService.getRepositoryService().getResource(ctx, uri);
    if (dataView != null) {
      return getDataViewMetadata(dataView, locale, timeZone);
    }
    else    // assume there was a problem and throw exception
    {
      // A missing resource surfaces as a RuntimeException carrying the URI; a resource of another
      // type fails earlier with ClassCastException at the cast.
      throw new RuntimeException("Failed to load resource: "+uri);
    }

  }

  /**
   * Returns the metadata for the given data view, either OLAP or topic based
   */
  @Override
  public AdhocMetadata getDataViewMetadata(AdhocDataView dataView, Locale locale, TimeZone timeZone)
  {
    // The OLAP test runs before the topic test, so a view with a cube name, an OLAP connection and
    // a topic JRXML is treated as OLAP.
    Preconditions.checkNotNull(dataView);
    
    // check for an OLAP datasource and if it is use the analyzer metadata
    if (isOLAP(dataView)) {
      Resource dataSource = adhocEngineService.getFinalResource(ctx, dataView.getDataSource(), Resource.class);
      String cubeName = dataView.getAdhocState().getProperty("cubeName");
        
      try {
        ExecutionContext runtimeCtx = adhocEngineService.getRuntimeExecutionContext();
        AdhocOLAPMetadata metadata = new AdhocOLAPMetadata(runtimeCtx, olapConnectionService, dataSource, cubeName, locale);
        configureCheckSources(metadata);       
        
        // The evaluator is looked up by fixed bean name and initialized with the metadata before
        // being attached, and only when construction left none.
        if(metadata.getExpressionEvaluator()==null){
        	MDXExpressionEvaluator expressionEvaluator= (MDXExpressionEvaluator) this.beanFactory.getBean("mdxExpressionEvaluator");
        	expressionEvaluator.init(metadata);
        	metadata.setExpressionEvaluator(expressionEvaluator);    
        }
        
        metadata.checkReferences();
        return metadata;
      } catch (LicenseException e) {
    	  throw new JSShowOnlyErrorMessage(e.getMessage());
      } catch (Exception e) {
        throw new RuntimeException("exception getting olap metadata",e);
      }
    }
    
    // this is the normal case for a dataview
    if (hasTopic(dataView)) {
      // Reached only for non-OLAP views; a view with neither an OLAP source nor a topic JRXML
      // falls through to the IllegalArgumentException below.
      AdhocTopicMetadata metadata = new AdhocDataviewMetadata(adhocEngineService, dataView, locale, timeZone);
      configureCheckSources(metadata);
     
      metadata.checkReferences();
      
      return metadata;
    }
    
    // fail if we exhausted all options
    throw new IllegalArgumentException("Unable to determine type of Ad Hoc View for uri: "+dataView.getURIString());
  }

  public AdhocMetadata getDatasourceMetadata(String dsUri, String cubeName, Locale locale, TimeZone timeZone)
  {
    // The cast requires a ReportDataSource at the URI; another resource type throws
    // ClassCastException.
    ReportDataSource ds= (ReportDataSource) adhocEngineService.getRepositoryService().getResource(ctx, dsUri);    
    return getDatasourceMetadata(ds, cubeName, locale, timeZone);    
  }
  
  @Override
  public AdhocMetadata getDatasourceMetadata(ReportDataSource ds, String cubeName, Locale locale, TimeZone timeZone)
  {
    // A null data source fails here with NullPointerException.
    String dsUri=ds.getURIString();
    // if this is an OLAP datasource then use the olap metadata
      if (cubeName != null) {
        // A non-null cubeName commits to OLAP: the source must then be an OlapClientConnection or
        // an IllegalArgumentException is thrown, so the view and domain branches are reached only
        // when cubeName is null.
        if (ds instanceof OlapClientConnection) {
          try {
            ExecutionContext runtimeCtx = adhocEngineService.getRuntimeExecutionContext();
            AdhocOLAPMetadata metadata = new AdhocOLAPMetadata(runtimeCtx, olapConnectionService, ds, cubeName, locale);                      
            configureCheckSources(metadata);
            if(metadata.getExpressionEvaluator()==null){
            	MDXExpressionEvaluator expressionEvaluator= (MDXExpressionEvaluator) this.beanFactory.getBean("mdxExpressionEvaluator");
            	expressionEvaluator.init(metadata);
            	metadata.setExpressionEvaluator(expressionEvaluator);    
            }
                        
            return metadata;
          } catch (Exception e) {
            throw new RuntimeException("error attempting to load AdhocOLAPMetadata for cubeName='" + cubeName + "'");
          }
        }
        else
          throw new IllegalArgumentException("unable to determine type of datasource for uri: " + dsUri +" and OLAP Cube: " + cubeName);
      }

      // If the data source is an Ad Hoc view we create AdhocDataviewMetadata
      if (ds instanceof AdhocDataView) {
        // An Ad Hoc view used as a data source is reloaded by URI and routed through
        // getDataViewMetadata, so it gets the OLAP or topic choice and checkReferences.
        return getDataViewMetadata(dsUri, locale, timeZone);
      }
      
      // If the data source is a semantic layer data source we create AdhocDomainMetadata
      if (ds instanceof SemanticLayerDataSource) {
        // Domain metadata is created with an empty report parameter map.
        Map<String, ?> reportParameters = new HashMap<String, Object>();
        try {
          AdhocDomainMetadata metadata = new AdhocDomainMetadata(
              (AdhocEngineService)adhocEngineService, 
              (SemanticLayerDataSource) ds,
              locale, 
              timeZone, 
              (Map) reportParameters);   
          configureCheckSources(metadata);
          return metadata;
        } catch (JSProfileAttributeException e){
        	// Profile attribute errors pass through unchanged; every other failure becomes a
        	// RuntimeException naming the resource identifier.
        	throw e;
        } catch (Exception e) {
          throw new RuntimeException("could not create AdhocDomainMetaData for resource '" + ds.getIdentifier()+"'");
        } 
      }
    
      
    // fail if we exhausted all options
    throw new RuntimeException("Resource is not a supported data source: "+dsUri);
  }

  /**
   * Needs both conditions: for example a cube name with a non-OLAP data source gives false, as
   * does an OLAP connection without a cube name; a view without Ad Hoc state is never OLAP.
   */
  private boolean isOLAP(AdhocDataView dataView) {
    if (dataView.getAdhocState() != null) {
      String cubeName = dataView.getAdhocState().getProperty("cubeName");
    
      Resource dataSource = adhocEngineService.getFinalResource(ctx, dataView.getDataSource(), Resource.class);      
      
      return (dataSource instanceof OlapClientConnection) && (cubeName != null);
    }
    
    return false;
  }

  private boolean hasTopic(AdhocDataView dataView) {
    // Presence of the local "topicJRXML" resource, the same resource AdhocDataviewMetadata reads,
    // marks the topic case.
    return (dataView.getResourceLocal("topicJRXML") != null);
  }
  

  @Override
  public AdhocMetadata getRuntimeDataViewMetadata(String reportUri, Locale locale, TimeZone timeZone) throws Exception
  {
    // A missing view gives IllegalArgumentException here; checkReferences runs on either result,
    // so the runtime topic path is checked only through this URI overload.
    AdhocDataView dataView = (AdhocDataView) adhocEngineService.getRepositoryService().getResource(ctx, reportUri);
    if (dataView != null) {
      AdhocMetadata metadata = getRuntimeDataViewMetadata(dataView, locale, timeZone);
      metadata.checkReferences();
      return metadata;
    }
    else    // assume there was a problem and throw exception
    {
      throw new IllegalArgumentException("exception getting resource: " + reportUri);
    }
  }

 

@Override
public AdhocMetadata getRuntimeDataViewMetadata(AdhocDataView dataView, Locale locale, TimeZone timeZone) throws Exception
  {
    // Unlike getDataViewMetadata, OLAP construction failures and LicenseException propagate
    // unwrapped through the throws clause.
    Preconditions.checkNotNull(dataView);

    // check for an OLAP datasource and if it is use the analyzer metadata
    if (isOLAP(dataView)) {      
        Resource dataSource = adhocEngineService.getFinalResource(ctx, dataView.getDataSource(), Resource.class);
       
        String cubeName = dataView.getAdhocState().getProperty("cubeName");
        ExecutionContext runtimeCtx = adhocEngineService.getRuntimeExecutionContext();
        AdhocOLAPMetadata metadata = new AdhocOLAPMetadata(runtimeCtx, olapConnectionService, dataSource, cubeName, locale);
        configureCheckSources(metadata);
        
        if(metadata.getExpressionEvaluator()==null){
        	MDXExpressionEvaluator expressionEvaluator= (MDXExpressionEvaluator) beanFactory.getBean("mdxExpressionEvaluator");
        	expressionEvaluator.init(metadata);
        	metadata.setExpressionEvaluator(expressionEvaluator);
        }

        metadata.checkReferences();
        return metadata;

    }
    
    // this is the normal case for a dataview
    if (hasTopic(dataView)) {
      // Runtime topic metadata is returned without checkReferences; the URI overload adds that
      // call.
      AdhocRuntimeDataviewMetadata metadata = new AdhocRuntimeDataviewMetadata(adhocEngineService, dataView, locale, timeZone);
      configureCheckSources(metadata);
      
      return metadata;    }

    // fail if we exhausted all options    
    throw new IllegalArgumentException("unable to determine type of ad hoc report for uri: "+dataView.getURIString());
  }
  
  @Override
  public AdhocTopicMetadata getTopicMetadata(AdhocEngineServiceImpl engine, JRDataset dataset, Locale locale, TimeZone timeZone) {
    // Uses the caller's engine rather than the factory's service and an empty property map;
    // otherwise identical to the overload below.
    AdhocRuntimeDataviewMetadata metadata = new AdhocRuntimeDataviewMetadata(engine, dataset, locale, timeZone, Collections.emptyMap());
    configureCheckSources(metadata);
    return metadata;
  }
  
  @Override
  public AdhocTopicMetadata getTopicMetadata(AdhocEngineServiceImpl engine, JRDataset dataset, Locale locale, TimeZone timeZone, Map properties) {
    AdhocRuntimeDataviewMetadata metadata = new AdhocRuntimeDataviewMetadata(engine, dataset, locale, timeZone, properties);
    configureCheckSources(metadata);
    return metadata;
  }
  
  public AdhocTopicMetadata getDataChooserMetadata(String datasourceURI, Locale locale, TimeZone timeZone, Map<String, ?> reportParameters) throws Exception{
	// Built from the data source URI string and the caller's report parameters, and returned
	// through the AdhocTopicMetadata type.
	AdhocDomainQueryMetadata metadata = new AdhocDomainQueryMetadata(
        (AdhocEngineService)adhocEngineService, 
        datasourceURI,
        locale, 
        timeZone, 
        (Map) reportParameters);
	configureCheckSources(metadata);	
	return metadata;  
  }
  
  
  /**
   * Called once at creation, so changing the factory's flags later leaves instances already
   * returned unchanged.
   */
  private void configureCheckSources(AdhocAbstractMetadata metadata) {
    metadata.setSkipCheckSourcesForReports(skipCheckSourcesForReports);
    metadata.setSkipCheckSourcesForViews(skipCheckSourcesForViews);
    metadata.setCheckSourcesInStrictMode(checkSourcesInStrictMode);
  }

  /**
   * Replacing the engine also replaces the stored context; a null engine fails with
   * NullPointerException.
   */
  public void setAdhocEngineService(AdhocEngineServiceImpl adhocEngineService) {
    this.adhocEngineService = adhocEngineService;
    this.ctx = adhocEngineService.getRuntimeExecutionContext();
  }

  public AdhocEngineServiceImpl getAdhocEngineService() {
    return adhocEngineService;
  }

  public void setOlapConnectionService(OlapConnectionService olapConnectionService) {
    this.olapConnectionService = olapConnectionService;
  }
  
  public OlapConnectionService getOlapConnectionService() {
    return olapConnectionService;
  }

  public void setExpressionEvaluatorBeanName(String expressionEvaluatorBeanName) {
    this.expressionEvaluatorBeanName = expressionEvaluatorBeanName;
  }

  public String getExpressionEvaluatorBeanName() {
    return expressionEvaluatorBeanName;
  }

  /**
   * Set by Spring through BeanFactoryAware; the OLAP paths read the expression evaluator bean from
   * it.
   */
  public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
    this.beanFactory = beanFactory;
  }


  public String getTopicEscapedVariableChars() {
    return topicEscapedVariableChars;
  }

  public void setTopicEscapedVariableChars(String topicEscapedVariableChars) {
    this.topicEscapedVariableChars = topicEscapedVariableChars;
  }

	public void setSkipCheckSourcesForReports(boolean skipCheckSourcesForReports) {
		this.skipCheckSourcesForReports = skipCheckSourcesForReports;
	}
	
	public void setSkipCheckSourcesForViews(boolean skipCheckSourcesForViews) {
		this.skipCheckSourcesForViews = skipCheckSourcesForViews;
	}
	
	public void setCheckSourcesInStrictMode(boolean checkSourcesInStrictMode) {
		this.checkSourcesInStrictMode = checkSourcesInStrictMode;
	}
}
