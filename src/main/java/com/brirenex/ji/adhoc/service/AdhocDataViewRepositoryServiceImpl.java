/*
 * Spring service that loads ad hoc data views from the repository, prepares their state, and turns
 * them into report units. getAdhocDataView fetches a view and runs initState on it, which binds
 * metadata to the view's state, normalizes it and resolves parameters; both report-generating
 * entry points go through it before handing the view to the engine. When the view's fields or
 * query fail validation, generateLocalErrorReport attaches a report unit whose main report is
 * copied from a stored error template and saves the view. generateReportUri and reportExists
 * derive a target URI from the report details.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSMissingDataSourceFieldsException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.normalization.UniqueColumnIdsGenerationStrategy;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRReport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * By default methods join an existing transaction if one exists and are read-only; each method
 * that writes overrides this with REQUIRED and readOnly=false.
 */
@Service("adhocDataViewService")
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class AdhocDataViewRepositoryServiceImpl
    implements AdhocDataViewRepositoryService, ApplicationContextAware {

  private final static Log log = LogFactory.getLog(AdhocDataViewRepositoryService.class);

  static public final String STATE_ENCODING = "UTF-8";

  @Autowired
  @Qualifier("easyXMLizedRepository")
  private RepositoryService repositoryService;

  @Autowired
  @Qualifier("adhocEngineService")
  private AdhocEngineServiceImpl adhocEngine;

  @Resource(name = "${bean.reportLoadingService}")
  private ReportLoadingService reportLoadingService;

  @Autowired
  @Qualifier("adhocStateMigrationUtil")
  private AdhocStateMigrationUtil adhocStateMigrationUtil;

  /**
   * Set by Spring through setApplicationContext and used only by initState to look up the MDX
   * evaluator bean by name.
   */
  private ApplicationContext applicationContext;

  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
  public ReportUnit generateReport(ExecutionContext context, ReportDetails details) throws Exception {
    if (details == null) {
      throw new IllegalArgumentException("RepoDetails is not specified.");
    }

    // The runtime form of the caller's context is what the loading and engine calls receive.
    ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(context);
    AdhocDataView dataView = getAdhocDataView(ctx, details.getSourceURI());
    return adhocEngine.createReportFromDataView(ctx, dataView, details);
  }

  @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
  public ReportUnit generateLocalReport(ExecutionContext context, ReportDetails details) throws Exception {
    if (details == null) {
      throw new IllegalArgumentException("RepoDetails is not specified.");
    }

    ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(context);
    AdhocDataView dataView = null;
    // If initState fails on missing data source fields or an invalid query, the view is read again
    // straight from the repository, without initState, and an error report is produced instead of
    // a normal one.
    try {
      dataView = getAdhocDataView(ctx, details.getSourceURI());
      return generateLocalReport(ctx, dataView, details);
    } catch (JSMissingDataSourceFieldsException | QueryValidationException e) {
      dataView = (AdhocDataView) repositoryService.getResource(context, details.getSourceURI());
      return generateLocalErrorReport(ctx, dataView, details);
    }
  }

  @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
  public ReportUnit generateLocalReport(ExecutionContext context,AdhocDataView dataView, ReportDetails details) throws Exception{
    // The view is saved after the report is created, inside the same transaction.
    ReportUnit report = adhocEngine.createLocalReportFromDataView(context, dataView, details);
    adhocEngine.saveDataView(context, dataView);
    return report;
  }


  @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
  public ReportUnit generateLocalErrorReport(ExecutionContext context, AdhocDataView adhocView, ReportDetails details)
      throws Exception {
    // The error report lives in the view's children folder, which sits under the view's own parent
    // folder.
    String localSubFolder = PathUtils.concatPaths(adhocView.getParentFolder(), repositoryService.getChildrenFolderName(adhocView.getName()));
    ReportDetails reportDetails = new ReportDetails(details.getName(), adhocView.getURIString(), null);
    reportDetails.setLabel(details.getLabel() != null ? details.getLabel() : details.getName());
    reportDetails.setDescription(details.getDescription());
    ReportUnit reportUnit = (ReportUnit) repositoryService.newResource(context, ReportUnit.class);
    String reportName = details.getName();
    String reportLabel = details.getLabel();
    // Both empty fails; only a label gives a name derived by prepareResourceName; only a name
    // copies it into the label.
    if (StringUtils.isEmpty(reportName) && StringUtils.isEmpty(reportLabel)) {
      throw new JSException("Report name or label is not defined");
    }
    if (StringUtils.isEmpty(reportName)) {
      reportName = AdhocUtils.prepareResourceName(reportLabel);
    } else if (StringUtils.isEmpty(reportLabel)) {
      reportLabel = reportName;
    }
    reportUnit.setName(reportName);
    reportUnit.setLabel(reportLabel);
    reportUnit.setDescription(details.getDescription());
    // Flags the caller's details object, not the local reportDetails copy built above.
    details.setErrorReport(true);

    reportUnit.setParentFolder(localSubFolder);

    reportUnit.setMainReport(createErrorJRXMLFromTemplate(context));

    // The reports list is created on demand; the new unit is persisted only through the view's
    // save below.
    if (adhocView.getReports() == null) {
      adhocView.setReports(new ArrayList<ResourceReference>(1));
    }
    adhocView.getReports().add(new ResourceReference(reportUnit));
    repositoryService.saveResource(context, adhocView);
    return reportUnit;
  }

  /**
   * Builds a fresh jrxml file resource with the template's name, label and bytes, so the template
   * resource itself is not attached to the report.
   */
  protected FileResource createErrorJRXMLFromTemplate(ExecutionContext context){
    FileResource errorReport = (FileResource)repositoryService.getResource(context, "/public/templates/ds_error_report.jrxml", FileResource.class);
    FileResource mainReport  = (FileResource)repositoryService.newResource(context, FileResource.class);
    mainReport.setName(errorReport.getName());
    mainReport.setLabel(errorReport.getLabel());
    mainReport.setFileType("jrxml");
    byte[] data;
    // The template may be returned without its content loaded; its bytes are then fetched
    // separately by URI.
    if(errorReport.hasData()){
      data = errorReport.getData();
    } else {
      FileResourceData resourceData = repositoryService.getResourceData(context, errorReport.getURIString());
      data = resourceData.getData();
    }
    mainReport.setData(data);
    return  mainReport;
  }

  @Transactional(propagation = Propagation.REQUIRED)
  public AdhocDataView getAdhocDataView(ExecutionContext context, String resourceURI) throws Exception {
    // Null and empty URIs are rejected before any repository access.
    if (resourceURI == null || resourceURI.isEmpty()) {
      throw new IllegalArgumentException("Data source is not specified.");
    }

    AdhocDataView dataView = (AdhocDataView) repositoryService.getResource(context, resourceURI);
    // A null lookup becomes a not-found exception whose arguments are the quoted URI and the
    // expected type.
    if (dataView == null) {
      String quotedURI = "\"" + resourceURI + "\"";
      throw new JSResourceNotFoundException("jsexception.resource.of.type.not.found", new Object[]{quotedURI, AdhocDataView.class});
    }

    ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(context);
    initState(ctx, dataView);
    
    return dataView;
  }

  /**
   * Metadata is created for the current locale and time zone and returned. The order matters: the
   * state gets its field manager and bundle first, then normalization and effective filters use
   * the data strategy chosen for that state. Column references are normalized next, then any chart
   * upgrade, and parameters are resolved last against the topic report loaded at the start.
   */
  public AdhocMetadata initState(ExecutionContext context, AdhocDataView dataView) throws Exception {
    Locale locale = LocaleContextHolder.getLocale();
    TimeZone timeZone =  TimeZoneContextHolder.getTimeZone();
    JRReport report = adhocEngine.getTopicReport(context, dataView);

    AdhocMetadata data = adhocEngine.getAdhocMetadataFactory().getDataViewMetadata(dataView, locale, timeZone);
    // The evaluator is added only when the OLAP metadata has none, and it is initialized with that
    // metadata before being attached.
    if(data instanceof AdhocOLAPMetadata && ((AdhocOLAPMetadata)data).getExpressionEvaluator() == null){
      MDXExpressionEvaluator expressionEvaluator = (MDXExpressionEvaluator) applicationContext.getBean("mdxExpressionEvaluator");
      expressionEvaluator.init((AdhocOLAPMetadata) data);
      ((AdhocOLAPMetadata) data).setExpressionEvaluator(expressionEvaluator);
    }

    // The view's state must be an AdhocUnifiedState, or this cast throws ClassCastException.
    AdhocUnifiedState state = (AdhocUnifiedState) dataView.getAdhocState();
    state.setFieldManager(data);
    state.setBaseResourceBundle(data.getResourceBundle());
    AdhocDataStrategy dataStrategy = adhocEngine.getDataStrategy(state);
    state.normalizeState(dataStrategy);
    state.setEffectiveFilters(dataStrategy);

    state.normalizeReferences(new UniqueColumnIdsGenerationStrategy());

    // Only chart mode is upgraded; a ChartUpgradeException is logged as a warning and does not
    // stop initialization.
    if("chart".equals(state.getMode())){
      try{
        adhocStateMigrationUtil.upgradeToIntelligentChart(state);
      }catch(ChartUpgradeException e){
        log.warn(e.getMessage());
      }

    }

    adhocEngine.resolveAdhocParameters(context, state, dataView, report, null);
    return data;
  }

  public boolean reportExists(ExecutionContext context, ReportDetails details) throws Exception {
    return repositoryService.resourceExists(context, generateReportUri(details));
  }

  public String generateReportUri(ReportDetails details) throws Exception {
    if (details == null) {
      throw new IllegalArgumentException("Report details is not specified.");
    }

    // With no explicit location, the source's children folder is used.
    String location = details.getLocation();
    if (StringUtils.isEmpty(location)) {
      location = repositoryService.getChildrenFolderName(details.getSourceURI());
    }

    boolean isNameValid = StringUtils.isNotEmpty(details.getName());
    boolean isLabelValid = StringUtils.isNotEmpty(details.getLabel());
    boolean isLocationValid = StringUtils.isNotEmpty(location);
    // Example: location "/public/out" and name "sales" give "/public/out/sales"; with an empty
    // name and label "Sales Q1", the last part is prepareResourceName("Sales Q1") instead.
    if (isLocationValid && (isNameValid || isLabelValid)) {
      StringBuilder uri = new StringBuilder(location).append("/");
      if (isNameValid) {
        uri.append(details.getName());
      } else {
        uri.append(AdhocUtils.prepareResourceName(details.getLabel()));
      }
      return uri.toString();
    }

    // If the name is valid, only the location can be missing; otherwise name and label are both
    // empty.
    throw new IllegalArgumentException(isNameValid ? "Can't determine location where to save report." : "Name is not specified.");
  }

  public void setRepositoryService(RepositoryService service) {
    repositoryService = service;
  }

  public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
    this.adhocEngine = adhocEngine;
  }

  public void setReportLoadingService(ReportLoadingService reportLoadingService) {
    this.reportLoadingService = reportLoadingService;
  }
}
