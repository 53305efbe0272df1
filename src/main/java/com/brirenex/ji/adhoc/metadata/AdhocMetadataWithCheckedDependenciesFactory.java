/*
 * Wraps another IAdhocMetadataFactory, injected by the bean name "adhocMetadataFactory" or through
 * setFactory, and forwards every call to it. Both data view methods, both runtime data view
 * methods and the topic URI method then call checkReferences on the returned metadata before
 * handing it back. The dataset, data source, locale-only and ReportUnit methods return the
 * delegate's result untouched. The delegate reference is the only state, so it must be set before
 * any call.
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

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRDataset;

/**
 * Delegates to another metadata factory and invokes {@code checkReferences()} on the
 * data view and topic URI metadata it returns.
 */
@Deprecated
public class AdhocMetadataWithCheckedDependenciesFactory implements IAdhocMetadataFactory {
  /**
   * Filled by name-based resource injection; setFactory can replace it.
   */
  @Resource(name="adhocMetadataFactory")
  private IAdhocMetadataFactory factory;

  public void setFactory(IAdhocMetadataFactory factory) {
	this.factory =factory;
}

/**
   * @return  the execution context of the delegate factory
   */
  public ExecutionContext getExecutionContext()
  {
    // Returns the delegate's context; this wrapper keeps none of its own.
    return factory.getExecutionContext();
  }

  @Override
  public AdhocMetadata getDataViewMetadata(String reportUri, Locale locale, TimeZone timeZone) {
	AdhocMetadata metadata = factory.getDataViewMetadata(reportUri, locale, timeZone);
    // checkReferences runs on the delegate's result; a null result would throw
    // NullPointerException here.
    metadata.checkReferences();
	return metadata;
  }

  @Override
  public AdhocMetadata getDataViewMetadata(AdhocDataView view, Locale locale, TimeZone timeZone) {
	AdhocMetadata metadata = factory.getDataViewMetadata(view, locale, timeZone);
    metadata.checkReferences();
	return metadata;
  }

  @Override
  public AdhocMetadata getRuntimeDataViewMetadata(String reportUri, Locale locale, TimeZone timeZone) throws Exception {
	AdhocMetadata metadata = factory.getRuntimeDataViewMetadata(reportUri, locale, timeZone);
    metadata.checkReferences();
	return metadata;
  }

  @Override
  public AdhocMetadata getRuntimeDataViewMetadata(AdhocDataView view, Locale locale, TimeZone timeZone) throws Exception {
	AdhocMetadata metadata = factory.getRuntimeDataViewMetadata(view, locale, timeZone);
    metadata.checkReferences();
	return metadata;
  }

  @Override
  public AdhocTopicMetadata getTopicMetadata(AdhocEngineServiceImpl engine, JRDataset dataset, Locale locale, TimeZone timeZone) {
	// Passed through without any reference check.
	return factory.getTopicMetadata(engine, dataset, locale, timeZone);
  }

  @Override
  public AdhocTopicMetadata getTopicMetadata(AdhocEngineServiceImpl engine, JRDataset dataset, Locale locale, TimeZone timeZone, Map map) {
	return factory.getTopicMetadata(engine, dataset, locale, timeZone, map);
  }

  @Override
  public AdhocMetadata getDatasourceMetadata(String dsUri, String cubeName, Locale locale, TimeZone timeZone) {
    // Data source metadata is not checked here, whichever branch the delegate takes.
    return factory.getDatasourceMetadata(dsUri, cubeName, locale, timeZone);
  }

  @Override
  public AdhocMetadata getDatasourceMetadata(ReportDataSource ds, String cubeName, Locale locale, TimeZone timeZone) {
    return factory.getDatasourceMetadata(ds, cubeName, locale, timeZone);
  }

  @Override
  public AdhocTopicMetadata getTopicMetadata(Locale locale, TimeZone timeZone) {
    return factory.getTopicMetadata(locale, timeZone);
  }

  @Override
  public AdhocTopicMetadata getTopicMetadata(String topicUri, Locale locale, TimeZone timeZone) {
    final AdhocTopicMetadata topicMetadata = factory.getTopicMetadata(topicUri, locale, timeZone);
    // Only the URI-based topic lookup is checked; the ReportUnit overloads below return the
    // delegate's metadata as is.
    topicMetadata.checkReferences();
    return topicMetadata;
  }

  @Override
  public AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone) {
    return factory.getTopicMetadata(topicReportUnit, locale, timeZone);
  }

  @Override
  public AdhocTopicMetadata getTopicMetadata(ReportUnit topicReportUnit, Locale locale, TimeZone timeZone, RepositoryPathTransformer repoPathTransformer) {
    return factory.getTopicMetadata(topicReportUnit, locale, timeZone, repoPathTransformer);
  } 
}
