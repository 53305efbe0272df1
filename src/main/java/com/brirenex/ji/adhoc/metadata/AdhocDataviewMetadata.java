/*
 * Builds topic metadata for a saved Ad Hoc data view by loading the view's URI, data source, topic
 * JRXML, custom data and domain query into the state inherited from AdhocTopicMetadata. The
 * constructors that take a data view run initFromDataView; the locale-only constructor leaves that
 * state unset. initFromDataView fixes the order: the data source is initialized before the topic
 * is read, because the choice of container for the topic JRXML inspects the inherited datasource
 * field, and custom data and the domain query come last.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesResolverImpl;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AdhocDataviewMetadata extends AdhocTopicMetadata implements Serializable  {
  public  AdhocDataviewMetadata(AdhocEngineServiceImpl adhocEngine, Locale locale, TimeZone timeZone) {
    super(adhocEngine, locale, timeZone);
  }

  public AdhocDataviewMetadata(AdhocEngineServiceImpl adhocEngine, AdhocDataView dataView, Locale locale, TimeZone timeZone) {
    super(adhocEngine, locale, timeZone);
    initFromDataView(adhocEngine, dataView);
  }
  
  public AdhocDataviewMetadata(AdhocEngineService adhocEngine, AdhocDataView dataView, Locale locale, TimeZone timeZone) {
    super(adhocEngine, locale, timeZone);
    initFromDataView(adhocEngine, dataView);
  }

  protected void initFromDataView(AdhocEngineService adhocEngine, AdhocDataView dataView) {
    reportURI = dataView.getURI();

    // Extract the datasource info
    List<Object> attributes=new ArrayList<Object>();
    // Only a view flagged to skip profile attribute resolving adds the marker string; otherwise
    // the list passed to initDatasource stays empty.
    if(ProfileAttributesResolverImpl.isSkipProfileAttributesResolving(dataView)){
    	attributes.add("skipProfileAttributesResolving");
    }
    // Next, the topic JRXML is read against the semantic layer data source when the resolved
    // datasource is one, and against the view itself otherwise; both are handled as resource
    // containers.
    initDatasource(adhocEngine, dataView.getDataSource(),attributes);
    	// extract the topic info (and initialize)
    initFromJRXML(
        adhocEngine,
        datasource instanceof SemanticLayerDataSource
          ? (ResourceContainer) (SemanticLayerDataSource) datasource
          : dataView,
        dataView.getResourceLocal("topicJRXML")
        );
    initCustomData(adhocEngine, dataView);
    initDomainQuery(adhocEngine, dataView);
  }

  protected void initCustomData(AdhocEngineService adhocEngine, AdhocDataView dataView) {
    setCustomType( dataView.getAdhocState().getCustomType() );
    // Custom data is optional: without a local "customData" resource only the custom type is set,
    // otherwise its bytes are read through the repository service under the runtime execution
    // context.
    FileResource cdFile = dataView.getResourceLocal("customData");
    if (cdFile != null) {
      FileResourceData theData = adhocEngine.getRepositoryService().getResourceData(adhocEngine.getRuntimeExecutionContext(), cdFile.getURIString());
      setSerializedCustomData( theData.getData() );
    }
  }
}
