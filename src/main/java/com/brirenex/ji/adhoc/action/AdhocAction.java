/*
 * Drives the web-flow steps that open the ad hoc designer and the dashboard designer. startAdHoc
 * checks the license and reads request parameters and session state, then returns an event name
 * (editReport, customEdit, startQueryBuilder or createReport) that selects the next init step.
 * Those init steps call initInteractiveEngine, which builds or reuses an interactive engine and
 * stores it under ENGINE. view then reads that engine back, may swap it for another mode, and
 * publishes its view model through setReportModelInContext. Dashboards follow a parallel path
 * keyed by DASHBOARD_ENGINE, where each content frame's input controls are bound into one shared
 * DashboardState.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.exception.DataratorRetrievalException;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.DayCategorizer;
import com.brirenex.commons.dimengine.TimeCategorizer;
import com.brirenex.commons.semantic.ExpressionBuilder;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.util.QueryGovernorException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSNotImplementedException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.impl.RepositorySecurityChecker;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.jasperserver.war.action.ReportParametersAction;
import com.brirenex.jasperserver.war.action.ReportParametersUtils;
import com.brirenex.jasperserver.war.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.war.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocHelperImpl;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.ChartStateDelegate;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardControlFrame;
import com.brirenex.ji.adhoc.DashboardParameter;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.DashboardTextFrame;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngineFactory;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.adhoc.action.tree.OlapConnectionTreeProvider;
import com.brirenex.ji.adhoc.action.tree.SemanticDataSourceTreeDataProvider;
import com.brirenex.ji.adhoc.action.tree.TopicTreeDataProvider;
import com.brirenex.ji.adhoc.action.vo.ReportRendering;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.util.DashboardControlFrameValueResolver;
import com.brirenex.ji.adhoc.util.QueryBuilderParams;
import com.brirenex.ji.license.LicenseBean;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRReport;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.Resource;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Spring Web Flow action whose public Event-returning methods are flow steps; the string constants
 * below are the session, flow-scope and request-scope keys those steps use to hand state to each
 * other, so renaming one breaks every step that reads it.
 */
public class AdhocAction extends ReportParametersAction {

	public static final String DELIMITER = "@@";

	// ADHOC ENGINE
	public static final String ENGINE = "engine";
	/**
	 * Session keys for the two engines: ENGINE holds the data-view engine used by view, setFilters
	 * and setReportModelInContext, while DASHBOARD_ENGINE holds the dashboard engine built by
	 * initDashboard.
	 */
	public static final String DASHBOARD_ENGINE = "dashboardEngine";

	// ADHOC INITIAL ATTRIBUTE
	public static final String REALM = "realm";
	/**
	 * REALMS is the flow-scope key for the list of report units that startAdHoc loads from the
	 * realms folder; ADHOC_LAUNCHER is a request parameter whose mere presence selects the
	 * launcher branch.
	 */
	public static final String REALMS = "realms";
	public static final String ADHOC_LAUNCHER = "adhocLauncher";

	// ADHOC OBJECTS - REPORT META DATA
	public static final String ARU_NAME = "aruName";
	public static final String DEFAULT_ARU_NAME = "defaultAruName";
	public static final String ARU_URI = "aruUri";
	public static final String ARU_LABEL = "aruLabel";
	public static final String ARU_FOLDER = "aruFolder";
	public static final String ARU_FOLDER_LIST = "aruFolderList";
	public static final String ARU_DESC = "aruDesc";

	// ADHOC OBJECTS - FIELD MANAGER
	public static final String UNUSED_FIELDS = "unusedFields";
	public static final String AVAILABLE_FIELDS_TREE_DATA_PROVIDER = "availableFieldsTreeDataProvider";
	public static final String THEME_NAME = "themeName";

	// AD HOC RESOURCE
	public static final String ADHOC_REPORT = "adhocReport";
	public static final String ADHOC_TOPIC = "adhocTopic";
	public static final String IS_ADHOC_DATA_VIEW_EDITABLE = "isAdhocDataViewEditable";
	public static final String ADHOC_DATA_VIEW = "adhocDataView";

	// DASHBOARD RESOURCE
	public static final String DASHBOARD_REPORT = "dashboardReport";
	public static final String DASHBOARD_URI = "dashboardResource";
	public static final String DASHBOARD_NAME = "dashboardName";

	// TEMP AD HOC RESOURCE ( NOT SAVED )
	public static final String TEMP_ARU_NAME = "tempAruName";
	public static final String TEMP_ARU_ABSOLUTE_NAME = "tempAruAbsoluteName";
	public static final String TEMP_DB_NAME = "tempDashboardName";

	// CACHE
	public static final String CACHED_DATARATOR = "cachedDatarator";
	public static final String MASK_MAP = "maskMap";
	public static final String FORMULA_MAP = "formulaMap";
	public static final String FORMULA_DISTRIBUTION = "formulaDistribution";
	public static final String HAS_VISIBLE_INPUT_CONTROLS = "hasVisibleInputControls";
	public static final String REPORT_FORCE_CONTROLS_ON_START = "reportForceControlsOnStart";

	// AJAX
	public static final String AJAX_ERROR = "ajaxerror";
	public static final String FILTERS_SAVE_AS_DEFAULT = "filterssaveasdefault";

	// REPORT OPTIONS
	public static final String REPORT_OPTIONS_LIST = "reportOptionsList";
	public static final String SHOW_REPORT_OPTIONS = "showReportOptions";

	// REQUEST ATTRIBUTES
	public static final String REPORT_URI = "reportURI";
	public static final String DATA_VIEW_URI = "dateViewURI";
	public static final String REPORT_OPTIONS_URI = "reportOptionsURI";
	public static final String ON_INPUT_CHANGE = "onInputChange";
	public static final String AJAX_RESPONSE_MODEL = "ajaxResponseModel";
	/**
	 * Request-scope key names used by the views; the string values are the keys the pages read, so
	 * they must stay as written even where they differ from the constant names.
	 */
	public static final String DYNAMIC_FILTER_MODEL = "dyanmicFilterObjects";
	public static final String DECIMAL_SEPARATOR_FOR_USER_LOCALE = "decimalSeparatorForUserLocale";
	public static final String GROUPING_SEPARATOR_FOR_USER_LOCALE = "groupingSeparatorForUserLocale";
	public static final String DELETED_ELEMENTS_WITH_UNRESOLVED_FIELDS = "deletedElementsWithUnresolvedFields";

	// Tree providers
	public static final String TOPIC_TREE_DATA_PROVIDER = "topicTreeDataProvider";
	/**
	 * Session keys for the tree providers that startAdHoc and view place straight into the
	 * external session map, bypassing SessionAttributeManager.
	 */
	public static final String SEMANTIC_TREE_DATA_PROVIDER = "semanticTreeDataProvider";
	public static final String OLAP_CONNECTION_TREE_DATA_PROVIDER = "olapConnectionTreeDataProvider";
	public static final String DIMENSIONS_TREE_DATA_PROVIDER = "dimensionsTreeDataProvider";
	public static final String MEASURES_TREE_DATA_PROVIDER = "measuresTreeDataProvider";

	// Datarator error
	public static final String DATARATOR_ERROR = "dataratorError";
	/**
	 * Flow-scope keys for error reporting: view resets them on each render, and
	 * restartAfterDataratorMeltdown turns a stored QueryGovernorException into the localized
	 * DATARATOR_ERROR text.
	 */
	public static final String DATARATOR_QUERY_GOVERNOR_ERROR = "dataratorQueryGovernorError";
	public static final String DATARATOR_ERROR_ROWS = "dataratorErrorRows";

	// other
	private static final String IS_IT_DOMAIN_REPORT = "isItDomainReport";
	private static final String HAS_TENANT_ID = "hasTenantId";

	public static final String EMBEDDED_DESIGNER = "embeddedDesigner";
	public static final String IS_EMBEDDED_DESIGNER = "isEmbeddedDesigner";
	public static final String EMBEDDED_NAME = "embeddedName";
	public static final String EMBEDDED_SAVE_AS_URI = "embeddedSaveAsUri";
	public static final String EMBEDDED_SAVE_AS_OVERWRITE = "embeddedSaveAsOverwrite";

	static final String MAIN_VIEW_NAME = "mainViewName";
	static final String VIEW_REPORT = "viewReport";

	public static final byte TYPE_MULTI_VALUE = 5;
	public static final byte TYPE_MULTI_SELECT_LIST_OF_VALUES = 6;
	public static final byte TYPE_MULTI_SELECT_QUERY = 7;

	public static final String DASHBOARD_STATUS = "dashboardStatus";
	public static final String DASHBOARD_STATUS_NEW = "dashboardStatusNew";
	public static final String DASHBOARD_STATUS_EDIT = "dashboardStatusEdit";
	public static final String DASHBOARD_STATUS_REFRESH = "dashboardStatusRefresh";

	public static final String ADHOC_REPORT_UNIT_RESOURCE_TYPE = "com.brirenex.ji.adhoc.AdhocReportUnit";
	public static final String REPORT_UNIT_RESOURCE_TYPE = "com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit";

	public static final String REPORT_TYPE = "reportType";
	public static final String SELECTED_REPORT_TYPE_FROM_SL = "selectedReportType";
	public static final String INIT_AFTER_SL = "initAfterSL";
	public static final String ALREADY_EDITING = "alreadyEditing";
	public static final String ALREADY_SAVING = "false";
	public static final String DESIGNER_STARTED = "designerStarted";

	/**
	 * Launch-type markers recorded on the unified state; in this class only DOMAIN and TOPIC are
	 * ever passed in or assigned, by initForQueryBuilder, initForTopic and handleTopicDisplayInfo.
	 */
	public static final String DOMAIN = "ADH_045a_DOMAIN";
	public static final String TOPIC = "ADH_045b_TOPIC";
	public static final String CUSTOM_SOURCE = "ADH_045c_CUSTOM_SOURCE";
	/**
	 * Key of a ready-made AdhocState that initInteractiveEngine reads directly from the
	 * HttpSession rather than through SessionAttributeManager, and clears after one use.
	 */
	public static final String PREPARED_STATE = "preparedState";

	private static Logger log = Logger.getLogger(AdhocAction.class);

	private String reportUnitAttrName;
	private AdhocEngineServiceImpl adhocEngine;
	private Resource config;
	private ReportOptionsService reportOptionsService;
	private RepositorySecurityChecker securityChecker;
	private ConfigurationBean configuration;
	private OlapConnectionService olapConnectionService;
	private RepositoryPathTransformer repositoryPathTransformer;
	private InteractiveEngineFactory interactiveEngineFactory;

	public RepositoryPathTransformer getRepositoryPathTransformer() {
		return repositoryPathTransformer;
	}

	public void setRepositoryPathTransformer(
			RepositoryPathTransformer repositoryPathTransformer) {
		this.repositoryPathTransformer = repositoryPathTransformer;
	}

	public void setInteractiveEngineFactory(InteractiveEngineFactory interactiveEngineFactory) {
		this.interactiveEngineFactory = interactiveEngineFactory;
	}

	/**
	 * Passed to OlapConnectionTreeProvider when startAdHoc builds the OLAP connection tree;
	 * defaults to true unless the setter changes it.
	 */
	private boolean supportXMLA = true;
	private AuditContext auditContext;

	/**
	 * Handed unchanged to each data-view ViewModel in setReportModelInContext as its export
	 * formats.
	 */
	@Deprecated
	private Map<String, String> exportFormatLabels;

	/**
	 * Injected by bean name; the matching setters near the end of the class can replace these
	 * values. getInteractiveEngine null-checks the expression builder factory, but the dashboard
	 * parameter code calls it directly.
	 */
	@javax.annotation.Resource(name = "expressionBuilderFactory")
	private ExpressionBuilderFactory expressionBuilderFactory;

	@javax.annotation.Resource(name = "dashboardControlFrameValueResolver")
	private DashboardControlFrameValueResolver controlFrameValueResolver;

	@javax.annotation.Resource(name = "licenseManager")
	private LicenseManager licenseManager;

	public ConfigurationBean getConfiguration() {
		return configuration;
	}

	public void setConfiguration(ConfigurationBean configuration) {
		this.configuration = configuration;
	}

	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}

	public void setExportFormatLabels(Map<String, String> exportFormatLabels) {
		this.exportFormatLabels = exportFormatLabels;
	}

	/**
	 * Entry step of the ad hoc flow. It returns error after a license redirect, editReport or
	 * customEdit for an existing data view, editReport for the launcher path, startQueryBuilder
	 * when query-builder parameters are present, and otherwise createReport after it resets the
	 * session and loads the realms and tree providers.
	 */
	public Event startAdHoc(RequestContext context) throws Exception {

		// When ad hoc is not licensed, a localized message is left in the session under
		// unavaibleFeature for the redirect target page, and the flow ends with an error event.
		if (!licenseManager.isAdHocFeatureSupported()) {
			log.info(LicenseBean.getInstance().getResourceString(
					"LIC_019_license.failed")
					+ LicenseBean.getInstance().getResourceString(
							"LIC_020_licence.contact.support"));

			((HttpServletRequest) context.getExternalContext()
					.getNativeRequest())
					.getSession()
					.setAttribute(
							"unavaibleFeature",
							getMessages()
									.getMessage(
											"LIC_014_feature.not.licensed.adhoc",
											null, LocaleContextHolder.getLocale()));
			((HttpServletResponse) context.getExternalContext()
					.getNativeResponse())
					.sendRedirect("licenseFeatureUnavailable.html");

			return error();
		}

		// The session timeout in seconds is published so the client can track expiry.
		int timeout = getSession(context).getMaxInactiveInterval();

		if (log.isDebugEnabled()) {
			System.out.println("Starting adhoc Topic creation");
			System.out.println("Topic dir path: "
					+ adhocEngine.getDefaultTopicDir());
			System.out.println("Topic path: " + adhocEngine.getDefaultTopic());
			System.out.println("Adhoc start option: "
					+ adhocEngine.getAdhocStartTopic());
			System.out.println("Timeout: " + timeout);
		}
		MutableAttributeMap flowScope = context.getFlowScope();
		ParameterMap requestParams = context.getRequestParameters();
		QueryBuilderParams queryBuilderParams = new QueryBuilderParams(context);

		flowScope.put("defaultTopic", adhocEngine.getDefaultTopic());
		flowScope.put("defaultTopicDir", adhocEngine.getDefaultTopicDir());

		flowScope.put("addFilterWidgetByDefault",
				adhocEngine.isAddFilterWidgetByDefault());
		flowScope.put("filterAutoSubmitTimer",
				adhocEngine.getAdhocFilterAutoSubmitTime());
		flowScope.put("startTopic", adhocEngine.getAdhocStartTopic());
		flowScope.put("serverTimeoutInterval", timeout);
		flowScope.put("isAnalysisFeatureSupported", licenseManager.isAnalysisFeatureSupported());
		// The client key is created only once per flow, so reentering this step keeps the key that
		// scopes the session attributes already written.
		if (flowScope.get("clientKey") == null) {
			flowScope.put("clientKey", SessionAttributeManager.getInstance().createClientKey());
		}

		// Boolean.parseBoolean returns false when the parameter is missing, so the stored flag is
		// always a Boolean.
		boolean alreadySaving = Boolean.parseBoolean(requestParams
				.get(ALREADY_SAVING));
		setSessionAttribute(context, ALREADY_SAVING, alreadySaving);

		// Normalizes the embedded-designer flow attributes before any branch runs, so every exit
		// sees consistent embedded flags.
		checkEmbeddedMode(context);

		// Without the already-editing marker, the cached engine is dropped so the next init step
		// builds a fresh one; with it, cleanUpResourcesWhenAlreadyEditing decides later whether to
		// keep it.
		String alreadyEditing = requestParams.get(ALREADY_EDITING);
		if (alreadyEditing != null) {
			setSessionAttribute(context, ALREADY_EDITING, "true");
		} else {
			removeSessionAttribute(context, ENGINE);
		}

		// The resource parameter takes precedence, and the flow-scope reportUnit is the fallback;
		// both go through AdhocActionUtils.decodeString before use.
		String adhocReportUri = AdhocActionUtils.decodeString(requestParams
				.get("resource", flowScope.getString("reportUnit")));

		AdhocMetadata adhocData = (AdhocMetadata) getSessionAttribute(context,
				"adhocData");

		String adhocLauncher = requestParams.get(ADHOC_LAUNCHER);

		if (adhocReportUri != null) { // AdHoc dataview
			// init AdHoc session attributes from existing resource
			setSessionAttribute(context, REPORT_URI, adhocReportUri);
			ResourceContainer reportUnit = null;
			// A multi-tenancy visibility failure is turned into a localized access-denied
			// JSException instead of being passed on as is.
			try {
				reportUnit = (ResourceContainer) getRepository().getResource(
						exContext(context), adhocReportUri);
			} catch (MTResourceNotVisibleException ex) {
				throw new JSException(
						getMessages()
								.getMessage(
										"ADH_1001_SERVER_MT_ACCESS_DENIED",
										null,
										LocaleContextHolder
												.getLocale()));
			}

			// Only ad hoc data views can be opened here; any other resource type at the URI raises
			// jsexception.selected.report.not.adhoc.
			if (reportUnit instanceof AdhocDataView) {
				AdhocDataView dataView = (AdhocDataView) reportUnit;
				setSessionAttribute(context, ADHOC_REPORT, dataView);
				// Clears any leftover ad hoc metadata, so the normal edit path builds its metadata
				// from the data view itself.
				setSessionAttribute(context, "adhocData", null);

				String customType = dataView.getAdhocState().getCustomType();

				// A data view with a custom type whose configuration has an editorURI is sent to
				// that external editor, and its metadata is placed in the session for the editor;
				// without an editorURI it falls through to the normal editReport path.
				if (customType != null) {
					// seek for custom editor url
					String editorURI = (String) adhocEngine
							.getCustomTypeProperty(customType,
									"editorURI");
					if (editorURI != null) {
						// get adhoc data
						AdhocMetadata data = adhocEngine
								.getAdhocMetadataFactory()
								.getDataViewMetadata(
										adhocReportUri,
										LocaleContextHolder.getLocale(),
										TimeZoneContextHolder.getTimeZone());
						// put adhoc data to session accordingly
						setSessionAttribute(context, "adhocData", data);

						// build the redirect url to the custom editor
						String editorRedirectURI = editorURI;
						// Leading slashes are stripped so the URI stays relative; for example
						// //ext/edit.html?a=1 becomes ext/edit.html?a=1, and the client key is
						// then appended as &clientKey=..., or with ? when the URI had no query.
						editorRedirectURI = editorRedirectURI.replaceFirst(
								"^/*", "");

						boolean hasParams = editorRedirectURI.contains("?");

						editorRedirectURI += (hasParams ? "&" : "?");
						editorRedirectURI += "clientKey="
								+ SessionAttributeManager.getInstance()
										.getClientKeyAsString(context);

						flowScope.put("editorURI", editorRedirectURI);

						return new Event(this, "customEdit");
					}
				}

				return new Event(this, "editReport");
			} else {
				throw new JSException(
						"jsexception.selected.report.not.adhoc");
			}
		} else if (adhocLauncher != null) { // adhoc launcher
			// init AdHoc session attributes from existing adhoc data
			if (adhocData != null) {
				adhocReportUri = adhocData.getReportURI();
				ResourceContainer reportUnit = null;
				if (adhocReportUri != null) {
					reportUnit = (ResourceContainer) getRepository()
							.getResource(exContext(context),
									adhocReportUri);
					setSessionAttribute(context, REPORT_URI,
							adhocReportUri);
				}
				setSessionAttribute(context, ADHOC_REPORT, reportUnit);
				return new Event(this, "editReport");
			} else {
				throw new JSException(
						"jsexception.adhoc.launcher.with.no.adhoc.data");
			}
		} else if (queryBuilderParams.isQueryBuilderRequested()
				&& queryBuilderParams.isNotEmpty()) {
			// start AdHoc queryBuilder with the provided params
			return new Event(this, "startQueryBuilder");
		}

		// reset all AdHoc session attribute values
		setSessionAttribute(context, ADHOC_REPORT, null);
		setSessionAttribute(context, ADHOC_DATA_VIEW, null);
		setSessionAttribute(context, "adhocData", null);


		// Load the existing domains
		FilterCriteria reportUnitCriteria = FilterCriteria
				.createFilter(ReportUnit.class);
		reportUnitCriteria.addFilterElement(FilterCriteria
				.createParentFolderFilter(adhocEngine.getRealmsURI()));

		List realms = getRepository().loadResourcesList(
				reportUnitCriteria);
		flowScope.put(REALMS, realms);
		flowScope.put("organizationId", adhocEngine.getTenantId());
		flowScope.put("publicFolderUri", configuration.getPublicFolderUri());

		// Fresh tree providers are built on each create-new request and stored in the raw session
		// map, where the tree views look them up by these keys.
		context.getExternalContext()
				.getSessionMap()
				.put(TOPIC_TREE_DATA_PROVIDER,
						new TopicTreeDataProvider(getRepository(),
								adhocEngine.getRealmsURIParentSQLPatternList()));
		context.getExternalContext()
				.getSessionMap()
				.put(SEMANTIC_TREE_DATA_PROVIDER,
						new SemanticDataSourceTreeDataProvider(
								getRepository(), getMessages()));
		context.getExternalContext()
				.getSessionMap()
				.put(OLAP_CONNECTION_TREE_DATA_PROVIDER,
						new OlapConnectionTreeProvider(getRepository(),
								getMessages(),
								olapConnectionService, supportXMLA));

		return new Event(this, "createReport");
	}

	/**
	 * Recovery step after a data-retrieval failure. A stored QueryGovernorException supplies a
	 * message code and arguments, and anything else gets a generic message; in both cases the text
	 * lands in DATARATOR_ERROR before startAdHoc runs again.
	 */
	public Event restartAfterDataratorMeltdown(RequestContext context)
			throws Exception {
		Locale locale = LocaleContextHolder.getLocale();
		if (context.getFlowScope().contains(DATARATOR_QUERY_GOVERNOR_ERROR)) {
			QueryGovernorException qge = (QueryGovernorException) context
					.getFlowScope().get(DATARATOR_QUERY_GOVERNOR_ERROR);
			String msg = getMessages().getMessage(qge.getMessage(),
					qge.getArgs(), locale);
			context.getFlowScope().put(DATARATOR_ERROR, msg);
		} else {
			String msg = getMessages().getMessage(
					"ADH_1001_DATARATOR_ERROR", null, locale);
			context.getFlowScope().put(DATARATOR_ERROR, msg);
		}

		return startAdHoc(context);
	}

	/**
	 * Starts the designer from a topic. The report type defaults to table when the request gives
	 * none, and the TOPIC launch type lets an engine cached for the same topic survive.
	 */
	public Event initForTopic(RequestContext context) throws Exception {
		cleanUpResourcesWhenAlreadyEditing(context, TOPIC);

		String type = context.getRequestParameters().get(REPORT_TYPE);
		if (type == null) {
			type = "table";
		}
		RepositoryContextHandle repositoryContextHandle = null;
		initInteractiveEngine(context, type, TOPIC);
		return view(context);
	}

	/**
	 * Open an existing ad hoc report unit
	 */
	public Event initForExistingReport(RequestContext context) throws Exception {
		// Assigns a random long client key only when the flow has none yet, so an existing key is
		// kept.
		if (context.getFlowScope().get("clientKey") == null) {
			context.getFlowScope().put("clientKey", new Random().nextLong());
		}
		AdhocDataView existingReportUnit = (AdhocDataView) getSessionAttribute(
				context, ADHOC_REPORT);
		// An existing OLAP data view goes to a separate flow event before any engine is built
		// here.
		if (existingReportUnit != null
				&& isOLAP(existingReportUnit.getAdhocState().getMode())) {
			return new Event(this, "initForExistingOLAPReport");
		}

		String type = context.getRequestParameters().get(REPORT_TYPE);
		initInteractiveEngine(context, type, null);
		return view(context);
	}

	/**
	 * True only for the two OLAP modes, olap_crosstab and olap_ichart; every other mode, including
	 * null, counts as non-OLAP.
	 */
	private boolean isOLAP(String mode) {
		return "olap_crosstab".equals(mode)
				|| "olap_ichart".equals(mode);
	}

	/**
	 * Starts the designer for a domain through the query builder; the DOMAIN launch type always
	 * discards a cached engine, and the available-fields tree is cleared so it is rebuilt for the
	 * new data.
	 */
	public Event initForQueryBuilder(RequestContext context) throws Exception {

		cleanUpResourcesWhenAlreadyEditing(context, DOMAIN);

		Map  session = context.getExternalContext().getSessionMap().asMap();
		session.put(AVAILABLE_FIELDS_TREE_DATA_PROVIDER, null);

		String type = context.getRequestParameters().get(
				SELECTED_REPORT_TYPE_FROM_SL);
		if (type == null) {
			type = "table";
		}
		initInteractiveEngine(context, type, DOMAIN);
		return view(context);
	}

	/**
	 * Only records the topic URI as testMdxRealm for the OLAP flow; no engine is built at this
	 * step.
	 */
	public Event initForOlap(RequestContext context) throws Exception {
		context.getFlowScope().put("testMdxRealm",
				AdhocActionUtils.getTopicUri(context));
		return success();
	}

	/**
	 * When already editing, removes the old engine if the launch type is not a
	 * topic or the topic has changed
	 */
	private void cleanUpResourcesWhenAlreadyEditing(RequestContext context, String launchType) throws Exception{
		// Acts only once per startAdHoc call, because the ALREADY_EDITING marker is removed at the
		// end. A non-TOPIC launch always drops the engine. A TOPIC launch drops it only when the
		// previous report URI is known and differs, so /a then /b drops it, while /a then /a or an
		// unknown previous URI keeps it.
		if (getSessionAttribute(context, ALREADY_EDITING) != null){

			String oldTopicURI = (String) getSessionAttribute(context, REPORT_URI);
			String newTopicURI = AdhocActionUtils.getTopicUri(context);

			if(!TOPIC.equals(launchType) || (oldTopicURI != null && ! oldTopicURI.equals(newTopicURI))) {
				removeSessionAttribute(context, ENGINE);
			}

			removeSessionAttribute(context, ALREADY_EDITING);
		}
	}

	/**
	 * Renders the designer from the engine in the session, so one of the init steps must have
	 * stored ENGINE first. It fills request scope with the flags and objects the page needs and
	 * ends with setReportModelInContext, which builds the view model.
	 */
	public Event view(RequestContext context) throws Exception {
		// Zap any previous Adhoc Datarator or quegov error
		context.getFlowScope().put(DATARATOR_ERROR, "");
		context.getFlowScope().remove(DATARATOR_ERROR_ROWS);
		context.getFlowScope().remove(DATARATOR_QUERY_GOVERNOR_ERROR);
		try {
			InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine) getSessionAttribute(
					context, ENGINE);
			context.getRequestScope().put(HAS_TENANT_ID,
					adhocEngine.getTenantId() != null);

			context.getRequestScope()
					.put(IS_IT_DOMAIN_REPORT,
							iEngine.getState().getFieldManager()
									.getDataSourceService() instanceof SemanticLayerDataSourceService);
			// And restore reportURI
			context.getRequestScope().put(REPORT_URI,
					getSessionAttribute(context, REPORT_URI));

			// Whether to open the input controls at once is decided only on the first view in the
			// session (DESIGNER_STARTED). It becomes true as soon as any report parameter lacks a
			// default expression or that expression has no chunks.
			boolean reportForceControlsOnStart = false;
			if (getSessionAttribute(context, DESIGNER_STARTED) == null) {
				setSessionAttribute(context, DESIGNER_STARTED, true);

				for (String parameter : iEngine.getState()
						.getReportParameters().keySet()) {
					JRExpression defaultExpr = iEngine
							.getState().getReportParameters().get(parameter)
							.getParameter().getDefaultValueExpression();
					if (defaultExpr == null
							|| defaultExpr.getChunks() == null) {
						reportForceControlsOnStart = true;
						break;
					}
				}
			}

			// VIEW_REPORT is held as a string in flow scope; only a value Boolean.valueOf reads as
			// true switches the engine out of design view.
			boolean viewReport = Boolean.valueOf((String) context.getFlowScope()
					.get(VIEW_REPORT));

			boolean viewAsDashboardFrame = context.getFlowScope().get(
					"viewAsDashboardFrame") != null;
			iEngine.setIsDesignView(!viewReport);
			iEngine.setForDashboard(viewAsDashboardFrame);
			iEngine.setEmbeddedDesigner(isEmbeddedDesigner(context));
			context.getRequestScope().put("isDesignView",
					iEngine.getIsDesignView());
			context.getRequestScope().put(IS_EMBEDDED_DESIGNER,
					iEngine.isEmbeddedDesigner());
			String requestedViewType = context.getRequestParameters().get(
					"_mode");

			// A _mode parameter asks the factory for an engine suited to that mode. When a
			// different engine comes back, its state takes the new mode, drops the old mode's
			// defaults, and replaces the session engine; when the same engine comes back, nothing
			// changes.
			if (requestedViewType != null) {
				InteractiveDataLayoutEngine oldIEngine = iEngine;
				iEngine = (InteractiveDataLayoutEngine)
						interactiveEngineFactory.getInteractiveEngineForMode(requestedViewType, oldIEngine);
				boolean modeSwitched = oldIEngine != iEngine;

				if (modeSwitched) {
					iEngine.getState().setMode(requestedViewType);
					iEngine.getState().clearDefaults();
					setSessionAttribute(context, ENGINE, iEngine);
				}
			}
			// The helper's field trees for the current engine are written into the session map,
			// replacing any trees from an earlier mode.
			for (Map.Entry<String, Object> entry : adhocEngine.getAdhocHelper()
					.getAdhocTrees(iEngine, adhocEngine).entrySet()) {
				context.getExternalContext().getSessionMap()
						.put(entry.getKey(), entry.getValue());
			}

			context.getFlowScope().put("constant_fields_level",
					"constant_fields_level");
			populateRequestScopeObjects(context, iEngine, adhocEngine,
					configuration);

			context.getRequestScope().put(
					HAS_VISIBLE_INPUT_CONTROLS,
					Boolean.toString(hasVisibleInputControls(iEngine.getState())));
			context.getRequestScope().put(
					REPORT_FORCE_CONTROLS_ON_START,
					Boolean.toString(reportForceControlsOnStart));

			setReportModelInContext(context, false);

		} catch (Exception e) {
			AdhocActionUtils.detectQueryGovernorException(context, e);

			log.error("exception initializing ad hoc", e);

			throw e;
		}

		return success();
	}

	/**
	 * Initializes the interactive engine from the prepared state, the engine
	 * already in session, an existing data view, a topic or the ad hoc data,
	 * and stores it in session.
	 */
	private InteractiveEngine initInteractiveEngine(
			RequestContext context, String type, String launchType) throws Exception {
		// Builds or reuses the data-view engine and always stores it under ENGINE. In order of
		// precedence: a prepared state when usePreparedState is given, then an engine already in
		// the session, then a new engine from an existing data view, a topic URI, or the session's
		// ad hoc metadata. The elapsed time is added to an audit event.
		long startTime = AuditUtils.createAuditEvent(auditContext,
				System.currentTimeMillis());
		// A zero-time rendering placeholder means the audit event gets real rendering times only
		// when a report was actually rendered below.
		ReportRendering reportRendering = new ReportRendering(0l);
		InteractiveDataLayoutEngine iEngine = null;
		AdhocState preparedState = (AdhocState) getSession(context).getAttribute(PREPARED_STATE);
		// Both the usePreparedState request flag and a state in the session are needed; the report
		// URI then comes from the prepared state's field manager.
		if (usePreparedState(context) && preparedState != null) {
			iEngine = (InteractiveDataLayoutEngine) getInteractiveEngine(
					context, type, preparedState);
			setSessionAttribute(context, REPORT_URI, preparedState
					.getFieldManager().getReportUriString());
			// the prepared state is used only once
			getSession(context).setAttribute(PREPARED_STATE, null);
		} else {

			iEngine = (InteractiveDataLayoutEngine) getSessionAttribute(context,
					ENGINE);
			// A reused engine only has its first data row reset to 0, so paging restarts while the
			// layout is kept.
			if (iEngine != null) {
				iEngine.setStartDataRow(0);
			} else {
				AdhocDataView existingView = (AdhocDataView) getSessionAttribute(
						context, ADHOC_REPORT);
				AdhocMetadata data = (AdhocMetadata) getSessionAttribute(
						context, "adhocData");
				String topicURI = AdhocActionUtils.getTopicUri(context);

				String initialReportURI = null;
				ReportUnit initialReport = null;

				// Only an AdhocReportUnit, which is also a ReportUnit, can act as the initial
				// report to render; other data views supply metadata and report options but leave
				// initialReportURI null.
				if (existingView != null) {
					setSessionAttribute(context, REPORT_URI,
							existingView.getURIString());
					if (existingView instanceof AdhocReportUnit) {
						initialReport = (AdhocReportUnit) existingView;
						initialReportURI = existingView.getURIString();
					}
					detectReportOptions(context, existingView);
					AdhocActionUtils.retrieveResourceDate(existingView,
							getRepository());
					data = createAdhocMetadata(existingView);
				} else if (topicURI != null) {
					initialReportURI = topicURI;
					setSessionAttribute(context, REPORT_URI, topicURI);
					initialReport = (ReportUnit) getRepository().getResource(
							exContext(context), topicURI);
					data = createAdhocMetadata(initialReport);
				} else {
					// With neither a data view nor a topic, the session's ad hoc metadata is the
					// only source and also overrides the requested report type; with none of the
					// three, the step fails.
					if (data == null) {
						throw new Exception(
								"unable to find data to start Ad Hoc with");
					} else {
						// take the type from the ad hoc data
						type = data.getAdhocReportType();
					}
				}

				// Rendering may run with a null URI, in which case the returned report is null and
				// parameters come from the existing view further down.
				reportRendering = AdhocActionUtils.doReportRendering(context,
						adhocEngine, initialReportURI);
				JRReport report = reportRendering.getReport();

				initAdhocMetadata(data, context);
				// Sets up the repository context for this thread from the request's execution
				// context, ahead of the engine and parameter work that follows.
				setupThreadRepositoryContext(getExecutionContext(context));

				// Upgrading chart to intelligent chart
				boolean doUpgradeToIntelligentChart = false;
				// Legacy chart mode is rewritten to ichart before the engine is created, so the
				// factory builds an engine for the new mode; the chart settings are converted
				// afterwards.
				if (existingView != null) {
					AdhocState adhocState = existingView.getAdhocState();
					if (adhocState.getMode().equals("chart")) {
						adhocState
								.setMode("ichart");
						doUpgradeToIntelligentChart = true;
					}
				}

				iEngine = getInteractiveEngine(context, type, existingView);
				AdhocUnifiedState state = initAdhocUnifiedState(iEngine, data,
						report);

				if (doUpgradeToIntelligentChart) {
					upgradeToIntelligentChart(context, state);
				}

				// The ReportUnit overload is used whenever an initial report exists; otherwise the
				// data view overload runs, which also copes with a null view.
				if (initialReport != null) {
					handleTopicDisplayInfo(launchType, initialReport, state);
				} else {
					handleTopicDisplayInfo(launchType, existingView, state);
				}

				AdhocHelperImpl.setSpacerFieldTitle(getMessages().getMessage(
						"ADH_120_SPACER", null, LocaleContextHolder.getLocale()));

				// Request attribute carrying the result of state.deleteUnresolvedFieldUsers(),
				// converted to a string for the page.
				context.getRequestScope().put(
						DELETED_ELEMENTS_WITH_UNRESOLVED_FIELDS,
						String.valueOf(state.deleteUnresolvedFieldUsers()));

				// Parameters and messages come from the rendered report when there is one;
				// otherwise an existing view supplies them through its topic report, and when
				// there is neither, both are skipped.
				if (report != null) {
					initParameters(context, state, initialReport, report,
							iEngine);
					initMessageSource(context, initialReport);
				} else {
					// do the same actions for existingView
					if (existingView != null) {
						initMessageSource(context, existingView);
						JRReport jrReport = adhocEngine.getTopicReport(
								exContext(context), existingView);
						initParameters(context, state, existingView, jrReport,
								iEngine);
					}
				}
			}
		}
		// Stores the engine for every path, including a prepared or reused one, so view can read
		// it back.
		setSessionAttribute(context, ENGINE, iEngine);
		AuditUtils.addTimeParamsToAuditEvent(auditContext, startTime,
				reportRendering.getStartTime(), reportRendering
						.getRenderingTime());
		return iEngine;
	}

	/**
	 * Converts a legacy chart state into intelligent-chart settings: Measures becomes the last
	 * column group, single-level dimensions are made visible for non-OLAP data, a date row
	 * dimension gets a categorizer, and the chart type is mapped. It needs at least one row
	 * dimension, and it throws JSNotImplementedException, after leaving a localized popup message,
	 * when the type has no mapping.
	 */
	@SuppressWarnings("deprecation")
	private void upgradeToIntelligentChart(RequestContext context,
			AdhocUnifiedState state) throws Exception {
		// Inserting measures in column group
		CrosstabStateDelegate crosstabState = state.getCrosstabState();
		// Removing the group before inserting it at index getColumnGroups().size() moves Measures
		// to the end of the column groups, or adds it there when it was missing.
		crosstabState.removeGroupByName("Measures");
		crosstabState.insertColumnGroup("Measures", crosstabState
				.getColumnGroups().size(), null, null);
		if (!isOLAP(state.getMode())) {
			upgradeLevelVisibilityForNonOlap(crosstabState.getRowDimensions());
			upgradeLevelVisibilityForNonOlap(crosstabState
					.getColumnDimensions());
		}
		// Setting proper categorizer for rows group by date
		AdhocQueryDimension rowsSingleDimension = crosstabState
				.getRowDimensions().get(0);
		String oldChartType = state.getChartState().getChartType();
		// Every categorizer in the list is checked and each match overwrites the name, so the last
		// match wins; a time-series chart picks TimeCategorizer, but a later DayCategorizer in the
		// list still replaces it.
		if (rowsSingleDimension.isDate()) {
			List<Categorizer> dateCategorizers = adhocEngine
					.getCategorizerFactory().getAvailableCategorizers(
							rowsSingleDimension.getLevels().get(0).getType());
			for (Categorizer categorizer : dateCategorizers) {
				if (oldChartType.equals("6_timeSeries")
						&& categorizer.getClass().getName()
								.equals(TimeCategorizer.class.getName())) {
					rowsSingleDimension.setCategorizerName(categorizer
							.getName());
				} else if (categorizer.getClass().getName()
						.equals(DayCategorizer.class.getName())) {
					rowsSingleDimension.setCategorizerName(categorizer
							.getName());
				}
			}
		}
		// Expanding group by level to see measures
		rowsSingleDimension.setLevelExpansion(rowsSingleDimension.getLevels()
				.get(0).getUniqueName(), true);

		IntelligentChartStateDelegate.ChartType newChartType = getNewChartType(state.getChartState());
		// An unmapped type such as 5_scatter gets its own scatter message; other unmapped types
		// are named in the message through their localized chart-type label, with the raw type as
		// fallback.
		if (newChartType == null) {
			String chartTypeMessage = getMessages().getMessage(
					"ADH_500_CHART_TYPES_" + oldChartType, null,
					oldChartType, LocaleContextHolder.getLocale());
			String popupMessage = "5_scatter"
					.equals(oldChartType) ? getMessages().getMessage(
					"ADH_1214_ICHARTS_ERROR_CANNOT_UPGRADE_SCATTER", null,
					LocaleContextHolder.getLocale()) : getMessages()
					.getMessage("ADH_1214_ICHARTS_ERROR_CANNOT_UPGRADE",
							new Object[] { chartTypeMessage },
							LocaleContextHolder.getLocale());
			context.getRequestScope().put("errorPopupMessage", popupMessage);
			throw new JSNotImplementedException();
		} else {
			IntelligentChartStateDelegate intelligentChartStateDelegate = state
					.getIntelligentChartState();
			intelligentChartStateDelegate.setType(newChartType);
			intelligentChartStateDelegate.setShowDataPoints(state
					.getChartState().getHasPoints());
			boolean showMeasureOnValueAxis;
			// The old axis-label flag is kept per orientation: BAR reads the X-axis flag, and
			// every other new type reads the Y-axis flag.
			if (newChartType == IntelligentChartStateDelegate.ChartType.BAR) {
				showMeasureOnValueAxis = state.getChartState()
						.getDisplayXAxisLabel();
			} else {
				showMeasureOnValueAxis = state.getChartState()
						.getDisplayYAxisLabel();
			}
			intelligentChartStateDelegate
					.setShowMeasureOnValueAxis(showMeasureOnValueAxis);
		}
	}

	/**
	 * Only dimensions with exactly one level get that level made visible; dimensions with several
	 * levels keep their current visibility.
	 */
	private void upgradeLevelVisibilityForNonOlap(
			List<AdhocQueryDimension> dimensions) {
		for (AdhocQueryDimension dimension : dimensions) {
			if (dimension.getLevels().size() == 1) {
				dimension.setLevelVisibility(dimension.getLevels().get(0), true);
			}
		}
	}

	/**
	 * Maps the legacy chart type and flags to an intelligent chart type: 1_bar splits on stacked
	 * and vertical (stacked and vertical gives STACKED_COLUMN, plain horizontal gives BAR), 4_area
	 * splits on stacked, 2_pie, 3_line and 6_timeSeries map directly, and every other type returns
	 * null.
	 */
	private IntelligentChartStateDelegate.ChartType getNewChartType(ChartStateDelegate chartState) {
		if (chartState.getChartType().equals("1_bar")) {
			if (chartState.isStacked()) {
				if (chartState.getChartIsVertical()) {
					return IntelligentChartStateDelegate.ChartType.STACKED_COLUMN;
				}
				return IntelligentChartStateDelegate.ChartType.STACKED_BAR;
			}
			if (chartState.getChartIsVertical()) {
				return IntelligentChartStateDelegate.ChartType.COLUMN;
			}
			return IntelligentChartStateDelegate.ChartType.BAR;
		} else if (chartState.getChartType().equals("4_area")) {
			if (chartState.isStacked()) {
				return IntelligentChartStateDelegate.ChartType.STACKED_AREA;
			}
			return IntelligentChartStateDelegate.ChartType.AREA;
		} else if (chartState.getChartType().equals("2_pie")) {
			return IntelligentChartStateDelegate.ChartType.PIE;
		} else if (chartState.getChartType().equals("3_line")) {
			return IntelligentChartStateDelegate.ChartType.LINE;
		} else if (chartState.getChartType().equals("6_timeSeries")) {
			return IntelligentChartStateDelegate.ChartType.LINE_TIME_SERIES;
		}
		return null;
	}

	/**
	 * Only the parameter's presence counts, so even usePreparedState=false turns it on.
	 */
	private boolean usePreparedState(RequestContext context) {
		String usePreparedState = context.getRequestParameters().get("usePreparedState");
		return usePreparedState != null;
	}

	/**
	 * Builds an engine for a data view, or for a new state when the view is null. The view's state
	 * is marked writable according to the security checker, and the engine is given the ad hoc
	 * service, the client time zone and the iPad flag.
	 */
	private InteractiveDataLayoutEngine getInteractiveEngine(
			RequestContext context, String type, AdhocDataView dataView) {
		AdhocState existingState = null;
		boolean isWritable = true;
		if (dataView != null) {
			existingState = dataView.getAdhocState();
			existingState.setWritable(securityChecker.isEditable(dataView));
		}
		InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine) getInteractiveEngine(
				context, type, existingState);
		iEngine.setAdhocEngine(adhocEngine);
		iEngine.setClientTimeZone(JasperServerUtil.getTimezone(context));

		Object isIPadAttr = context.getExternalContext().getRequestMap()
				.get("isIPad");
		// The request attribute counts as true only when its string form reads as true, so a
		// missing attribute means not an iPad.
		iEngine.setIPad(isIPadAttr != null
				&& Boolean.valueOf(isIPadAttr.toString())); // to make sure
															// initialized
		return iEngine;
	}

	/**
	 * Asks the ad hoc helper to build field metadata for a resource, which may be a data view or a
	 * topic report unit, using the engine's metadata factory.
	 */
	private AdhocMetadata createAdhocMetadata(
			com.brirenex.jasperserver.api.metadata.common.domain.Resource resource)
			throws Exception {
		return adhocEngine
				.getAdhocHelper()
				.getAdhocMetadata(adhocEngine.getAdhocMetadataFactory(),
						resource);
	}

	/**
	 * Initializes field masks with the client's time zone; it changes the given metadata in place
	 * and returns the same object.
	 */
	private AdhocMetadata initAdhocMetadata(AdhocMetadata data,
			RequestContext context) {
		TimeZone tz = JasperServerUtil.getTimezone(context);
		data.initFieldMasks(getAdhocEngine().getAdhocFormattingMaskResolver(), tz);
		return data;
	}

	/**
	 * Attaches the metadata as the state's field manager. The resource bundle comes from the
	 * rendered report when there is one, otherwise from the metadata, and the summary row title is
	 * localized.
	 */
	private AdhocUnifiedState initAdhocUnifiedState(
			InteractiveDataLayoutEngine iEngine, AdhocMetadata data,
			JRReport report) {
		AdhocUnifiedState state = (AdhocUnifiedState) iEngine.getState();
		state.setFieldManager(data);

		if (report != null) {
			state.setBaseResourceBundle(report.getResourceBundle());
		} else {
			state.setBaseResourceBundle(data.getResourceBundle());
		}

		state.setSummaryRowTitle(getMessages().getMessage("ADH_231_TOTALS",
				null, LocaleContextHolder.getLocale()));
		return state;
	}

	/**
	 * Report options are looked up only for AdhocReportUnit views. A non-empty list is stored in
	 * the session and flagged in request scope; a null or empty list clears both, so options from
	 * a previously opened report do not linger.
	 */
	private ReportOptionsLookup[] detectReportOptions(RequestContext context,
			AdhocDataView dataView) {
		ReportOptionsLookup[] list = null;
		if (dataView instanceof AdhocReportUnit) {
			list = reportOptionsService.getReportOptionsList(
					exContext(context), dataView.getURIString());
		}

		if (list != null && list.length > 0) {
			setSessionAttribute(context, REPORT_OPTIONS_LIST, list);
			context.getRequestScope().put(SHOW_REPORT_OPTIONS, Boolean.TRUE);
		} else {
			removeSessionAttribute(context, REPORT_OPTIONS_LIST);
			context.getRequestScope().remove(SHOW_REPORT_OPTIONS);
		}
		return list;
	}

	/**
	 * Resolves launch type and topic name from a report unit. A data source reference is loaded as
	 * a SemanticLayerDataSource (the domain); an explicit launch type overrides the state, and an
	 * unset one becomes DOMAIN when a domain was found, otherwise TOPIC. TOPIC launches copy the
	 * report's label and controls settings, and other launches take the domain label or an empty
	 * name.
	 */
	private void handleTopicDisplayInfo(String launchType,
			ReportUnit initialReport, AdhocUnifiedState state) {
		com.brirenex.jasperserver.api.metadata.common.domain.Resource domainResource = null;
		if (initialReport != null && initialReport.getDataSource() != null
				&& initialReport.getDataSource().getReferenceURI() != null) {
			domainResource = getAdhocEngine()
					.getRepositoryService()
					.getResource(
							exRuntimeContext(null),
							initialReport.getDataSource().getReferenceURI(),
							SemanticLayerDataSource.class);
		}

		if (launchType != null) {
			state.setLaunchType(launchType);
		}

		if (state.getLaunchType() == null) {
			if (domainResource != null) {
				state.setLaunchType(DOMAIN);
			} else {
				state.setLaunchType(TOPIC);
			}
		}
		if (initialReport != null) {
			if (TOPIC.equals(state.getLaunchType())) {
				if (state.getTopicName() == null) {
					state.setTopicName(initialReport.getLabel());
				}
				// Controls layout, always-prompt and rendering view from the topic report are kept
				// as state properties, the last one as a string.
				state.setProperty("controlsLayout",
						initialReport.getControlsLayout());
				state.setProperty("controlsAlwaysShow",
						Boolean.toString(initialReport.isAlwaysPromptControls()));
				state.setProperty("controlsRenderingView",
						initialReport.getReportRenderingView());
			} else {
				state.setTopicName(domainResource != null ? domainResource
						.getLabel() : "");
			}
		}
	}

	/**
	 * Same resolution for a data view, but in a different order: the topic name is chosen from the
	 * launch type the state already holds, before the launchType argument and the DOMAIN/TOPIC
	 * fallback are applied. A null view therefore only settles the launch type, defaulting to
	 * TOPIC.
	 */
	private void handleTopicDisplayInfo(String launchType,
			AdhocDataView dataView, AdhocUnifiedState state) {
		com.brirenex.jasperserver.api.metadata.common.domain.Resource domainResource = null;

		if (dataView != null) {
			if (dataView.getDataSource() != null) {
				String uri = dataView.getDataSource().getReferenceURI();
				if (uri != null) {
					domainResource = getAdhocEngine().getRepositoryService()
							.getResource(exRuntimeContext(null), uri,
									SemanticLayerDataSource.class);
				}
			}
			if (TOPIC.equals(state.getLaunchType())) {
				if (state.getTopicName() == null) {
					state.setTopicName(dataView.getLabel());
				}
			} else {
				state.setTopicName(domainResource != null ? domainResource
						.getLabel() : "");
			}
		}

		if (launchType != null) {
			state.setLaunchType(launchType);
		}
		if (state.getLaunchType() == null) {
			if (domainResource != null) {
				state.setLaunchType(DOMAIN);
			} else {
				state.setLaunchType(TOPIC);
			}
		}
	}

	/**
	 * hasTenantId is true exactly when the engine reports a tenant id; the id, possibly null, and
	 * the public folder URI are published alongside it.
	 */
	private static void putTenantInfoToRequest(RequestContext context,
			AdhocEngineServiceImpl adhocEngine,
			ConfigurationBean configuration) {
		context.getRequestScope().put("hasTenantId",
				adhocEngine.getTenantId() != null);
		context.getRequestScope().put("organizationId",
				adhocEngine.getTenantId());
		context.getRequestScope().put("publicFolderUri",
				configuration.getPublicFolderUri());
	}

	/**
	 * Delegates parameter resolution to the ad hoc service using a runtime execution context
	 * derived from the request's context, then publishes the calendar patterns and tenant
	 * information the filter widgets need.
	 */
	public void initParameters(RequestContext context,
			AdhocUnifiedState state, InputControlsContainer dataViewOrReportUnit, JRReport report,
			InteractiveDataLayoutEngine iEngine) throws Exception {
		ExecutionContext ctx = ExecutionContextImpl
				.getRuntimeExecutionContext(JasperServerUtil
						.getExecutionContext(context));
		adhocEngine.resolveAdhocParameters(ctx, state, dataViewOrReportUnit,
				report, iEngine);
		context.getFlowScope().put(getCalendarDatePatternAttrName(),
				getCalendarDatePattern());
		context.getFlowScope().put(getCalendarDatetimePatternAttrName(),
				getCalendarDatetimePattern());
		putTenantInfoToRequest(context, adhocEngine, configuration);
	}

	/**
	 * True as soon as any report parameter has an input control marked visible; parameters without
	 * a control are ignored, and an empty parameter map gives false.
	 */
	protected boolean hasVisibleInputControls(AdhocState state) {
		for (AdhocParameter p : state.getReportParameters().values()) {
			if (p.getInputControl() != null && p.getInputControl().isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the container's message source into the session; when there is no container or no
	 * source, the attribute is removed so a previous report's messages are not used.
	 */
	private void initMessageSource(RequestContext context,
			ResourceContainer container) {
		MessageSource messageSource = null;
		if (container != null) {
			messageSource = MessageSourceLoader.loadMessageSource(
					exContext(context), container, getRepository());
		}

		if (messageSource != null) {
			context.getExternalContext().getSessionMap()
					.put(getMessageSourceObjectAttrName(), messageSource);

		} else {
			context.getExternalContext().getSessionMap()
					.remove(getMessageSourceObjectAttrName());
		}
	}

	/**
	 * Flow step that opens the dashboard designer. It returns error after a license redirect or on
	 * any failure, which is logged and turned into an error event rather than rethrown. Otherwise
	 * it loads the dashboard named by flow scope or the resource parameter, reuses or creates the
	 * dashboard engine, binds parameters for each frame, and publishes the view model.
	 */
	public Event initDashboard(RequestContext context) throws Exception {

		if (!licenseManager.isDashboardFeatureSupported()) {
			log.info(LicenseBean.getInstance().getResourceString(
					"LIC_019_license.failed")
					+ LicenseBean.getInstance().getResourceString(
							"LIC_020_licence.contact.support"));

			((HttpServletRequest) context.getExternalContext()
					.getNativeRequest())
					.getSession()
					.setAttribute(
							"unavaibleFeature",
							getMessages()
									.getMessage(
											"LIC_014_feature.not.licensed.dashboard",
											null, LocaleContextHolder.getLocale()));
			((HttpServletResponse) context.getExternalContext()
					.getNativeResponse())
					.sendRedirect("licenseFeatureUnavailable.html");

			return error();
		}

		try {
			if (context.getFlowScope().get("clientKey") == null) {
				context.getFlowScope().put("clientKey", new Random().nextLong());
			}

			Locale locale = LocaleContextHolder.getLocale();
			int timeout = getSession(context).getMaxInactiveInterval();
			context.getFlowScope().put("serverTimeoutInterval", timeout);
			context.getRequestScope().put(
					"defaultAruName",
					getMessages().getMessage(
							"ADH_765_DEFAULT_DASHBOARD_NAME", null, locale));

			// createNew discards the cached dashboard engine and clears the name fields, so a new
			// dashboard starts empty; the saved dashboard attribute is cleared on every call and
			// set again below only when a URI is known.
			if (context.getRequestParameters().get("createNew") != null) {
				removeSessionAttribute(context, DASHBOARD_ENGINE);
				context.getRequestScope().put(ARU_FOLDER, null);
				context.getRequestScope().put(ARU_LABEL, null);
				context.getRequestScope().put(ARU_DESC, null);
			}
			removeSessionAttribute(context, DASHBOARD_REPORT);

			InteractiveEngine iEngine = null;
			String existingDashboardURI = (String) context.getFlowScope()
					.get(DASHBOARD_URI);

			// The flow-scope URI wins; a resource request parameter is used only when it is
			// missing, and is then remembered in flow scope for later steps.
			if (existingDashboardURI == null) {
				existingDashboardURI = context.getRequestParameters().get(
						"resource");
				if (existingDashboardURI != null) {
					context.getFlowScope().put(DASHBOARD_URI,
							existingDashboardURI);
				}
			}

			DashboardResource existingDashboard;
			if (existingDashboardURI != null) {
				existingDashboard = adhocEngine.loadDashboard(
						exContext(context), existingDashboardURI);
				setSessionAttribute(context, DASHBOARD_REPORT, existingDashboard);
				context.getRequestScope().put(ARU_FOLDER,
						existingDashboard.getParentPath());
				context.getRequestScope().put(ARU_LABEL,
						existingDashboard.getLabel());
				context.getRequestScope().put(ARU_DESC,
						existingDashboard.getDescription());
			} else {
				existingDashboard = null;
			}

			iEngine = (InteractiveEngine) getSessionAttribute(context,
					DASHBOARD_ENGINE);

			// A new engine is created only when none is cached; it gets a back-reference to this
			// action, calendar formats and the ad hoc service before being stored.
			if (iEngine == null) {
				AdhocState existingState = existingDashboard != null ? existingDashboard
						.getAdhocState() : null;
				iEngine = getInteractiveEngine(context, "dashboard",
						existingState);
				iEngine.setAdhocAction(this);

				((DashboardState) iEngine.getState())
						.setCalendarFormatProvider(getCalendarFormatProvider());

				iEngine.setAdhocEngine(adhocEngine);
				setSessionAttribute(context, DASHBOARD_ENGINE, iEngine);
			}

			// Frames whose parameters fail to initialize are collected and deleted after the loop,
			// because deleting them inside it would change the frame list while it is being
			// iterated.
			List framesToDelete = new ArrayList();

			// Insertion order across frames keeps the first-seen order of parameter names, and
			// repeated names are stored once.
			LinkedHashSet<String> orderedParamNames = new LinkedHashSet<String>();
			for (Object frameObject : ((DashboardState) iEngine.getState())
					.getContentFrames()) {
				DashboardContentFrame thisFrame = (DashboardContentFrame) frameObject;
				if (thisFrame.contentSupportsParameters()) {
					try {
						initDashboardParameters(exContext(context),
								thisFrame,
								(DashboardState) iEngine.getState(),
								orderedParamNames);
					} catch (Exception ex) {
						framesToDelete.add(thisFrame);
					}
				}
			}

			// After failed frames are removed, control-frame values are applied and parameter
			// mappings restored; this order makes sure the mappings no longer refer to deleted
			// frames.
			for (Object frameToDelete : framesToDelete) {
				((DashboardState) iEngine.getState())
						.deleteFrame((DashboardContentFrame) frameToDelete);
			}
			((DashboardState) iEngine.getState())
					.setOrderedParamNames(orderedParamNames);
			((DashboardState) iEngine.getState())
					.updateParamsWithControlFrameValues(false);
			((DashboardState) iEngine.getState()).restoreAllParameterMappings();

			// The local date pattern is set only when the locale's date format is a
			// SimpleDateFormat, since only that type exposes toPattern.
			DateFormat localDateFormat = getDateFormat(true);
			if (localDateFormat instanceof SimpleDateFormat) {
				((DashboardState) iEngine.getState())
						.setLocalDatePattern(((SimpleDateFormat) localDateFormat)
								.toPattern());
			}

			putTenantInfoToRequest(context, adhocEngine, configuration);

			updateDashboardName(iEngine.getState(), existingDashboard);

			setReportModelInContext(context, true);
		} catch (Exception e) {
			log.error("exception initializing dashboard", e);
			return error(e);
		}

		return success();
	}

	/**
	 * Leaves an existing dashboard name property unchanged; otherwise it uses the saved
	 * dashboard's label or, for a new dashboard, the localized default name.
	 */
	private void updateDashboardName(AdhocState state,
			DashboardResource existingDashboard) {
		String label = (String) state.getPropertyMap().get(
				DASHBOARD_NAME);
		if (label != null) {
			return;
		}

		label = existingDashboard != null ? existingDashboard.getLabel()
				: adhocEngine.getMessages().getMessage(
						"ADH_765_DEFAULT_DASHBOARD_NAME", null,
						LocaleContextHolder.getLocale());
		state.getPropertyMap().put(DASHBOARD_NAME, label);
	}

	/**
	 * After the inherited lookup, each control's data type that is only a repository reference is
	 * loaded and attached as a local resource, so later code can read the type without another
	 * repository call.
	 */
	@Override
	protected List<InputControl> getInputControls(
			ExecutionContext exContext, InputControlsContainer container) {
		List<InputControl> controls = super.getInputControls(exContext,
				container);
		for (InputControl control : controls) {
			ResourceReference ref = control.getDataType();
			if (ref != null && !ref.isLocal()) {
				ref.setLocalResource(getRepository().getResource(exContext,
						ref.getReferenceURI()));
			}
		}
		return controls;
	}

	/**
	 * Binds one content frame's input controls into the dashboard. Its chain runs from the frame's
	 * report to its controls, then to parameters built from the report, then to control-frame
	 * values formatted for those controls, then to control states, and finally to typed values.
	 * Each parameter gets its value, expression, associated frame, control, label and control info
	 * before being merged into the state. Exceptions propagate, and initDashboard then removes the
	 * frame.
	 */
	public void initDashboardParameters(ExecutionContext exContext,
			DashboardContentFrame contentFrame,
			DashboardState state, LinkedHashSet<String> orderedParams) throws Exception {
		String frameURI = contentFrame.getURI();
		ReportUnit frameReport = (ReportUnit) getRepository().getResource(
				exContext, frameURI);
		List<InputControl> controls = getInputControls(exContext, frameReport);

		ReportInputControlsInformation infos = getEngine()
				.getReportInputControlsInformation(exContext, frameReport,
						Collections.<String, Object> emptyMap());

		// bind dashboard control frame values with the frame's input controls
		Map<String,DashboardParameter> dashboardParameters = adhocEngine.createDashboardParametersFromReport(exContext, frameReport, controls);
		// Control-frame values are formatted against this report's controls, and the resulting
		// control states supply the values the report would use, which are then converted back
		// into typed objects.
		Map<String, String[]> frameValues = controlFrameValueResolver.getFormattedValues(
				exContext, state.getControlFrames(), controls);
		List<InputControlState> inputControlStates =
				inputControlsLogicService.getValuesForInputControls(
						frameReport.getURI(),
						null,
						frameValues,
						false);
		Map<String, String[]> inputControlFormattedValues =
				ReportParametersUtils.getValueMapFromInputControlStates(inputControlStates);

		Map<String,Object> inputControlValues = inputControlsLogicService.getTypedParameters(
				frameReport.getURI(),
				inputControlFormattedValues,
				true);

		List<DashboardTextFrame> dashboardLabelFrames = state.getFrames("labelType");

		for (DashboardParameter p : dashboardParameters.values()) {
			final String parameterName = p.getParameter().getName();
			Object value = inputControlValues.get(parameterName);
				// Names are recorded even when no typed value exists, so the parameter still
				// appears in the ordered list.
				orderedParams.add(parameterName);

			// The expression builder is picked from the value itself and turns that value into the
			// parameter's expression.
			ExpressionBuilder expressionBuilder = expressionBuilderFactory.getExpressionBuilder(value);
			p.setValue(value);
			p.setExpression(expressionBuilder.getExpression(value));
			p.addAssociatedFrame(contentFrame);

			// The first control with the parameter's name supplies the control and its resolved
			// display label.
			for (InputControl control : controls) {
				if (control.getName().equals(parameterName)) {
					p.setInputControl(control);

					p.setDisplayLabel(resolveLabel(exContext, control.getLabel(), frameReport));
					break;
				}
			}

			if (infos.getControlNames().contains(parameterName)) {
				p.setControlInfo(infos.getInputControlInformation(parameterName));
			}

			// sometimes we use the same frame and input control in dashboard, re-label frames
			if(p.getInputControl() != null){
				for (DashboardTextFrame dashboardLabelFrame : dashboardLabelFrames) {
					String inputControlReference = dashboardLabelFrame.getInputControlReference();
					// A label frame tied to this control is relabeled only when resolving the
					// label changed it, that is when it was localized; only the first matching
					// label frame is handled.
					if(inputControlReference != null && inputControlReference.equals(p.getInputControl().getName())){
						String displayLabel = resolveLabel(exContext, p.getInputControl().getLabel(), frameReport);
						boolean isItI18ed = !displayLabel.equals(p.getInputControl().getLabel());
						if(isItI18ed){
							dashboardLabelFrame.setTextLabel(displayLabel);
						}
						break;
					}
				}
			}

		}
		// Formatted values are added only for names not yet present, so when several frames share
		// a parameter, the first frame's value is kept.
		for (Map.Entry<String, String[]> entry : inputControlFormattedValues.entrySet()) {
			if (!state.getFormattedInputControlValues().containsKey(entry.getKey())) {
				state.getFormattedInputControlValues().put(entry.getKey(), entry.getValue());
			}
		}
		state.mergeDashboardParameters(dashboardParameters);
	}

	// apply control frame values as dashboard filters
	public void setFiltersForDashboard(Map<String, String[]> controlFrameValues, DashboardState state, String clientKey) throws Exception {
		for (Map.Entry<String, String[]> entry : controlFrameValues.entrySet()) {
			state.getFormattedInputControlValues().put(entry.getKey(), entry.getValue());
		}
		try {
			StringBuilder fakeContainerUri = new StringBuilder()
					.append("/dashboard/designer/").append(clientKey);
			Map<String,Object> typedValues = inputControlsLogicService.getTypedParameters(fakeContainerUri.toString(), controlFrameValues);

			for(DashboardControlFrame frame : state.getControlFrames()) {
				DashboardParameter p = (DashboardParameter) state.getReportParameters().get(frame.getParamName());
				Object typedValue = typedValues.get(frame.getParamName());
				ExpressionBuilder expressionBuilder = expressionBuilderFactory.getExpressionBuilder(typedValue);
				p.setValue(typedValue);
				p.setExpression(expressionBuilder.getExpression(typedValue));
				state.updateControlFrameValue(frame.getName(), typedValue);
			}
		} catch (InputControlsValidationException e) {
			throw e;
		}
	}

	/**
	 * Fills request scope with what the designer page needs: the locale's decimal and grouping
	 * separators (for example comma and period for Locale.GERMANY), the open data view's folder,
	 * label, description and URI (empty strings when none is open), unused fields, the default
	 * name, tenant information, theme and report mode.
	 */
	@Deprecated
	protected static void populateRequestScopeObjects(RequestContext context,
			InteractiveEngine iEngine, AdhocEngineServiceImpl adhocEngine,
			ConfigurationBean config) {
		AdhocMetadata data = (AdhocMetadata) getSessionAttribute(context,
				"adhocData");

		String name = "";
		String label = "";
		String description = "";
		String folder = "";
		String uri = "";
		Locale locale = LocaleContextHolder.getLocale();

		DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
		String decSep = Character.toString(dfss.getDecimalSeparator());
		context.getRequestScope().put(DECIMAL_SEPARATOR_FOR_USER_LOCALE,
				decSep);
		String grSep = Character.toString(dfss.getGroupingSeparator());
		context.getRequestScope().put(GROUPING_SEPARATOR_FOR_USER_LOCALE,
				grSep);

		AdhocDataView reportUnit = (AdhocDataView) getSessionAttribute(context,
				ADHOC_REPORT);

		if (reportUnit != null) {
			uri = reportUnit.getURIString();
			name = reportUnit.getName();
			label = reportUnit.getLabel();
			description = reportUnit.getDescription();
			folder = reportUnit.getParentPath();
		}

		context.getRequestScope().put(UNUSED_FIELDS,
				iEngine.getState().getAvailableFields());

		context.getRequestScope().put(ARU_FOLDER, folder);
		context.getRequestScope().put(ARU_LABEL, label);
		context.getRequestScope().put(ARU_DESC, description);
		context.getRequestScope().put(ARU_URI, uri);

		context.getRequestScope().put(
				"defaultAruName",
				adhocEngine.getMessages().getMessage(
						"ADH_161_DEFAULT_ARU_NAME", null, locale));
		putTenantInfoToRequest(context, adhocEngine, config);
		context.getRequestScope().put(THEME_NAME, iEngine.getState().getTheme());

		context.getRequestScope().put(REPORT_TYPE,
				iEngine.getState().getMode());
	}

	/**
	 * Creates an engine for a state, making a new DashboardState or a unified state in the
	 * requested mode when none is given. The mode is then read back from the state, so an existing
	 * state's own mode wins over the type argument.
	 */
	private InteractiveEngine getInteractiveEngine(RequestContext context,
			String type, AdhocState state) {
		if (state == null) {
			if (type.equals("dashboard")) {
				state = new DashboardState();
			} else {
				state = adhocEngine.createUnifiedState();
				state.setMode(type);
			}
		}

		type = state.getMode();

		InteractiveEngine iEngine = interactiveEngineFactory.createInteractiveEngine(state,
				LocaleContextHolder.getLocale(),
				JasperServerUtil.getTimezone(context));

		// Dashboard states get their defaults and layout computed in this order: screen size
		// options, page size, page dimensions, then next content frame size, each step building on
		// the previous one.
		if (type.equals("dashboard")) {
			Map defaults = new HashMap();
			defaults.put("dashboard",
					adhocEngine.getDashboardDefaults());
			state.setDefaultProperties(defaults);
			((DashboardState) state).initScreenSizeOptions();
			((DashboardState) state).adjustPageSizeForNewLayout();
			((DashboardState) state).calculatePageDimensions();
			((DashboardState) state).updateNextContentFrameSize();
		}

		if (expressionBuilderFactory != null) {
			state.setFormatTimestampInGMT(expressionBuilderFactory
					.isFormatTimestampInGMT());
		}

		return iEngine;
	}

	/**
	 * Masks are cached in the session: the first call computes them for the current locale and
	 * time zone, and later calls return that map even if the locale has changed.
	 */
	static Map<String, Map<String, String>> getMaskMap(RequestContext context,
			AdhocEngineServiceImpl adhocEngine) {
		Map<String, Map<String, String>> maskMap = (Map<String, Map<String, String>>) getSessionAttribute(
				context, MASK_MAP);
		if (maskMap == null) {
			Locale loc = LocaleContextHolder.getLocale();
			TimeZone tz = JasperServerUtil.getTimezone(context);
			maskMap = adhocEngine.getMaskMap(loc, tz);
			setSessionAttribute(context, MASK_MAP, maskMap);
		}
		return maskMap;
	}

	/**
	 * Builds the view model for the engine under the matching session key and puts it in request
	 * scope. For data views it caps rows from the semantic layer configuration, gets a data
	 * strategy, normalizes the state against it, and sets the main view name, masks and export
	 * formats.
	 */
	private void setReportModelInContext(RequestContext context,
			boolean isForDashboard) throws Exception {
		String engineKey = isForDashboard ? DASHBOARD_ENGINE : ENGINE;
		InteractiveEngine iEngine = (InteractiveEngine) getSessionAttribute(
				context, engineKey);

		if (isForDashboard) {
			context.getRequestScope().put("viewModel",
					iEngine.generateViewModel(null));
		} else {
			InteractiveDataLayoutEngine dlEngine = (InteractiveDataLayoutEngine) iEngine;
			AdhocUnifiedState state = (AdhocUnifiedState) iEngine.getState();
			dlEngine.setMaxDataRows(getAdhocEngine().getSlConfig()
					.getMaxResultSetRows());
			AdhocDataStrategy strategy;
			try {

				// preprocess topic path of semantic layer resource
				if (state.getFieldManager() instanceof AdhocTopicMetadata) {

					// For topic metadata, the datasourceURI extra parameter is replaced by its
					// internal repository path before the data strategy is built, so the strategy
					// receives an internal path.
					state.getFieldManager().getExtraReportParameters().put(
							"datasourceURI",
							repositoryPathTransformer
									.toInternalPath((String) state
											.getFieldManager()
											.getExtraReportParameters().get(
													"datasourceURI")));

				}

				strategy = adhocEngine.getDataStrategy(
						state.getFieldManager(), state, dlEngine.getState()
								.getReportParameterValues());
			} catch (Exception ex) {
				// Any failure while preparing the strategy is wrapped in
				// DataratorRetrievalException.
				throw new DataratorRetrievalException(ex);
			}
			// The state is normalized against the strategy before the view model is generated, so
			// the model reflects the adjusted state.
			state.normalizeState(strategy);

			ViewModel viewModel = dlEngine.generateViewModel(strategy);

			context.getRequestScope().put("viewModel", viewModel);
			// design=new in flow scope forces the adhocExplorerNew view; otherwise the view model
			// picks the main view.
			if ("new".equals(context.getFlowScope().get("design"))) {
				context.getFlowScope().put(MAIN_VIEW_NAME, "adhocExplorerNew");
			} else {
				context.getFlowScope().put(MAIN_VIEW_NAME,
						viewModel.getMainViewName());
			}

			viewModel.setMaskMap(getMaskMap(context, adhocEngine));
			viewModel.setExportFormats(exportFormatLabels);
		}
	}

	/**
	 * Rewrites the embedded-designer flow attributes into canonical types: flags become Booleans,
	 * false when absent, and the name and save-as URI go through AdhocActionUtils.decodeString,
	 * with missing values passed as empty strings. The embedded flag is also copied to the session
	 * so isEmbeddedDesigner can read it.
	 */
	public static void checkEmbeddedMode(RequestContext context) {
		MutableAttributeMap flowScope = context.getFlowScope();

		Object isEmbeddedDesignerString = flowScope
				.get(AdhocAction.IS_EMBEDDED_DESIGNER);
        Boolean isEmbedded = isEmbeddedDesignerString != null ? Boolean.valueOf(isEmbeddedDesignerString.toString()) : false;
        flowScope.put(AdhocAction.IS_EMBEDDED_DESIGNER, isEmbedded);

        setSessionAttribute(context, AdhocAction.IS_EMBEDDED_DESIGNER, isEmbedded);

        Object embeddedName = flowScope.get(AdhocAction.EMBEDDED_NAME);
        flowScope.put(AdhocAction.EMBEDDED_NAME, AdhocActionUtils.decodeString(embeddedName != null ? embeddedName.toString() : ""));

        Object embeddedSaveAsUri = flowScope.get(AdhocAction.EMBEDDED_SAVE_AS_URI);
        flowScope.put(AdhocAction.EMBEDDED_SAVE_AS_URI, AdhocActionUtils.decodeString(embeddedSaveAsUri != null ? embeddedSaveAsUri.toString() : ""));

        Object embeddedSaveAsOverwrite = flowScope.get(AdhocAction.EMBEDDED_SAVE_AS_OVERWRITE);
        Boolean isOverwrite = embeddedSaveAsOverwrite != null ? Boolean.valueOf(embeddedSaveAsOverwrite.toString()) : false;
        flowScope.put(AdhocAction.EMBEDDED_SAVE_AS_OVERWRITE, isOverwrite);
	}

	/**
	 * Assumes a servlet-based external context; the casts fail for any other context type.
	 */
	private HttpServletRequest getRequest(RequestContext context) {
		ServletExternalContext extContext = (ServletExternalContext) context
				.getExternalContext();
		return (HttpServletRequest) extContext.getNativeRequest();
	}

	private ServletContext getServletContext(RequestContext context) {
		return getRequest(context).getSession().getServletContext();
	}

	/**
	 * Gives direct HttpSession access, bypassing SessionAttributeManager; the prepared-state and
	 * timeout lookups use it.
	 */
	public static HttpSession getSession(RequestContext context) {
		ServletExternalContext extContext = (ServletExternalContext) context
				.getExternalContext();
		return ((HttpServletRequest) extContext.getNativeRequest())
				.getSession();
	}

	/**
	 * Session helpers that all go through SessionAttributeManager with the request context, so
	 * values stay within the scope that manager applies; removal is done by storing null.
	 */
	public static void setSessionAttribute(RequestContext ctx, String name, Object value) {
		SessionAttributeManager.getInstance().setSessionAttribute(name, value, ctx);
	}

	public static void removeSessionAttribute(RequestContext ctx, String name) {
		SessionAttributeManager.getInstance().setSessionAttribute(name, null, ctx);
	}

	public static Object getSessionAttribute(RequestContext ctx, String name) {
		return SessionAttributeManager.getInstance().getSessionAttribute(name, ctx);
	}

	/**
	 * Reads the flag stored by checkEmbeddedMode, and a missing flag means false.
	 */
	public static Boolean isEmbeddedDesigner(Object ctx) {
		Object isEmbedded = SessionAttributeManager.getInstance().getSessionAttribute(AdhocAction.IS_EMBEDDED_DESIGNER, ctx);
		return isEmbedded == null ? false : (Boolean) isEmbedded;
	}

	public AdhocEngineServiceImpl getAdhocEngine() {
		return adhocEngine;
	}

	public void setAdhocEngine(AdhocEngineServiceImpl engine) {
		this.adhocEngine = engine;
	}

	public String getReportUnitAttrName() {
		return reportUnitAttrName;
	}

	public void setReportUnitAttrName(String reportUnitURIAttrName) {
		this.reportUnitAttrName = reportUnitURIAttrName;
	}

	private ExecutionContext exContext(RequestContext rContext) {
		return JasperServerUtil.getExecutionContext(rContext);
	}

	/**
	 * Accepts a null request context, in which case the runtime execution context is built from a
	 * null base context, as handleTopicDisplayInfo does.
	 */
	private ExecutionContext exRuntimeContext(RequestContext rContext) {
		ExecutionContext ctx = null;
		if (rContext != null) {
			ctx = JasperServerUtil.getExecutionContext(rContext);
		}

		return EngineServiceImpl.getRuntimeExecutionContext(ctx);
	}

	public Resource getConfig() {
		return config;
	}

	public void setConfig(Resource config) {
		this.config = config;
	}

	/**
	 * Publishes calendar patterns and the input-change handler name for the filter page; a failure
	 * is printed to standard error and the step still returns success.
	 */
	public Event initFilters(RequestContext context) {
		try {
			context.getFlowScope().put(getCalendarDatePatternAttrName(),
					getCalendarDatePattern());
			context.getFlowScope().put(getCalendarDatetimePatternAttrName(),
					getCalendarDatetimePattern());

			context.getRequestScope().put(ON_INPUT_CHANGE,
					"parametersOnInputChange(event)");

		} catch (Exception e) {
			System.err
					.println("An exception occurred. Please review the type of exception below");
			System.err.println("Error Message: " + e.getMessage());
		}
		return success();
	}

	/**
	 * Applies submitted filter values to the open data view. It checkpoints the state, keeps only
	 * request parameters that match report parameters, converts them to typed values against the
	 * current report URI, and sets each value and expression. It also stores the raw strings, the
	 * save-as-default flag and a new UUID status code, and answers success through flash scope.
	 */
	public Event setFilters(RequestContext context) {
		InteractiveEngine iEngine = (InteractiveEngine) getSessionAttribute(
				context, ENGINE);
		AdhocUnifiedState state = (AdhocUnifiedState) iEngine.getState();
		// The checkpoint label is this method's own name, read from element 1 of the current stack
		// trace.
		state.checkpoint(Thread.currentThread().getStackTrace()[1]
				.getMethodName());
		Map<String, String[]> requestParameters = resolveRequestParameters(context,
				state);

		String reportURI = (String) getSessionAttribute(context, REPORT_URI);
		try {
			Map<String, Object> inputControlValues = inputControlsLogicService.getTypedParameters(
					reportURI, requestParameters);
			for (Map.Entry<String, Object> entry : inputControlValues.entrySet()) {
				getAdhocEngine().setReportParameterValueAndExpression(state, entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String[]> entry : requestParameters.entrySet()) {
				state.getFormattedInputControlValues().put(entry.getKey(),
						entry.getValue());
			}
			boolean saveAsDefault = context.getRequestParameters().get(
					FILTERS_SAVE_AS_DEFAULT) != null;
			state.setSaveParamsAsDefault(saveAsDefault);
			// A new random status code on each successful submit lets a client tell that the
			// filters changed.
			state.setFilterStatusCode(getUUID());
			context.getFlashScope().put(AJAX_RESPONSE_MODEL, "\"success\"");

		} catch (CascadeResourceNotFoundException e) {
			// Cascade and validation failures are rethrown unchecked, so the flow step fails
			// instead of reporting success.
			throw new RuntimeException(e);
		} catch (InputControlsValidationException e) {
			throw new RuntimeException(e);
		}

		return success();
	}

	/**
	 * Keeps only request parameters named like report parameters; with parameters country and year
	 * and a request holding country and foo, the result holds just country with all of its values.
	 */
	private Map<String, String[]> resolveRequestParameters(RequestContext context, AdhocState state) {
		ParameterMap pm = context.getRequestParameters();
		Map<String, String[]> requestParameters = new HashMap<String, String[]>(state.getReportParameters().size());

		for (String parameterName: state.getReportParameters().keySet()) {
			if (pm.contains(parameterName)) {
				requestParameters.put(parameterName, pm.getArray(parameterName));
			}
		}
		return requestParameters;
	}

	public void setSecurityChecker(RepositorySecurityChecker securityChecker) {
		this.securityChecker = securityChecker;
	}

	public ReportOptionsService getReportOptionsService() {
		return reportOptionsService;
	}

	public void setReportOptionsService(
			ReportOptionsService reportOptionsService) {
		this.reportOptionsService = reportOptionsService;
	}

	public static String getUUID() {
		return java.util.UUID.randomUUID().toString();
	}

	public OlapConnectionService getOlapConnectionService() {
		return olapConnectionService;
	}

	public void setOlapConnectionService(
			OlapConnectionService olapConnectionService) {
		this.olapConnectionService = olapConnectionService;
	}

	public void setSupportXMLA(boolean supportXMLA) {
		this.supportXMLA = supportXMLA;
	}

	public boolean isSupportXMLA() {
		return this.supportXMLA;
	}

	public void setExpressionBuilderFactory(
			ExpressionBuilderFactory expressionBuilderFactory) {
		this.expressionBuilderFactory = expressionBuilderFactory;
	}

	public void setControlFrameValueResolver(
			DashboardControlFrameValueResolver controlFrameValueResolver) {
		this.controlFrameValueResolver = controlFrameValueResolver;
	}
}
