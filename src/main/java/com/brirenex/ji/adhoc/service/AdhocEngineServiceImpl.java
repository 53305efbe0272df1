/*
 * Serves ad hoc views and reports: it builds a data strategy and a compiled query from an ad hoc
 * state, runs the query into a data set, and fills JasperReports reports from that data, either
 * directly or through an executor with a cancel hook. It also saves views, reports made from
 * views, drill-through reports and dashboards to the repository. On save it regenerates the main
 * and topic JRXML, clones input controls and file resources, and writes inside a new transaction
 * that retries on lock failures. Parameters pass through the same steps each time: they are
 * completed to defaults, set on the state, given values from input controls or request values,
 * then run through the report's default expressions before filling. Locale-specific formatting
 * masks, semantic layer schemas built from topics or data sources, and deny-by-default permissions
 * for temporary report units complete the service, and the last instance initialised by Spring is
 * exposed statically.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocFormattingMaskResolver;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.datarator.jr.QueryInterceptor;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSNotImplementedException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportExecutionListener;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDomainMetaDataImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.util.repo.RepositoryURLHandlerFactory;
import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.helper.DiagnosticAttributeBuilder;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.security.JasperServerPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JndiJdbcReportDataSource;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.jasperserver.search.service.ResourceService;
import com.brirenex.jasperserver.war.action.ReportParametersUtils;
import com.brirenex.jasperserver.war.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.war.cascade.token.FilterResolver;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocHelper;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocReportUnitImpl;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUnifiedStateToQueryAdapter;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AbstractCompiledQuery;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardParameter;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.report.ReportGeneratorInfo;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.jr.AdhocMetadataResolver;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.BaseWrappingDataStrategy;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.adhoc.strategy.MDXDataStrategy;
import com.brirenex.ji.adhoc.strategy.AdhocFilterProcessor;
import com.brirenex.ji.adhoc.strategy.SubFilterMapperInitializer;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;
import com.brirenex.ji.adhoc.strategy.NewClassicDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilterInputControlGenerator;
import com.brirenex.ji.engine.ProEngineServiceImpl;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;
import com.brirenex.ji.semantic.service.InputControlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRParameterDefaultValuesEvaluator;
import net.sf.jasperreports.engine.util.DefaultFormatFactory;
import net.sf.jasperreports.engine.util.JRResourcesUtil;
import net.sf.jasperreports.engine.util.LocalJasperReportsContext;
import net.sf.jasperreports.engine.xml.JRXmlWriter;
import net.sf.jasperreports.web.servlets.JasperPrintAccessor;
import net.sf.jasperreports.web.servlets.ReportExecutionStatus;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ResourceLoader;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Abstract because subclasses must supply createUnifiedState, which the schema builders call to
 * get a fresh table-mode state. The repository, execution bracketing, thread repository context
 * and class-loader switching used across these methods come from the inherited engine base class.
 */
public abstract class AdhocEngineServiceImpl extends ProEngineServiceImpl implements AdhocEngineService, com.brirenex.ji.adhoc.service.AdhocEngineService,
        DataStrategyService, ResourceLoaderAware, InitializingBean, BeanFactoryAware {
    public static final String EDITOR_URI = "editorURI";

    /**
     * State property that generateJRXML stamps with ADHOC_VERSION before every generation; both
     * getJasperReport overloads refuse an OLAP crosstab state whose property is missing or empty.
     */
    public static final String ADHOC_VERSION_PROPERTY = "ADHOC_VERSION";
    public static final String ADHOC_VERSION = "4.5.0";
    protected static final Log log = LogFactory.getLog(AdhocEngineServiceImpl.class);

    /**
     * Key in a dashboard frame's property map that holds, as a decimal string, an index into the
     * dashboard's resources list; saveDashboard writes it and loadDashboard swaps it for a
     * dashFrameURI entry.
     */
    public static final String DASH_RESOURCE_INDEX = "dashResourceIndex";

    /**
     * Used by getToolbarActionModelXmlURI to build the one toolbar action model name, whatever
     * view is asked for.
     */
    private final static String TOOLBAR_MODEL = "ToolbarModel";
    /**
     * Counter state property bumped by snapshotState; its new value becomes the suffix of the
     * snapshot resource name, so snapshot 3 is saved as stateSnapshot3.
     */
    private final static String SNAPSHOT_NUMBER = "snapshotNumber";
    private final static String STATE_SNAPSHOT = "stateSnapshot";

    /**
     * Set in afterPropertiesSet, so it stays null until a bean of this type has been initialised,
     * and the last one initialised replaces any earlier one.
     */
    private static AdhocEngineServiceImpl instance;

    /**
     * Use this to generate a jrxml for drill-through reports
     */
    private DrillThroughReportGenerator drillThroughReportGenerator;
    /**
     * Use this to generate a jrxml for the ad hoc state
     */
    private AdhocReportGenerator reportGenerator;
    /**
     * Looked up by generateJRXML when the JRXML properties name a generator under
     * REPORT_GENERATOR.
     */
    @Resource(name = "reportGeneratorFactory")
    private ReportGeneratorFactory reportGeneratorFactory;

    private String jrxmlScriptURI;
    private String themesURI;
    private String realmsURI;
    private List<String> realmsURIParentSQLPatternList;
    private List<String> templateURIParentSQLPatternList;
    private String ajaxTableURI;
    private String ajaxCrosstabURI;
    private String ajaxChartURI;
    private String aruFolder;
    private String tempFolderName;
    private String defaultTheme;
    /**
     * When set, generateJRXML and saveTopicJRXML each write their generated JRXML to this one file
     * in UTF-8, so every later generation replaces the file's content.
     */
    private String jrxmlDebugPath;
    /**
     * Role names that setTempPerms leaves without an explicit NOTHING permission on a temporary
     * unit; it is read whenever an ancestor folder grants a role something other than NOTHING.
     */
    private List<String> rolesToSeeTempFiles;

    @Resource(name = "messageSource")
    private MessageSource messages;

    @Resource(name = "expressionBuilderFactory")
    private ExpressionBuilderFactory expressionBuilderFactory;

    /**
     * Pluggable helper methods
     */
    private AdhocHelper adhocHelper;

    private CategorizerFactory categorizerFactory;

    /**
     * Maps a custom type name to the name of a bean that is itself a Map of properties;
     * getCustomTypeProperties resolves it through the bean factory.
     */
    private Map customAdhocTypes;
    private ConfigurationObject slConfig;

    @Resource
    private ReportLoadingService reportLoadingService;
    private DataSetCache dataSetCache;
    private ReportOptionsService reportOptionsService;
    private BeanFactory beanFactory;
    @Autowired(required = false)
    @Qualifier("licenseManager")
    private LicenseManager licenseManager;

    public void setRolesToSeeTempFiles(List<String> rolesToSeeTempFiles) {
        this.rolesToSeeTempFiles = rolesToSeeTempFiles;
    }


    /**
     * Resolves the unit's data source reference through getFinalResource as a plain Resource and
     * casts the result to ReportDataSource.
     */
    public ReportDataSource getDataSource(ExecutionContext context, ReportUnit reportUnit) {
        return (ReportDataSource) getFinalResource(context, reportUnit.getDataSource(),
                com.brirenex.jasperserver.api.metadata.common.domain.Resource.class);
    }


    /**
     * Factory for an empty unified state; getSchemaFromTopic and getSchemaFromResource set it to
     * table mode and give it the metadata before asking for a data strategy.
     */
    public abstract AdhocUnifiedState createUnifiedState();

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException
    {
        this.beanFactory = beanFactory;
    }

    public BeanFactory getBeanFactory() {
        return beanFactory;
    }

    public void setAlwaysPromptInputControls(boolean alwaysPromptInputControls) {
        this.alwaysPromptInputControls = alwaysPromptInputControls;
    }

    public boolean isAlwaysPromptInputControls() {
        return alwaysPromptInputControls;
    }

    public void setPathTransformer(RepositoryPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }

    private Map<String, String> exportFormatLabels;
    private Map<String, String> iPadExportFormatLabels;

    public Map<String, String> getExportFormatLabels() {
        return exportFormatLabels;
    }

    public void setExportFormatLabels(Map<String, String> exportFormatLabels) {
        this.exportFormatLabels = exportFormatLabels;
    }

    public Map<String, String> getIPadExportFormatLabels()
    {
        return iPadExportFormatLabels;
    }

    public void setIPadExportFormatLabels(Map<String, String> exportFormatLabels)
    {
        this.iPadExportFormatLabels = exportFormatLabels;
    }
    
    /**
     * The state's mode selects a bean name from interactiveEngineBeans, and an unmapped mode fails
     * at once with IllegalArgumentException. The bean is fetched from the bean factory on every
     * call, then given this service, the state, the locale and the client time zone, in that
     * order.
     */
    public InteractiveEngine createInteractiveEngine(AdhocState state, Locale locale, TimeZone timeZone) {
        String beanName = interactiveEngineBeans.get(state.getMode());
        if (beanName == null) {
            throw new IllegalArgumentException("no InteractiveEngine for mode '"+state+"'");
        }
        InteractiveEngine iEngine = (InteractiveEngine) beanFactory.getBean(beanName);
        if (iEngine != null) {
            iEngine.setAdhocEngine(this);
            iEngine.setState(state);
            iEngine.setLocale(locale);
            iEngine.setClientTimeZone(timeZone);
        }
        return iEngine;
    }

    /**
     * Reads the time zone from the engine bean mapped to the state's mode without giving the state
     * to that bean; compile passes the result to the state adapter.
     */
    public TimeZone getTimeZone(AdhocState state) {
        String beanName = interactiveEngineBeans.get(state.getMode());
        InteractiveEngine iEngine = (InteractiveEngine) beanFactory.getBean(beanName);

        if (iEngine != null){
            return iEngine.getTimeZone();
        }

        return null;
    }

    /**
     * Same lookup as getTimeZone, returning the bean's locale; compile passes it to the state
     * adapter.
     */
    public Locale getLocale(AdhocState state) {
        String beanName = interactiveEngineBeans.get(state.getMode());
        InteractiveEngine iEngine = (InteractiveEngine) beanFactory.getBean(beanName);

        if (iEngine != null){
            return iEngine.getLocale();
        }

        return null;
    }

    public Map<String, String> getInteractiveEngineBeans() {
        return interactiveEngineBeans;
    }

    public void setInteractiveEngineBeans(Map<String, String> iEngineBeans) {
        interactiveEngineBeans = iEngineBeans;
    }

    /**
     * Prefix for action model XML names; see getViewActionModelXmlURI and
     * getToolbarActionModelXmlURI.
     */
    private String actionModelXmlURIStub;
    private String defaultTopicDir;
    private String defaultTopic;
    private boolean addFilterWidgetByDefault;
    private int adhocFilterAutoSubmitTime;
    private int maxSafeGroupMembers;

    /**
     * Pluggable directors for each interactive report type
     *
     * @see AdhocEngineServiceImpl#createInteractiveEngine(com.brirenex.ji.adhoc.AdhocState, java.util.Locale, java.util.TimeZone)
     */
    private Map<String, String> interactiveEngineBeans;

    private StateAdapterFactory stateAdapterFactory;
    private AdHocFormattingService adHocFormattingService;

    /**
     * The report parameter map is not passed on: the strategy returned by the strategy service
     * depends only on the metadata and the state.
     */
    public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, AdhocState state, Map reportParameters) throws Exception {
        return dataStrategyService.getDataStrategy(adhocData, state);
    }

    /**
     * Same as getDataStrategy, but asks the strategy service for its unwrapped strategy; the
     * parameter map is again not used.
     */
    public AdhocDataStrategy getUnwrappedDataStrategy(AdhocMetadata adhocData, AdhocState state, Map reportParameters) throws Exception {
        return dataStrategyService.getUnwrappedDataStrategy(adhocData, state);
    }

    public AdhocDataStrategy getDataStrategy(AdhocState state) throws Exception {
        //need to build report parameter map
        Map reportParameters = null;
        // Flattens the state's parameters to plain values: an AdhocParameter entry contributes
        // getValue(), and any other entry is copied as it is, so {p1: AdhocParameter holding 5,
        // p2: "x"} becomes {p1: 5, p2: "x"}. A state with no parameter map leaves the map null.
        Map adHocParameters = state.getReportParameters();
        if (adHocParameters != null) {
            reportParameters = new HashMap();
            for (Object key : adHocParameters.keySet()) {
                Object value = adHocParameters.get(key);
                if (value instanceof AdhocParameter) {
                    reportParameters.put(key, ((AdhocParameter) value).getValue());
                } else {
                    reportParameters.put(key, value);
                }
            }
        }
        return getDataStrategy(state.getFieldManager(), state, reportParameters);
    }


    /**
     * Compiles the state's query with the given strategy through the display-mode state adapter.
     */
    protected CompiledQuery compile(AdhocState state, AdhocDataStrategy strategy, Map reportParameters) throws Exception {
        // The state must be an AdhocUnifiedState. The adapter gets the locale and time zone of the
        // mode's interactive engine bean, and the parameters are passed both to the adapter and to
        // compile. The boolean given to compile is false for an MDX strategy and true for every
        // other strategy.
        AdhocUnifiedStateToQueryAdapter adapter = stateAdapterFactory.getDisplayModeStateAdapter((AdhocUnifiedState) state, strategy, getLocale(state), getTimeZone(state));
        adapter.setParameters(reportParameters);
        return adapter.compile(!(strategy instanceof MDXDataStrategy), reportParameters);
    }

    public StateAdapterFactory getStateAdapterFactory() {
        return stateAdapterFactory;
    }

    public void setStateAdapterFactory(StateAdapterFactory stateAdapterFactory) {
        this.stateAdapterFactory = stateAdapterFactory;
    }

    /**
     * The formatting service doubles as the mask resolver that the fill paths hand to
     * initFieldMasks.
     */
    public AdhocFormattingMaskResolver getAdhocFormattingMaskResolver() {
        return adHocFormattingService;
    }

    public void setAdHocFormattingService(AdHocFormattingService adHocFormattingService) {
        this.adHocFormattingService = adHocFormattingService;
    }

    /**
     * Registered by getDatarator both as the execution's cancelable and as the thread's query
     * monitor. The running query reports its datarator id through queryStarted, and a cancel
     * request forwards that id to cancelQuery. Both methods lock the instance, so a cancel from
     * another thread sees an id written by the query thread.
     */
    protected class DataratorCancelable implements ReportExecutionCancelable, QueryMonitor {
        private String queryId;

        public synchronized boolean cancel(String requestId) {
            // A cancel that arrives before the query has reported its id cancels nothing and
            // returns false.
            if (queryId == null) {
                if (log.isDebugEnabled())
                    log.debug("No datarator query to cancel for request " + requestId);
                return false;
            }
            if (log.isDebugEnabled())
                log.debug("Canceling datarator query " + queryId + " for request " + requestId);
            return cancelQuery(queryId);
        }

        public synchronized void queryStarted(String queryId) {
            this.queryId = queryId;
        }
    }

    /**
     * Only a cached query that is FetchingResults or WaitingForResults is asked to stop. An
     * unknown id, or a query in any other state, returns false.
     */
    public boolean cancelQuery(String queryId) {
        CachedData q = getDataSetCache().getDataSet(queryId);
        if (log.isDebugEnabled())
            log.debug("queryId = " + queryId + " status = " + (q == null ? "<null>" : q.getState()));
        if (q != null && (
                q.getState().equals(CachedData.State.FetchingResults) ||
                        q.getState().equals(CachedData.State.WaitingForResults))) {
            if (log.isDebugEnabled())
                log.debug("Canceling query id " + q.getId() + " in state " + q.getState());
            getDataSetCache().cancelQuery(q.getId());
            return true;
        }
        return false;
    }

    /**
     * Order matters here: the strategy is resolved first, then the request is checked for an
     * earlier cancel, then the cancel hook is registered before compile runs, so a cancel can
     * reach the query while it executes. The finally block unregisters the hook whether the query
     * succeeds, hits the row limit or fails.
     */
    public DataSet getDatarator(AdhocMetadata adhocData, AdhocState state, Map reportParameters) throws Exception {
        AdhocDataStrategy strategy = getDataStrategy(adhocData, state, reportParameters);
        if (log.isDebugEnabled())
            log.debug("Datarator for request " + currentExecutionId());
        // Throws if the current request was already cancelled, before any query work or hook
        // registration.
        checkRequestCanceled();
        DataratorCancelable cancelable = new DataratorCancelable();
        setExecutionCancelable(cancelable);
        QueryMonitorHolder.setMonitor(cancelable);
        try {
            CompiledQuery cq = compile(state, strategy, reportParameters);
            // a crosstab's and a chart's report read the data unrolled (a row per member and measure); the query's fields
            // their report builders also declare read there as null, not as missing columns
            DataSet wds = state.forCrosstab() || state.forOLAPCrosstab() || state.forIChart() || state.forOLAPIChart()
                    ? cq.getUnrolledDataset() : cq.getRuntimeDataSet();
            // the compiled query checks its rows against the limit as it runs (as the designer's engine reads it)
            if (((AbstractCompiledQuery) cq).hitMaxRows())
                throw new QueryExecutionTooManyRowsException(getSlConfig().getMaxResultSetRows());
            return wds;
        } finally {
            // Both registrations are per thread, so they are cleared here to keep a later request
            // on the same thread from seeing this query's cancelable.
            clearExecutionCancelable();
            QueryMonitorHolder.clearMonitor();
            if (log.isDebugEnabled())
                log.debug("Ended datarator for request " + currentExecutionId());
        }
    }

    public DrillThroughReportGenerator getDrillThroughReportGenerator() {
        return drillThroughReportGenerator;
    }

    public void setDrillThroughReportGenerator(DrillThroughReportGenerator drillThroughReportGenerator) {
        this.drillThroughReportGenerator = drillThroughReportGenerator;
    }


    public AdhocReportGenerator getReportGenerator() {
        return reportGenerator;
    }

    public void setReportGenerator(AdhocReportGenerator reportGenerator) {
        this.reportGenerator = reportGenerator;
    }

    public ReportGeneratorFactory getReportGeneratorFactory() {
        return reportGeneratorFactory;
    }

    public void setReportGeneratorFactory(ReportGeneratorFactory reportGeneratorFactory) {
        this.reportGeneratorFactory = reportGeneratorFactory;
    }

    public String generateJRXML(AdhocState state, AdhocDataStrategy dataStrategy, Map jrxmlProperties) throws Exception {
        // Written into the state before generation, so the saved state carries the version that
        // getJasperReport checks for OLAP crosstabs.
        state.setProperty(ADHOC_VERSION_PROPERTY, ADHOC_VERSION);
        AdhocReportGenerator generator = null;
        // A named generator is taken from the factory; with no REPORT_GENERATOR entry, or when the
        // factory returns null for the name, the default reportGenerator is used. jrxmlProperties
        // itself must not be null.
        String generatorName = (String) jrxmlProperties.get("REPORT_GENERATOR");
        if (generatorName != null) {
            generator = getReportGeneratorFactory().getGenerator(generatorName);
        }
        if (generator == null) {
            generator = getReportGenerator();
        }
        // The query is compiled with no parameter values, because the JRXML describes the report's
        // structure rather than one run's data.
        String jrxml = generator.generateJRXML((AdhocUnifiedState) state, compile(state, dataStrategy, null), jrxmlProperties);
        if (jrxmlDebugPath != null) {
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(jrxmlDebugPath), "UTF-8");
            out.write(jrxml);
            out.close();
        }
        return jrxml;
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // The base class initialises first, so the instance is published only once it is fully set
        // up.
        super.afterPropertiesSet();
        instance = this;
    }

    public static AdhocEngineServiceImpl getInstance() {
        return instance;
    }

    protected JasperReport getJasperReport(ExecutionContext context, ReportUnit reportUnit, boolean inMemoryUnit) {
        // For an ad hoc unit in OLAP crosstab mode, a state without ADHOC_VERSION (null or empty)
        // is refused with JSNotImplementedException; generateJRXML is what stamps that property.
        // Every other unit goes straight to the base class.
        if (reportUnit instanceof AdhocReportUnitImpl) {
            AdhocReportUnitImpl aru = (AdhocReportUnitImpl) reportUnit;
            AdhocState state = aru.getAdhocState();
            if (state.forOLAPCrosstab()) {
                String version = state.getProperty(ADHOC_VERSION_PROPERTY);
                if (version == null || version.length() == 0)
                    throw new JSNotImplementedException();
            }
        }
        return super.getJasperReport(context, reportUnit, inMemoryUnit);
    }

    protected JasperReport getJasperReport(ExecutionContext context, AdhocReportUnitRequest request,
                                           ReportUnit reportUnit, boolean inMemoryUnit) {
        // Same OLAP crosstab version guard as the overload without a request, followed by the base
        // class's request-aware load.
        if (reportUnit instanceof AdhocReportUnitImpl) {
            AdhocReportUnitImpl aru = (AdhocReportUnitImpl) reportUnit;
            AdhocState state = aru.getAdhocState();
            if (state.forOLAPCrosstab()) {
                String version = state.getProperty(ADHOC_VERSION_PROPERTY);
                if (version == null || version.length() == 0)
                    throw new JSNotImplementedException();
            }
        }
        return super.getJasperReport(context, request, reportUnit, inMemoryUnit);
    }


    private Folder getOrCreateFolder(String uri, String label) {
        if (uri.equals("/"))
            return unsecureRepositoryService.getFolder(null, uri);

        int slash = uri.lastIndexOf("/");
        String name = uri.substring(slash + 1);
        String parentURI = (slash == 0 ? "/" : uri.substring(0, slash));
        Folder parent = unsecureRepositoryService.getFolder(null, parentURI);
        if (parent == null)
            parent = getOrCreateFolder(parentURI, null);

        Folder folder = unsecureRepositoryService.getFolder(null, uri);
        if (folder == null) {
            folder = new FolderImpl();
            folder.setName(name);
            folder.setLabel(label == null ? name : label);
            folder.setParentFolder(parent);
            unsecureRepositoryService.saveFolder(null, folder);
        }
        return folder;
    }

    private String loadWebappFile(String path) throws IOException {
        org.springframework.core.io.Resource test = resourceLoader.getResource(path);
        InputStream is = test.getInputStream();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int n;
        byte[] bytes = new byte[1024];
        while ((n = is.read(bytes)) > 0)
            baos.write(bytes, 0, n);

        return baos.toString();
    }

    public JasperPrint fillReport(ExecutionContext context, ReportUnit reportUnit, DataSet ds, Map parameters) {
        // Fills synchronously: the report is loaded, filled through the shared protected
        // fillReport, and its result read at once. JasperReports exceptions go through
        // mapJRException, and any other throwable is wrapped in JSException.
        SynchronousReportFiller filler = new SynchronousReportFiller(this);

        JasperReport report = getJasperReport(context, reportUnit, false);
        fillReport(context, reportUnit, report, ds, parameters, filler);

        try {
            JasperPrintAccessor jasperPrintAccessor = filler.getResult();
            return jasperPrintAccessor.getJasperPrint();
        } catch (JRException e) {
            throw mapJRException(e);
        } catch (JRRuntimeException e) {
            throw mapJRException(e);
        } catch (Throwable t) {
            throw new JSException(t);
        }
    }

    protected void fillReport(ExecutionContext context, ReportUnit reportUnit, JasperReport report,
                              DataSet ds, Map parameters, ReportFiller filler) {
        // The thread repository context and the class loader are set around the fill so resources
        // the report loads resolve against this unit. They are undone in reverse order: the class
        // loader in the inner finally, then the context in the outer one.
        RepositoryContextHandle repositoryContextHandle =
                setThreadRepositoryContext(context, reportUnit, getResourceURIForTenantLookup(reportUnit));
        addReportUnitToAuditEvent(reportUnit);

        try {
            OrigContextClassLoader origContext = setContextClassLoader(context, reportUnit, false, repositoryContextHandle);
            try {
                Map reportParameters = getReportParameters(context, report, parameters);
                // The datarator data set is handed to JasperReports through an adapter that
                // presents it as a JRDataSource.
                JRDataSource jrds = new DataratorJRDataSource(ds);
                // Two audit properties are recorded: the rendering start as a Date, and the
                // elapsed fill time in milliseconds.
                long renderingStartTime = System.currentTimeMillis();
                addPropertyToAuditEvent("reportRenderingStartTime", new Date(renderingStartTime));
                filler.fillReport(report, reportParameters, jrds);
                addPropertyToAuditEvent("reportRenderingTime",
                        System.currentTimeMillis() - renderingStartTime);
            } catch (JRException e) {
                throw mapJRException(e);
            } catch (JRRuntimeException e) {
                throw mapJRException(e);
            } finally {
                revert(origContext);
            }
        } finally {
            resetThreadRepositoryContext(repositoryContextHandle);
        }
    }

    /**
     * Every entry of jrErrorMap whose key occurs in the exception message sets the text, so when
     * several keys match, the last one in the map's iteration order wins. With a null message or
     * no match, the original message is kept. For example, a message "Query timeout exceeded" and
     * a key "timeout" give that key's mapped text, with the original exception as the cause.
     */
    private JSException mapJRException(Exception e) {
        String msg = null;
        Iterator jrei = jrErrorMap.entrySet().iterator();
        while (jrei.hasNext()) {
            Map.Entry jre = (Map.Entry) jrei.next();
            if (e.getMessage() != null && e.getMessage().indexOf((String) jre.getKey()) > -1) {
                msg = (String) jre.getValue();
            }
        }
        if (msg == null)
            msg = e.getMessage();
        return new JSException(msg, e);
    }

    public InputStream getMainReportStream(ExecutionContext context, ReportUnit reportUnit) {
        // The main report reference is resolved to its final file resource before its data is
        // read.
        ResourceReference ref = reportUnit.getMainReport();
        FileResource res = getFinalFileResource(context, ref);
        return getFileResourceDataStream(context, res);
    }

    public byte[] getMainReportData(ExecutionContext context, ReportUnit reportUnit) {
        ResourceReference ref = reportUnit.getMainReport();
        FileResource res = getFinalFileResource(context, ref);
        return getFileResourceData(context, res);
    }

    @Override
    public FileResource getFinalFileResource(ExecutionContext context, ResourceReference resRef) {

        return super.getFinalFileResource(context, resRef);
    }

    public FileResource getFinalFileResource(ResourceReference resRef) {
        return getFinalFileResource(null, resRef);
    }

    public FileResource getFinalFileResource(ResourceContainer container, String name, boolean withData) {
        // Walks the container's references in order, resolving each one with no execution context,
        // and returns the first whose name matches. With withData set, the resource's bytes are
        // loaded from the repository under the runtime execution context. It returns null when the
        // container has no resource list or nothing matches.
        if (container.getResources() != null) {
            Iterator loop = container.getResources().iterator();
            while (loop.hasNext()) {
                ResourceReference ref = (ResourceReference) loop.next();
                FileResource res = getFinalFileResource(ref);
                if (res.getName().equals(name)) {
                    if (withData) {
                        res.setData(getRepositoryService().getResourceData(getRuntimeExecutionContext(), res.getURI()).getData());
                    }
                    return res;
                }
            }
        }
        return null;
    }

    public InputStream getFileResourceDataStream(ExecutionContext context, FileResource res) {
        return super.getFileResourceDataStream(context, res);
    }

    public InputStream getFileResourceDataStream(FileResource res) {
        return getFileResourceDataStream(null, res);
    }

    public void initNewARU(ExecutionContext context, AdhocReportUnit newReport) throws Exception {
        // An ad hoc report unit is set up exactly like a data view.
        initNewDataView(context, newReport);
    }


    public void initNewDataView(ExecutionContext context, AdhocDataView dataView) throws Exception {
        // The data source reference comes from the metadata's data source URI when it has one.
        // When the metadata names a report URI that resolves to a ReportUnit, that topic also
        // supplies the query (for report units only), its resources, its input controls and its
        // control display settings.
        AdhocMetadata adhocData = dataView.getAdhocState().getFieldManager();

        String dsURI = adhocData.getDataSourceURI();
        if (dsURI != null) {
            dataView.setDataSource(new ResourceReference(dsURI));
        }

        if (adhocData.getReportURI() != null) {
            com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = getRepositoryService().getResource(null, adhocData.getReportURI());
            // A report URI that does not resolve to a ReportUnit stops here, after the data source
            // has already been set.
            if (!(resource instanceof ReportUnit)) return;

            ReportUnit topicReport = (ReportUnit) resource;
            if (dataView instanceof AdhocReportUnit) {
                ResourceReference query = topicReport.getQuery();
                ((AdhocReportUnit) dataView).setQuery(query);
            }

            copyResources(topicReport, dataView);
            copyInputControls(topicReport, dataView);

            dataView.setInputControlRenderingView(topicReport.getInputControlRenderingView());
            dataView.setAlwaysPromptControls(topicReport.isAlwaysPromptControls());
            dataView.setControlsLayout(topicReport.getControlsLayout());
        }

    }

    /**
     * Copies FileResources, except the generated jrxml files and custom data.
     *
     * @param fromContainer
     * @param toContainer
     * @throws Exception
     */
    public void copyResources(ResourceContainer fromContainer, ResourceContainer toContainer)
            throws Exception {
        // Excludes the generated main and topic JRXML, which saveJRXML and saveTopicJRXML
        // regenerate on save, and the custom data file.
        copyResources(fromContainer, toContainer, "topicJRXML", "mainReportJrxml", "customData");
    }

    /**
     *
     * @param fromContainer
     * @param toContainer
     * @param excluded Names of file resource to exclude from copying
     * @throws Exception
     */
    public void copyResources(ResourceContainer fromContainer, ResourceContainer toContainer, String... excluded)
            throws Exception {
        // Local references: dataStrategyControl.xml and domainQuery.xml are shared by URI rather
        // than cloned; any other local FileResource is cloned with version -1 unless its name is
        // excluded; other local resource types are dropped. Non-local references keep only those
        // two names, as the same reference. An excluded array of {""} excludes only an unnamed
        // resource, which is how overwriteDataView copies everything.
        List<ResourceReference> fileResources = fromContainer.getResources();
        if (fileResources != null) {
            for (ResourceReference thisRef : fileResources) {
                if (thisRef.isLocal()) {
                    com.brirenex.jasperserver.api.metadata.common.domain.Resource thisResource =
                            thisRef.getLocalResource();
                    if (thisResource.getName().equals("dataStrategyControl.xml") ||
                            thisResource.getName().equals("domainQuery.xml")) {
                        toContainer.addResource(new ResourceReference(thisResource.getURI()));
                    } else if ((thisResource instanceof FileResource)) {
                      if (excluded == null || !ArrayUtils.contains(excluded, thisResource.getName())) {
                        FileResource newRes =
                                adhocHelper.cloneFileResource((FileResource) thisResource, getRepositoryService());
                        newRes.setVersion(-1);
                        toContainer.addResource(newRes);
                      }
                    }
                } else {
                    com.brirenex.jasperserver.api.metadata.common.domain.Resource thisResource =
                            (com.brirenex.jasperserver.api.metadata.common.domain.Resource) getFinalFileResource(thisRef);
                    if (thisResource.getName().equals("dataStrategyControl.xml") ||
                            thisResource.getName().equals("domainQuery.xml")) {
                        toContainer.addResource(thisRef);
                    }
                }
            }
        }
    }

    public void copyInputControls(InputControlsContainer fromContainer, InputControlsContainer toContainer)
            throws Exception {
        List controls = fromContainer.getInputControls();
        if (controls != null) {
            for (Object object : controls) {
                ResourceReference reference = (ResourceReference) object;
                InputControl resource = getFinalResource(ExecutionContextImpl.getRuntimeExecutionContext(), reference, InputControl.class);
                InputControl newInputControl = adhocHelper.cloneInputControl(resource, getRepositoryService(), true);
                newInputControl.setVersion(-1);
                toContainer.addInputControl(newInputControl);
            }
        }
    }


    public void setAsNew(AdhocDataView dataView) {
        // Gives version -1, as the copy methods give their clones, to the view and to every
        // locally held part: input controls, their local data type, list of values and query, and
        // local file resources. Referenced resources that live elsewhere in the repository are
        // left untouched.
        dataView.setVersion(-1);

        List icList = dataView.getInputControls();
        if (icList != null && icList.size() > 0) {
            Iterator iter = icList.iterator();
            while (iter.hasNext()) {
                ResourceReference resRef = (ResourceReference) iter.next();
                if (resRef.isLocal()) {
                    InputControl ic = (InputControl) resRef.getLocalResource();
                    ic.setVersion(-1);
                    ResourceReference dtRef = ic.getDataType();
                    if (dtRef != null && dtRef.isLocal()) {
                        DataType dt = (DataType) dtRef.getLocalResource();
                        dt.setVersion(-1);
                    }

                    ResourceReference lovRef = ic.getListOfValues();
                    if (lovRef != null && lovRef.isLocal()) {
                        ListOfValues lov = (ListOfValues) lovRef.getLocalResource();
                        lov.setVersion(-1);
                    }

                    ResourceReference qRef = ic.getQuery();
                    if (qRef != null && qRef.isLocal()) {
                        Query q = (Query) qRef.getLocalResource();
                        q.setVersion(-1);
                    }
                }
            }
        }

        List fileResources = dataView.getResources();
        if (fileResources != null && fileResources.size() > 0) {
            Iterator iter = fileResources.iterator();
            while (iter.hasNext()) {
                ResourceReference resRef = (ResourceReference) iter.next();
                if (resRef.isLocal()) {
                    FileResource res = (FileResource) resRef.getLocalResource();
                    res.setVersion(-1);
                }
            }
        }
    }

    public AdhocMetadata getAdhocMetadata(Object adhocDataViewObject) {
        // The view is completed with the current thread's locale and time zone before its state's
        // metadata is returned; any object that is not an AdhocDataView gives null.
        Locale locale = LocaleContextHolder.getLocale();
        TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
        if (adhocDataViewObject instanceof AdhocDataView) {
            AdhocDataView adhocDataView = (AdhocDataView) adhocDataViewObject;
            AdhocMetadataResolver.completeAdhocDataView(adhocDataView, locale, timeZone);
            AdhocState adhocState = adhocDataView.getAdhocState();
            return adhocState.getFieldManager();
        } else {
            return null;
        }
    }

    /**
     * code consolidation for saving ad hoc elements
     *
     * @param context  - execution context
     * @param dataView - view to save
     * @throws Exception
     */
    public void saveDataView(ExecutionContext context,
                             com.brirenex.jasperserver.api.metadata.common.domain.Resource dataView) throws Exception {
        // Any resource that is not an AdhocDataView is ignored without error.
        if (dataView instanceof AdhocDataView) {
            saveDataView(context, (AdhocDataView) dataView);
        }
    }


    public void saveDataView(ExecutionContext context, AdhocDataView dataView) throws Exception {
        // The steps run under the view's tenant lookup context, reset in the finally block.
        // saveInputControls rewrites the state's parameters, and saveTopicJRXML writes those same
        // parameters into the topic JRXML, so their order matters. A view that is also a report
        // unit gets its main JRXML generated into itself; any other view only has its sub-filter
        // mappers initialised.
        RepositoryContextHandle repositoryContextHandle =
                setThreadRepositoryContext(context, dataView, getResourceURIForTenantLookup(dataView));

        try {
            AdhocDataStrategy dataStrategy = getDataStrategy(dataView.getAdhocState().getFieldManager(), dataView.getAdhocState(), null);

            saveInputControls(context, dataView, dataView.getAdhocState(), dataStrategy);

            if (dataView instanceof AdhocReportUnit) {
                AdhocReportUnit adhocReport = (AdhocReportUnit) dataView;
                saveJRXML(context, adhocReport, adhocReport, dataStrategy, null);
            } else
                new SubFilterMapperInitializer((AdhocUnifiedState) dataView.getAdhocState(), new AdhocFilterProcessor(dataStrategy.getAdhocData(), dataStrategy, dataView.getAdhocState()), dataStrategy.getExpressionEvaluator()).init();

            saveTopicJRXML(context, dataView);

            AdhocMetadata adhocData = dataView.getAdhocState().getFieldManager();
            FileResource cdFile = (FileResource) getRepositoryService().newResource(context, FileResource.class);
            // The metadata writes its custom data into a fresh FileResource created for this view.
            adhocData.saveCustomData(dataView, cdFile);

            // A new view is saved without any list of reports made from it.
            if (dataView.isNew()) {
                dataView.setReports(null);
            }

            saveResourceWithOverwrite(context, dataView);
        }
        finally {
            resetThreadRepositoryContext(repositoryContextHandle);
        }
    }

    // Tries to find original top level resource (ad hoc resource or ad hoc view resource)
    public String getResourceURIForTenantLookup(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource) {
        // Returns null for null. A URI that already passes isTenantLookupProof is used as it is;
        // otherwise topic metadata prefers its original topic report unit URI, and a view prefers
        // its original data adapter topic, before falling back to the resource's own URI.
        if (resource == null)
            return null;
        if (isTenantLookupProof(resource.getURIString()))
            return resource.getURIString();
        if (resource instanceof AdhocTopicMetadata) {
            String topicURI = ((AdhocTopicMetadata) resource).getOriginalTopicReportUnitUri();
            if (topicURI != null)
                return topicURI;
        }
        if (resource instanceof AdhocDataView) {
            String topicURI = ((AdhocDataView) resource).getOriginalDataAdapterTopic();
            if (topicURI != null)
                return topicURI;
        }
        return resource.getURIString();
    }

    // Tries to find the original ad hoc topic
    public String getResourceURIForTenantLookup(AdhocMetadata adhocMetadata) {
        // Topic metadata with an original topic URI uses that; any other metadata uses its report
        // URI.
        if (adhocMetadata instanceof AdhocTopicMetadata) {
            String topicURI = ((AdhocTopicMetadata) adhocMetadata).getOriginalTopicReportUnitUri();
            if (topicURI != null)
                return topicURI;
        }
        return adhocMetadata.getReportURI();
    }

    // Tries to find the original ad hoc topic
    public String getResourceURIForTenantLookup(JasperReport jasperReport) {
        // Reads the original topic URI recorded in the compiled report; a report without one gives
        // null, so no tenant lookup URI is set.
        String topicURI = AdhocTopicMetadata.getOriginalTopicReportUnitUri(jasperReport);
        if (topicURI != null)
            return topicURI;
        return null;
    }

    public ReportUnit createReportFromDataView(ExecutionContext context, AdhocDataView dataView, ReportDetails details) throws Exception
    {
        ReportUnit reportUnit =
                (ReportUnit) getRepositoryService().newResource(context, ReportUnit.class);

        // Name and label fill in for each other: both empty is an error, an empty name is derived
        // from the label by prepareResourceName, and an empty label copies the name.
        String reportName = details.getName();
        String reportLabel  = details.getLabel();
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
        reportUnit.setParentFolder(details.getLocation());

        // A report whose URI equals the view's URI would replace the view, so it is refused with a
        // localised error.
        if (reportUnit.getURI().equals(dataView.getURI())) {
            throw new JSException(messages.getMessage("ADH_1001_RESOURCE_OF_OTHER_TYPE_EXISTS_ERROR", null, LocaleContextHolder.getLocale()));
        }
        // The new report reads its data through the view, by referencing the view as its data
        // source.
        reportUnit.setDataSource(new ResourceReference(dataView.getURI()));

        AdhocDataStrategy dataStrategy =
                getDataStrategy(dataView.getAdhocState().getFieldManager(), dataView.getAdhocState(), null);
        //make sure state is ready for report generation
        dataView.getAdhocState().normalizeState(dataStrategy);

        reportUnit.setControlsLayout(dataView.getControlsLayout());
        reportUnit.setInputControlRenderingView(dataView.getInputControlRenderingView());
        reportUnit.setAlwaysPromptControls(dataView.isAlwaysPromptControls());

        // Query and parameter details are left out of the generated JRXML unless
        // populateReportGeneratorProperties overrides them, because it puts its entries
        // afterwards. The key spelling must stay as it is for the generator to match it.
        Map<String, Object> additionalProperties = new HashMap<String, Object>();
        additionalProperties.put("INCLUDE_QUERY_INFOMATION", false);
        additionalProperties.put("INCLUDE_PARAMETER_INFOMATION", false);
        populateReportGeneratorProperties(additionalProperties, details);
        // saveJRXML sets the generated JRXML as the new report's main report, then the view's
        // other resources are copied with the default exclusions.
        saveJRXML(context, dataView, reportUnit, dataStrategy, additionalProperties);
        copyResources(dataView, reportUnit);

        List<ResourceReference> additionalResources = details.getAdditionalResources();
        if (additionalResources != null && !additionalProperties.isEmpty()) {
            for (ResourceReference additionalReference : additionalResources) {
                reportUnit.getResources().add(additionalReference);
            }
        }

        // Save report only if it is not temporary
        if (details.getLocation() != null)
            saveResourceWithOverwrite(context, reportUnit);

        return reportUnit;
    }

    private void populateReportGeneratorProperties(Map<String, Object> toMap, ReportDetails details) {
        // Adds the generator id under REPORT_GENERATOR, then the generator's own properties, which
        // replace any entry with the same key already in the map, then the template path under
        // reportTemplatePath when one is given.
        ReportGeneratorInfo info = details.getGenerator();
        if (info != null) {
            toMap.put("REPORT_GENERATOR", info.getId());
            if (info.getProperties() != null) {
                for (Map.Entry<String, Object> property: info.getProperties().entrySet()) {
                    toMap.put(property.getKey(), property.getValue());
                }
            }
        }
        if (details.getTemplate() != null) {
            toMap.put("reportTemplatePath", details.getTemplate());
        }
    }

    public ReportUnit createLocalReportFromDataView(ExecutionContext context, AdhocDataView adhocView, ReportDetails details) throws Exception
    {
        // The local report is moved into the view's children folder and added to the view's
        // reports list, which is created on first use. Its details carry only the caller's name,
        // label (the name when the label is null) and description.
        String localSubFolder = PathUtils.concatPaths(adhocView.getParentFolder(),
                getRepositoryService().getChildrenFolderName(adhocView.getName()));
        ReportDetails reportDetails =
                new ReportDetails(details.getName(), adhocView.getURIString(), null);
        reportDetails.setLabel(details.getLabel() != null ? details.getLabel() : details.getName());
        reportDetails.setDescription(details.getDescription());
        ReportUnit report = createReportFromDataView(context, adhocView, reportDetails);
        if (adhocView.getReports() == null) {
            adhocView.setReports(new ArrayList(1));
        }
        report.setParentFolder(localSubFolder);
        adhocView.getReports().add(new ResourceReference(report));
        return report;
    }

    public void copySettingsFromState(AdhocDataView adv, AdhocState state)
    {
        // The layout is stored as an int property and narrowed to a byte; an unset value of 0
        // becomes layout 1.
        adv.setControlsLayout((byte) state.getIntProperty("controlsLayout"));
        if (adv.getControlsLayout() == 0)
            adv.setControlsLayout((byte) 1);
        adv.setAlwaysPromptControls(state.getBooleanProperty("controlsAlwaysShow"));
        adv.setInputControlRenderingView(state.getProperty("controlsRenderingView"));
    }

    /**
     * save a resource, and handle versioning.  if you had a resource in memory, versions still matter.  we just
     * need to load the resource and then set the version so the repository can handle it (if changed,
     * throw exception, if not equal, overwrite)
     *
     * @param context     - ExecutionContext
     * @param resource    - resource to save
     * @throws Exception - converts to alert for user
     */
    public void saveResourceWithOverwrite(ExecutionContext context, com.brirenex.jasperserver.api.metadata.common.domain.Resource resource)
            throws Exception {
        // Starts the save at attempt 0; see the private overload for the retry rules.
        saveResourceWithOverwrite(context, resource, 0);
    }

    private void saveResourceWithOverwrite(ExecutionContext context, com.brirenex.jasperserver.api.metadata.common.domain.Resource resource, int attempt)
            throws Exception
    {
        boolean retry = false;
        TransactionStatus transaction = null;

        try
        {
            // Each attempt runs in its own new transaction. For a new resource whose URI already
            // holds one, the outcome depends on type: two views merge the new content into the
            // loaded original, a different resource type makes resourceService delete the resource
            // at that URI, and the same type adopts the original's version so the save overwrites
            // it.
            transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
            if (resource.isNew())
            {
                com.brirenex.jasperserver.api.metadata.common.domain.Resource original = getRepositoryService().getResource(context, resource.getURIString());
                if (original != null)
                {
                    if (original instanceof AdhocDataView && resource instanceof AdhocDataView) {
                        // From here on the variable holds the loaded original, so any retry saves
                        // the merged original rather than the caller's object.
                        resource = overwriteDataView(context, (AdhocDataView) original, (AdhocDataView) resource);
                        log.debug("Overwritten resource: " + resource.getURIString());
                    } else if (original.getResourceType() != resource.getResourceType())
                    {
                        resourceService.delete(Arrays.asList(resource));
                        log.debug("Deleted resource: " + resource.getURIString());
                    } else
                    {
                        resource.setVersion(original.getVersion());
                        log.debug("Skip delete - resource has same type: " + resource.getURIString());
                    }
                }
            }
            getRepositoryService().saveResource(context, resource);

            transactionManager.commit(transaction);
        }
        catch (Exception e)
        {
            // A lock failure, either thrown directly or nested below the top exception, is retried
            // while attempt is below recoverTransactionAttemptNumber. With the default of 10 that
            // allows the first try plus 10 retries; the eleventh failure throws JSException.
            if (e instanceof CannotAcquireLockException
                    || (ExceptionUtils.indexOfType(e, CannotAcquireLockException.class) > 0))
            {
                if ((attempt < recoverTransactionAttemptNumber))
                {
                    retry = true;
                } else
                {
                    throw new JSException("The number of attempts exceeded allowed maximum. Resource was not saved.", e);
                }
            } else
            {
                // Other failures become localised messages: a version mismatch reads as edited by
                // another user, a data integrity violation anywhere in the cause chain reads as
                // resource in use, and anything else reads as access denied for the parent folder.
                if (e.getMessage() != null && e.getMessage().equals("jsexception.resource.no.match.versions"))
                {
                    throw new Exception(messages.getMessage("ADH_1001_EDITED_BY_ANOTHER", null, LocaleContextHolder.getLocale()), e);
                } else if (ExceptionUtils.indexOfType(e, DataIntegrityViolationException.class) >= 0)
                {
                    throw new JSException(messages.getMessage("ADH_1001_RESOURCE_IN_USE_ERROR", null, LocaleContextHolder.getLocale()), e);
                } else
                    throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED", new Object[]{resource.getParentFolder()}, LocaleContextHolder.getLocale()), e);
            }
        }
        finally
        {
            // Any transaction not committed is rolled back, and a failing rollback is ignored so
            // the original error is the one that propagates.
            if (transaction != null && !transaction.isCompleted())
            {
                try
                {
                    transactionManager.rollback(transaction);
                } catch (Exception ignore)
                {
                }
            }
        }
        // The retry happens after the finally block, so the failed transaction is rolled back
        // before the thread sleeps. The wait grows with the square of the attempt, plus up to 99
        // ms of jitter: attempt 1 waits 50 to 149 ms, attempt 3 waits 450 to 549 ms, and attempt
        // 10 waits 5000 to 5099 ms.
        if (retry) {
            attempt++;
            int timeToWait = attempt * attempt * 50 + (int) (Math.random() * 100);
            log.info("Could not lock the resource. Will retry. Attempt number " + attempt + ". Time to wait " + timeToWait + "ms");
            Thread.sleep(timeToWait);
            saveResourceWithOverwrite(context, resource, attempt);
        }
    }

    private AdhocDataView overwriteDataView(ExecutionContext context, AdhocDataView existingDataView, AdhocDataView newDataView) throws Exception {
        // The loaded original keeps its repository identity and version but takes everything else
        // from the new view: state, control display settings, freshly cloned input controls, all
        // resources (the {""} exclusion also carries the generated JRXML and custom data), and the
        // data source.
        existingDataView.setAdhocState(newDataView.getAdhocState());

        existingDataView.setControlsLayout(newDataView.getControlsLayout());
        existingDataView.setAlwaysPromptControls(newDataView.isAlwaysPromptControls());
        existingDataView.setInputControlRenderingView(newDataView.getInputControlRenderingView());

        existingDataView.setInputControls(new ArrayList());
        copyInputControls(newDataView, existingDataView);

        existingDataView.setResources(new ArrayList());
        copyResources(newDataView, existingDataView, "");

        existingDataView.setDataSource(newDataView.getDataSource());
        return existingDataView;
    }

    private void saveJRXML(ExecutionContext context, AdhocDataView adhocDataView, ReportUnit savingReport,
                           AdhocDataStrategy dataStrategy, Map additionalProperties)
            throws Exception, UnsupportedEncodingException {
        // A caller's map is changed in place: REPORT_NAME is added, using the saving report's
        // label, unless it is already present.
        additionalProperties = (additionalProperties == null ? new HashMap() : additionalProperties);
        if (!additionalProperties.containsKey("REPORT_NAME"))
            additionalProperties.put("REPORT_NAME", savingReport.getLabel());
        FileResource jrxmlFile = generateJRXMLFileResource(context, adhocDataView.getAdhocState(), dataStrategy, additionalProperties);

        // In saveDataView the view is also the saving report, so the view receives its own main
        // JRXML.
        savingReport.setMainReport(jrxmlFile);
    }

    private void saveJRXMLToSelf(ExecutionContext context, AdhocDataView dataView, AdhocDataStrategy dataStrategy, Map additionalProperties)
            throws Exception {

        FileResource jrxmlFile = generateJRXMLFileResource(context, dataView.getAdhocState(), dataStrategy, additionalProperties);

        Iterator<ResourceReference> resIt = dataView.getResources().iterator();
        while (resIt.hasNext()) {
            ResourceReference res = resIt.next();
            if (res.getLocalResource().getName().equals(jrxmlFile.getName())) {
                resIt.remove();
            }
        }
        dataView.addResource(jrxmlFile);
    }

    private FileResource generateJRXMLFileResource(ExecutionContext context,
                                                   AdhocState adhocState,
                                                   AdhocDataStrategy dataStrategy,
                                                   Map additionalProperties)
            throws Exception {
        // The generated text is stored as UTF-8 bytes in a new jrxml FileResource named
        // mainReportJrxml, the name that the default copyResources leaves out.
        String jrxmlText = generateJRXML(adhocState, dataStrategy, additionalProperties);

        FileResource jrxmlFile = (FileResource) getRepositoryService().newResource(context, FileResource.class);
        jrxmlFile.setName("mainReportJrxml");
        jrxmlFile.setLabel("mainReportJrxml");
        jrxmlFile.setFileType("jrxml");
        jrxmlFile.setData(jrxmlText.getBytes("UTF-8"));
        return jrxmlFile;
    }

    /*
        This method is not in use
     */
    private void saveTopicInputControls(ExecutionContext context, ResourceContainer adhocReport, AdhocState adhocState,
                                        AdhocDataStrategy dataStrategy) throws Exception {

    }

    private boolean couldBeFromTopic(AdhocDataStrategy dataStrategy) {
        // True only for a domain strategy, or a wrapping strategy, whose original query is not a
        // domain query; every other strategy gives false.
        if (dataStrategy instanceof CommonDomainDataStrategy) {
            return !(((CommonDomainDataStrategy) dataStrategy).isOriginalQueryADomainQuery());
        } else if (dataStrategy instanceof BaseWrappingDataStrategy) {
            return !(((BaseWrappingDataStrategy) dataStrategy).isOriginalQueryADomainQuery());
        }
        return false;
    }

    private void saveInputControls(ExecutionContext context, InputControlsContainer icDestination, AdhocState adhocState,
                                   AdhocDataStrategy dataStrategy) throws Exception {
        // MDX views keep their parameters and controls as they are.
        if (dataStrategy instanceof MDXDataStrategy)
            return;

        Map<String, ResourceReference> controlReferences = new LinkedHashMap<String, ResourceReference>();
        Map<String, AdhocParameter> adhocParams = new HashMap<String, AdhocParameter>();

        // When the view could come from a topic, its existing controls are kept, keyed by resource
        // name (local, or fetched by reference URI), along with its existing state parameters.
        // Otherwise both start empty, so only the generated ones remain.
        if (couldBeFromTopic(dataStrategy)) {
            for (ResourceReference controlRef : icDestination.getInputControls()) {

                com.brirenex.jasperserver.api.metadata.common.domain.Resource res;
                if (controlRef.isLocal())
                    res = controlRef.getLocalResource();
                else
                    res = getRepositoryService().getResource(context, controlRef.getReferenceURI());

                controlReferences.put(res.getName(), controlRef);
            }

            adhocParams.putAll(adhocState.getReportParameters());
        }
        // The generator returns three maps in a fixed order: parameters by name, input controls,
        // and a mapper-to-parameter map.
        Map[] parametersAndControlsWithMapper2Param =
                SubFilterInputControlGenerator.createParametersWithControls(context, adhocState, dataStrategy, inputControlBuilder, dataStrategy.getExpressionEvaluator());
        Map<String, JRParameter> parameters = parametersAndControlsWithMapper2Param[0];
        Map<String, InputControl> controlsMap = parametersAndControlsWithMapper2Param[1];
        Map mapper2paramMap = parametersAndControlsWithMapper2Param[2];

        // Generated parameters completed to their defaults replace any kept parameter with the
        // same name, and the merged map becomes the state's parameters.
        adhocParams.putAll(adhocHelper.completeParameterValuesToDefaults(new ArrayList<JRParameter>(parameters.values())));
        adhocState.setReportParameters(adhocParams);

        // The LinkedHashMap keeps a replaced control in its original position and appends new
        // ones, so existing controls [A, B] plus generated [B', C] give [A, B', C].
        for (InputControl control : controlsMap.values()) {
            controlReferences.put(control.getName(), new ResourceReference(control));
        }
        icDestination.setInputControls(new ArrayList<ResourceReference>(controlReferences.values()));
    }

    public void saveDRU(ExecutionContext context, ReportUnit drillReport, ResultSet resultSet) throws Exception {
        // The drill-through JRXML is generated straight from the result set's columns and stored
        // in a FileResource named jrxml as the unit's main report.
        String jrxmlText = getDrillThroughReportGenerator().generateJRXML(resultSet);

        FileResource jrxmlFile = (FileResource) getRepositoryService().newResource(context, FileResource.class);
        jrxmlFile.setName("jrxml");
        jrxmlFile.setLabel("jrxml");
        jrxmlFile.setFileType("jrxml");
        jrxmlFile.setData(jrxmlText.getBytes("UTF-8"));

        drillReport.setMainReport(jrxmlFile);

        //check if the data view or report unit exists
        TransactionStatus transaction = null;

        try {
            // Unlike saveResourceWithOverwrite, anything at a new unit's URI is deleted whatever
            // its type, and there is no retry. Only a version mismatch gets its own message; every
            // other failure reads as access denied.
            transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
            if (drillReport.isNew()) {
                com.brirenex.jasperserver.api.metadata.common.domain.Resource original = getRepositoryService().getResource(context, drillReport.getURIString());
                if (original != null) {
                    getRepositoryService().deleteResource(context, original.getURI());
                }
            }
            getRepositoryService().saveResource(context, drillReport);

            transactionManager.commit(transaction);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().equals("jsexception.resource.no.match.versions")) {
                throw new Exception(messages.getMessage("ADH_1001_EDITED_BY_ANOTHER", null, LocaleContextHolder.getLocale()), e);
            } else
                throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED", new Object[]{drillReport.getParentFolder()}, LocaleContextHolder.getLocale()), e);
        } finally {
            if (transaction != null && !transaction.isCompleted()) {
                try {
                    transactionManager.rollback(transaction);
                } catch (Exception ignore) {

                }
            }
        }
    }

    private JasperDesign getDummyReport()
    {
        JasperDesign jd = new JasperDesign();
        jd.setName("adhocReport");
        return(jd);
    }

    private JasperDesign buildTopicJRXML(ExecutionContext context, AdhocDataView adhocDataView) throws Exception {
        // The metadata's design gains the state's base resource bundle, if it has one, and one
        // parameter per ad hoc parameter, added in cascade order.
        AdhocState state = adhocDataView.getAdhocState();
        JasperDesign report = (JasperDesign) state.getFieldManager().generateReport(true, false);
        if (report == null) {
            report = getDummyReport();
        }
        if (state.hasBaseResourceBundle()) {
            report.setResourceBundle(state.getBaseResourceBundle());
        }
        Collection<AdhocParameter> orderedAdhocParameters = orderParametersByCascade(state.getReportParameters().values());
        for (AdhocParameter adHocParam : orderedAdhocParameters)
            report.addParameter(createJRDesignParameter(adHocParam, state.isSaveParamsAsDefault()));

        return report;
    }

    private Collection<AdhocParameter> orderParametersByCascade(Collection<AdhocParameter> adhocParameters) {
        // Parameters are indexed by name, so two with the same name keep the later one. Each
        // parameter's masters are the names referenced in its expression that are also ad hoc
        // parameters, and filterResolver turns these dependencies into the order used.
        Map<String, AdhocParameter> parameterIndexMap = new HashMap<String, AdhocParameter>();
        Map<String, Set<String>> masterDependencies = new HashMap<String, Set<String>>();

        // prepare data structures
        for (AdhocParameter adhocParameter : adhocParameters) {
            parameterIndexMap.put(adhocParameter.getParameter().getName(), adhocParameter);
        }
        for (Map.Entry<String, AdhocParameter> entry : parameterIndexMap.entrySet()) {
            masterDependencies.put(entry.getKey(),
                    getCheckedMastedDependenciesForAdhocParameter(entry.getValue(), parameterIndexMap.keySet()));
        }

        // get cascading order for adhoc parameters
        LinkedHashSet<String> orderedAdhocParameterNames = filterResolver.resolveCascadingOrder(masterDependencies);
        List<AdhocParameter> orderedList = new ArrayList<AdhocParameter>();
        for (String adhocParameterName : orderedAdhocParameterNames) {
            orderedList.add(parameterIndexMap.get(adhocParameterName));
        }

        return orderedList;
    }

    private Set<String> getCheckedMastedDependenciesForAdhocParameter(AdhocParameter adhocParameter, Set<String> allAdhocParameterNames) {
        // Names referenced in the expression that are not ad hoc parameters are dropped; a null or
        // empty result gives an empty set. For example, an expression using p1 and REPORT_LOCALE
        // yields {p1} when only p1 is an ad hoc parameter.
        Set<String> rawMasterDependencies = filterResolver.getParameterNames(adhocParameter.getExpression(), null);
        Set<String> checkedMasterDependencies = new HashSet<String>();
        if (rawMasterDependencies != null && !rawMasterDependencies.isEmpty()) {
            for (String masterId : rawMasterDependencies) {
                if (allAdhocParameterNames.contains(masterId)) {
                    checkedMasterDependencies.add(masterId);
                }
            }
        }
        return checkedMasterDependencies;
    }

    protected static JRDesignParameter createJRDesignParameter(AdhocParameter adHocParameter, boolean saveParamsAsDefault) {
        // Copies name, prompting flag, value class and nested type. With saveParamsAsDefault the
        // current expression becomes the default, which setReportParameterValueAndExpression
        // builds from the current value; without it the parameter's own default expression text is
        // kept. No text means no default expression.
        JRParameter jrParam = adHocParameter.getParameter();
        JRDesignParameter designParam = new JRDesignParameter();
        designParam.setName(jrParam.getName());
        designParam.setForPrompting(jrParam.isForPrompting());
        designParam.setValueClassName(jrParam.getValueClassName());
        designParam.setNestedTypeName(jrParam.getNestedTypeName());

        String defaultExpressionText = saveParamsAsDefault ? adHocParameter.getExpression() :
                ((adHocParameter.getParameter().getDefaultValueExpression() == null) ? null :
                        adHocParameter.getParameter().getDefaultValueExpression().getText());
        if (defaultExpressionText != null)
            designParam.setDefaultValueExpression(new JRDesignExpression(defaultExpressionText));

        return designParam;
    }

    private void saveTopicJRXML(ExecutionContext context, AdhocDataView adhocDataView) throws Exception {
        JasperDesign report = buildTopicJRXML(context, adhocDataView);

        //then save file resource
        String topicJrxml = JRXmlWriter.writeReport(report, "UTF-8");
        if (jrxmlDebugPath != null) {
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(jrxmlDebugPath), "UTF-8");
            out.write(topicJrxml);
            out.close();
        }

        FileResource topicFile = adhocDataView.getResourceLocal("topicJRXML");


        if (topicFile == null) {
            topicFile = (FileResource) getRepositoryService().newResource(null, FileResource.class);
            topicFile.setName("topicJRXML");
            topicFile.setLabel("topicJRXML");
            topicFile.setFileType("jrxml");
            topicFile.setData(topicJrxml.getBytes("UTF-8"));
            adhocDataView.addResource(topicFile);
        } else {
            topicFile.setData(topicJrxml.getBytes("UTF-8"));
        }

    }

    public void snapshotState(AdhocUnifiedState state, AdhocMetadata data, WorkingDataSet wds) throws Exception {
        // The counter is bumped even when there is no report URI to save to, so snapshot numbers
        // can skip. For example, a counter of 2 becomes 3 and the state is saved as
        // stateSnapshot3.
        int snapshotNumber = state.getIntProperty(AdhocEngineServiceImpl.SNAPSHOT_NUMBER);
        snapshotNumber++;
        state.setProperty(AdhocEngineServiceImpl.SNAPSHOT_NUMBER, snapshotNumber);

        String uri = data.getReportURI();
        if (uri == null)
            return;

        getAdhocEasyXMLizer().saveAdhocStateToNewResource(uri, AdhocEngineServiceImpl.STATE_SNAPSHOT + snapshotNumber, state);
    }

    public AdhocUnifiedState getStateSnapshot(String uri, int snapshotNumber) throws Exception {
        // Returns null when nothing is stored at the URI; whatever is stored there is cast to
        // AdhocReportUnit.
        AdhocReportUnit report = (AdhocReportUnit) getRepositoryService().getResource(null, uri);
        if (report == null)
            return null;
        return getAdhocEasyXMLizer().getAdhocStateFromResource(report, AdhocEngineServiceImpl.STATE_SNAPSHOT + snapshotNumber);
    }


    protected Map loadFinalResources(ExecutionContext context, ResourceContainer reportUnit) {
        // Maps each reference to its resolved file resource, in the container's order.
        List resources = reportUnit.getResources();
        Map finalResources = new LinkedHashMap();
        if (resources != null && !resources.isEmpty()) {
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                ResourceReference resRef = (ResourceReference) it.next();
                FileResource resource = getFinalFileResource(context, resRef);
                finalResources.put(resRef, resource);
            }
        }
        return finalResources;
    }

    public DashboardResource loadDashboard(ExecutionContext context, String uri) {
        // A failed lookup or cast is logged and leaves the dashboard null. Each content frame's
        // stored resource index is replaced by a dashFrameURI property holding the referenced URI,
        // and the resources list is then emptied, so in memory frames carry URIs instead of
        // indices.
        DashboardResource dashboard = null;
        try {
            dashboard = (DashboardResource) getRepositoryService().getResource(context, uri);
        } catch (Exception e) {
            log.error("[LoadDashboard]: Unable to cast to DashboardResource");
        }
        if (dashboard != null && dashboard.getAdhocState() != null) {
            List<ResourceReference> resources = dashboard.getResources();
            List fpanels = ((DashboardState) dashboard.getAdhocState()).getRepositoryContentFrames();
            if (resources != null && fpanels != null) {
                for (Iterator i = fpanels.iterator(); i.hasNext(); ) {
                    DashboardContentFrame pnl = (DashboardContentFrame) i.next();
                    Map fproperties = pnl.getPropertyMap();
                    int rs = -1;
                    try {
                        String idxStr = (String) fproperties.get(DASH_RESOURCE_INDEX);
                        // A missing or empty index leaves the frame untouched; a non-numeric one
                        // is logged and also skipped.
                        if (idxStr != null && idxStr.length() > 0) {
                            rs = Integer.parseInt(idxStr);
                        }
                    } catch (Exception ex) {
                        log.error("Invalid resource index!", ex);
                    }
                    if (rs > -1) {
                        ResourceReference rr = resources.get(rs);
                        if (rr != null) {
                            fproperties.remove(AdhocEngineServiceImpl.DASH_RESOURCE_INDEX);
                            fproperties.put("dashFrameURI", rr.getReferenceURI());
                        }
                    }
                }
                resources.clear();
            }
        }
        return dashboard;
    }

    public void saveDashboard(ExecutionContext context, DashboardResource dbr) throws Exception {
        // Reverses loadDashboard: the resources list is rebuilt from the frames' dashFrameURI
        // values, and each frame records its index as a string. Frames with URIs /a, none, /b get
        // indices "0" and "1", and the frame without a URI gets no index.
        if (dbr.getAdhocState() != null) {
            dbr.setResources(null);
            List fpanels = ((DashboardState) dbr.getAdhocState()).getRepositoryContentFrames();
            if (fpanels != null) {
                for (Iterator i = fpanels.iterator(); i.hasNext(); ) {
                    DashboardContentFrame pnl = (DashboardContentFrame) i.next();
                    Map fproperties = pnl.getPropertyMap();
                    String resourceURI = (String) fproperties.get("dashFrameURI");
                    if (resourceURI != null) {
                        ResourceReference rr = new ResourceReference(resourceURI);
                        if (dbr.getResources() == null) {
                            dbr.setResources(new ArrayList<ResourceReference>());
                        }
                        dbr.getResources().add(rr);
                        fproperties.put(AdhocEngineServiceImpl.DASH_RESOURCE_INDEX, new Integer(dbr.getResources().size() - 1).toString());
                    }
                }
            }
        }

        //check if the dashboard exists
        DashboardResource original = (DashboardResource) getRepositoryService().getResource(context, dbr.getURIString());
        TransactionStatus transaction = null;
        try {
            transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));

            // The original is read before the transaction begins; a new dashboard replaces it by
            // deleting it and saving inside the same new transaction.
            if (dbr.isNew() && original != null) {
                getRepositoryService().deleteResource(context, original.getURI());
            }

            try {
                getRepositoryService().saveResource(context, dbr);
            } catch (Exception e) {
                throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED", new Object[]{dbr.getParentFolder()}, LocaleContextHolder.getLocale()), e);
            }

            transactionManager.commit(transaction);

        } finally {
            if (transaction != null && !transaction.isCompleted()) {
                try {
                    transactionManager.rollback(transaction);
                } catch (Exception ignore) {

                }
            }
        }
    }

    public String getTheme(AdhocState state) throws IOException {
        // A new generator is made on each call, pointed at the configured themes location, to load
        // the state's theme.
        ThemeAwareReportGenerator generator = new BuilderDelegateReportGenerator();
        generator.setThemesURI(getThemesURI());
        return generator.loadTheme(state);
    }




    /**
     * Cache keyed by the locale's string followed by the time zone's string; entries are never
     * removed. Two threads missing together both build the same content, and the later put
     * replaces the earlier.
     */
    private Map<String, Map<String, Map<String, String>>> maskMaps = new ConcurrentHashMap<String, Map<String, Map<String, String>>>();
    public Map<String, Map<String, String>> getMaskMap(Locale loc, TimeZone tz) {
        // Builds five per-type maps (time, date, timestamp, integer, decimal), each mapping a mask
        // to an example value for this locale and zone.
        String mapKey = loc.toString() + tz.toString();
        Map<String, Map<String, String>> maskMap = maskMaps.get(mapKey);
        if (maskMap == null) {
            maskMap = new HashMap();

            Map<String, String> timeMasks = getMasksAndExamples(TypeUtil.TIME_TYPE_DISPLAY, loc, tz);
            Map<String, String> dateMasks = getMasksAndExamples(TypeUtil.DATE_TYPE_DISPLAY, loc, tz);
            Map<String, String> timestampMasks = getMasksAndExamples(TypeUtil.TIMESTAMP_TYPE_DISPLAY, loc, tz);
            Map<String, String> intMasks = getMasksAndExamples(TypeUtil.INTEGER_TYPE_DISPLAY, loc, tz);
            Map<String, String> decMasks = getMasksAndExamples(TypeUtil.DECIMAL_TYPE_DISPLAY, loc, tz);

            maskMap.put(TypeUtil.TIME_TYPE_DISPLAY, timeMasks);
            maskMap.put(TypeUtil.DATE_TYPE_DISPLAY, dateMasks);
            maskMap.put(TypeUtil.TIMESTAMP_TYPE_DISPLAY, timestampMasks);
            maskMap.put(TypeUtil.INTEGER_TYPE_DISPLAY, intMasks);
            maskMap.put(TypeUtil.DECIMAL_TYPE_DISPLAY, decMasks);

            maskMaps.put(mapKey, maskMap);
        }

        return maskMap;
    }

    public Map<String, String> getMasksAndExamples(String type, Locale loc, TimeZone tz) {
        Map<String, String> ret = new LinkedHashMap();

        // All examples share one instant, taken once, so a single call's date, time and timestamp
        // examples agree.
        Date now = new Date();
        Time time = new Time(now.getTime());
        Timestamp timestamp = new Timestamp(now.getTime());
        Double dub = new Double(1234.56);
        try {
            // The example number is 1234.56 unless the locale's messages give
            // ADH_101_EXAMPLE_NUMBER as a parseable number; any failure keeps the default.
            dub = new Double(messages.getMessage("ADH_101_EXAMPLE_NUMBER", null, loc));
        } catch (Exception e) {

        }

        try {
            int n = 0;
            while (true) {
                // Masks are read as ADH_100_MASK_<type>_0, _1 and so on until the first missing
                // key, which returns the "nomessage" default. The LinkedHashMap keeps that order,
                // so mask _0 is the one getDefaultMask returns.
                String msgName = "ADH_100_MASK_" + type + "_" + n;
                String mask = messages.getMessage(msgName, null, "nomessage", loc);
                if (mask.equals("nomessage"))
                    break;

                if (type.equals(TypeUtil.TIME_TYPE_DISPLAY)) {
                    String example = formatValue(time, mask, "java.sql.Time", loc, tz);
                    ret.put(mask, example);
                } else if (type.equals(TypeUtil.DATE_TYPE_DISPLAY)) {
                    String example = formatValue(now, mask, "java.util.Date", loc, tz);
                    ret.put(mask, example);
                } else if (type.equals(TypeUtil.TIMESTAMP_TYPE_DISPLAY)) {
                    String example = formatValue(timestamp, mask, "java.sql.Timestamp", loc, tz);
                    ret.put(mask, example);
                } else if (type.equals(TypeUtil.DECIMAL_TYPE_DISPLAY)) {
                    String example = formatValue(dub, mask, "java.lang.Double", loc, tz, true);
                    ret.put(mask, example);
                } else if (type.equals(TypeUtil.INTEGER_TYPE_DISPLAY)) {
                    // Integer masks format the same decimal example; only the mask and type name
                    // differ from the decimal case. A type matching none of the five branches
                    // collects no entries.
                    String example = formatValue(dub, mask, "java.lang.Integer", loc, tz, true);
                    ret.put(mask, example);
                }
                n++;
            }
        } catch (Exception e) {
            // Any formatting failure aborts the whole list as an IllegalArgumentException.
            throw new IllegalArgumentException("Unexpected exception formatting examples", e);
        }

        return ret;
    }

    public String getDefaultMask(String type, Locale loc, TimeZone tz) {
        // getSuperType maps a specific type onto its display group; the first mask in that group's
        // map is the default, and a group with no masks gives null.
        Map<String, String> subMap = getMaskMap(loc, tz).get(TypeUtil.getSuperType(type));
        if (subMap != null && subMap.keySet().iterator().hasNext()) {
            return subMap.keySet().iterator().next();
        }
        return null;
    }

    /**
     * Hook for formatting; a result of null from formatValue falls through to the built-in
     * formatting.
     */
    public static interface ValueFormatter {
        String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz);
    }

    public ValueFormatter getCustomValueFormatter() {
        return customValueFormatter;
    }

    public void setCustomValueFormatter(ValueFormatter customValueFormatter) {
        this.customValueFormatter = customValueFormatter;
    }

    public String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz) {
        return formatValue(value, mask, type, locale, tz, false);
    }

    /**
     * A custom formatter, when set, takes precedence; a null from it falls through to the built-in
     * formatting. Strings and Booleans are returned unformatted, null becomes "", and types that
     * are neither date-like nor numeric also give "". With useNBSPs, spaces become &nbsp; only in
     * custom and date results, not in numbers.
     */
    public String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz, boolean useNBSPs) {
        // Built-in formatting starts from an empty result, so any type that is neither date-like
        // nor numeric returns "".
        String formattedValue = "";

        if (customValueFormatter != null) {
            String customFormat = customValueFormatter.formatValue(value, mask, type, locale, tz);
            if (customFormat != null) {
                if (useNBSPs) customFormat = customFormat.replace(" ", "&nbsp;");
                return customFormat;
            }
        }

        if ((value instanceof String) || (value instanceof Boolean)) {
            return value.toString();
        } else if (value == null) {
            return formattedValue;
        }

        // A null mask falls back to the first mask configured for the type's group, which may
        // itself be null.
        if (mask == null)
            mask = getDefaultMask(type, locale, tz);

        if (TypeUtil.isDateType(type) || TypeUtil.isTimeType(type) || TypeUtil.isTimestampType(type)) {

            // The per-type flag picks the client's zone when true and the server's default zone
            // when false.
            TimeZone typeDependentTimeZone = this.applyClientTimezoneFormatting.get(type) ? tz : TimeZone.getDefault();

            java.text.DateFormat fmt = DefaultFormatFactory.createFormatFactory(null).createDateFormat(mask, locale, typeDependentTimeZone);
            formattedValue = fmt.format(value);
            if (useNBSPs) formattedValue = formattedValue.replace(" ", "&nbsp;");
        } else if (TypeUtil.isIntegerType(type) || TypeUtil.isDecimalType(type)) {
            java.text.NumberFormat fmt = DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
            formattedValue = fmt.format(value);
        }

        return formattedValue;
    }

    /**
     * Maps a type name to whether its values are formatted in the client's time zone.
     */
    @Resource
    private Map<String, Boolean> applyClientTimezoneFormatting;

    public boolean toApplyDateClientTimezoneFormatting(String type) {
        // A type with no entry counts as true.
        Boolean value = applyClientTimezoneFormatting.get(type);
        return value == null ? true : value.booleanValue();
    }
    
    public List<String> getNamesWithLabel(String parentFolder, String label) {
         // Returns the names of resources directly in the folder whose label matches the trimmed
         // label, ignoring case, so " Sales " matches a label "sales". A null or relative folder
         // gives an empty list.
         List<String> result = new ArrayList<String>();
         String inputLabel = label == null ? "" : label.trim();
       
         if (parentFolder == null) return  result;
         if (!parentFolder.startsWith("/")) return  result;

         //get all resources in this folder
         List listOfResources = this.loadResourceList(parentFolder);
         for (int i = 0; i < listOfResources.size(); i++) {
             com.brirenex.jasperserver.api.metadata.common.domain.Resource currentResource = (com.brirenex.jasperserver.api.metadata.common.domain.Resource) listOfResources.get(i);
             String currentProperty = currentResource.getLabel();
             if (inputLabel.equalsIgnoreCase(currentProperty)) {
                 result.add(currentResource.getName());
             }
         }
         return result;
    }
   

    public String getNewNonExistingID(String parentFolder, String label) {
         // Characters matched by the character class are replaced with underscores, then _1, _2
         // and so on are tried until no resource in the folder has that name, ignoring case. With
         // "report" and "Report_1" present, the result is "report_2". Resources without a name
         // compare as "".
         List listOfResources = loadResourceList(parentFolder);
         String inputLabel = label == null ? "" : label.trim();
         String id = inputLabel.replaceAll("[[^\\p{L} || ^\\p{Digit}] || \\p{Space}]","_");
         String newId = id;
         boolean doesInternalNameExist = true;
         int i = 0;
         while (doesInternalNameExist) {
                 doesInternalNameExist = false;
                 for (int j = 0; j < listOfResources.size(); j++) {
                     String curInternalName = ((com.brirenex.jasperserver.api.metadata.common.domain.Resource) listOfResources.get(j)).getName();
                     if (curInternalName == null) {
                         curInternalName = "";
                     }
                     if (curInternalName.equalsIgnoreCase(newId)) {
                         doesInternalNameExist = true;
                         break;
                     }
                 }
                 if (doesInternalNameExist) {
                     i++;
                     newId = id + "_" + i;
                 }
         }

         return newId;
     }

   public List loadResourceList(String parentFolder){

        // Lists the resources whose parent is exactly the given folder, with no execution context.
        FilterCriteria criteria = FilterCriteria.createFilter();
        criteria.addFilterElement(FilterCriteria.createParentFolderFilter(parentFolder));
        List resourceList = repository.loadResourcesList(null, criteria);

        return resourceList;
    }

    public List getAllFileResources(String parentReportFolderPath) {

        // Lists only FileResources in the folder, further filtered on the parent.hidden property
        // being TRUE.
        FilterCriteria criteria = FilterCriteria.createFilter(FileResource.class);
        criteria.addFilterElement(FilterCriteria.createParentFolderFilter(parentReportFolderPath));
        criteria.addFilterElement(FilterCriteria.createPropertyEqualsFilter("parent.hidden", Boolean.TRUE));
        List resourceList = repository.loadResourcesList(null, criteria);

        return resourceList;
    }

    public void setDefaultTheme(String defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    public String getDefaultTheme() {
        return defaultTheme;
    }

    public String getJrxmlScriptURI() {
        return jrxmlScriptURI;
    }

    public void setJrxmlScriptURI(String jrxmlScriptURI) {
        this.jrxmlScriptURI = jrxmlScriptURI;
    }

    public String getThemesURI() {
        return themesURI;
    }

    public void setThemesURI(String themesURI) {
        this.themesURI = themesURI;
    }

    public String getRealmsURI() {
        // Returns the configured realms folder only if it exists; a missing folder, or a lookup
        // error (logged at debug), gives the root "/".
        try {
            Folder f = getRepositoryService().getFolder(null, realmsURI);
            if (f == null) return "/";
            else return realmsURI;
        } catch (Exception e) {
            log.debug("realmsURI folder not found : " + realmsURI, e);
            return "/";
        }
    }

    public void setRealmsURI(String realmsURI) {
        this.realmsURI = realmsURI;
    }

    public String getAruFolder() {
        return aruFolder;
    }

    public void setAruFolder(String aruFolder) {
        this.aruFolder = aruFolder;
    }

    public String getTempFolderName() {
        return tempFolderName;
    }

    public void setTempFolderName(String tempFolder) {
        this.tempFolderName = tempFolder;
    }

    public String getJrxmlDebugPath() {
        return jrxmlDebugPath;
    }

    public void setJrxmlDebugPath(String jrxmlDebugPath) {
        this.jrxmlDebugPath = jrxmlDebugPath;
    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public AdhocHelper getAdhocHelper() {
        return adhocHelper;
    }

    public void setAdhocHelper(AdhocHelper adhocHelper) {
        this.adhocHelper = adhocHelper;
    }

    public CategorizerFactory getCategorizerFactory() {
        return categorizerFactory;
    }

    public void setCategorizerFactory(CategorizerFactory categorizerFactory) {
        this.categorizerFactory = categorizerFactory;
    }

    public String getAjaxCrosstabURI() {
        return ajaxCrosstabURI;
    }

    public void setAjaxCrosstabURI(String ajaxCrosstabURI) {
        this.ajaxCrosstabURI = ajaxCrosstabURI;
    }

    public String getAjaxChartURI() {
        return ajaxChartURI;
    }

    public void setAjaxChartURI(String ajaxChartURI) {
        this.ajaxChartURI = ajaxChartURI;
    }

    public String getAjaxTableURI() {
        return ajaxTableURI;
    }

    public void setAjaxTableURI(String ajaxTableURI) {
        this.ajaxTableURI = ajaxTableURI;
    }

    public Map getCustomAdhocTypes() {
        return customAdhocTypes;
    }


    public void setCustomAdhocTypes(Map customAdhocTypes) {
        this.customAdhocTypes = customAdhocTypes;
    }

    public Map getCustomTypeProperties(String customType) {
        // Returns null when no custom types are configured or the type is unknown; otherwise the
        // bean named by the mapping, cast to Map.
        if (customAdhocTypes == null)
            return null;
        String mapRef = (String) customAdhocTypes.get(customType);
        if (mapRef == null) {
            return null;
        }
        return ((Map) beanFactory.getBean(mapRef));
    }


    public Object getCustomTypeProperty(String customType, String propName) {
        Map props = getCustomTypeProperties(customType);
        if (props == null)
            return null;
        return props.get(propName);
    }


    public DataSetCache getDataSetCache() {
        return dataSetCache;
    }

    public void setDataSetCache(DataSetCache dataSetCache) {
        this.dataSetCache = dataSetCache;
    }

    public String getDefaultTopic() {
        return defaultTopic;
    }

    public void setDefaultTopic(String defaultTopic) {
        this.defaultTopic = defaultTopic;
    }

    public String getDefaultTopicDir() {
        return defaultTopicDir;
    }

    public void setDefaultTopicDir(String defaultTopicDir) {
        this.defaultTopicDir = defaultTopicDir;
    }

    public boolean isAddFilterWidgetByDefault() {
        return addFilterWidgetByDefault;
    }

    public void setAddFilterWidgetByDefault(boolean addFilterWidgetByDefault) {
        this.addFilterWidgetByDefault = addFilterWidgetByDefault;
    }

    public int getAdhocFilterAutoSubmitTime() {
        return adhocFilterAutoSubmitTime;
    }

    public void setAdhocFilterAutoSubmitTime(int adhocFilterAutoSubmitTime) {
        this.adhocFilterAutoSubmitTime = adhocFilterAutoSubmitTime;
    }

    private String adhocStartTopic;

    public void setAdhocStartTopic(String option) {
        this.adhocStartTopic = option;
    }

    public String getAdhocStartTopic() {
        return adhocStartTopic;
    }
    public int getMaxSafeGroupMembers() {
        return maxSafeGroupMembers;
    }

    public void setMaxSafeGroupMembers(int maxSafeGroupMembers) {
        this.maxSafeGroupMembers = maxSafeGroupMembers;
    }

    public void setReportParameterValueAndExpression(AdhocState state, String paramName, Object paramValue)    {
        // The value is set first. The expression is then rebuilt from it: the target class is the
        // parameter's value class or, when that is null, the class loaded by name; the value is
        // converted by castBigDecimalToTargetType; and a converted null gives a null expression.
        // Any failure is logged, leaving the new value beside the old expression. Unknown names
        // are ignored.
        if (state!= null && state.getReportParameters()!=null)  {
            Map reportParameters = state.getReportParameters();
            AdhocParameter param = (AdhocParameter) reportParameters.get(paramName);
            if (param != null) {
                param.setValue(paramValue);
                try {
                    Class targetType = param.getParameter().getValueClass();
                    if (targetType == null) {
                        targetType = Class.forName(param.getParameter().getValueClassName());
                    }
                    Object valueChecked = getAdhocHelper().castBigDecimalToTargetType(paramValue, targetType);
                    String expr = null;
                    if (valueChecked != null) {
                        expr = expressionBuilderFactory.getExpressionBuilder(valueChecked).getExpression(valueChecked);
                    }
                    param.setExpression(expr);
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        }
    }
    public void setReportParameterValues(AdhocState state, Map values)  {
        // Only the state's own parameters are updated, and a key present in values with a null
        // value is still applied.
        if (state != null && state.getReportParameters() != null && values != null)  {
            Map reportParameters = state.getReportParameters();
            for (Iterator iter = reportParameters.keySet().iterator(); iter.hasNext();) {
                String name = (String) iter.next();
                if (values.containsKey(name)) {
                    setReportParameterValueAndExpression(state,name, values.get(name));
                }
            }
        }
    }

    public Map getReportParametersDefaultValues(ExecutionContext context, String reportURI, Map initialParameters) {
        // The report unit serves both as the input controls container and as the resource
        // container.
        ReportUnit reportUnit = (ReportUnit) getRepositoryResource(context, reportURI, ReportUnit.class);
        return  getReportParametersDefaultValues(context, reportUnit, reportUnit, initialParameters);
    }

    public Map getReportParametersDefaultValues(ExecutionContext context, InputControlsContainer icContainer, ResourceContainer resourceContainer, Map initialParameters) {
        // The report is the unit's main compiled report, or a view's compiled topic report; any
        // other container fails with a JRException, which is mapped like any other. Default
        // expressions are evaluated by JasperReports with initialParameters as the supplied
        // values, inside the container's repository context and class loader.
        RepositoryContextHandle repositoryContextHandle =
                setThreadRepositoryContext(context, resourceContainer, getResourceURIForTenantLookup(resourceContainer));
        try {
            OrigContextClassLoader origContext = setContextClassLoader(context, resourceContainer, false,
                    repositoryContextHandle);
            try {
                JasperReport report;
                if (icContainer instanceof ReportUnit) {
                    report = getJasperReport(context, (ReportUnit) icContainer, false);
                } else if (icContainer instanceof AdhocDataView) {
                    report = (JasperReport) getTopicReport(context, (AdhocDataView) icContainer);
                } else {
                    throw new JRException("Can't get JasperReport from class " + icContainer.getClass().getName());
                }
                return JRParameterDefaultValuesEvaluator.evaluateParameterDefaultValues(getJasperReportsContext(), report, initialParameters);
            } catch (JRException e) {
                throw mapJRException(e);
            } catch (JRRuntimeException e) {
                throw mapJRException(e);
            } finally {
                revert(origContext);
            }
        } finally {
            resetThreadRepositoryContext(repositoryContextHandle);
        }
    }

    public LocalJasperReportsContext getJasperReportsContext() {
        // A new context is built on each call over the default one, with
        // RepositoryURLHandlerFactory handling the URLs the report opens.
        LocalJasperReportsContext jasperReportsContext = new LocalJasperReportsContext(DefaultJasperReportsContext.getInstance());
        jasperReportsContext.setURLStreamHandlerFactory(RepositoryURLHandlerFactory.getInstance());
        return jasperReportsContext;
    }

    public String getTenantId() {
        // Reads the tenant of the user in the current security context.
        User user = getSecurityContextProvider().getContextUser();
        return user.getTenantId();
    }

    public ReportOptionsService getReportOptionsService() {
        return reportOptionsService;
    }

    public void setReportOptionsService(final ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }

    public Map getJrErrorMap() {
        return jrErrorMap;
    }

    public void setJrErrorMap(Map jrErrorMap) {
        this.jrErrorMap = jrErrorMap;
    }

    private Map jrErrorMap;

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    private ResourceLoader resourceLoader;

    private RepositoryService unsecureRepositoryService;
    private ObjectPermissionService objectPermissionService;

    private ProfileAttributeService profileAttributeService;
    private UserAuthorityService userAuthService;
    private EngineService engineService;
    private AbstractPlatformTransactionManager transactionManager;

    public RepositoryService getUnsecureRepositoryService() {
        return unsecureRepositoryService;
    }

    public void setUnsecureRepositoryService(RepositoryService unsecureRepositoryService) {
        this.unsecureRepositoryService = unsecureRepositoryService;
    }

    public void setTempARUPerms(AdhocReportUnit aru) {
        setTempPerms(aru);
    }


    public void setTempPerms(ReportUnit aru) {
        // Marks the thread's execution context as a privileged operation, then grants the current
        // user ADMINISTRATION on the unit. The URI is built as protocol plus ":" plus the unit's
        // URI, converted to an internal path.
        List<Object> appliedRecipients = new ArrayList<Object>();
        String parentFolder = pathTransformer.toInternalPath(aru.getParentFolder());
        String aruUri = pathTransformer.toInternalPath(aru.getProtocol() + ":" + aru.getURIString());

        ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
        executionContext.getAttributes().add("PRIVILEGED_OPERATION");

        ObjectPermission newp = objectPermissionService.newObjectPermission(null);
        newp.setPermissionMask(JasperServerPermission.ADMINISTRATION.getMask());
        newp.setURI(aruUri);
        User me = getSecurityContextProvider().getContextUser();
        newp.setPermissionRecipient(me);
        objectPermissionService.putObjectPermission(executionContext, newp);

        Folder parent = unsecureRepositoryService.getFolder(null, parentFolder);
        // Walks from the parent folder up to the root. Every recipient with a permission on any
        // ancestor gets an explicit NOTHING on the unit, except roles whose permission there is
        // NOTHING, roles in rolesToSeeTempFiles, and the current user. For example, a folder
        // granting ROLE_USER read and ROLE_ADMIN administration, with rolesToSeeTempFiles
        // [ROLE_ADMIN], adds NOTHING for ROLE_USER only.
        while (parent != null) {
            List perms = objectPermissionService.getObjectPermissionsForObject(null, parent);
            for (Object perm : perms) {
                ObjectPermission p = (ObjectPermission) perm;
                Object permissionRecipient = p.getPermissionRecipient();
                // Each recipient is handled once, even if several ancestors name it.
                if (appliedRecipients.contains(permissionRecipient)) {
                    continue;
                }

                if (permissionRecipient instanceof Role) {
                    Role r = (Role) permissionRecipient;
                    if (p.getPermissionMask() == JasperServerPermission.NOTHING.getMask())
                        continue;
                    if (rolesToSeeTempFiles.contains(r.getRoleName()))
                        continue;
                } else if (permissionRecipient instanceof User && permissionRecipient.equals(me)) {
                    continue;
                }

                newp = objectPermissionService.newObjectPermission(null);
                newp.setPermissionMask(JasperServerPermission.NOTHING.getMask());
                newp.setURI(aruUri);
                newp.setPermissionRecipient(permissionRecipient);
                objectPermissionService.putObjectPermission(executionContext, newp);
                appliedRecipients.add(permissionRecipient);
            }
            parent = parent.getParentFolder() != null ? unsecureRepositoryService.getFolder(null, parent.getParentFolder()) : null;
        }
    }


    private void setRolePerms(String uri, String roleName, int mask) {
        ObjectPermission newp = objectPermissionService.newObjectPermission(null);
        newp.setPermissionMask(mask);
        newp.setURI("repo:" + uri);
        Role role = userAuthService.getRole(null, roleName);
        newp.setPermissionRecipient(role);
        objectPermissionService.putObjectPermission(null, newp);

    }

    public ObjectPermissionService getObjectPermissionService() {

        return objectPermissionService;
    }

    public void setObjectPermissionService(ObjectPermissionService objectPermissionService) {

        this.objectPermissionService = objectPermissionService;
    }

    public UserAuthorityService getUserAuthService() {
        return userAuthService;
    }

    public void setUserAuthService(UserAuthorityService userAuthService) {
        this.userAuthService = userAuthService;
    }

    public Result execute(ExecutionContext context, Request request) {
        // Requests that are not report unit requests, or whose URI does not hold an
        // AdhocReportUnit, go to the delegate engine service. Otherwise the simple fill runs
        // between startExecution and endExecution.
        if (!(request instanceof ReportUnitRequest))
            return engineService.execute(context, request);

        ReportUnitRequest reportUnitRequest = (ReportUnitRequest) request;
        String uri = reportUnitRequest.getReportUnitUri();
        com.brirenex.jasperserver.api.metadata.common.domain.Resource r = repository.getResource(context, uri);
        if (!(r instanceof AdhocReportUnit))
            return engineService.execute(context, request);

        startExecution(reportUnitRequest);

        try {
            return fillReport(context, (AdhocReportUnit) r, reportUnitRequest.getReportParameters());
        } finally {
            endExecution(reportUnitRequest);
        }
    }


    //special form of the filler that just returns the report unit result (for preview frames)
    public ReportUnitResult fillReport(ExecutionContext ectx, AdhocReportUnit reportUnit, Map reportParameterValues) {
        // Parameters are set up in order: runtime metadata with field masks goes onto the state;
        // the main report's built-in parameters are set into the caller's value map; user
        // parameters are completed to defaults, placed on the state, overridden by any non-null
        // caller values, and copied to the state. Any failure during this setup becomes an
        // IllegalArgumentException.
        AdhocState state = reportUnit.getAdhocState();
        AdhocMetadata data = null;
        Map stateParameterValues = null;

        try {
            data = getAdhocMetadataFactory().getRuntimeDataViewMetadata(reportUnit.getURIString(), ectx.getLocale(), ectx.getTimeZone());
            data.initFieldMasks(getAdhocFormattingMaskResolver(), ectx.getTimeZone());
            state.setFieldManager(data);
            JRReport report = getMainJasperReport(ectx, reportUnit.getURIString());
            List reportJRParams = getAdhocHelper().getUserParameters(report);
            setBuiltinParameters(ectx, true, report.getParameters(), reportParameterValues, null);
            Map<String, AdhocParameter> reportParameters = getAdhocHelper().completeParameterValuesToDefaults(reportJRParams);
            state.updateParameters(reportParameters);

            if (reportParameterValues != null)
                for (AdhocParameter p : reportParameters.values()) {
                    Object value = reportParameterValues.get(p.getParameter().getName());
                    if (value != null) {
                        p.setValue(value);
                    }
                }

            setReportParameterValues(state, reportParameterValues);
            stateParameterValues = state.getReportParameterValues();
        } catch (Exception e) {
            throw new IllegalArgumentException("error setting up params", e);
        }

        // Null-valued entries are removed before default evaluation, so they are not handed to it
        // as explicit values.
        if (stateParameterValues != null) {
            for (Iterator pIter = stateParameterValues.entrySet().iterator(); pIter.hasNext();) {
                Map.Entry entry = (Map.Entry) pIter.next();
                if (entry.getValue() == null) {
                    pIter.remove();
                }
            }
        }

        stateParameterValues = getReportParametersDefaultValues(ectx, reportUnit.getURIString(), stateParameterValues);

        DataSet datarator;
        try {
            datarator = getDatarator(data, reportUnit.getAdhocState(), stateParameterValues);
        } catch (Exception e) {
            throw new IllegalArgumentException("error getting datarator", e);
        }
        // The row cap is lifted for this fill and not restored afterwards.
        datarator.setMaxRows(Integer.MAX_VALUE);
        // Caller values are merged under the state values, which win on equal names.
        Map reportFillParamValues = getReportFillParameterValues(stateParameterValues, reportParameterValues);
        JasperPrint jasperPrint = fillReport(ectx, reportUnit, datarator, reportFillParamValues);
        return new ReportUnitResult(reportUnit.getURIString(), jasperPrint, null);
    }

    public ReportUnitResult fillReport(ExecutionContext ectx, AdhocReportUnitRequest request) throws Exception {
        // The license check runs before anything is queued. The filler and the executor are both
        // chosen by the request's asynchronous flag, and the listener is initialised before the
        // fill is submitted.
        licenseManager.checkRunReportSupported(ectx, request);

        boolean asynchronous = request.isAsynchronous();
        ReportFiller filler = createReportFiller(asynchronous);
        Executor executor = getReportExecutor(asynchronous);
        if (log.isDebugEnabled())
            log.debug("Running report " + request.getReportUnitUri() + " on " + executor);

        ReportExecutionListener executionListener = createReportExecutionListener(request);
        executionListener.init();

        AdhocReportFill reportFill = new AdhocReportFill(ectx, request, filler, executionListener);

        executor.execute(reportFill);

        JasperPrintAccessor result;
        try {
            result = filler.getResult();
            // The first page's status is queried before the report status is read; an ERROR status
            // rethrows the fill's own error.
            result.pageStatus(0, null);
            ReportExecutionStatus reportStatus = result.getReportStatus();
            if (reportStatus.getStatus() == ReportExecutionStatus.Status.ERROR) {
                throw reportStatus.getError();
            }
        } catch (JRException e) {
            throw mapJRException(e);
        } catch (JRRuntimeException e) {
            throw mapJRException(e);
        } catch (Exception e) {
            // Checked exceptions that are not JasperReports ones pass through unchanged; any other
            // throwable is wrapped in JSException.
            throw e;
        } catch (Throwable t) {
            throw new JSException(t);
        }

        if (log.isDebugEnabled()) {
            log.debug("Returning fill result " + result);
        }

        Map params = request.getReportParameters();
        // The virtualizer, if the request supplied one under REPORT_VIRTUALIZER, travels with the
        // result.
        JRVirtualizer virtualizer = params == null ? null : (JRVirtualizer) params.get(JRParameter.REPORT_VIRTUALIZER);
        return new ReportUnitResult(request.getReportUnitUri(), result, virtualizer);
    }


    /**
     * The unit of work handed to the executor; runReport forwards the request's URI, ad hoc
     * parameters and values to the protected fillReport.
     */
    protected class AdhocReportFill extends ReportRunnable {
        private final ExecutionContext ectx;
        private final AdhocReportUnitRequest request;
        private final ReportFiller filler;

        public AdhocReportFill(ExecutionContext ectx, AdhocReportUnitRequest request, ReportFiller filler, ReportExecutionListener executionListener) {
            super(AdhocEngineServiceImpl.this, request, filler, executionListener);
            this.ectx = ectx;
            this.request = request;
            this.filler = filler;
        }

        protected void runReport() throws Exception {
            if (log.isDebugEnabled())
                log.debug("Initiating report execution for " + request.getReportUnitUri());

            // generate AdhocMetadata from the AdhocState, and any parameter values then hand off to datarator
            String reportUnitUri = request.getReportUnitUri();
            Map<String, AdhocParameter> adhocParameters = request.getAdhocParameters();
            Map parameterValues = request.getReportParameters();

            AdhocEngineServiceImpl.this.fillReport(ectx, request, reportUnitUri, adhocParameters, parameterValues, filler);
        }
    }


    protected void fillReport(ExecutionContext ectx, AdhocReportUnitRequest request, String reportUnitUri,
                              Map<String, AdhocParameter> reportParameters, Map parameterValues, ReportFiller filler) throws Exception {
        ReportUnit reportUnit = (ReportUnit) repository.getResource(ectx, reportUnitUri);
        // a report made from a view reaches the view's state through its data source, the view
        AdhocDataView view = reportUnit instanceof AdhocDataView ? (AdhocDataView) reportUnit
                : getFinalResource(ectx, reportUnit.getDataSource(), AdhocDataView.class);
        AdhocState state = view.getAdhocState();
        // Metadata and state come from the view, not from the report unit, so a report made from a
        // view runs the view's query.
        AdhocMetadata data = getAdhocMetadataFactory().getRuntimeDataViewMetadata(view.getURIString(), ectx.getLocale(), ectx.getTimeZone());
        data.initFieldMasks(getAdhocFormattingMaskResolver(), ectx.getTimeZone());
        state.setFieldManager(data);
        state.updateParameters(reportParameters);

        // Input-control defaults for the report override the matching ad hoc parameters; when
        // there are none, an empty map is used and the parameters keep their values.
        Map reportParameterValues = getReportInputControlsInformation(ectx, reportUnitUri, null).getDefaultValuesMap();
        if (reportParameterValues == null)
            reportParameterValues = new HashMap();
        else
            for (AdhocParameter p : reportParameters.values()) {
                Object value = reportParameterValues.get(p.getParameter().getName());
                if (value != null) {
                    p.setValue(value);
                }
            }

        setReportParameterValues(state, reportParameterValues);
        Map stateParameterValues = state.getReportParameterValues();
        // Request values overwrite state values that have the same names.
        if (parameterValues != null)
            stateParameterValues.putAll(parameterValues);

        // the view's parameters (its filters') are declared by the view, not by a report made from it
        stateParameterValues = getReportParametersDefaultValues(ectx, view, view, stateParameterValues);

        // the view's data in the form the report was made for (a table report's flattened rows)
        JasperReport report = getJasperReport(ectx, request, reportUnit, false);
        stateParameterValues.putAll(getReportDataParameters(ectx, request, reportUnit, report));
        // the labels a report writes as $R{field} (a crosstab's headers) are the view's field labels, the bundle the view's data source service gives
        stateParameterValues.put(JRParameter.REPORT_RESOURCE_BUNDLE, state.getFieldManager().getBundle());
        // a chart's figures (its state and query data) are parameters the view's data source service gives, as the host engine asks it
        if (state.forIChart() || state.forOLAPIChart())
            createDataSourceService(view).setReportParameterValues(stateParameterValues);
        DataSet datarator = getDatarator(data, view.getAdhocState(), stateParameterValues);

        // The data set's row cap is lifted for the fill and put back once the fill returns.
        int maxRows = datarator.getMaxRows();
        datarator.setMaxRows(Integer.MAX_VALUE);

        Map reportFillParamValues = getReportFillParameterValues(stateParameterValues, parameterValues);

        fillReport(ectx, reportUnit, report, datarator, reportFillParamValues, filler);
        datarator.setMaxRows(maxRows);

    }


    protected Map getReportFillParameterValues(Map stateParameterValues, Map origParameterValues) {
        // Original values go in first and state values override them, so originals {a: 1, b: 2}
        // with state {b: 3} give {a: 1, b: 3}.
        Map values = new HashMap();
        if (origParameterValues != null)
            values.putAll(origParameterValues);
        values.putAll(stateParameterValues);
        return values;
    }


    public EngineService getEngineService() {
        return engineService;
    }

    public void setEngineService(EngineService engineService) {
        this.engineService = engineService;
    }

    private String adhocRolesAllowed;

    public String getAdhocRolesAllowed() {
        return adhocRolesAllowed;
    }

    public void setAdhocRolesAllowed(String adhocRolesAllowed) {
        this.adhocRolesAllowed = adhocRolesAllowed;
    }

    public AbstractPlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(AbstractPlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public ResourceBundle loadResourceBundle(ExecutionContext context, ResourceContainer resourceContainer,
                                             String baseName, Locale locale) {
        // The bundle is looked up under the container's repository context and class loader, so
        // the container's own bundle files are found; a missing bundle gives null.
        RepositoryContextHandle repositoryContextHandle =
                setThreadRepositoryContext(context, resourceContainer, resourceContainer.getURIString());
        try {
            OrigContextClassLoader origContext = setContextClassLoader(context, resourceContainer, false,
                    repositoryContextHandle);
            try {
                return JRResourcesUtil.loadResourceBundle(baseName, locale, null);
            }
            catch (MissingResourceException ex)
            {
                return null;
            }
            finally {
                revert(origContext);
            }
        } finally {
            resetThreadRepositoryContext(repositoryContextHandle);
        }
    }

    public ResourceBundle getResourceBundle(AdhocMetadata adhocData) {
        // The container is the report URI's resource, or else the data source when that is a
        // container. A metadata without a bundle base name, or with no container found, gives
        // null; the metadata's locale selects the bundle.
        String resourceBundleBase = adhocData.getResourceBundle();
        String uri = adhocData.getReportURI();
        ExecutionContext ctx = getEngineService().getRuntimeExecutionContext();
        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource;
        ResourceContainer resourceContainer = null;

        if (uri != null) {
            resourceContainer = (ResourceContainer) getRepositoryService().getResource(ctx, uri);
        }
        if (resourceContainer == null && adhocData.getDataSourceURI() != null) {
            resource = getRepositoryService().getResource(ctx, adhocData.getDataSourceURI());
            if (resource instanceof ResourceContainer) {
                resourceContainer = (ResourceContainer) resource;
            }
        }
        ResourceBundle resourceBundle = null;
        if (resourceBundleBase != null && resourceContainer != null) {
            resourceBundle = loadResourceBundle(ctx, resourceContainer, resourceBundleBase, adhocData.getLocale());
        }
        return resourceBundle;
    }


    /**
     * Get topic jrxml report from topicJRXML FileResource of AdhocDataView.
     *
     */
    @Deprecated
    public JRReport getReport(ExecutionContext context,AdhocDataView dataView) throws JRException
    {
        // Loads the topic report from topicJRXML without switching class loaders; a view without
        // topicJRXML makes it throw.
        FileResource jrxml = dataView.getResourceLocal("topicJRXML");
        if (jrxml!=null)
            return reportLoadingService.getJasperReport(context, jrxml, false);
        jrxml = dataView.getResourceLocal("mainReportJrxml");
        throw new JSException("Ad Hoc View should contain mainReportJrxml to resolve parameters.");
    }

    public JRReport getTopicReport(ExecutionContext context,AdhocDataView dataView) throws JRException
    {
        // The view's class loader is set while the topic JRXML is loaded and reverted afterwards;
        // a view without topicJRXML fails with JSException.
        FileResource jrxml = dataView.getResourceLocal("topicJRXML");
        if (jrxml!=null)
        {
            OrigContextClassLoader origContextClassLoader =
                    this.setContextClassLoader(context, dataView, false);
            try {
                return reportLoadingService.getJasperReport(context, jrxml, false);
            }
            finally
            {
                this.revert(origContextClassLoader);
            }
        }
        throw new JSException("Ad Hoc View should contain topicJRXML to resolve parameters.");
    }

    public void resolveAdhocParameters(ExecutionContext exContext, AdhocUnifiedState state, InputControlsContainer dataViewOrReportUnit,
                                       JRReport report, InteractiveDataLayoutEngine iEngine) throws Exception {
        // Built-in values resolve first, then input control values are read, converted from their
        // formatted strings to typed values, and applied. The state's parameters are refreshed
        // after each stage. Parameters that belong to the interactive engine's dynamic filters are
        // then dropped from all three maps. Finally any parameter with no control and no value
        // gets its default.
        RepositoryContextHandle repositoryContextHandle =
                setThreadRepositoryContext(exContext, null, getResourceURIForTenantLookup(dataViewOrReportUnit));
        try {
            Map builtInParameters = new HashMap();
            JRParameter[] allJRParameters = report.getParameters();
            List<JRParameter> userJRParameters = adhocHelper.getUserParameters(report);

            setBuiltinParameters(exContext, true, allJRParameters, builtInParameters, null);
            Map<String, AdhocParameter> adhocParameters = adhocHelper.completeParameterValuesToDefaults(userJRParameters);
            adhocHelper.resolveBuiltInParameters(adhocParameters, builtInParameters);

            state.updateParameters(adhocParameters);

            //get input controls
            List<InputControlState> inputControlStates = inputControlsLogicService.getValuesForInputControls(dataViewOrReportUnit.getURI(), null, null, true);

            Map<String, String[]> formattedValues = ReportParametersUtils.getValueMapFromInputControlStates(inputControlStates);
            Map<String, Object> inputControlValues = inputControlsLogicService.getTypedParameters(dataViewOrReportUnit.getURI(), formattedValues, true);

            adhocHelper.resolveInputControlValues(adhocParameters, inputControlValues);
            adhocHelper.resolveInputControls(adhocParameters, reportLoadingService.getInputControls(exContext, dataViewOrReportUnit));
            state.updateParameters(adhocParameters);

            if (iEngine != null) {
                Set<String> excludedParameters =
                        adhocHelper.parametersFromDynamicFilters(adhocParameters, iEngine.getExistingFilters(getDataStrategy(state), false));
                adhocHelper.removeFromMaps(excludedParameters, new Map[] {adhocParameters, inputControlValues, formattedValues});
                state.updateParameters(adhocParameters);
            }

            setReportParameterValues(state, inputControlValues);
            state.setFormattedInputControlValues(new HashMap<String,String[]>(formattedValues));

            resolveAdhocParametersWithoutIC(exContext, state, dataViewOrReportUnit);
        } finally {
            // The context is undone with unset on the handle itself, and only when one was set.
            if (repositoryContextHandle != null)
            {
                repositoryContextHandle.unset();
            }
        }
    }

    private List<JRParameter> getReportJrParams(ExecutionContext context, ReportUnit reportUnit) throws JRException {
        // Collects the topic report's user parameters when the data source is a view, followed by
        // the main report's, so a name can appear twice.
        List<JRParameter> jrParams = new ArrayList();
        com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSource =
                getFinalResource(ExecutionContextImpl.getRuntimeExecutionContext(context), reportUnit.getDataSource(), com.brirenex.jasperserver.api.metadata.common.domain.Resource.class);
        if (dataSource instanceof AdhocDataView) {
            JRReport topicReport = getTopicReport(context, (AdhocDataView) dataSource);
            if (topicReport != null) {
                jrParams.addAll(adhocHelper.getUserParameters(topicReport));
            }
        }
        JasperReport report = getMainJasperReport(context, reportUnit);
        if (report != null) {
            jrParams.addAll(adhocHelper.getUserParameters(report));
        }
        return jrParams;
    }

    public Map<String, DashboardParameter> createDashboardParametersFromReport(ExecutionContext context,
                                                                               ReportUnit report,List<InputControl> controls)
            throws Exception {
        List<JRParameter> jrParams = getReportJrParams(context, report);
        return adhocHelper.completeDashboardParameterValuesToDefaults(jrParams,controls);
    }

    private void resolveAdhocParametersWithoutIC(ExecutionContext ctx, AdhocState state, Object dataViewOrReportUnit) throws Exception {
        // Only report units and views are handled. Null values are removed from the state's value
        // map before defaults are evaluated. Only parameters with neither an input control nor a
        // value take a non-null default, so parameters bound to controls are left as they are.
        if (dataViewOrReportUnit != null) {
            if (( dataViewOrReportUnit instanceof ReportUnit) || (dataViewOrReportUnit instanceof AdhocDataView)){
                InputControlsContainer icContainer = (InputControlsContainer)dataViewOrReportUnit;
                ResourceContainer rContainer = (ResourceContainer)dataViewOrReportUnit;

                Map paramMap = state.getReportParameterValues();
                if (paramMap!=null)
                    for (Iterator pIter = paramMap.entrySet().iterator(); pIter.hasNext();) {
                        Map.Entry entry = (Map.Entry) pIter.next();
                        if (entry.getValue() == null) {
                            pIter.remove();
                        }
                    }

                Map defaults = null;
                defaults = getReportParametersDefaultValues(ctx, icContainer, rContainer, paramMap);
                Map params = state.getReportParameters();

                for (Iterator iter = params.values().iterator(); iter.hasNext(); ) {
                    AdhocParameter p = (AdhocParameter) iter.next();

                    if (p.getInputControl() == null && p.getValue() == null) {
                        Object v = defaults.get(p.getParameter().getName());
                        if (v != null) {
                            p.setValue(v);
                        }
                    }
                }
            }
        }
    }

    @Override
    public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, JasperReport report, List<ResourceReference> inputControls, Map initialParameters, MessageSource serverMessageSource) throws JRException {
        // The tenant lookup URI comes from the original topic URI stored in the compiled report,
        // which may be null.
        RepositoryContextHandle repositoryContextHandle =
                setThreadRepositoryContext(context, null, getResourceURIForTenantLookup(report));
        try {
            return super.getReportInputControlsInformation(context, report, inputControls, initialParameters, serverMessageSource);
        }
        finally
        {
            resetThreadRepositoryContext(repositoryContextHandle);
        }
    }


    private AdhocMetadataFactory adhocMetadataFactory;
    private boolean repoOpensDynamicReport = false;
    private EasyXMLizer adhocEasyXMLizer;

    public ConfigurationObject getSlConfig() {
        return slConfig;
    }

    public void setSlConfig(ConfigurationObject slConfig) {
        this.slConfig = slConfig;
    }

    private QueryInterceptor queryInterceptor;

    public QueryInterceptor getQueryInterceptor() {
        return queryInterceptor;
    }
    public void setQueryInterceptor(QueryInterceptor interceptor) {
        queryInterceptor = interceptor;
    }

    public String getViewActionModelXmlURI(String viewName) {
        // Stub "/actions/model" and view "table" give "/actions/model_table.xml".
        return actionModelXmlURIStub + '_' + viewName + ".xml";
    }

    public String getToolbarActionModelXmlURI(String viewName) {
        // The view name is not used: every view gets the stub followed by _ToolbarModel.xml.
        return actionModelXmlURIStub + '_' + TOOLBAR_MODEL + ".xml";
    }

    public String getActionModelXmlURIStub() {
        return actionModelXmlURIStub;
    }

    public void setActionModelXmlURIStub(String actionModelXmlURI) {
        this.actionModelXmlURIStub = actionModelXmlURI;
    }


    private Map dynamicContentPages;

    public Map getDynamicContentPages() {
        return dynamicContentPages;
    }

    public void setDynamicContentPages(Map dynamicContentPages) {
        this.dynamicContentPages = dynamicContentPages;
    }

    private Map viewScripts;

    public Map getViewScripts() {
        return viewScripts;
    }

    public void setViewScripts(Map contextScripts) {
        this.viewScripts = contextScripts;
    }

    private Map viewStylesheets;

    public Map getViewStylesheets() {
        return viewStylesheets;
    }

    public void setViewStylesheets(Map viewStylesheets) {
        this.viewStylesheets = viewStylesheets;
    }

    private Map ajaxControllerURLs;

    public Map getAjaxControllerURLs() {
        return ajaxControllerURLs;
    }

    public void setAjaxControllerURLs(Map ajaxControllerURLs) {
        this.ajaxControllerURLs = ajaxControllerURLs;
    }

    private Map themes;

    public Map getThemes() {
        return themes;
    }

    public void setThemes(Map themes) {
        this.themes = themes;
    }


    private Map mainPages;

    public Map getMainPages() {
        return mainPages;
    }

    public void setMainPages(Map mainPages) {
        this.mainPages = mainPages;
    }

    private Map paperSizes;

    public Map getPaperSizes() {
        return paperSizes;
    }

    public void setPaperSizes(Map paperSizes) {
        this.paperSizes = paperSizes;
    }


    public boolean isRepoOpensDynamicReport() {
        return repoOpensDynamicReport;
    }

    public void setRepoOpensDynamicReport(boolean repoOpensDynamicReport) {
        this.repoOpensDynamicReport = repoOpensDynamicReport;
    }

    public List<String> getRealmsURIParentSQLPatternList() {
        return realmsURIParentSQLPatternList;
    }

    public void setRealmsURIParentSQLPatternList(List<String> realmsURIPatternList) {
        this.realmsURIParentSQLPatternList = realmsURIPatternList;
    }

    public List<String> getTemplateURIParentSQLPatternList() {
        return templateURIParentSQLPatternList;
    }

    public void setTemplateURIParentSQLPatternList(List<String> templateURIParentSQLPatternList) {
        this.templateURIParentSQLPatternList = templateURIParentSQLPatternList;
    }

    public ProfileAttributeService getProfileAttributeService() {
        return profileAttributeService;
    }

    public void setProfileAttributeService(ProfileAttributeService profileAttributeService) {
        this.profileAttributeService = profileAttributeService;
    }

    private InputControlBuilder inputControlBuilder;

    public InputControlBuilder getInputControlBuilder() {
        return inputControlBuilder;
    }

    public void setInputControlBuilder(InputControlBuilder inputControlBuilder) {
        this.inputControlBuilder = inputControlBuilder;
    }


    public void setAdhocEasyXMLizer(EasyXMLizer adhocEasyXMLizer) {
        this.adhocEasyXMLizer = adhocEasyXMLizer;
    }

    public EasyXMLizer getAdhocEasyXMLizer() {
        return adhocEasyXMLizer;
    }

    public void setDefaultFilterConstructor(DefaultFilterConstructor defaultFilterConstructor) {
        this.defaultFilterConstructor = defaultFilterConstructor;
    }

    public DefaultFilterConstructor getDefaultFilterConstructor() {
        return defaultFilterConstructor;
    }

    public void setAdhocMetadataFactory(AdhocMetadataFactory adhocMetadataFactory) {
        this.adhocMetadataFactory = adhocMetadataFactory;
    }

    public AdhocMetadataFactory getAdhocMetadataFactory() {
        return adhocMetadataFactory;
    }

    private DefaultFilterConstructor defaultFilterConstructor;

    public String getJSPPath() {
        return JSPPath;
    }

    public void setJSPPath(String path) {
        JSPPath = path;
    }

    private boolean allowDomainTopicAsDataSource = false;

    public boolean isAllowDomainTopicAsDataSource() {
        return allowDomainTopicAsDataSource;
    }

    public void setAllowDomainTopicAsDataSource(boolean allowDomainTopicAsDataSource) {
        this.allowDomainTopicAsDataSource = allowDomainTopicAsDataSource;
    }

    private String JSPPath;

    private List additionalParameterGenerators = new ArrayList();

    public void setDashboardDefaults(Map dashboardDefaults) {
        this.dashboardDefaults = dashboardDefaults;
    }

    private boolean alwaysPromptInputControls = true;
    private RepositoryPathTransformer pathTransformer;

    public Map getDashboardDefaults() {
        return dashboardDefaults;
    }

    private Map dashboardDefaults;

    private DataStrategyService dataStrategyService;

    public DataStrategyService getDataStrategyService() {
        return dataStrategyService;
    }

    public void setDataStrategyService(DataStrategyService dataStrategyService) {
        this.dataStrategyService = dataStrategyService;
    }

    public void setExpressionBuilderFactory(ExpressionBuilderFactory expressionBuilderFactory) {
        this.expressionBuilderFactory = expressionBuilderFactory;
    }

    public void setExpressionEvaluatorBeanName(String expressionEvaluatorBeanName) {
        this.expressionEvaluatorBeanName = expressionEvaluatorBeanName;
    }

    public String getExpressionEvaluatorBeanName() {
        return expressionEvaluatorBeanName;
    }

    private String expressionEvaluatorBeanName;

    @Resource
    private InputControlsLogicService inputControlsLogicService;
    @Resource
    private ResourceService resourceService;


    public void setRecoverTransactionAttemptNumber(int recoverTransactionAttemptNumber) {
        this.recoverTransactionAttemptNumber = recoverTransactionAttemptNumber;
    }

    /**
     * Number of retries saveResourceWithOverwrite allows after a lock failure before giving up.
     */
    private int recoverTransactionAttemptNumber = 10;

    @Resource
    protected FilterResolver filterResolver;

    public void setAdhocConfiguration(AdhocConfiguration adhocConfiguration) {
        this.adhocConfiguration = adhocConfiguration;
    }

    public boolean isDisplayNullAsZeroForAggregateValue() {
        return adhocConfiguration.isDisplayNullAsZeroForAggregateValue();
    }

    @Resource
    private AdhocConfiguration adhocConfiguration;

    public Map<DiagnosticAttribute, DiagnosticCallback> getDiagnosticData() {
        // The callback rebuilds the settings map each time it is read, so it reports the live
        // configuration, including whether the domain and SQL strategy beans are enabled.
        return new DiagnosticAttributeBuilder().addDiagnosticAttribute("AdhocSettings",
                new DiagnosticCallback< Map<String, Object> >() {
                    @Override
                    public Map<String, Object> getDiagnosticAttributeValue() {
                        Map<String, Object> adhocSettings = new HashMap<String, Object>();
                        adhocSettings.put("canViewQuery", generateAdhocSettingValue(AdhocEngineServiceImpl.this.slConfig.getCanViewQuery(), "QG_107_VIEW_QUERY"));
                        adhocSettings.put("maxAvailableValues", generateAdhocSettingValue(AdhocEngineServiceImpl.this.slConfig.getMaxAvailableValues(), "QG_101_MAX_AVAILABLE_VALUES"));
                        adhocSettings.put("maxResultSetRows", generateAdhocSettingValue(AdhocEngineServiceImpl.this.slConfig.getMaxResultSetRows(), "QG_102_MAX_ROWS"));
                        adhocSettings.put("maxExecutionTimeSec", generateAdhocSettingValue(AdhocEngineServiceImpl.this.slConfig.getMaxExecutionTimeSec(), "QG_103_MAX_SECS"));
                        adhocSettings.put("domainDataStrategy", generateAdhocSettingValue(AdhocEngineServiceImpl.this.dataStrategyService.getDataStrategyBeans().contains("domainDataStrategy"), "QG_104_DOMAIN_STRATEGY_ENABLED"));
                        adhocSettings.put("sqlQueryDataStrategy", generateAdhocSettingValue(AdhocEngineServiceImpl.this.dataStrategyService.getDataStrategyBeans().contains("sqlQueryDataStrategy"), "QG_105_SQL_STRATEGY_ENABLED"));
                        adhocSettings.put("displayNullAsZeroForAggregateValue", generateAdhocSettingValue(AdhocEngineServiceImpl.this.adhocConfiguration.isDisplayNullAsZeroForAggregateValue(), "QG_107_DISPLAY_NULL_AS_ZERO"));
                        return adhocSettings;
                    }
                }).build();
    }

    private String generateAdhocSettingValue(Object adhocSettingValue, String messageCode) {
        // Appends the localised description in parentheses when there is one, so 200000 with the
        // description "Max rows" reads "200000 (Max rows)"; an empty description adds nothing.
        String description = messages.getMessage(messageCode,  null, LocaleContextHolder.getLocale());
        if (description == null || description.isEmpty()) {
            description = "";
        } else {
            description = " (" + description + ")";
        }
        return adhocSettingValue.toString() + description;
    }

    // The schema will be returned in string form and used to create a domain object.
    public String getSchemaFromTopic(Object resourceObject) throws Exception {
        // A view or report unit gets a table-mode state whose strategy is cast to
        // NewClassicDataStrategy. One item group per data set is added to that strategy's schema
        // before the schema is serialised to XML.
        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = (com.brirenex.jasperserver.api.metadata.common.domain.Resource) resourceObject;
        AdhocMetadata adhocMetadata = createAdhocMetadata(resource);
        String type = "table";

        AdhocUnifiedState state = createUnifiedState();
        state.setMode(type);
        state.setFieldManager(adhocMetadata);
        state.setSummaryRowTitle(getMessages().getMessage("ADH_231_TOTALS", null, LocaleContextHolder.getLocale()));

        NewClassicDataStrategy newClassicDataStrategy = (NewClassicDataStrategy) getDataStrategy(adhocMetadata, state, null);
        SchemaImpl schemaImpl = newClassicDataStrategy.getSchema();
        addGroupAndItems(schemaImpl);
        return newClassicDataStrategy.getSemanticLayerFactory().getXMLFromSchema(schemaImpl);
    }

    private AdhocMetadata createAdhocMetadata(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource) throws Exception {
        // Views give data view metadata, report units give topic metadata, and any other resource
        // type is refused.
        Locale locale = LocaleContextHolder.getLocale();
        TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
        if (resource instanceof AdhocDataView) {
            return getAdhocMetadataFactory().getDataViewMetadata(resource.getURIString(), locale, timeZone);
        } else if (resource instanceof ReportUnit) {
            return getAdhocMetadataFactory().getTopicMetadata(resource.getURIString(), locale, timeZone);
        } else {
            throw new Exception("Can't create AdhocMetadata. Resource of type " + resource.getResourceType() + " unsupported.");
        }
    }

    public SemanticLayerDataSource createSemanticLayerDataSourceFromTopic(ExecutionContext context, String topicURI, String label, String description, String parentFolder, String slName) throws Exception {
        // Loads the topic by URI and builds the semantic layer data source from it, without saving
        // it.
        ReportUnit topicResource = (ReportUnit) repository.getResource(context,topicURI);
        return createSemanticLayerDataSourceFromTopic(context,topicResource,label,description,parentFolder,slName);
    }
    public SemanticLayerDataSource createSemanticLayerDataSourceFromTopic(ExecutionContext context, Object topicResource, String label, String description, String parentFolder, String slName) throws Exception {
        // The result holds the schema as an unsaved schema.xml file resource; saving is left to
        // the caller, unlike createSemanticLayerDataSourceFromResource.
        SemanticLayerDataSource semanticLayerDataSource = (SemanticLayerDataSource) repository.newResource(context, SemanticLayerDataSource.class);
        String schemaXML = getSchemaFromTopic(topicResource);
        semanticLayerDataSource.setName(slName);
        semanticLayerDataSource.setLabel(label);
        semanticLayerDataSource.setDescription(description);
        semanticLayerDataSource.setParentFolder(parentFolder);
        semanticLayerDataSource.setSchema(createSchemaResource("schema.xml", schemaXML, context));
        return semanticLayerDataSource;
    }

    //  Builds and saves a Semantic Layer DS from the given resource
    public SemanticLayerDataSource createSemanticLayerDataSourceFromResource(ExecutionContext context,
                                                                             com.brirenex.jasperserver.api.metadata.common.domain.Resource resource,
                                                                             CustomDomainMetaData tableSourceMetadata,
                                                                             String label, String description,
                                                                             String parentFolder, String slName) throws Exception
    {
        // The single data source entry is keyed by the resource's name; the schema is built from
        // it and the domain is saved, replacing any existing one.
        SemanticLayerDataSource semanticLayerDataSource = (SemanticLayerDataSource) repository.newResource(context, SemanticLayerDataSource.class);
        Map<String, ResourceReference> dsMap = new HashMap<String, ResourceReference>();
        dsMap.put(resource.getName(), new ResourceReference(resource.getURIString()));
        String schemaXML = getSchemaFromResource(resource, tableSourceMetadata, dsMap);
        semanticLayerDataSource.setName(slName);
        semanticLayerDataSource.setLabel(label);
        semanticLayerDataSource.setDescription(description);
        semanticLayerDataSource.setParentFolder(parentFolder);
        semanticLayerDataSource.setDataSources(dsMap);
        semanticLayerDataSource.setSchema(createSchemaResource("schema.xml", schemaXML, context));

        saveSemanticLayerDataSource(context, semanticLayerDataSource, true);

        return (semanticLayerDataSource);
    }

    private void saveSemanticLayerDataSource(ExecutionContext context, SemanticLayerDataSource semanticLayerDataSource, boolean overwrite) throws Exception {
        // An existing domain without overwrite is refused. An existing one is deleted by parent
        // URI plus "/" plus name and re-saved in one new transaction, so both steps commit or roll
        // back together. A new one requires its parent folder and is saved directly.
        boolean domainExists = repository.resourceExists(context, semanticLayerDataSource.getURI());
        if (domainExists && !overwrite) throw new Exception("Domain already exists.  Please try again with over-write flag on");

        if (domainExists) {
            TransactionStatus transaction = null;
            try {
                transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
                repository.deleteResource(context, semanticLayerDataSource.getParentURI() + "/" + semanticLayerDataSource.getName());
                repository.saveResource(context, semanticLayerDataSource);

                transactionManager.commit(transaction);
            } catch (Exception e) {
                throw e;
            }
            finally {
                if (transaction != null && !transaction.isCompleted()) {
                    try {
                        transactionManager.rollback(transaction);
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
        }
        else {
            if (!repository.folderExists(context,semanticLayerDataSource.getParentFolder()))
                throw new Exception("Parent folder doesn't exist");
            repository.saveResource(context, semanticLayerDataSource);
        }
    }

    private FileResource createSchemaResource(String fileName, String schemaXML, ExecutionContext context) throws Exception
    {
        // The schema XML is stored as UTF-8 in an xml file resource labelled and described
        // "schema".
        FileResource fileResource = (FileResource) repository.newResource(context, FileResource.class);
        fileResource.setFileType("xml");
        fileResource.setName(fileName);
        fileResource.setLabel("schema");
        fileResource.setDescription("schema");
        fileResource.setData(schemaXML.getBytes("UTF-8"));
        return(fileResource);
    }
    private void addGroupAndItems(SchemaImpl schemaImpl) {
        // Builds one item group per semantic layer data set, using the data set id as group id,
        // label and resource id. Each column becomes an item with id "<dataset>_<field>", a
        // display label from getDisplayName and the field path as resource id; data set "orders"
        // with field "order_date" gives the item "orders_order_date" labelled "Order Date".
        List schemaResourcesList = schemaImpl.getResourceObjectsHolder().getResources();
        if (schemaResourcesList != null) {
            for (Iterator resources = schemaResourcesList.iterator(); resources.hasNext();) {
                Object resource = resources.next();
                if (resource instanceof AbstractSemanticLayerDataSet) {
                    AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) resource;
                    ItemGroupImpl ig = new ItemGroupImpl();
                    ig.setId(ds.getId());
                    ig.setLabel(ds.getId());
                    ig.setResourceId(ds.getId());
                    for (Iterator fi = ds.getColumnInfoList().iterator(); fi.hasNext();) {
                        SemanticLayerField f = (SemanticLayerField) fi.next();
                        ItemImpl i = new ItemImpl();
                        i.setId(ds.getId() + "_" + f.getId());
                        i.setLabel(getDisplayName(f.getId()));
                        i.setResourceId(f.getPath());
                        ig.addItem(i);
                    }
                    schemaImpl.addItemGroup(ig);
                }
            }
        }
    }

    public String getSchemaFromResource(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource, CustomDomainMetaData tableSourceMetadata, Map<String, ResourceReference> dataSourceMap) throws Exception
    {
        // A topic metadata without a data source URI takes the URI of the first entry in the data
        // source map and resets its data adapter to use it.
        AdhocMetadata adhocMetadata = createAdhocMetadata(resource, tableSourceMetadata);
        if (dataSourceMap != null && adhocMetadata instanceof AdhocTopicMetadata) {
            AdhocTopicMetadata adhocTopicMetadata = (AdhocTopicMetadata) adhocMetadata;
            if (adhocTopicMetadata.getDataSourceURI() == null) {
                adhocTopicMetadata.setDataSourceURI(dataSourceMap.values().iterator().next().getReferenceURI());
                adhocTopicMetadata.resetDataAdapter();
            }
        }
        String type = "table";

        AdhocUnifiedState state = createUnifiedState();
        state.setMode(type);
        state.setFieldManager(adhocMetadata);
        state.setSummaryRowTitle(getMessages().getMessage("ADH_231_TOTALS", null, LocaleContextHolder.getLocale()));

        AdhocDataStrategy dataStrategy = getDataStrategy(adhocMetadata, state, null);
        NewClassicDataStrategy newClassicDataStrategy;
        // A wrapping strategy is unwrapped to reach its NewClassicDataStrategy; any other strategy
        // type is refused.
        if (dataStrategy instanceof NewClassicDataStrategy) {
            newClassicDataStrategy = (NewClassicDataStrategy) dataStrategy;
        } else if (dataStrategy instanceof BaseWrappingDataStrategy &&
                ((BaseWrappingDataStrategy) dataStrategy).getWrappedStrategy() instanceof NewClassicDataStrategy) {
            newClassicDataStrategy = (NewClassicDataStrategy) ((BaseWrappingDataStrategy)dataStrategy).getWrappedStrategy();
        } else {
            throw new IllegalArgumentException("Data strategy type " + dataStrategy.getClass() + " is not supported");
        }

        SchemaImpl schemaImpl = newClassicDataStrategy.getSchema();
        addGroupAndItems(schemaImpl, resource.getLabel(), resource.getName(), tableSourceMetadata);
        return newClassicDataStrategy.getSemanticLayerFactory().getXMLFromSchema(schemaImpl);
    }

    private AdhocMetadata createAdhocMetadata(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource, CustomDomainMetaData tableSourceMetadata) throws Exception {
        Locale locale = LocaleContextHolder.getLocale();
        TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
        if (resource instanceof AdhocDataView) {
            return getAdhocMetadataFactory().getDataViewMetadata(resource.getURIString(), locale, timeZone);
        } else if (resource instanceof ReportUnit) {
            return getAdhocMetadataFactory().getTopicMetadata(resource.getURIString(), locale, timeZone);
        } else if (resource instanceof ReportDataSource) {
            ReportDataSourceService dataSourceService = createDataSourceService((ReportDataSource)resource);
            if (tableSourceMetadata != null) {
                AdhocMetadata adhocMetadata = getAdhocMetadata(dataSourceService, tableSourceMetadata, locale, timeZone);
                if (adhocMetadata instanceof AdhocTopicMetadata) {
                    ((AdhocTopicMetadata)adhocMetadata).setDataSourceURI(resource.getURIString());
                }
                return adhocMetadata;
            }
        }
        throw new Exception("Can't create AdhocMetadata. Resource of type " + resource.getResourceType() + " unsupported.");
    }

    private AdhocTopicMetadata getAdhocMetadata(ReportDataSourceService dataSourceService, CustomDomainMetaData tableSourceMetadata, Locale locale, TimeZone timeZone) {
        // The metadata takes the query language, field list and query text from the table
        // metadata, and runs its query through the given data source service.
        AdhocTopicMetadata adhocTopicMetadata = new AdhocTopicMetadata(this, locale, timeZone);
        adhocTopicMetadata.setQueryLanguage(tableSourceMetadata.getQueryLanguage());
        adhocTopicMetadata.setDataSourceService(dataSourceService);
        adhocTopicMetadata.setFieldList(toAdhocFieldList(tableSourceMetadata.getJRFieldList()));
        adhocTopicMetadata.setQueryText(tableSourceMetadata.getQueryText());
        return adhocTopicMetadata;
    }

    private List<AdhocField> toAdhocFieldList(List<JRField> jrFieldList) {
        // Each field keeps its name as its display text and its description.
        List<AdhocField> adhocFieldList = new ArrayList<AdhocField>();
        for (JRField jrField: jrFieldList) {
            AdhocField adhocField = new AdhocField(jrField.getName(), jrField.getValueClassName());
            adhocField.setDescription(jrField.getDescription());
            adhocField.setDisplay(jrField.getName());
            adhocFieldList.add(adhocField);
        }
        return adhocFieldList;
    }

    private void addGroupAndItems(SchemaImpl schemaImpl, String label, String name, CustomDomainMetaData tableSourceMetadata) {
        List schemaResourcesList = schemaImpl.getResourceObjectsHolder().getResources();
        if (schemaResourcesList != null) {
            for (Iterator resources = schemaResourcesList.iterator(); resources.hasNext();) {
                Object resource = resources.next();
                if (resource instanceof AbstractSemanticLayerDataSet) {
                    AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) resource;
                    // change query max rows restriction to unlimited
                    GenericDataSet source = ds.getSource();
                    if (source instanceof JRQueryDataSet) {
                        source.setMaxRows(-1);
                        ds.setSource(source);
                    }
                    ds.setId(name);
                    ItemGroupImpl ig = new ItemGroupImpl();
                    ig.setId(ds.getId());
                    ig.setLabel(label);
                    ig.setResourceId(ds.getId());
                    for (Iterator fi = ds.getColumnInfoList().iterator(); fi.hasNext();) {
                        SemanticLayerField f = (SemanticLayerField) fi.next();
                        ItemImpl i = new ItemImpl();
                        i.setId(ds.getId() + "_" + f.getId());
                        i.setLabel(CustomDomainMetaDataImpl.getLabel(tableSourceMetadata, f.getId()));
                        i.setResourceId(f.getPath());
                        ig.addItem(i);
                    }
                    schemaImpl.addItemGroup(ig);
                }
            }
        }
    }

    private String getDisplayName(String colName) {
        // Turns underscores into spaces and capitalises the first letter and each letter after an
        // underscore. For "order_date": index 0 capitalises "o", index 5 is "_" and becomes a
        // space, index 6 capitalises "d", and the search finds no more underscores, giving "Order
        // Date".
        StringBuffer displayName = new StringBuffer(colName);
        for (int i = 0; i > -1; i = displayName.indexOf("_")) {
            if (i < displayName.length() && displayName.charAt(i) == '_') {
                displayName.setCharAt(i, ' ');
                i++;
            }
            if (i < displayName.length())
                displayName.setCharAt(i, Character.toUpperCase(displayName.charAt(i)));
        }
        return (displayName.toString());
    }


    /* This method returns a list of all of the fields being used in calculated fields and filters.
         * Certain inputControls are connected to fields in the inclusive query, but not represented by
         * any field.  Usually they are the first field in a range, so for field "store_id" you might have
         * "store_id" and "store_id_1".  The latter is used as the control name; the controlled field is "store_id".
         */
    public Set<String> getFieldNamesUsed(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource) {
        // The TreeSet returns the names sorted and without duplicates. They come from calculated
        // fields, each control's visible query columns, fields matched from control names, and the
        // state's own used fields; anything but a view gives an empty set.
        Set<String> used = new TreeSet<String>();
        Locale locale = LocaleContextHolder.getLocale();
        TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
        if (resource instanceof AdhocDataView) {
            AdhocDataView adhocDataView = (AdhocDataView) resource;
            AdhocMetadataResolver.completeAdhocDataView(adhocDataView, locale, timeZone);
            AdhocUnifiedState adhocUnifiedState = (AdhocUnifiedState) adhocDataView.getAdhocState();
            used.addAll(adhocUnifiedState.findAllFieldsInCalcs());

            List<ResourceReference> inputControlRefs = adhocDataView.getInputControls();
            List<InputControl> inputControls = new ArrayList(inputControlRefs.size());

            for (ResourceReference ref : inputControlRefs) {
                inputControls.add(getFinalResource(ExecutionContextImpl.getRuntimeExecutionContext(), ref, InputControl.class));
            }

            List<String> fieldNames = null;

            for (InputControl inputControl : inputControls) {
                fieldNames = inputControl.getQueryVisibleColumnsAsList();
                used.addAll(fieldNames);
                String name = inputControl.getName();
                if (name != null && name.length() > 0) {
                    // The text before the last underscore names the field, so "store_id_1" gives
                    // "store_id". When that is not a field, every available field whose name
                    // contains it is added; "store_id" gives "store", which also matches names
                    // such as "store_name".
                    int index = name.lastIndexOf('_');
                    if (index >= 0) {
                        String na = name.substring(0, index);
                        Field fn = adhocUnifiedState.getFieldManager().findField(na);
                        if (fn != null) {
                            used.add(fn.getName());
                        } else {
                            List<Field> availableFields = adhocUnifiedState.getAvailableFields();
                            for (Field f : availableFields) {
                                String fname = f.getName();
                                int idx = fname.lastIndexOf(na);
                                if (idx >= 0) {
                                    used.add(fname);
                                }
                            }
                        }
                    }
                }
            }
            used.addAll(adhocUnifiedState.getFieldNamesUsed());
        }
        return used;
    }

    public boolean isIsolated(com.brirenex.jasperserver.api.metadata.common.domain.Resource adhocDataViewResource, Field field) {
        // A dotted name's root is its text up to and including the first dot. The field counts as
        // not isolated as soon as any metadata field name contains that root, so "orders.id" is
        // not isolated when any name contains "orders.". Names without a dot stay isolated, and
        // anything but a view gives false.
        Locale locale = LocaleContextHolder.getLocale();
        TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
        if (adhocDataViewResource instanceof AdhocDataView) {
            AdhocDataView adhocDataView = (AdhocDataView) adhocDataViewResource;
            AdhocUnifiedState state = (AdhocUnifiedState) adhocDataView.getAdhocState();
            AdhocMetadataResolver.completeAdhocDataView(adhocDataView, locale, timeZone);
            AdhocMetadata adhocMetadata = state.getFieldManager();
            List<AdhocField> fields = adhocMetadata.getFieldList();
            Iterator fieldIterator = fields.iterator();
            while (fieldIterator.hasNext()) {
                Field f = (AdhocField) fieldIterator.next();

                String firstName = f.getName();
                String name = field.getName();

                int rootIndex = name.indexOf('.');
                if (rootIndex >= 0) {
                    String root = name.substring(0, rootIndex + 1);
                    int firstRootIndex = firstName.indexOf(root);
                    if (firstRootIndex >= 0) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private ValueFormatter customValueFormatter;
    private DataColumnFactory dataColumnFactory;

    public DataColumnFactory getDataColumnFactory() {
        return dataColumnFactory;
    }

    public void setDataColumnFactory(DataColumnFactory dataColumnFactory) {
        this.dataColumnFactory = dataColumnFactory;
    }

    /**
     * Created once per service instance and shared by everything that uses this service.
     */
    private final TreeNodeCacheStore treeNodeCacheStore = new TreeNodeCacheStore();
    private final AggregateColumnCacheStore aggregateColumnCacheStore = new AggregateColumnCacheStore();

    public TreeNodeCacheStore getTreeNodeCacheStore() {
        return treeNodeCacheStore;
    }

    public AggregateColumnCacheStore getAggregateColumnCacheStore() {
        return aggregateColumnCacheStore;
    }

    /**
     * Repository data sources that run queries of the given language: the JDBC and JNDI data
     * sources for "sql", none for other languages.
     */
    public ResourceLookup[] getDataSources(ExecutionContext context, String queryLanguage) {
        // The language match ignores case, so "SQL" also qualifies. JDBC sources are listed before
        // JNDI ones, and a null or other language gives an empty array.
        List<ResourceLookup> lookups = new ArrayList<ResourceLookup>();
        if ("sql".equalsIgnoreCase(queryLanguage)) {
            lookups.addAll(Arrays.asList(repository.findResource(context, FilterCriteria.createFilter(JdbcReportDataSource.class))));
            lookups.addAll(Arrays.asList(repository.findResource(context, FilterCriteria.createFilter(JndiJdbcReportDataSource.class))));
        }
        return lookups.toArray(new ResourceLookup[lookups.size()]);
    }
}
