/*
 * Drives a Spring Web Flow wizard that builds a domain topic (a DataDefinerUnit holding a
 * generated JRXML report) from a semantic layer schema. initAction must run first. It fills
 * string-keyed session and flow-scope attributes either from an existing unit (edit mode, reading
 * the report's fields, query text and filter back into item lists, sort order and rules) or from a
 * chosen realm (create mode). The page actions (processParameters, prepareTable,
 * updateSortedModel, prepareRules, updateRules, updateTopicInfo) then rewrite those attributes.
 * prepareReportUnit turns the accumulated state into a JasperDesign with fields, parameters, a
 * filter expression, input controls and bundles, which tempSave or save write to the repository.
 * repositoryUpdate replaces an existing resource by deleting it and saving again inside a new
 * transaction.
 */
package com.brirenex.ji.semantic.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocTreeFieldSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.StringMatchOperator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.DataSetElement;
import com.brirenex.commons.formula.FieldGroupImpl;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DomainDataSetExpressionEvaluator;
import com.brirenex.commons.semantic.dsimpl.JdbcDataSetFactory;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.AbstractPresentationObject;
import com.brirenex.commons.semantic.impl.DataDefinerUnitImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.JSONToRuleConverter;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleType;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.commons.semantic.staging.DataStrategyProperties;
import com.brirenex.commons.semantic.tree.ItemFilter;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.commons.semantic.tree.SaveSemanticLayerTreeDataProvider;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.semantic.service.InputControlBuilder;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.springframework.context.MessageSource;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class QueryBuilderAction extends BaseSemanticLayerAction implements ResourceLoaderAware, DataStrategyProperties {

	/**
	 * Session keys for the picked semantic layer: its URI, the Schema object, the report-unit and
	 * schema bundle lists (each an ArrayList of FileResource), and the SchemaLabelResolver built
	 * from the current bundles.
	 */
	public static final String SL_URI = "semantic-layer-uri";
    public static final String SL_SCHEMA_OBJECT = "semantic-layer-schema-object";
    public static final String SL_REPORT_UNIT_BUNDLES = "semantic-layer-report-unit-bundles";
    public static final String SL_SCHEMA_BUNDLES = "semantic-layer-schema-bundles";
    public static final String SL_SCHEMA_LABEL_RESOLVER = "semantic-layer-schema-label-resolver";
    
    // Schema tree model in JSON to pass to client
    public static final String SL_SCHEMA_TREE_MODEL = "slSchemaTreeModel";
    // Data provider with full properties required
    public static final String SL_TREE_DATA_PROVIDER = "semantic-layer-tree-data-provider";

    // Query in list format
    public static final String SL_QUERY_LIST_OBJECT = "semantic-layer-query-list-object";
    // Query in tree format
    public static final String SL_QUERY_TREE_DATA_PROVIDER = "semantic-layer-query-tree-data-provider";
    // Tree model of query in JSON to pass to client
    public static final String SL_TABLE_TREE_DATA_PROVIDER = "slTableTreeDataProvider";
    
    /**
     * The two JSON models live in flow scope after prepareTable, and the same names are read back
     * as request parameters by updateSortedModel and processTable.
     */
    public static final String SL_SORTED_QUERY_TREE = "slSortedQueryTree";
    public static final String SL_SORTED_QUERY_LIST = "slSortedQueryList";
    // Query in Map Format Key=ItemID, Value=int (position in tree or list)
    public static final String SL_SORT_ORDER = "slSortOrder";
    /**
     * Session keys for the PresentationObject lists behind the table page: one keeps the group
     * tree, the other is flattened to items with parent-prefixed labels; getQueryList picks
     * between them by the SL_IS_TABLE_AS_LIST flag.
     */
    public static final String SL_SORTED_QUERY_TREE_OBJECTS = "slSortedQueryTreeObjects";
    public static final String SL_SORTED_QUERY_LIST_OBJECTS = "slSortedQueryListObjects";

    public static final String SL_TABLE_LIST_DATA_ORDER = "slTableListDataOrder";
    public static final String SL_TABLE_TREE_DATA_NAMES = "sl-table-tree-data-names";
    public static final String SL_TABLE_LIST_DATA_NAMES = "sl-table-list-data-names";

    public static final String SORTED_TREE_PARENTS_COUNT = "parentsCount";
    public static final String SORTED_LIST_PARENTS_NAMES = "parentsNames";

    public static final String SORTED_TREE_MODEL          = "sortedTreeModel";
    public static final String SORTED_TREE                = "sortedTree";
    public static final String SORTED_LIST                = "sortedList";
    public static final String SL_SORTED_TREE_AS_LIST     = "slSortedTreeAsList";
    public static final String SL_SORTED_ITEMS_AS_LIST    = "slSortedItemsAsList";
    public static final String SL_TABLE_SORTED_TREE_LABELS = "slTableSortedTreeLabels";
    public static final String SL_TABLE_SORTED_LIST_LABELS = "slTableSortedListLabels";
    public static final String SL_IS_TABLE_AS_LIST         = "slIsTableAsList";
    public static final String IS_SIMPLE_LIST_CHECKBOX     = "isSimpleListCheckbox";
    public static final String TREE_ITEM_ORIGINAL_LABELS = "treeItemOriginalLabels";
    public static final String TREE_ITEM_ORIGINAL_LABELS_JSON = "treeItemOriginalLabelsJSON";
    /**
     * Session key for a map from item id to its list of ancestor groups, filled by prepareTable
     * through getParentsMap.
     */
    public static final String SORTED_TREE_PARENTS_MAP = "sortedTreeParentsMap";

    /**
     * Request parameter carrying the client's selected-items model, parsed by processParameters.
     */
    public static final String SELECTED_MODEL      = "selectedModel";
    
    /**
     * Request-scope key under which AJAX-style actions leave their response text;
     * AJAX_RESPONSE_SUCCESS is the plain value "success".
     */
    public static final String AJAX_RESPONSE_MODEL = "ajaxResponseModel";
    public static final String AJAX_RESPONSE_SUCCESS = "success";

    /**
     * SL_RULES names the request parameter holding the rules JSON, while SL_RULES_PROVIDER is the
     * session key of the resulting List of PresentationRule that getRules, updateRules and
     * prepareReportUnit share.
     */
    public static final String SL_RULES = "slRules";
    public static final String SL_RULES_TYPES = "slRulesTypes";
    public static final String SL_RULES_DATE_VALUES = "slRulesDateValues";
    public static final String SL_RULES_TIME_VALUES = "slRulesTimeValues";
    public static final String SL_RULES_SPECIFIC_DATE_VALUES = "slRulesSpecificDateValues";
    public static final String SL_RULES_PROVIDER = "slRulesProvider";
    public static final String SL_OBJECT_TYPE_MAP = "slObjectTypeMap";


    /**
     * Session keys for the user's locale decimal and grouping separators, set as one-character
     * strings by initAction.
     */
    public static final String DECIMAL_SEPARATOR_FOR_USER_LOCALE = "decimalSeparatorForUserLocale";
    public static final String GROUPING_SEPARATOR_FOR_USER_LOCALE = "groupingSeparatorForUserLocale";
    
    public static final String ADHOC_REPORT_TYPE = "adhocReportType";

    public static final String REPOSITORY_TREE_FOLDERS_PROVIDER = "repositoryTreeFoldersProvider";

    /**
     * Flow-scope keys filled by prepareRules for the rules page: time zone offset, date/time
     * patterns (JavaScript-escaped), month and weekday names, calendar formats and validation
     * patterns.
     */
    public static final String TIME_OFFSET = "timeOffset";
    public static final String DATE_FORMAT = "dateFormat";
    public static final String DATETIME_FORMAT = "dateTimeFormat";
    public static final String TIME_FORMAT = "timeFormat";
    public static final String DATE_MONTHS = "dateMonths";
    public static final String DATE_SHORT_MONTHS = "dateShortMonths";
    public static final String DATE_WEEKDAYS = "dateWeekdays";
    public static final String DATE_SHORT_WEEKDAYS = "dateSnortWeekdays";
    public static final String CALENDAR_DATE_FORMAT = "calendarDateFormat";
    public static final String CALENDAR_DATETIME_SEPARATOR = "calendarDateTimeSeparator";
    public static final String CALENDAR_DATETIME_FORMAT = "calendarDateTimeFormat";
    public static final String CALENDAR_TIME_FORMAT = "calendarTimeFormat";
    public static final String VALIDATION_DATE_PATTERN = "validationDatePatten";
    public static final String VALIDATION_DATETIME_PATTERN = "validationDateTimePatten";
   
    /**
     * Request parameter names posted by the topic page and read by updateTopicInfo and
     * checkIfExists.
     */
    public static final String SL_TOPIC_LABEL              = "slTopicLabel";
    public static final String SL_TOPIC_DESCRIPTION        = "slTopicDesc";
    public static final String SL_TOPIC_LOCATION           = "slTopicLocation";
    
    /**
     * SL_REPORT_URI is the session key of the last saved or temp-saved unit URI; the other keys
     * hold the unit's name, label, description and folder in flow scope.
     */
    public static final String SL_REPORT_URI = "slReportUri";
    public static final String SL_REPORT_UNIT_NAME = "slReportUnitName";
    public static final String SL_REPORT_UNIT_LABEL        = "slReportUnitLabel";
    public static final String SL_REPORT_UNIT_DESCRIPTION  = "slReportUnitDesc";
    public static final String SL_REPORT_UNIT_LOCATION     = "slReportUnitLocation";

    /**
     * Session key of the DataDefinerUnit being edited; its presence is what save and
     * updateTopicInfo use to tell editing from creating.
     */
    public static final String DATA_DEFINER_UNIT = "dataDefinerUnit";

    /**
     * Flow-scope copies of the edited unit's name, label and folder as loaded, kept so save and
     * checkIfExists can see whether the user renamed or moved it.
     */
    public static final String ORIGINAL_NAME_DATA_DEFINER_UNIT = "originalNameDataDefinerUnit";
    public static final String ORIGINAL_LABEL_DATA_DEFINER_UNIT = "originalLabelDataDefinerUnit";
    public static final String ORIGINAL_LOCATION_DATA_DEFINER_UNIT = "originalLocationDataDefinerUnit";
    /**
     * Prefix of each assignment string produced by createDateValue.
     */
    public static final String SL_DATE_PROPERTY_NAME = "SLQBRules.DateComponent";
    /**
     * Request parameter naming the realm (semantic layer URI) to start a new topic from.
     */
    public static final String SL_REPORT_URI_FOR_ADHOC = "realm";
    /**
     * Returned, quoted, by getAvailableValues when the value lookup throws
     * QueryExecutionTooManyRowsException.
     */
    public static final String SL_INFO_TOO_MANY_ROWS = "INFO:TOO_MANY_ROWS";  

	/**
	 * Request parameter names; when PARENT_FOLDER_URI is present, tempSave turns into a full save.
	 */
	public static final String PARENT_FOLDER_URI = "ParentFolderUri";
    public static final String UNIT_URI = "uri";
    
    /**
     * MODE is the flow-scope key holding EDIT_MODE or CREATE_MODE; SAVE_MODE holds SAVE or SAVE_AS
     * as chosen by updateTopicInfo.
     */
    public static final String MODE = "wizardMode";
    public static final String EDIT_MODE = "editMode";
    public static final String CREATE_MODE = "createMode";
    public static final String SAVE_MODE = "saveMode";
    public static final String SAVE = "save";
    public static final String SAVE_AS = "saveAs";
    
    /**
     * Page names; PAGE is the request parameter read by save.
     */
    public static final String PAGE = "page";
    public static final String DATA_PAGE = "data";
    public static final String FILTER_PAGE = "filters";
    public static final String DISPLAY_PAGE = "display";
    public static final String TOPIC_PAGE = "topic";
    
    /**
     * Session keys for the temporary unit name and its absolute path, generated once per session
     * by getReportUnitTempName.
     */
    public static final String TEMP_DOMAIN_TOPIC_UNIT_NAME = "tempDomainTopicUnitName";
    public static final String TEMP_DOMAIN_TOPIC_UNIT_ABSOLUTE_NAME = "tempDomainTopicUnitAbsoluteName";

    /**
     * REPORT_RESOURCE_BUNDLE holds the report's bundle base name in flow scope; USE_REPORT_BANDLES
     * is the request parameter ("true" or "false") read by updateReportBundles; BUNBLES_CONFLICT
     * flags report bundles that differ from the schema's.
     */
    public static final String REPORT_RESOURCE_BUNDLE = "reportResourceBundle";
    public static final String USE_REPORT_BANDLES = "slUseReportBundles";
    public static final String BUNBLES_CONFLICT = "slBundlesConflict";
    public static final String AJAX_RESPONSE_ERROR_CHANGE_BUNDLES = "errorChangeBundles";
    
    /**
     * Flow-scope key holding the comma-separated, double-quoted field ids that currently have
     * rules; CONSTANT_RESOURCE_IDS names another attribute key.
     */
    public static final String ITEMS_USED_IN_RULES       = "itemsUsedInRules";
    public static final String CONSTANT_RESOURCE_IDS     = "constantReourceIds";

    private static final String HAS_TENANT_ID = "hasTenantId";
    
    /**
     * Flash-scope key for a JSON object listing deleted and moved item paths under DELETED_FIELDS
     * and MOVED_FIELDS, or "{}" when there are none.
     */
    private static final String INVALID_DOMAIN_FIELDS = "invalidDomainFields";
    private static final String DELETED_FIELDS = "deletedFields";
    private static final String MOVED_FIELDS = "movedFields";

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Used only by repositoryUpdate to run delete-then-save in its own transaction.
     */
    private AbstractPlatformTransactionManager transactionManager;

    private RepositoryService repository;
    private EngineService engineService;

    private AdhocEngineService adhocEngineService;

    private MessageSource messages;
    private JdbcDataSetFactory dataSetFactory;
    private SemanticLayerFactory semanticLayerFactory;
    private String queryLanguageFlowAttribute;
    private ConfigurationObject slConfig;
    private TreeDataProvider repositoryTreeFoldersProvider;
    private SaveSemanticLayerTreeDataProvider saveSemanticLayerTreeDataProvider;
    private ObjectTypeMapper objectTypeMapper;
    protected TenantService tenantService;
    private ProfileAttributesResolver profileAttributesResolver;
    /**
     * Builds the JSON reply of checkIfExists.
     */
    protected ObjectMapper jsonMapper = new ObjectMapper();

    private ResourceLoader resourceLoader;

    /**
     * Used after an overwrite save: the job is re-added with replace set to true and then
     * triggered with the saved topic's URI and user.
     */
    private Scheduler scheduler;
    private JobDetail breakoutStagingJob;

    private SecurityContextProvider securityContextProvider ;

    private ConfigurationBean configuration;

    private InputControlBuilder inputControlBuilder;

    // Java class name -> default value expression text
    public static Map textValuesMap;

    static {
        // Each entry maps a Java class name to the text of a default value expression, for example
        // "java.lang.String" to an empty quoted string literal. The map is wrapped as
        // unmodifiable, so a later put throws UnsupportedOperationException.
        Map map = new HashMap();
        map.put("java.lang.String", "\"\"");
        map.put("java.lang.Object", "new java.lang.Object");
        map.put("java.lang.Boolean", "new java.lang.Boolean");
        map.put("java.lang.Byte", "new java.lang.Byte");
        map.put("java.util.Date", "new java.util.Date");
        map.put("java.sql.Timestamp", "new java.sql.Timestamp");
        map.put("java.sql.Time", "new java.sql.Time");
        map.put("java.lang.Double", "new java.lang.Double");
        map.put("java.lang.Float", "new java.lang.Float");
        map.put("java.lang.Integer", "new java.lang.Integer");
        map.put("java.lang.Long", "new java.lang.Long");
        map.put("java.lang.Short", "new java.lang.Short");
        map.put("java.math.BigDecimal", "new java.math.BigDecimal");
        textValuesMap = Collections.unmodifiableMap(map);
    }

    public JobDetail getBreakoutStagingJob() {
        return breakoutStagingJob;
    }

    public void setBreakoutStagingJob(JobDetail breakoutStagingJob) {
        this.breakoutStagingJob = breakoutStagingJob;
    }

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public ConfigurationBean getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigurationBean configuration) {
        this.configuration = configuration;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public ProfileAttributesResolver getProfileAttributesResolver() {
        return profileAttributesResolver;
    }

    public void setProfileAttributesResolver(ProfileAttributesResolver profileAttributesResolver) {
        this.profileAttributesResolver = profileAttributesResolver;
    }

    /**
     * Entry step of the flow. It clears the bundle lists and sort order, then branches on the
     * "uri" request parameter. With a unit URI it loads the stored topic and rebuilds every
     * session attribute the later pages need from the unit's main report. Without one it starts an
     * empty query on the requested realm or the first known semantic layer. Both branches end by
     * syncing report bundles to the schema and putting locale separators and topic length limits
     * in place.
     */
    public Event initAction(RequestContext context) throws Exception {
    	// All wizard state below is kept in the HTTP session map; putting into this view writes
    	// through to the session.
    	Map session = context.getExternalContext().getSessionMap().asMap();
    	
    	// The report type is only passed along; tempSave and save copy it back into flow scope
    	// from their own request.
    	String reportType = context.getRequestParameters().get("reportType");
    	context.getFlowScope().put(ADHOC_REPORT_TYPE, reportType);
    	
    	ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);
    	
    	processUnsavedChanges(context);

    	// Clean Bundles
    	session.put(SL_SCHEMA_BUNDLES, null);
    	// Both bundle keys are reset. setSchema refills the schema list, while the report list
    	// stays null in create mode, which lets setReportUnitBundlesFromSchema later copy the
    	// schema bundles and report no conflict.
    	session.put(SL_REPORT_UNIT_BUNDLES, null);

    	// Clean Sort Order
        setSortOrder(context, new HashMap());

    	// Only create mode without a realm uses this list, taking element 0 as the default layer;
    	// an empty list would make that get throw IndexOutOfBoundsException.
    	List dataSourceList = semanticLayerFactory.getSemanticLayerURIList();
    	
    	String parentFolderUri = context.getRequestParameters().get(PARENT_FOLDER_URI);

    	// Kept in flow scope because tempSave checks it to decide between a temporary save and a
    	// real save.
    	if (parentFolderUri != null) {
    		context.getFlowScope().put(PARENT_FOLDER_URI, parentFolderUri);
    	} else {
    		context.getFlowScope().remove(PARENT_FOLDER_URI);
    	}
    	
    	context.getFlowScope().put(BUNBLES_CONFLICT, Boolean.FALSE);
    	
    	// A unit URI means edit mode: the stored topic is loaded and all wizard state is rebuilt
    	// from it.
    	String unitUri = context.getRequestParameters().get(UNIT_URI);
    	if (unitUri != null) {
	        // load the existing unit for editing
	        DataDefinerUnitImpl dataDefinerUnit = (DataDefinerUnitImpl) repository.getResource(exContext, unitUri);
	        // The version is forced to -1 for the session copy; fixVersions later copies the
	        // stored version number back before an overwrite save.
	        dataDefinerUnit.setVersion(-1);
	        session.put(DATA_DEFINER_UNIT, dataDefinerUnit);
	        
	        // The ORIGINAL_* values stay fixed for the whole flow, while the SL_REPORT_UNIT_*
	        // values below are edited by the topic page; comparing the two sets decides save
	        // versus save-as.
	        context.getFlowScope().put(ORIGINAL_NAME_DATA_DEFINER_UNIT, dataDefinerUnit.getName());
	        context.getFlowScope().put(ORIGINAL_LABEL_DATA_DEFINER_UNIT, dataDefinerUnit.getLabel());
	        context.getFlowScope().put(ORIGINAL_LOCATION_DATA_DEFINER_UNIT, dataDefinerUnit.getParentFolder());
	
	        context.getFlowScope().put(SL_REPORT_UNIT_NAME, dataDefinerUnit.getName());
	        context.getFlowScope().put(SL_REPORT_UNIT_LABEL, dataDefinerUnit.getLabel());
	        context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, dataDefinerUnit.getParentFolder());
	        context.getFlowScope().put(SL_REPORT_UNIT_DESCRIPTION, dataDefinerUnit.getDescription());
	        
	        // load semantic layer
	        ResourceReference reference = dataDefinerUnit.getDataSource();

	        DataSource ds;
	        
	        // The data source may be embedded in the unit or referenced by repository URI; either
	        // way only its URI is kept.
	        if (reference.isLocal()) {
	            ds = (DataSource) reference.getLocalResource();
	        } else {
	            String refUri = reference.getReferenceURI();
	            ds = (DataSource) getRepository().getResource(exContext, refUri);
	        }

	        session.put(SL_URI, ds.getURIString());
	        // setSchema puts the schema and a fresh label resolver into the session, so it must
	        // run before the resolver is read on the next line.
	        setSchema(context,ds.getURIString());
                
	        SchemaLabelResolver labelResolver = (SchemaLabelResolver) session.get(SL_SCHEMA_LABEL_RESOLVER);
	        
	        // The main report's fields carry the properties written by createFieldList and
	        // prepareReportUnit (slIsTableAsList, semantic.tree.sort.order, qb.filters), and
	        // reading them back restores the list flag, the sort order and the rule metadata.
	        JRReport report = engineService.getMainJasperReport(exContext, unitUri);
	        JRField[] fields = report.getFields();
            Boolean isFlatList = isFlatList(fields);
            setSortOrder(context, fields);
            context.getFlowScope().put(SL_IS_TABLE_AS_LIST, isFlatList);
	        // The base name must be in flow scope before setReportUnitBundles, which keeps only
	        // unit resources with that base name.
	        context.getFlowScope().put(REPORT_RESOURCE_BUNDLE, report.getResourceBundle());
	        setReportUnitBundles(context, dataDefinerUnit);
	
	        // get query-parameters
	        SemanticLayerDataSourceService sldss = semanticLayerFactory.getSLDSServiceByURI(ds.getURIString());
	        // The input controls' default values are handed to the data source service and also
	        // become substitution variables below, so parameter references in the saved filter can
	        // be parsed.
	        Map reportParameterValues = engineService.getReportInputControlsInformation(exContext, unitUri , null)
	                .getDefaultValuesMap();
	        
	        if (reportParameterValues != null) {
	        	sldss.setReportParameterValues(reportParameterValues);
	        }

	        // Query
	        JRQuery jrQuery = report.getQuery();
	        // The JRXML query text is the XML form of a Query written by getReport; parsing it
	        // against the schema gives back the selected items.
	        Query query = semanticLayerFactory.getQueryFromXML(jrQuery.getText(), (SchemaImpl) sldss.getSchema());
	        List <Item> posTopic = query.getPresentationObjects(); 	// Array with Items only

	        Schema schema = sldss.getSchema();
	        ExpressionEvaluator ee = schema.getEvaluator();
	        // The evaluator belongs to the schema and prepareQueryFilter replaces its variables,
	        // so it is cleared here and only the topic items and report parameters registered next
	        // are known when the filter is parsed.
	        ee.getVariables().clear();
	        // Items are restored into their group tree first so setTopicVariables can register
	        // both items and groups as variables.
	        List <PresentationObject> posTree = SemanticDataService.restorePresentationTreeStructure(posTopic);
	        setTopicVariables(ee, posTree);
	        setParameterVariables(ee,reportParameterValues);
	        // Two lists from the same fields: the first keeps the group tree, the second (flat
	        // flag true) is the flattened list used for rule lookups.
	        List <PresentationObject> itemList = SemanticDataService.getItemListFromFields(fields, false, schema);
            List <PresentationObject> flatItemList = SemanticDataService.getItemListFromFields(fields, true, schema);
	        
            session.put(SL_SORTED_QUERY_TREE_OBJECTS, itemList);
            session.put(SL_SORTED_QUERY_LIST_OBJECTS, flatItemList);
	        
            // Rules
            
	        Expression ex = null;
	        // Without a filter string the topic has no rules and the empty list is kept.
	        if (query.getQueryFilterString() != null) {
	            ex = ee.parseExpression(query.getQueryFilterString());
	        }
	        List <PresentationRule> rules = new ArrayList<PresentationRule>();
	        if (ex != null) {
	            rules = getRules(JasperServerUtil.getExecutionContext(context), ex, fields, flatItemList, labelResolver);            
	        }

            List <PresentationObject> deletedPos = new ArrayList<PresentationObject>();
            List <PresentationObject>  invalidPos = new ArrayList<PresentationObject>();

            // Builds the query tree against the current schema and fills deletedPos and invalidPos
            // with items the schema no longer has or has elsewhere.
            List <PresentationObject> queryList = SemanticDataService.getItemsForQueryTree(itemList, null, schema, deletedPos, invalidPos);
	        // remove rules for deleted or invalid items
            List <PresentationRule> rulesToDelete = new ArrayList<PresentationRule>();
	        // A rule is dropped when its field id matches any item in the deleted or invalid
	        // lists; a rule matching both is added twice, which removeAll handles since it removes
	        // every equal element.
	        for (PresentationRule rule : rules) {
	            for (Item item : getItemsListFromTree(deletedPos)) {
	                if (rule.getFieldId().equals(item.getId())) {
	                    rulesToDelete.add(rule);
	                }
	            }
                for (Item item : getItemsListFromTree(invalidPos)) {
                    if (rule.getFieldId().equals(item.getId())) {
                        rulesToDelete.add(rule);
                    }
                }
	        }
	        rules.removeAll(rulesToDelete);
	        session.put(SL_RULES_PROVIDER, rules);
	        
	        // This provider shows the query pane; ordering by list position keeps the items in the
	        // saved order.
	        SLSchemaTreeDataProvider queryTreeDataProvider = new SLSchemaTreeDataProvider(queryList, labelResolver, SemanticDataService.getConstantResourceIds(schema));

	        queryTreeDataProvider.setUseListPositionForOrder(true);
	        
	        // Marks the query's items in the schema tree provider so the schema pane can filter
	        // them.
	        updateSchemaTreeFilter(context, queryList);
	        
	        session.put(SL_QUERY_TREE_DATA_PROVIDER, queryTreeDataProvider);
	        session.put(SL_QUERY_LIST_OBJECT, itemList);

	        session.put(SL_SCHEMA_OBJECT, schema);
	
	        // Set Flags
	        context.getFlowScope().put(MODE, EDIT_MODE);
	        context.getFlowScope().put(SAVE_MODE, SAVE);
            // Produces for example {"deletedFields":["/orders/amount"]} when item "amount" of
            // group "orders" was removed from the schema; the paths come from getPoUri.
            JSONObject errorFields = new JSONObject();
            if (deletedPos.size() > 0 || invalidPos.size() > 0) {
                if (deletedPos.size() > 0) {
                    JSONArray deletedURIs = new JSONArray();
                    for (String uri : getItemListUriFromPosTree(deletedPos))
                        deletedURIs.put(uri);

                    errorFields.put (DELETED_FIELDS, deletedURIs);
                }
                if (invalidPos.size() > 0) {
                    JSONArray movedURIs = new JSONArray();
                    for (String uri : getItemListUriFromPosTree(invalidPos))
                        movedURIs.put(uri);

                    errorFields.put (MOVED_FIELDS, movedURIs);
                }
            }

            // Flash scope keeps the value only for the next view render.
            context.getFlashScope().put (INVALID_DOMAIN_FIELDS, errorFields.toString());

            // Puts the staging options into flow scope from the unit's stored settings or the
            // report's properties.
            setContextFromDataStrategyControl(context, dataDefinerUnit, report.getPropertiesMap());

    	} else {
            // Create mode: the realm parameter, URI-decoded, picks the semantic layer; without it
            // the first layer from the factory is used.
            String realm = uriDecode(context.getRequestParameters().get(SL_REPORT_URI_FOR_ADHOC));
	        if (realm != null) {
                setSchema(context, realm);
                session.put(SL_URI, realm);
            } else {
                setSchema(context, (String)dataSourceList.get(0));
	            session.put(SL_URI, (String)dataSourceList.get(0));
            }
	        // Reset query
	        session.remove(DATA_DEFINER_UNIT);
	        context.getFlowScope().remove(ORIGINAL_NAME_DATA_DEFINER_UNIT);
	        context.getFlowScope().remove(ORIGINAL_LABEL_DATA_DEFINER_UNIT);
	        context.getFlowScope().remove(ORIGINAL_LOCATION_DATA_DEFINER_UNIT);

	        session.remove(SL_QUERY_LIST_OBJECT);
	        // An empty provider stands in for the query pane until items are chosen.
	        session.put(SL_QUERY_TREE_DATA_PROVIDER, new SLSchemaTreeDataProvider(Collections.EMPTY_LIST,null));
	        
	        session.put(SL_SORTED_QUERY_LIST_OBJECTS, new ArrayList());
	        session.put(SL_SORTED_QUERY_TREE_OBJECTS, new ArrayList());

	        context.getFlowScope().put(SL_IS_TABLE_AS_LIST, Boolean.FALSE);
	        // New topics default to the realms folder; HAS_TENANT_ID tells the view whether the
	        // engine reports a tenant.
	        context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, adhocEngineService.getRealmsURI());
	        context.getFlowScope().put(HAS_TENANT_ID, adhocEngineService.getTenantId() != null);

	        session.put(SL_RULES_PROVIDER, new ArrayList());

	        context.getFlowScope().put(MODE, CREATE_MODE);

        	context.getFlashScope().put(INVALID_DOMAIN_FIELDS, "{}");

        }

    	// Clean Unit URI
    	session.remove(SL_REPORT_URI);

    	Locale locale = LocaleContextHolder.getLocale();
    	
    	// Returns false when the loaded unit's own bundles differ from the schema's; the conflict
    	// flag is the negation, so the view can ask which set to use.
    	boolean reportBundlesUpdated = setReportUnitBundlesFromSchema(context);
    	context.getFlowScope().put(BUNBLES_CONFLICT, new Boolean(!reportBundlesUpdated));
    	setItemsUsedInRules(context);
    	
    	// Put separator symbols for locale
        DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
        // For example Locale.GERMANY yields "," as decimal separator and "." as grouping
        // separator.
        String decSep = Character.toString(dfss.getDecimalSeparator());
        session.put(DECIMAL_SEPARATOR_FOR_USER_LOCALE, decSep);
        String grSep = Character.toString(dfss.getGroupingSeparator());
        session.put(GROUPING_SEPARATOR_FOR_USER_LOCALE, grSep);

        session.put(REPOSITORY_TREE_FOLDERS_PROVIDER, getRepositoryTreeFoldersProvider());
 
        // Missing configuration entries become the string "-1" in flow scope.
        String maxName = (String)slConfig.getAdditionalParameterMap().get("maxTopicName");
        String maxDesc = (String)slConfig.getAdditionalParameterMap().get("maxTopicDescription");
        if (maxName == null) maxName = "-1";
        if (maxDesc == null) maxDesc = "-1";
        context.getFlowScope().put("maxTopicName", maxName);
        context.getFlowScope().put("maxTopicDescription", maxDesc);
        	
        return success();
    }
    
    /**
     * Turns each report parameter default into a SubstitutionVariable named after the parameter,
     * so filter text referring to that parameter parses. Entries for which the evaluator returns
     * no expression are skipped, and a null map does nothing.
     */
    private void setParameterVariables(ExpressionEvaluator evaluator, Map reportParameterValues) {
    	if (reportParameterValues != null) {
    		for (Iterator iter = reportParameterValues.entrySet().iterator(); iter.hasNext();) {
    			Map.Entry entry = (Map.Entry) iter.next();
    			String varName = (String)entry.getKey();
    			Object value = entry.getValue();
    			Expression expr = evaluator.getParameterExpression(value);
                if (expr != null) {
                    log.debug("Setting substitution variable: " + varName + " to " + expr.getClass().getName() + ", " + expr);
                    evaluator.setVariable(new SubstitutionVariable(varName, expr));
                }
    		}
    	}   			
    }

    /**
     * Depth-first flattening that keeps only Item objects in encounter order; groups are descended
     * into but not included themselves. Any object that is not an Item is cast to ItemGroup.
     */
    private List<Item> getItemsListFromTree(List <PresentationObject> pos) {
        List<Item> uris = new ArrayList<Item>();
        for (PresentationObject po : pos) {
            if (po instanceof Item) {
                uris.add((Item)po);
            } else {
                uris.addAll(getItemsListFromTree(((ItemGroup)po).getChildren()));
            }

        }
        return uris;
    }

    /**
     * Maps each item of the tree to its slash path, for example "/orders/amount".
     */
    private List<String> getItemListUriFromPosTree(List <PresentationObject> pos) {
        List<String> uris = new ArrayList<String>();
        for (Item item : getItemsListFromTree(pos)) {
            uris.add(getPoUri(item));
        }
        return uris;
    }

    /**
     * Builds the path by recursing up the parent chain: an item "amount" in group "orders" with no
     * further parent gives "/orders/amount", and a top-level item gives "/amount".
     */
    private String getPoUri(PresentationObject po) {
        if (po.getParentGroup() != null)
            return (getPoUri(po.getParentGroup()) + "/" + po.getId());
        else
            return "/" + po.getId();
    }

    /**
     * Registers each item as a variable whose value is its own id, and each group as a variable
     * whose value is the nested map from getVariableMap, recursing so items inside groups are
     * registered by plain id too. A later object with the same id overwrites the earlier variable.
     */
    private void setTopicVariables(ExpressionEvaluator ee, List <PresentationObject> pos) {
        for (PresentationObject po : pos) {
        	if (po instanceof Item) {
        		ee.setVariable(new SubstitutionVariable(po.getId(), po.getId()));
        	} else if (po instanceof ItemGroup) {
        		ee.setVariable(new SubstitutionVariable(po.getId(), getVariableMap(((ItemGroup)po).getChildren())));
        		setTopicVariables(ee, ((ItemGroup)po).getChildren());
        	}
        }
    }
    /**
     * Builds the value for a group variable: each child item maps to "groupId.itemId", each child
     * group to its own nested map. For group "orders" with item "amount" the result is {"amount"
     * -> "orders.amount"}. Items here must have a parent group.
     */
    private Map getVariableMap(List <PresentationObject> pos) {
    	HashMap map = new HashMap();
    	for (PresentationObject po : pos) {
    		if (po instanceof Item) {
                map.put(po.getId(), (po.getParentGroup()).getId() + '.' + po.getId() );
    		} else if (po instanceof ItemGroup) {
                map.put(po.getId(), getVariableMap(((ItemGroup)po).getChildren()));
    		}
    	}
    	return map;
    }
    
    /**
     * Puts the current user's tenant id and the configured organizations and public folder URIs
     * into flow scope.
     */
    public Event initStep3Parameters(RequestContext context)
    {
        context.getExternalContext().getSessionMap().asMap();
        context.getFlowScope().put("organizationId", securityContextProvider.getContextUser().getTenantId());
        context.getFlowScope().put("organizationsFolderUri", configuration.getOrganizationsFolderUri());
        context.getFlowScope().put("publicFolderUri", configuration.getPublicFolderUri());

        return success();
    }

    /**
     * Rebuilds PresentationRule objects from a parsed filter. A LogicalOperator's operands (or a
     * lone operator) are grouped by field id through convertOperandsToMap. The n-th operator of a
     * field is then paired with the n-th entry of that field's qb.filters property, which supplies
     * the comparison name and isParameter flag written by createRulesPropertyForItem in the same
     * order. Value shapes differ by operator kind: comparison, set membership or range, and string
     * match.
     */
    private List <PresentationRule> getRules(ExecutionContext context, Expression filterExpression, JRField[] fields, List flatItemList, SchemaLabelResolver labelResolver) throws Exception {
        List <PresentationRule> rules = new ArrayList<PresentationRule>();
        Map fields2Rules;

        // The saved filter is an "and" of per-rule operators (see prepareQueryFilter); a single
        // operator is wrapped in a one-element list so both cases share the same path.
        if (filterExpression instanceof LogicalOperator) {
            LogicalOperator lo = (LogicalOperator) filterExpression;
            fields2Rules = convertOperandsToMap(lo.getOperands());
        } else {
            List list = new ArrayList();
            list.add(filterExpression);
            fields2Rules = convertOperandsToMap(list);
        }

        // for every item we got list of operators (rules), so process it
        for (Iterator iter = fields2Rules.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String fieldId = (String)entry.getKey();

            List props = new ArrayList();
            // Properties are only looked up for fields among the query items; for any other field
            // props stays empty, so the index lookup below requires every filtered field to be one
            // of the items.
            for (Iterator it = flatItemList.iterator();it.hasNext();) {
                Item item = (Item) it.next();
                if (fieldId.equals(item.getId())) {
                    // we need properties only for items from query
                    props = getFilterProps(fieldId, fields);
                    break;
                }
            }
            List operators = (List) entry.getValue();

            // Operators and qb.filters entries are matched by position, so the two must have the
            // same length and order.
            for (int i=0;i<operators.size();i++) {
                Operator bo = (Operator) operators.get(i);
                Map prop = (Map) props.get(i);
                String comparison = (String)prop.get("comparison");
                // The flag was stored as a string by getFilterProps, so "true" in any case gives
                // TRUE and anything else FALSE.
                Boolean isParameter = Boolean.valueOf((String) prop.get("isParameter"));

                PresentationRule rule = new PresentationRule();
                rule.setLocale(LocaleContextHolder.getLocale());
                rule.setFieldId(fieldId);
                rule.setFieldName(getDisplayName(fieldId, flatItemList, labelResolver));
                rule.setComparison(comparison);
                rule.setParameter(isParameter);
                rule.setValues(new ArrayList());
                // operand case, most of the rules belong to this one
                if (bo instanceof ComparisonOperator) {
                    // Operand 1 is the value side. For a parameter rule it is a
                    // SubstitutionVariable whose value holds the default literal. Otherwise it is
                    // either another field (a variable, giving a "field" rule) or a literal.
                    ComparisonOperator operator = (ComparisonOperator) bo;
                    List operands = operator.getOperands();
                    Expression operand = (Expression) operands.get(1); // TODO: rework this hardcode
                    Literal l = null;
                    SubstitutionVariable sv = null;
                    if (isParameter) {
                        SubstitutionVariable var = (SubstitutionVariable) operand;
                        l = (Literal) var.getValue();
                    } else {
                       if (operand instanceof SubstitutionVariable)
                            sv = (SubstitutionVariable) operand;
                       else
                            l = (Literal) operand;
                    }
                    // A field-to-field rule takes its data type from the other item's object type;
                    // a literal rule takes it from the literal and maps it to a rule type through
                    // RuleType.sql2Rule.
                    String dataType = null;
                    if (sv != null) {
                        dataType = getItemDataType(sv.getName(), flatItemList);
                        rule.setRuleType("field"); //TODO: need to establish a constant here?
                    }

                    else {
                        dataType = l.getObjectType().getType();
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                    }

                    rule.setDataType(dataType);
                    // Picks the date, datetime or time pattern by data type; for non-date types
                    // the date pattern is set but unused by the value handling below.
                    rule.setDateFormat(getDateFormat(dataType));

                    // we got value Literal or variable
                    if (rule.getRuleType().equals("field")) {
                        rule.getValues().add(sv.getName());
                    }

                    else if (dataType.equals("Date")) {
                        // Date-like literals are wrapped as "otherDate" DateValues; Timestamp and
                        // Time rules also record the execution context's time zone.
                        rule.getValues().add(new DateValue("otherDate", ((DateLiteral) l).toDate()));
                    }
                    else if (dataType.equals("Timestamp")) {
                        rule.getValues().add(new DateValue("otherDate", (Timestamp) l.getValue()));
                        rule.setTimeZone(context.getTimeZone());
                    }
                    else if (dataType.equals("Time")) {
                        rule.getValues().add(new DateValue("otherDate", (Time) l.getValue()));
                        rule.setTimeZone(context.getTimeZone());
                    }
                    else {
                        rule.getValues().add(l.getValue());
                    }
                }
                else if (bo instanceof In) {
                    // An In operator is either a set test (isOneOf or isNotOneOf with an
                    // ExpressionList) or, for any other comparison name, a range with start and
                    // end.
                    In operator = (In) bo;
                    List operands = operator.getOperands();
                    Expression operand = (Expression) operands.get(1); // TODO: rework this hardcode

                    if (comparison.equals("isOneOf") || comparison.equals("isNotOneOf")) {
                        ExpressionList values;
                        if (isParameter) {
                            SubstitutionVariable var = (SubstitutionVariable) operand;
                            values = (ExpressionList) var.getValue();
                        } else
                            values = (ExpressionList) operand;

                        // Every list member is read as a Literal, and its raw value is what the
                        // rules page shows.
                        for (Iterator valueIter = values.getMembers().iterator(); valueIter.hasNext();) {
                            Literal l = (Literal) valueIter.next();
                            rule.getValues().add(l.getValue());
                        }

                        String dataType = values.getMemberType().getType();
                        // An empty list or all-null members leave the member type unknown, so the
                        // type is taken from the JRField whose name equals the left operand's
                        // value; if none matches, dataType stays as it was.
                        if (dataType == null || dataType.equals(ObjectType.NULL.getType())) { // member type unknown: take it from the field class
                            Expression operand0 = (Expression) operands.get(0);
                            if (fields != null) {
                                for (JRField field : fields) {
                                    if (field.getName().equals(operand0.getValue())) {
                                        ObjectType objectType = ObjectType.getObjectTypeFromDefaultJavaType(field.getValueClassName());
                                        if (objectType != null) {
                                            dataType = objectType.getType();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        rule.setDataType(dataType);
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                    }
                    else {
                        // Range case: both ends come from literals, or from the defaults of two
                        // parameter variables, and the start literal's type is used for both.
                        Literal lStart, lEnd;

                        Range range = (Range)operand;
                        if (isParameter) {
                            SubstitutionVariable start = (SubstitutionVariable) range.getStart();
                            SubstitutionVariable end = (SubstitutionVariable) range.getEnd();
                            lStart = (Literal) start.getValue();
                            lEnd = (Literal) end.getValue();
                        } else {
                            lStart = (Literal) range.getStart();
                            lEnd = (Literal) range.getEnd();
                        }

                        String dataType = lStart.getObjectType().getType();
                        rule.setDataType(dataType);
                        rule.setDateFormat(getDateFormat(dataType));
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                        // we got range
                        if (dataType.equals("Date")) {
                            rule.getValues().add(new DateValue("otherDate", ((DateLiteral) lStart).toDate()));
                            rule.getValues().add(new DateValue("otherDate", ((DateLiteral) lEnd).toDate()));
                        }
                        else if (dataType.equals("Timestamp")){
                            rule.getValues().add(new DateValue("otherDate", (Timestamp) lStart.getValue()));
                            rule.getValues().add(new DateValue("otherDate", (Timestamp) lEnd.getValue()));
                            rule.setTimeZone(context.getTimeZone());
                        }
                        else if (dataType.equals("Time")){
                            rule.getValues().add(new DateValue("otherDate", (Time) lStart.getValue()));
                            rule.getValues().add(new DateValue("otherDate", (Time) lEnd.getValue()));
                            rule.setTimeZone(context.getTimeZone());
                        }
                        else {
                            rule.getValues().add(lStart.getValue());
                            rule.getValues().add(lEnd.getValue());
                        }
                    }
                } else if (bo instanceof StringMatchOperator) {
                    // Same value handling as the comparison case, but without the date branches or
                    // a date format.
                    StringMatchOperator operator = (StringMatchOperator) bo;
                    List operands = operator.getOperands();
                    Expression operand = (Expression) operands.get(1); // TODO: rework this hardcode
                    Literal l = null;
                    SubstitutionVariable sv = null;
                    if (isParameter) {
                        SubstitutionVariable var = (SubstitutionVariable) operand;
                        l = (Literal) var.getValue();
                    } else {
                       if (operand instanceof SubstitutionVariable)
                            sv = (SubstitutionVariable) operand;
                       else
                            l = (Literal) operand;
                    }
                    String dataType = null;
                    if (sv != null) {
                        dataType = getItemDataType(sv.getName(), flatItemList);
                        rule.setRuleType("field"); //TODO: need to establish a constant here?
                    }

                    else {
                        dataType = l.getObjectType().getType();
                        rule.setRuleType(RuleType.sql2Rule(dataType));
                    }

                    rule.setDataType(dataType);

                    // we got value Literal or variable
                    if (rule.getRuleType().equals("field")) {
                        rule.getValues().add(sv.getName());
                    }
                    else {
                        rule.getValues().add(l.getValue());
                    }
                }
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * "Timestamp" selects the configured datetime pattern, "Time" the time pattern, and any other
     * type, including null, the date pattern.
     */
    private String getDateFormat(String dataType) {
        if ("Timestamp".equals(dataType))
            return slConfig.getDateTimeFormat();
        if ("Time".equals(dataType))
            return slConfig.getTimeFormat();
        return slConfig.getDateFormat();
    }
    /**
     * Returns the object type of the item with the given id as a string, or null when no item
     * matches; every element is cast to Item.
     */
    private String getItemDataType(String itemId, List<PresentationObject> list) {
        for (Iterator it = list.iterator();it.hasNext();) {
            Item item = (Item) it.next();
            if (itemId.equals(item.getId())) {
                return item.getObjectType().toString();
            }
        }
        return null;
    }

    /**
     * The first field that has the slIsTableAsList property decides; createFieldList writes it on
     * the first field only. With no such field the result is false, and any value other than
     * "true" (ignoring case) also gives false.
     */
    private Boolean isFlatList(JRField[] fields) throws Exception {
        Boolean isFlatList = new Boolean(false);
        for (int i = 0;i < fields.length; i++) {
            JRPropertiesMap props = fields[i].getPropertiesMap();
            if (props.getProperty("slIsTableAsList") != null) {

                isFlatList = Boolean.valueOf(props.getProperty("slIsTableAsList"));
                break;
            }
        }
        return isFlatList;
    }

    /**
     * Reads the JSON map of the first field that has the sort order property, e.g.
     * {"orders":0,"amount":1}, and stores it as the session sort order. createFieldListImpl writes
     * a plain number there on every field, but prepareReportUnit overwrites the first field's
     * value with the JSON map, so the first field is the one found. Text that is not a JSON object
     * becomes an IllegalArgumentException.
     */
    private void setSortOrder(RequestContext context, JRField[] fields) {
        Map<String, Integer> result = new HashMap<String, Integer>();

        for (int i = 0;i < fields.length; i++) { //TODO: check sort order map uniqueness?
            JRPropertiesMap props = fields[i].getPropertiesMap();
            String sortOrder = props.getProperty("semantic.tree.sort.order");
            try {
                if (sortOrder != null) {
                    JSONObject json = new JSONObject(sortOrder);
                    for (Iterator keyIter = json.keys(); keyIter.hasNext();) {
                        String id = (String) keyIter.next();
                        result.put(id, json.getInt(id));
                    }
                    break;
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("Incorect order map.", e);
            }
        }
        setSortOrder(context, result);
    }

    /**
     * Finds the first field whose id, meaning the part after the last dot (e.g. "amount" for
     * "orders.amount"), equals the given id, and turns its qb.filters JSON array into a list of
     * string maps. For [{"comparison":"equals","isParameter":true}] the result holds one map
     * {comparison="equals", isParameter="true"}. A matching field without the property gives an
     * empty list.
     */
    private List getFilterProps(String fieldName, JRField[] fields) throws Exception {
        List props = new ArrayList();
        for (int i = 0;i < fields.length; i++) {
            JRField field = fields[i];
            String id;
            if (field.getName().indexOf('.') != -1) {
                id = field.getName().substring(field.getName().lastIndexOf('.') + 1);
            } else {
                id = field.getName();
            }
            if (fieldName.equals(id)) {
                JRPropertiesMap propsMap = field.getPropertiesMap();
                if (propsMap.getProperty("qb.filters") != null) {
                    JSONArray array = new JSONArray(propsMap.getProperty("qb.filters"));

                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        Map prop = new HashMap();
                        Iterator iter = obj.keys();

                        while (iter.hasNext() )
                        {
                            String key = (String) iter.next();
                            prop.put(key, obj.get(key).toString());
                        }
                        props.add(prop);
                    }
                }
                break;
            }
        }
        return props;
    }

    /**
     * Resolves the item's label in the current locale through the label resolver; returns null
     * when no item has that id.
     */
    private String getDisplayName(String id, List items, SchemaLabelResolver labelResolver) {
        String name = null;
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            Item item = (Item) iter.next();
            if (id.equals(item.getId())) {
                name = labelResolver.getPresentationObjectLabel(item, LocaleContextHolder.getLocale());
                break;
            }
        }
        return name;
    }

    /**
     * Groups operators by the name of the SubstitutionVariable in their first operand, keeping the
     * first-seen field order through LinkedHashMap and the operator order within each field.
     * Operators whose first operand is missing or is not a variable are left out.
     */
    private Map convertOperandsToMap(List logicalOperands) {
        Map fields2Rules = new LinkedHashMap();

        for (Iterator iter = logicalOperands.iterator(); iter.hasNext();) {
            Operator op = (Operator) iter.next();
            Expression operand = op.getOperand(0); // only [0] operand should be field ?

            if (operand != null) {
                if (operand instanceof SubstitutionVariable) {
                    SubstitutionVariable var = (SubstitutionVariable) operand;
                    String fieldId = var.getName();
                    if (fields2Rules.containsKey(fieldId)) {
                        ((List)fields2Rules.get(fieldId)).add(op);
                    } else {
                        List operators = new ArrayList();
                        operators.add(op);
                        fields2Rules.put(fieldId, operators);
                    }
                }
            }
        }
        return fields2Rules;
    }

    /**
     * Copies the schema's bundles into the report-unit list unless the report already has bundles
     * that differ from them. A difference is a different count or any report bundle name absent
     * from the schema's names, and in that case the list is left as is and false comes back. For
     * example, schema bundles {a, a_fr} against report bundles {a} differ in count and give false.
     * No report bundles at all always gives true.
     */
    private boolean setReportUnitBundlesFromSchema(RequestContext context) {
        List <FileResource> schemaBundles = getSchemaBundles(context);
        List <FileResource> reportBundles = getReportUtitBundles(context);
        
        if (reportBundles != null && !reportBundles.isEmpty()) {
            if (reportBundles.size() != schemaBundles.size()) {
                return false;
            }
            
            HashedMap map = new HashedMap();
            for (Iterator schemaIter = schemaBundles.iterator(); schemaIter.hasNext();) {
                FileResource schemaBundle = (FileResource) schemaIter.next();
                map.put(schemaBundle.getName(), schemaBundle);
            }

            for (Iterator reportIter = reportBundles.iterator(); reportIter.hasNext();) {
                FileResource reportBundle = (FileResource) reportIter.next();
                if (!map.containsKey(reportBundle.getName())) {
                    return false;
                }
            }
        }
        
        setReportUnitBundles(context, schemaBundles);
        
        return true;
    }

    
    /**
     * Resolves a bundle conflict. "true" keeps the report's bundles and rebuilds the label
     * resolver from them, giving it to both the schema and query tree providers. "false" replaces
     * the report bundles with the schema's. Any other value only clears the conflict flag.
     * Failures are reported through the response model while the event is still success.
     */
    public Event updateReportBundles(RequestContext context) throws Exception{
        log.info("Change bundles");

        Map session = getSession(context);
        try {
            String useReportBundles = context.getRequestParameters().get(USE_REPORT_BANDLES);
            if (useReportBundles != null && useReportBundles.equals("true")) {
                String dataSourceUri = (String) session.get(SL_URI);
                SemanticLayerDataSourceService sldsService = semanticLayerFactory.getSLDSServiceByURI(dataSourceUri);
                List reportBundles = getReportUtitBundles(context);
                MessageSource ms = sldsService.createMessageSource(reportBundles);
                SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
                session.put(SL_SCHEMA_LABEL_RESOLVER, labelResolver);
                SLSchemaTreeDataProvider qryDataProvider = (SLSchemaTreeDataProvider)session.get(SL_QUERY_TREE_DATA_PROVIDER);
                SLSchemaTreeDataProvider treeDataProvider = (SLSchemaTreeDataProvider)session.get(SL_TREE_DATA_PROVIDER);
                treeDataProvider.setLabelResolver(labelResolver);
                qryDataProvider.setLabelResolver(labelResolver);
                session.put(SL_TREE_DATA_PROVIDER, treeDataProvider);
                session.put(SL_QUERY_TREE_DATA_PROVIDER, qryDataProvider);
            } else if (useReportBundles != null && useReportBundles.equals("false")){
                List schemaBundles = getSchemaBundles(context);
                setReportUnitBundles(context, schemaBundles);
            }

            context.getFlowScope().put(BUNBLES_CONFLICT, Boolean.FALSE);
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, AJAX_RESPONSE_SUCCESS);
        } catch (Exception e) {
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, AJAX_RESPONSE_ERROR_CHANGE_BUNDLES);
        }
        return success();
    }

	/**
	 * Applies the data page. It first hides staging when any of the schema's data sources is
	 * parameterized by attributes beyond the server category. When a selected model was posted, it
	 * rebuilds the query list and tree provider, merges new ids into the sort order, drops rules
	 * for removed items and records original labels. It then rebuilds the sorted tree and list,
	 * keeping the labels and order the user set before.
	 */
	public Event processParameters(RequestContext context) throws Exception {
        if (isHandlingException(context)) {
            return error();
        }
        Map session = context.getExternalContext().getSessionMap().asMap();
        Schema schema = (Schema) session.get(SL_SCHEMA_OBJECT);
        Map <String, ResourceReference> map = schema.getDatasources();
        for (Map.Entry<String, ResourceReference> entry : map.entrySet()) {
            ResourceReference ref = entry.getValue();
            Resource resource = repository.getResource(null, ref.getReferenceURI());

            // Expects a Boolean stagingEnabled attribute already in flow scope, since it is
            // unboxed here.
            boolean staged = (Boolean) context.getFlowScope().get("stagingEnabled");
            // The check runs per data source, so one qualifying data source is enough to turn
            // staging off for the topic.
            if (profileAttributesResolver.isParametrizedResource(resource) && !profileAttributesResolver.isParametrizedResource(resource, ProfileAttributeCategory.SERVER) && staged) {
                context.getFlowScope().put("stagingEnabled", false);
                log.warn("Staging is hidden because it uses parameterized datasource" + ref.getReferenceURI());
            }
        }
		SchemaLabelResolver labelResolver = (SchemaLabelResolver) session.get(SL_SCHEMA_LABEL_RESOLVER);
        String model = context.getRequestParameters().get(SELECTED_MODEL);
        // TODO: Check when text is returned
        if (model != null && model.length() > 0) {
            Map <String, Integer> orderMap = new HashMap<String, Integer>();
            // orderMap is filled by the parser with the positions of the posted items.
            List qList = SemanticDataService.parseSelectedModel(schema, model, orderMap);

            // Only ids not yet in the stored sort order are added, so positions the user set on
            // the table page survive.
            updateSortOrderMap(context, orderMap);
            session.put(SL_QUERY_LIST_OBJECT, qList);

            SLSchemaTreeDataProvider qryTree = new SLSchemaTreeDataProvider(qList, null, SemanticDataService.getConstantResourceIds(schema),getJavaTypes(schema));

            qryTree.setUseListPositionForOrder(true);
            session.put(SL_QUERY_TREE_DATA_PROVIDER, qryTree);
            
            updateSchemaTreeFilter(context, qList);
            
            // Remove rules for deleted/missing items
            removeRulesIfNoItems(context);

        	// Labels are taken from the schema objects rather than the posted ones, keyed by id,
        	// and kept both as a map and as JSON text.
        	Map originalLabels = getItemsLabels( qList, labelResolver, schema);
        	context.getFlowScope().put(TREE_ITEM_ORIGINAL_LABELS, originalLabels);
        	context.getFlowScope().put(TREE_ITEM_ORIGINAL_LABELS_JSON, convertMapToJSONString(originalLabels));

        	// The model is parsed twice: one result stays a group tree, the other is flattened
        	// into items with parent-prefixed labels by createListFromTree.
        	List sortedQryTreeNewObjects = SemanticDataService.parseSelectedModel(schema, model, null);
            List sortedQryListNewObjects = SemanticDataService.parseSelectedModel(schema, model, null);
            sortedQryListNewObjects = createListFromTree(sortedQryListNewObjects, labelResolver);
        	
            List sortedQryTreeOldObjects = (List)session.get(SL_SORTED_QUERY_TREE_OBJECTS);
            List sortedQryListOldObjects = (List)session.get(SL_SORTED_QUERY_LIST_OBJECTS);
            
        	// mergeTree restores custom labels and the previous order from the lists held in the
        	// session before this request.
        	sortedQryTreeNewObjects = mergeTree(sortedQryTreeNewObjects, sortedQryTreeOldObjects, labelResolver);
        	sortedQryListNewObjects = mergeTree(sortedQryListNewObjects, sortedQryListOldObjects, labelResolver);

        	boolean isList = (Boolean)context.getFlowScope().get(SL_IS_TABLE_AS_LIST);
        	if (isList) {
        		// In list mode the tree items lose their leading group label prefix, for example
        		// "Customer Name" under group "Customer" becomes "Name".
        		pruneItemsAdhocLabels(sortedQryTreeNewObjects, "");
        	}
        	
        	session.put(SL_SORTED_QUERY_TREE_OBJECTS, sortedQryTreeNewObjects);
        	session.put(SL_SORTED_QUERY_LIST_OBJECTS, sortedQryListNewObjects);

        }
        processUnsavedChanges(context);
        return success();
    }

    
    /**
     * Merges in place into the session's sort order map: an id already present keeps its old
     * position. For example old {a=0} and new {a=3, b=4} give {a=0, b=4}. The stored map must
     * exist, which initAction guarantees by setting an empty one.
     */
    private void updateSortOrderMap(RequestContext context, Map<String, Integer> newOrderMap) {
        Map<String, Integer> oldOrderMap = getSortOrder(context);

        //make sure to not add duplicate ID
        for (String id : newOrderMap.keySet()) {
            if (!oldOrderMap.containsKey(id)) {
               int order = newOrderMap.get(id);
               oldOrderMap.put(id, order);
            }
        }
    }
    
    /**
     * Strips the accumulated ancestor labels from each nested item's label, then trims. Under
     * group "Sales" containing group "Customer", the prefix for items is "Sales Customer ", so
     * "Sales Customer City" becomes "City". Top-level items and labels without the prefix are
     * untouched, and the list is changed in place and returned.
     */
    private List pruneItemsAdhocLabels(List items, String parentLabel) {
    	Iterator iter = items.iterator();
    	while (iter.hasNext()) {
    		PresentationObject po = (PresentationObject)iter.next();
    		if (po instanceof ItemGroup) {
    			ItemGroup group = (ItemGroup)po;
    			pruneItemsAdhocLabels(group.getChildren(), parentLabel + group.getLabel() + " ");
    		} else if (po instanceof Item) {
    			if (po.getParentGroup() != null) {
                    Item item = (Item)po;
                    String label = item.getLabel();
                    if (label.startsWith(parentLabel)) {
                    	item.setLabel(label.substring(parentLabel.length(), label.length()).trim());
                    }
    			}
    		}
    	}
    	return items;
    }
    
	/**
	 * Carries custom labels and order from the old tree over to the newly parsed one.
	 */
	private List mergeTree(List newTree, List oldTree, SchemaLabelResolver labelResolver) {

        // Create a map of the old tree to preserve position in it
        Map oldTreeMap = SemanticDataService.getTreeAsMap(oldTree);
        Map oldPosition = createMapOfPosition(oldTree);

        return updateSubTree(newTree, oldTreeMap, oldPosition, labelResolver);
	}
	
	/**
	 * Works on a copy of each level. Groups are processed recursively first, then an object found
	 * in the old tree by id gets its label id back. Its label is also restored when the old one
	 * was a custom label, meaning a label without label id. The level is then sorted by old
	 * position: ids missing from the old tree get 0 and move to the front, and Collections.sort is
	 * stable, so equal positions keep the new order.
	 */
	private List updateSubTree(List newTree, Map oldTreeMap, Map oldPosition, SchemaLabelResolver labelResolver) {

    	List tree = new ArrayList(newTree); 
		Iterator i = tree.iterator();
		while (i.hasNext()) {
			AbstractPresentationObject item = (AbstractPresentationObject)i.next();
			AbstractPresentationObject oldItem = (AbstractPresentationObject)oldTreeMap.get(item.getId());
			if (item instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) item;
                g.setChildren(updateSubTree(g.getChildren(), oldTreeMap, oldPosition, labelResolver));
            }
			if (oldItem != null) {
				// If custom Label was set old label
                if (oldItem.getLabelId() == null && oldItem.getLabel() != null) {
                	item.setLabel(oldItem.getLabel());
                }
                item.setLabelId(oldItem.getLabelId());
			}
		}

		// Positions come from createMapOfPosition and start at 1 per level, so 0 always means "not
		// in the old tree".
		Collections.sort(tree, new Comparator() {

			public int compare(Object o1, Object o2) {
                AbstractPresentationObject po1 = (AbstractPresentationObject)o1;
                AbstractPresentationObject po2 = (AbstractPresentationObject)o2;
                
				int index1 = 0;
				if(oldPosition.get(po1.getId()) != null) {
				    index1 = (Integer)oldPosition.get(po1.getId());
                }
				int index2 = 0;
				if (oldPosition.get(po2.getId()) != null) {
					index2 = (Integer)oldPosition.get(po2.getId());
                }
                return (index1 < index2) ? -1 : ((index1 == index2) ? 0 : 1);
			}
			
		});
		return tree;
	}

    /**
     * Flattens the tree in pre-order, keeps only the items and relabels each one with its ancestor
     * labels joined by dots, using the resolved labels. The items are changed in place.
     */
    private List createListFromTree(List tree, final SchemaLabelResolver labelResolver) {

        List result = new LinkedList();

        List treeList = getTreeAsList(tree, null);

        Map parentsMap = getParentsMap(tree, new ArrayList());

        for (Iterator i = treeList.iterator(); i.hasNext();) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            String label = labelResolver.getPresentationObjectLabel(item);
            if (item instanceof Item) {
                item.setLabel(createLabelFromParents((List<PresentationObject>) parentsMap.get(item.getId()), label,labelResolver));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Joins ancestor labels and the item's own label with dots. First, a label is dropped when the
     * following one contains it, ignoring case. Parents ["Customer"] with label "Customer Name"
     * give "Customer Name", while parents ["Sales", "Region"] with label "City" give
     * "Sales.Region.City". names.remove drops the first equal occurrence, and the list is never
     * empty because the current label is always added.
     */
    private String createLabelFromParents (List<PresentationObject> parents, String currentLabel, SchemaLabelResolver labelResolver) {
        StringBuffer result = new StringBuffer();
        List<String> names = new ArrayList<String>();
        for (PresentationObject po : parents) {
            names.add(labelResolver.getPresentationObjectLabel(po));
        }
        names.add(currentLabel);

        // remove from labels involved tree items that have common substrings: e.g. "Customer Cities.Customer First Name" --> "Customer First Name"
        // we want to see full label. duplicated labels will be removed a bit later.
        List<String> namesToRemove = new ArrayList<String>();
        String prevName = names.get(0);
        for (int i = 1; i < names.size(); i++) {
            String name = names.get(i);
            if ((names.size() > 0) && (name.toLowerCase().indexOf(prevName.toLowerCase()) > -1))  {
                namesToRemove.add(prevName);
            }
            prevName = name;
        }
        for (String nameToRemove : namesToRemove) {
            names.remove(nameToRemove);
        }

        // TREE LABELS
        String[] labels = names.toArray(new String[names.size()]);


        result.append(labels[0]);
        for (int i = 1; i < labels.length; i++) {
            // A label equal to the one before it, ignoring case, is not repeated.
            if (!labels[i-1].toLowerCase().equals(labels[i].toLowerCase())) {
                result.append('.').append(labels[i]);
            }
        }

        return result.toString();
    }

   /**
    * Prepares the table page from the sorted tree and list in the session. Each is rendered to a
    * JSON tree model: the tree ordered by the stored sort order through NodeReorder, the list by
    * position. Both are flattened for the view, with a map from each item id to its ancestors.
    * getTreeAsList with a sort order sorts the session's tree lists in place, so that order also
    * reaches prepareReportUnit.
    */
   public Event prepareTable(RequestContext context) throws Exception {
        if (isHandlingException(context)) {
            return error();
        }
        Map session = context.getExternalContext().getSessionMap().asMap();
        Schema schema = (Schema) session.get(SL_SCHEMA_OBJECT);
        SchemaLabelResolver labelResolver = (SchemaLabelResolver) session.get(SL_SCHEMA_LABEL_RESOLVER);

        List sortedQryTree = (List)session.get(SL_SORTED_QUERY_TREE_OBJECTS); 
        List sortedQryList = (List)session.get(SL_SORTED_QUERY_LIST_OBJECTS);

        Map<String, Integer> sortOrderMap = getSortOrder(context);

        SLSchemaTreeDataProvider treeProvider = new SLSchemaTreeDataProvider(sortedQryTree, null, new NodeReorder(sortOrderMap));
        treeProvider.setUseListPositionForOrder(true);
        String treeModel = ((TreeNodeImpl)treeProvider.getNode(null, "/", 100000)).toJSONString();

        SLSchemaTreeDataProvider listProvider = new SLSchemaTreeDataProvider(sortedQryList, null, SLSchemaTreeDataProvider.Component.QUERY_BUILDER);
        listProvider.setUseListPositionForOrder(true);
        String listModel = ((TreeNodeImpl)listProvider.getNode(null, "/", 100000)).toJSONString();

        context.getFlowScope().put(SL_SORTED_QUERY_TREE, treeModel);
        context.getFlowScope().put(SL_SORTED_QUERY_LIST, listModel);
        
        List sortedTree = getTreeAsList(sortedQryTree, sortOrderMap);
        List sortedList = getTreeAsList(sortedQryList, null);
        
        Map parentsMap = getParentsMap(sortedQryTree, new ArrayList());

        session.put(SL_SORTED_TREE_AS_LIST, sortedTree);
        session.put(SL_SORTED_ITEMS_AS_LIST, sortedList);
        session.put(SORTED_TREE_PARENTS_MAP, parentsMap);
        
        return success();
    }

    public Event processTable(RequestContext context) throws Exception {
    	ParameterMap params = context.getRequestParameters();

    	// TODO: check this code
    	String sortedTreeModel = params.get(SL_SORTED_QUERY_TREE);
    	String sortedListModel = params.get(SL_SORTED_QUERY_LIST);
    	
        if( sortedTreeModel != null && sortedTreeModel.length() > 0) {
        }
    	
    	return success();
    }
    
    /**
     * Replaces the sorted tree and list from the posted JSON models and rebuilds the sort order
     * from scratch, unlike processParameters, which only merges. The list flag is always set: a
     * missing checkbox parameter reads as false.
     */
    public Event updateSortedModel(RequestContext context) throws Exception {
        if (isHandlingException(context)) {
            return error();
        }
        Map session = context.getExternalContext().getSessionMap().asMap();
        Schema schema = (Schema) session.get(SL_SCHEMA_OBJECT);
        ParameterMap params = context.getRequestParameters();
        
        String sortedTreeModel = params.get(SL_SORTED_QUERY_TREE);
    	String sortedListModel = params.get(SL_SORTED_QUERY_LIST);
        
        if (sortedTreeModel != null && sortedTreeModel.length() > 0) {
            Map<String, Integer> sortOrderMap = new HashMap<String, Integer>();
            List sortedQryTree = SemanticDataService.parseSelectedModel(schema, sortedTreeModel, sortOrderMap);
            List sortedQryList = SemanticDataService.parseSelectedModel(schema, sortedListModel, null);

            session.put(SL_SORTED_QUERY_TREE_OBJECTS, sortedQryTree);
            session.put(SL_SORTED_QUERY_LIST_OBJECTS, sortedQryList);
            setSortOrder(context, sortOrderMap);
        }
        Boolean isList = Boolean.valueOf(params.get(IS_SIMPLE_LIST_CHECKBOX));
        context.getFlowScope().put(SL_IS_TABLE_AS_LIST, isList);
        return success();
    }

    /**
     * The sort order map is a session attribute so it survives across flow steps; initAction
     * resets it and setSortOrder(context, fields) refills it in edit mode.
     */
    private void setSortOrder(RequestContext context, Map<String, Integer> map) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        session.put(SL_SORT_ORDER, map);
    }
    
    /**
     * May return null when nothing has set a map; prepareReportUnit replaces null with an empty
     * map.
     */
    private Map<String, Integer> getSortOrder(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        return (Map<String, Integer>)session.get(SL_SORT_ORDER);
    }

	/**
	 * Unlike updateSortedModel, a missing or empty checkbox parameter leaves the stored list flag
	 * unchanged.
	 */
	public Event updateSortedTree(RequestContext context) throws Exception {
		Map session = context.getExternalContext().getSessionMap().asMap();
    	ParameterMap requestParameters = context.getRequestParameters();
    	String isSimpleListCheckbox = requestParameters.get(IS_SIMPLE_LIST_CHECKBOX);
    	if (isSimpleListCheckbox != null && isSimpleListCheckbox.length() > 0) {
    		if (isSimpleListCheckbox.equals("true")) { 
    			context.getFlowScope().put(SL_IS_TABLE_AS_LIST, Boolean.TRUE);
    		} else {
    			context.getFlowScope().put(SL_IS_TABLE_AS_LIST, Boolean.FALSE);
    		}
    	}
		return success();
	}

    /**
     * Puts a non-empty string value into either a plain Map or a Web Flow attribute map; a null or
     * empty value, or another scope type, is ignored. The value is cast to String, so other types
     * throw ClassCastException.
     */
    private void updateAttribute(Object scope, String attrName, Object value) {
        if (value != null && ((String)value).length() > 0) {
            if (scope instanceof Map) {
                ((Map)scope).put(attrName, value);
            } else if (scope instanceof MutableAttributeMap) {
                ((MutableAttributeMap)scope).put(attrName, value);
            }
        }
    }

    /**
     * Fills flow scope with what the rules page needs: the JSON array of rule types for string,
     * boolean, date, time and number, precomputed relative date values, the specific dates of
     * existing "isDuring" rules, and locale month and weekday names. It also sets
     * JavaScript-escaped format patterns, validation patterns and the object type map. TIME_OFFSET
     * is TimeZone.getRawOffset, in milliseconds.
     */
    public Event prepareRules(RequestContext context) throws Exception {
        StringBuffer rulesTypes = new StringBuffer();
        rulesTypes.append('[');
        rulesTypes.append(RuleType.toJSON("string")).append(',');
        rulesTypes.append(RuleType.toJSON("boolean")).append(',');
        rulesTypes.append(RuleType.toJSON("date")).append(',');
        rulesTypes.append(RuleType.toJSON("time")).append(',');
        rulesTypes.append(RuleType.toJSON("number"));
        rulesTypes.append(']');
        context.getFlowScope().put(SL_RULES_TYPES, rulesTypes.toString());

        Map session = context.getExternalContext().getSessionMap().asMap();

        List rules = (List) session.get(SL_RULES_PROVIDER);
        context.getFlowScope().put(SL_RULES_DATE_VALUES, JSONUtil.generateDateValue(slConfig.getDateFormat()));
        context.getFlowScope().put(SL_RULES_TIME_VALUES, JSONUtil.generateDateValue(slConfig.getTimeFormat()));
        context.getFlowScope().put(SL_RULES_SPECIFIC_DATE_VALUES, JSONUtil.generateSpecificDateValue(rules, slConfig.getDateFormat()));
        DateFormatSymbols symbols = new DateFormatSymbols(LocaleContextHolder.getLocale());
        context.getFlowScope().put(DATE_MONTHS, symbols.getMonths());
        context.getFlowScope().put(DATE_SHORT_MONTHS, symbols.getShortMonths());
        context.getFlowScope().put(DATE_WEEKDAYS, symbols.getWeekdays());
        context.getFlowScope().put(DATE_SHORT_WEEKDAYS, symbols.getShortWeekdays());
        context.getFlowScope().put(DATE_FORMAT, StringEscapeUtils.escapeJavaScript(slConfig.getDateFormat()));
        context.getFlowScope().put(DATETIME_FORMAT, StringEscapeUtils.escapeJavaScript(slConfig.getDateTimeFormat()));
        context.getFlowScope().put(TIME_FORMAT, StringEscapeUtils.escapeJavaScript(slConfig.getTimeFormat()));

        context.getFlowScope().put(CALENDAR_DATE_FORMAT, StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateFormat()));
        context.getFlowScope().put(CALENDAR_DATETIME_SEPARATOR, StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateSeparator()));
        context.getFlowScope().put(CALENDAR_DATETIME_FORMAT, StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateTimeFormat()));
        context.getFlowScope().put(CALENDAR_TIME_FORMAT, StringEscapeUtils.escapeJavaScript(slConfig.getCalendarTimeFormat()));

        context.getFlowScope().put(VALIDATION_DATE_PATTERN, slConfig.getValidationDatePattern());
        context.getFlowScope().put(VALIDATION_DATETIME_PATTERN, slConfig.getValidationDateTimePattern());
        context.getFlowScope().put(TIME_OFFSET, JasperServerUtil.getTimezone(context).getRawOffset());
        context.getFlowScope().put(SL_OBJECT_TYPE_MAP,JSONUtil.mapToJson(objectTypeMapper.getObjectTypeMap()));

        return success();
    }

    /**
     * Builds, for the single entry "calendarYear", three lists of assignment strings keyed
     * "calendarYearBetweenFirst", "calendarYearBetweenSecond" and "calendarYearDuring"
     * (StringUtils.capitalize upper-cases the first letter). The first two hold one formatted date
     * per named value. The "during" list holds the start and end dates from getDate(true) and
     * getDate(false).
     */
    private Map generateDateValue() {
        Map dateValues = new LinkedHashMap();
        String[] years = {"calendarYear"};
        // TODO: variable names
        String[] inputs = {"betweenFirst", "betweenSecond", "during"};
        String[] betweenFirstValues = {"today", "yesterday",
                "startOfThisWeek", "startOfThisMonth", "startOfThisQuarter", "startOfThisYear",
                "startOfPreviousWeek", "startOfPreviousMonth", "startOfPreviousQuarter", "startOfPreviousYear", "otherDate"};
        String[] betweenSecondValues = {"today", "yesterday",
                "endOfPreviousWeek", "endOfPreviousMonth", "endOfPreviousQuarter", "endOfPreviousYear", "otherDate"};
        String[] duringValues = {"thisWeek", "thisMonth", "thisQuarter", "thisYear",
                "previousWeek", "previousMonth", "previousQuarter", "previousYear"};
        SimpleDateFormat formatter = new SimpleDateFormat(slConfig.getDateFormat(), LocaleContextHolder.getLocale());
        for (int i = 0; i < years.length; i++) {
            List betweenFirstDates = new ArrayList();
            for (int j = 0; j < betweenFirstValues.length; j++) {
                DateValue dv = new DateValue(betweenFirstValues[j]);
                if (betweenFirstValues[i].equals("otherDate")) {
                    dv.setOtherDate(new java.util.Date());
                }
                betweenFirstDates.add(createDateValue(years[i], inputs[0], dv.toString(), formatter.format(dv.getDate())));
            }
            List betweenSecondDates = new ArrayList();
            for (int j = 0; j < betweenSecondValues.length; j++) {
                DateValue dv = new DateValue(betweenSecondValues[j]);
                if (betweenSecondValues[i].equals("otherDate")) {
                    dv.setOtherDate(new java.util.Date());
                }
                betweenSecondDates.add(createDateValue(years[i], inputs[1], dv.toString(), formatter.format(dv.getDate(false))));
            }
            List duringDates = new ArrayList();
            for (int j = 0; j < duringValues.length; j++) {
                DateValue dv = new DateValue(duringValues[j]);
                duringDates.add(createDateValue(years[i], inputs[2], dv.toString(), formatter.format(dv.getDate(true)), formatter.format(dv.getDate(false))));
            }

            dateValues.put(years[i] + StringUtils.capitalize(inputs[0]), betweenFirstDates);
            dateValues.put(years[i] + StringUtils.capitalize(inputs[1]), betweenSecondDates);
            dateValues.put(years[i] + StringUtils.capitalize(inputs[2]), duringDates);
        }
        return dateValues;        
    }

    /**
     * Collects "isDuring" rules whose extra map has a non-null "otherDate", one date per field id
     * with a later rule winning. For each field it builds the eight "during" periods around that
     * date as two-date assignments. Each list is stored under a StringBuffer key holding array
     * declarations, e.g. "amount = new Array();amount['during'] = new Array();".
     */
    private Map generateSpecificDateValue(List rules) {
        Map dateValues = new LinkedHashMap();
        Map specificDates = new HashMap();
        // get fields with chosen isDuring and otherDate values
        for (Iterator ruleIter = rules.iterator(); ruleIter.hasNext();) {
            PresentationRule r = (PresentationRule)ruleIter.next();
            if (r.getComparison().equals("isDuring")) {
                if (r.getExtra().containsKey("otherDate")) {
                    if (r.getExtra().get("otherDate") != null)
                        specificDates.put(r.getFieldId(), r.getExtra().get("otherDate"));
                }
            }
        }

        Object[] fields = specificDates.keySet().toArray();
        String[] inputs = {"during"};
        String[] duringValues = {"thisWeek", "thisMonth", "thisQuarter", "thisYear",
                "previousWeek", "previousMonth", "previousQuarter", "previousYear"};
        SimpleDateFormat formatter = new SimpleDateFormat(slConfig.getDateFormat(), LocaleContextHolder.getLocale());
        for (int i = 0; i < fields.length; i++) {
            List duringDates = new ArrayList();
            for (int j = 0; j < duringValues.length; j++) {
                Date specificDate = (Date)specificDates.get(fields[i]);
                DateValue dv = new DateValue(duringValues[j], specificDate);
                duringDates.add(createSpecificDateValue((String)fields[i], inputs[0], dv.toString(), formatter.format(dv.getDate(true)), formatter.format(dv.getDate(false))));
            }
            StringBuffer key = new StringBuffer();
            key.append(fields[i]).append(" = new Array();").append(fields[i]).append("['").append(inputs[0]).append("'] = new Array();");
            dateValues.put(key, duringDates);
        }
        return dateValues;
    }

    /**
     * Yields text of the form SLQBRules.DateComponent.calendarYear['betweenFirst']['today'] = 'D',
     * where D is the formatted date; the value is inserted without escaping.
     */
    private String createDateValue(String year, String comboId, String valueId, String value) {
        StringBuffer temp = new StringBuffer();
        temp.append(SL_DATE_PROPERTY_NAME).append('.');
        temp.append(year).append("['");
        temp.append(comboId).append("']['");
        temp.append(valueId).append("'] = '");
        temp.append(value).append("'");
        return temp.toString();
    }

    /**
     * Same as the one-value form but assigns a two-element array: ... ['during']['thisWeek'] =
     * ['D1','D2'].
     */
    private String createDateValue(String year, String comboId, String valueId, String value1, String value2) {
        StringBuffer temp = new StringBuffer();
        temp.append(SL_DATE_PROPERTY_NAME).append('.');
        temp.append(year).append("['");
        temp.append(comboId).append("']['");
        temp.append(valueId).append("'] = ['");
        temp.append(value1).append("','");
        temp.append(value2).append("']");
        return temp.toString();
    }

    /**
     * Produces field['during']['thisWeek'] = ['D1','D2'], matching the key statements built in
     * generateSpecificDateValue.
     */
    private String createSpecificDateValue(String field, String comboId, String valueId, String value1, String value2) {
        StringBuffer temp = new StringBuffer();
        temp.append(field).append("['");
        temp.append(comboId).append("']['");
        temp.append(valueId).append("'] = ['");
        temp.append(value1).append("','");
        temp.append(value2).append("']");
        return temp.toString();
    }

    /**
     * Replaces the whole session rule list with the rules parsed from the posted JSON, using the
     * configured date, datetime and time patterns. Field value types are looked up in the schema
     * through the resolver callback. A missing or empty parameter leaves the rules unchanged;
     * otherwise ITEMS_USED_IN_RULES is refreshed too.
     */
    public Event updateRules(RequestContext context) throws Exception {
        if (isHandlingException(context)) {
            return error();
        }
        final Schema schema =  (Schema) context.getExternalContext().getSessionMap().get(SL_SCHEMA_OBJECT);
        String rulesAsJSON = context.getRequestParameters().get(SL_RULES);
        if (log.isDebugEnabled())
            log.debug(rulesAsJSON);

        if (rulesAsJSON != null && rulesAsJSON.length() > 0) {
            List rules = new ArrayList();

           JSONToRuleConverter toRuleConverter = new JSONToRuleConverter (JasperServerUtil.getExecutionContext(context), slConfig.getDateFormat(),
                    slConfig.getDateTimeFormat(), slConfig.getTimeFormat(), new JSONToRuleConverter.FieldTypeResolver() {
                        public String getJavaType(String fieldId) {
                            return schema.getPresentationObjectsHolder().getPresentationObjectJavaTypeById(fieldId);
                        }
                    });

            rules = toRuleConverter.convertJsonToRule(rulesAsJSON);
            Map session = context.getExternalContext().getSessionMap().asMap();
            session.put(SL_RULES_PROVIDER, rules);
            setItemsUsedInRules(context);
        }
        
        return success();
    }

    /**
     * Fills in a default label and description from the message source and the realms folder as
     * location, but only for values that are null or empty.
     */
    public Event prepareTopicInfo(RequestContext context) throws Exception {
        String label = (String) context.getFlowScope().get(SL_REPORT_UNIT_LABEL);
        String location = (String) context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
        String description = (String) context.getFlowScope().get(SL_REPORT_UNIT_DESCRIPTION);
        if (blank(label)) {
            context.getFlowScope().put(SL_REPORT_UNIT_LABEL, messages.getMessage("QB_032_TOPIC_DEFAULT_NAME", null, LocaleContextHolder.getLocale()));
        }
        if (blank(location)) {
            context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, adhocEngineService.getRealmsURI());
        }
        if (blank(description)) {
            context.getFlowScope().put(SL_REPORT_UNIT_DESCRIPTION, messages.getMessage("QB_033_TOPIC_DEFAULT_DESC", null, LocaleContextHolder.getLocale()));
        }
        return success();
    }

    /**
     * Copies the posted label, location, description and staging options into flow scope, skipping
     * absent parameters. When editing, it sets SAVE if the resulting URI equals the stored unit's
     * URI and SAVE_AS otherwise. For example a unit at "/public/Sales" with location "/public" and
     * label "Sales" gives SAVE, while label "Sales EU" gives SAVE_AS because its name becomes
     * "Sales_EU".
     */
    public Event updateTopicInfo(RequestContext context) throws Exception {
        if (isHandlingException(context)) {
            return error();
        }

        Map session = context.getExternalContext().getSessionMap().asMap();
        String label = context.getRequestParameters().get(SL_TOPIC_LABEL);
        String location = context.getRequestParameters().get(SL_TOPIC_LOCATION);
        String description = context.getRequestParameters().get(SL_TOPIC_DESCRIPTION);
        
        if (label != null) {
            context.getFlowScope().put(SL_REPORT_UNIT_LABEL, label);
        }
        
        if (location != null) {
            context.getFlowScope().put(SL_REPORT_UNIT_LOCATION, location);
        }
        
        if (description != null) {
            context.getFlowScope().put(SL_REPORT_UNIT_DESCRIPTION, description);
        }

        ParameterMap params = context.getRequestParameters();
        if (params.contains("dataStrategy_maxRows")) {
            context.getFlowScope().put("dataStrategy_maxRows", params.get("dataStrategy_maxRows"));
        }
        if (params.contains("dataStrategy_dataLifetimeMinutes")) {
            context.getFlowScope().put("dataStrategy_dataLifetimeMinutes", params.get("dataStrategy_dataLifetimeMinutes"));
        }
        if (params.contains("dataStrategy_staged")) {
            context.getFlowScope().put("dataStrategy_staged", params.get("dataStrategy_staged"));
        }

        // set SAVE or SAVE_AS
        DataDefinerUnit originalUnit = (DataDefinerUnit) session.get(DATA_DEFINER_UNIT);
        if (originalUnit != null)  {
            // check that name and location were changed
            if (originalUnit.getURIString().equals(location + "/" + getReportUnitName(label))) {
                context.getFlowScope().put(SAVE_MODE, SAVE);
            } else {
                context.getFlowScope().put(SAVE_MODE, SAVE_AS);
            }
        }        
        
        return success();
    }
    
    /**
     * Null and the empty string both count as blank; whitespace does not.
     */
    private boolean blank(String s) {
        return (s == null) ? true : (s.length() == 0);
    }

    /**
     * Serializes a map with String keys into JSON text, e.g. {a=0} to {"a":0}. A JSONException is
     * printed and the entries added so far are returned.
     */
    private String convertMapToJSONString(Map map) {
        JSONObject json = new JSONObject();
        try {
            for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                String id = (String) i.next();
                json.put(id, map.get(id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Collects the schema's label for every object in the tree into one flat map keyed by id,
     * recursing into groups. The posted object may carry a label already resolved through a
     * bundle, hence the schema lookup. A repeated id keeps the label found last.
     */
    private Map getItemsLabels(List items, SchemaLabelResolver labelResolver, Schema schema) {
        Map itemsLabels = new HashMap();
        for (Iterator i = items.iterator(); i.hasNext();) {
            PresentationObject obj = (PresentationObject) i.next();
            // get labels from schema, PresentationObject here may contain label reselved through bundle
            PresentationObject objFromSchema = schema.getPresentationObjectsHolder().getPresentationObjectById(obj.getId());
            String label = labelResolver.getPresentationObjectLabel(objFromSchema);
            itemsLabels.put(obj.getId(), label);
            if (obj instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) obj;
                itemsLabels.putAll(getItemsLabels(g.getChildren(), labelResolver, schema));
            }
        }
        return itemsLabels;
    }

    /**
     * Sets each object's label from the map by id, recursing into groups; ids without an entry
     * keep their label.
     */
    private void updateItemsLabels(List items, Map labels) {
        for (Iterator i = items.iterator(); i.hasNext();) {
            AbstractPresentationObject obj = (AbstractPresentationObject) i.next();
            String label = (String) labels.get(obj.getId());
            if (label != null) {
                obj.setLabel(label);
            }
            if (obj instanceof ItemGroup){
                ItemGroup g = (ItemGroup) obj;
                updateItemsLabels(g.getChildren(), labels);
            }
        }
    }

    private List getTreeWithParentsAsList(List groupItems, List parents) {
        List items = new ArrayList();
        if (groupItems == null || groupItems.isEmpty())
            return items;

        for (Iterator i = groupItems.iterator(); i.hasNext();) {
            Object item = i.next();
            List itemWithParents = new ArrayList();
            itemWithParents.add(item);
            itemWithParents.add(parents);
            items.add(itemWithParents);
            if (item instanceof ItemGroup) {
                List itemParents = new ArrayList(parents);
                itemParents.add(item);
                items.addAll(getTreeWithParentsAsList(((ItemGroup) item).getChildren(), itemParents));
            }
        }

        return items;
    }

    private Map getParentsMap(List tree, List parents) {
        Map items = new HashMap();

        if (tree == null || tree.isEmpty())
            return items;

        for (Iterator i = tree.iterator(); i.hasNext();) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            items.put(item.getId(), parents);
            if (item instanceof ItemGroup) {
                List itemParents = new ArrayList(parents);
                itemParents.add(item);
                items.putAll(getParentsMap(((ItemGroup) item).getChildren(), itemParents));
            }
        }
        return items;
    }

    /**
     * Flattens the tree in pre-order. When a sort order map is given, each level is first sorted
     * in place: ids missing from the map come before ids in it, and listed ids follow their map
     * values. With {a=1, b=2}, siblings [c, b, a] become [c, a, b]. A null or empty tree gives an
     * empty list.
     */
    private List getTreeAsList(List tree, final Map <String, Integer> sortOrderMap) {
        LinkedList items = new LinkedList();

        if (tree == null || tree.isEmpty())
            return items;
        
        if (sortOrderMap != null) {
	        Collections.sort(tree, new Comparator<PresentationObject>() {
	            public int compare(PresentationObject o1, PresentationObject o2) {
	                //safe compare
	                boolean isFirstSorted = sortOrderMap != null && sortOrderMap.containsKey(o1.getId());
	                boolean isSecondSorted = sortOrderMap != null && sortOrderMap.containsKey(o2.getId());
	
	                if (!isFirstSorted && !isSecondSorted) return 0;
	                if (isFirstSorted && !isSecondSorted) return 1;
	                if (!isFirstSorted && isSecondSorted) return -1;
	
	                Integer order1 = sortOrderMap.get(o1.getId());
	                Integer order2 = sortOrderMap.get(o2.getId());
	
	                return order1.compareTo(order2);
	            }
	        });
	    }
        
        for (Iterator i = tree.iterator(); i.hasNext();) {
            Object item = i.next();
            items.add(item);
            if (item instanceof ItemGroup) {
                items.addAll(getTreeAsList(((ItemGroup) item).getChildren(), sortOrderMap));
            }
        }
        return items;
    }

	/**
	 * Numbers each object by its position among its siblings, starting at 1 on every level, in one
	 * flat map. [G[x, y], z] gives {G=1, x=1, y=2, z=2}, so the numbers only compare within one
	 * level.
	 */
	private Map createMapOfPosition(List tree) {
		Map items = new HashMap();
        if (tree == null || tree.isEmpty()) {
        	return items;
        }
        
        Iterator i = tree.iterator();
        int index = 0;
        while(i.hasNext()) {
            AbstractPresentationObject item = (AbstractPresentationObject)i.next();
            items.put(item.getId(), new Integer(++index));
            if (item instanceof ItemGroup) {
            	items.putAll(createMapOfPosition(((ItemGroup)item).getChildren()));
            }
        }
        return items;
	}

    /**
     * Produces the same id-to-position map as createMapOfPosition.
     */
    private Map debugSortedTree(List tree) {
        Map items = new HashMap();
        if (tree == null || tree.isEmpty()) {
            return items;
        }

        Iterator i = tree.iterator();
        int index = 0;
        while(i.hasNext()) {
            AbstractPresentationObject item = (AbstractPresentationObject)i.next();
            items.put(item.getId(), new Integer(++index));
            if (item instanceof ItemGroup) {
                items.putAll(createMapOfPosition(((ItemGroup)item).getChildren()));
            }
        }
        return items;
    }

	/**
	 * Switches to another semantic layer: stores the URI, reloads the schema and label resolver,
	 * empties the query and its filter, and re-syncs the report bundles. The response is the
	 * schema tree JSON wrapped in brackets, or "[]" when no model was stored.
	 */
	public Event pickSemanticLayer(RequestContext context) throws Exception {

    	Map session = context.getExternalContext().getSessionMap().asMap();
    	
		String datasourceURI = context.getRequestParameters().get(SL_URI);
        session.put(SL_URI, datasourceURI);
        setSchema(context, datasourceURI);

    	// reset the query objects for the newly picked semantic layer
	    session.remove(SL_QUERY_LIST_OBJECT);
	    session.put(SL_QUERY_TREE_DATA_PROVIDER, new SLSchemaTreeDataProvider(Collections.EMPTY_LIST,null));

	    updateSchemaTreeFilter(context, new ArrayList());

        setReportUnitBundlesFromSchema(context);

	    StringBuffer json = new StringBuffer();
        json.append('[');
		String model = (String)session.get(SL_SCHEMA_TREE_MODEL);
		if (model != null) {
			json.append(model);			
		}
        json.append(']');
        
    	context.getRequestScope().put(AJAX_RESPONSE_MODEL, json);
        return success();
    }
    
	/**
	 * Loads the schema of the given semantic layer and puts it into the session with its bundles
	 * and a label resolver over them. It removes empty groups from the schema's own group list,
	 * then builds the schema tree provider from all groups followed by the top-level items. The
	 * full tree is also kept as JSON for the client.
	 */
	private void setSchema(RequestContext context, String slURI) throws Exception{
        Map session = context.getExternalContext().getSessionMap().asMap();

        SemanticLayerDataSourceService sldss = semanticLayerFactory.getSLDSServiceByURI(slURI);
        Schema schema = sldss.getSchema();
        session.put(SL_SCHEMA_OBJECT, schema);
        setSchemaBundles(context, sldss);
        MessageSource ms = sldss.getBundles();
        SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
        session.put(SL_SCHEMA_LABEL_RESOLVER, labelResolver);

        pruneEmptyGroups(schema.getPresentationObjectsHolder().getItemGroups());
        List rootList = new ArrayList(); 
        List itemGroups = schema.getPresentationObjectsHolder().getItemGroups();
        List items = schema.getPresentationObjectsHolder().getItems();
        if (itemGroups != null) {
        	rootList.addAll(itemGroups);
        }
        if (items != null) {
        	rootList.addAll(items);
        }
	    SLSchemaTreeDataProvider slTreeDataProvider = new SLSchemaTreeDataProvider(rootList, labelResolver, SemanticDataService.getConstantResourceIds(schema));
        slTreeDataProvider.setUseListPositionForOrder(true);
	    session.put(SL_TREE_DATA_PROVIDER, slTreeDataProvider);
        session.put(SL_SCHEMA_TREE_MODEL, slTreeDataProvider.getNode(null, "/", Integer.MAX_VALUE - 1).toJSONString());
        
	}

    /**
     * Maps resource object ids (not presentation ids) to their Java type names, only for
     * presentation objects backed by a SemanticLayerField.
     */
    private Map<String, String> getJavaTypes(Schema schema) {
        Map<String, String> javaTypes = new HashMap<String, String>();
        for (Object object : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
            PresentationObject po = (PresentationObject)object;
            ResourceObject ro = schema.getResourceObjectsHolder().getResourceObjectById(po.getResourceId());
            if (ro instanceof SemanticLayerField)
                javaTypes.put(ro.getId(), ((SemanticLayerField) ro).getType());
        }
        return javaTypes;
    }

    /**
     * Dereferences every bundle of the semantic layer into a FileResource. For bundles that live
     * elsewhere in the repository it records the reference URI, and addBundlesToReport later
     * branches on isReference. A layer without bundles stores an empty list.
     */
    private void setSchemaBundles(RequestContext context, SemanticLayerDataSourceService sldsService) {
        SemanticLayerDataSource slds = sldsService.getSemanticLayerDataSource();
        List schemaBundles = new ArrayList();
        if (slds.getBundles() != null && slds.getBundles().size() > 0) {
            for (Iterator iter = slds.getBundles().iterator(); iter.hasNext();) {
                SemanticLayerDataSourceBundle bundle = (SemanticLayerDataSourceBundle) iter.next();
                ResourceReference rr = bundle.getBundle();
                FileResource fr = (FileResource)sldsService.dereference(null, rr);
                if (!rr.isLocal()) {
                    fr.setReferenceURI(rr.getReferenceURI());
                }
                schemaBundles.add(fr);
            }
        }
        getSession(context).put(SL_SCHEMA_BUNDLES, schemaBundles);
    }
    
    /**
     * The stored list is always an ArrayList, as set by setSchemaBundles.
     */
    private List getSchemaBundles(RequestContext context) {
        return (ArrayList)getSession(context).get(SL_SCHEMA_BUNDLES);
    }
    
    /**
     * Keeps the unit's resources whose base name, per LocaleHelper, equals the report's bundle
     * base name held in flow scope, loading referenced ones from the repository. Without a base
     * name or resources the stored list is empty.
     */
    private void setReportUnitBundles(RequestContext context, DataDefinerUnit slReportUnit) {
        String baseName = (String) context.getFlowScope().get(REPORT_RESOURCE_BUNDLE);

        List reportBundles = new ArrayList();
        if (baseName != null && baseName.length() > 0 && slReportUnit.getResources() != null && slReportUnit.getResources().size() > 0) {
            for (Iterator iter = slReportUnit.getResources().iterator(); iter.hasNext();) {
                ResourceReference rr = (ResourceReference) iter.next();

                FileResource fr;
                if (rr.isLocal()) {
                    fr = (FileResource)rr.getLocalResource();
                } else {
                    fr = (FileResource) repository.getResource(null, rr.getReferenceURI());
                }
                String fileName = fr.getName();
                if (LocaleHelper.getBaseName(fileName).equals(baseName)) {
                    reportBundles.add(fr);
                }
            }
        }
        getSession(context).put(SL_REPORT_UNIT_BUNDLES, reportBundles);
    }

    /**
     * Copy bundles from the given list to session
     * @param context request context
     * @param bundles list of FileResources
     */
    private void setReportUnitBundles(RequestContext context, List bundles) {
        // The bundles are copied into a new list, so later changes to the session list leave the
        // caller's list alone; null or empty input stores an empty list.
        List reportBundles = new ArrayList();
        if (bundles != null && !bundles.isEmpty()) {
            reportBundles.addAll(bundles);
        }

        getSession(context).put(SL_REPORT_UNIT_BUNDLES, reportBundles);
    }

    private List getReportUtitBundles(RequestContext context) {
        return (ArrayList)getSession(context).get(SL_REPORT_UNIT_BUNDLES);
    }
    
    /**
     * Live view of the HTTP session attributes; puts write through to the session.
     */
    private Map getSession(RequestContext context) {
        return context.getExternalContext().getSessionMap().asMap();
    }
    
    /**
     * Removes, in place, groups whose children list is null or empty, and recurses only into
     * subgroups of non-empty groups. A group whose only child is an empty subgroup is kept,
     * because its children list is non-empty when it is checked.
     */
    private void pruneEmptyGroups(List rootList) {
        if (rootList != null) {
            Iterator iter = rootList.iterator();
            while(iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof ItemGroup) {
                    ItemGroup g = (ItemGroup)o;
                    if (g.getChildren() == null || g.getChildren().isEmpty()) {
                        iter.remove();
                    } else if (g.getItemGroups() != null && !g.getItemGroups().isEmpty()) {
                        pruneEmptyGroups(g.getItemGroups());
                    }
                }
            }
        }
    }
    
    /**
     * Looks up the values of one item for a filter picker, limited by type and search word,
     * against the current schema and query list. The reply is a JSON list, or the quoted
     * INFO:TOO_MANY_ROWS marker when the lookup throws QueryExecutionTooManyRowsException.
     */
    public Event getAvailableValues(RequestContext context) throws Exception {
        String itemId = context.getRequestParameters().get("itemId");
        String limitType = context.getRequestParameters().get("limitType");
        String searchWord = context.getRequestParameters().get("searchWord");
        
        Map session = context.getExternalContext().getSessionMap().asMap();
        SchemaImpl schema = (SchemaImpl) session.get(SL_SCHEMA_OBJECT);
		List qList = (List) session.get(SL_QUERY_LIST_OBJECT);
        String response;

        try {
            List l = inputControlBuilder.find(itemId, limitType, searchWord, schema, qList);
            response = JSONUtil.listToJson(l);
        } catch (QueryExecutionTooManyRowsException e) {
            response = "\"" + SL_INFO_TOO_MANY_ROWS + "\"";
        }

        context.getRequestScope().put(AJAX_RESPONSE_MODEL, response);
        return success();
    }
    
    /**
     * Builds the DataDefinerUnit from session state in a fixed order: fields from the sorted tree
     * or list, the domain query data set and its staging settings, then parameters and input
     * controls for parameter rules. Next come the filter over all rules, the JasperDesign with its
     * parameters, the unit's controls and bundles, the staged domain query when needed, and
     * finally the JRXML as main report. An existing unit from the session is reused and its
     * controls and resources are cleared first; otherwise a new one is created.
     */
    private DataDefinerUnit prepareReportUnit(RequestContext context, boolean isTemp) throws Exception {
        // Reads the same attributes as the session map used elsewhere, here through the servlet
        // session.
        HttpSession session = ((HttpServletRequest)context.getExternalContext().getNativeRequest()).getSession();

        context.getRequestParameters();
        ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);

        String dataSourceUri = (String) session.getAttribute(SL_URI);
        SchemaImpl schema = (SchemaImpl) session.getAttribute(SL_SCHEMA_OBJECT);

        // check, is table or COMPLEX LIST or ITEMRY
        List queryList = getQueryList(context);
        // The report's field list depends on both lists, while the query itself (next lines) uses
        // whichever getQueryList chose.
        List querySortedTree = getSortedQueryTree(context);
        List querySortedList = getSortedQueryList(context);
        List rulesList = (List) session.getAttribute(SL_RULES_PROVIDER);
        SchemaLabelResolver labelResolver = (SchemaLabelResolver)session.getAttribute(SL_SCHEMA_LABEL_RESOLVER);

        String editMode = (String)context.getFlowScope().get(MODE);
        boolean isEditMode = (editMode != null && editMode.equals(EDIT_MODE));
    	DataDefinerUnit slReportUnit = (DataDefinerUnit)session.getAttribute(DATA_DEFINER_UNIT);
    	        
        // Create JASPER-Report instance
        QueryImpl query = new QueryImpl();
        // The query's items come from the list or the tree, per the list flag.
        query.setFromPresentationObjects(queryList);
        Boolean isFlatList = (Boolean)context.getFlowScope().get(SL_IS_TABLE_AS_LIST);
        List fieldsList =  createFieldList(schema, labelResolver, querySortedTree, querySortedList, "", isFlatList, rulesList);
        // create sort order for table
        Map<String, Integer> sortOrders = getSortOrder(context);
        // The sort order map is stored as JSON on the first field, over the number
        // createFieldListImpl put there, so at least one field must exist or get(0) throws
        // IndexOutOfBoundsException. initAction reads it back through setSortOrder(context,
        // fields).
        if (sortOrders == null) {
             sortOrders = new HashMap<String, Integer>(); //Empty Tree
        }
        ((BaseField)fieldsList.get(0)).setProperty("semantic.tree.sort.order", convertMapToJSONString(sortOrders));

        AbstractSemanticLayerDataSet domainQuery = createDomainQueryDataSet(querySortedTree, schema);
        // Staging options are taken from flow scope, as set by updateTopicInfo or
        // setContextFromDataStrategyControl.
        DataStrategyControlImpl dsc = getDataStrategyControlFromContext(context);
        domainQuery.setDataStrategyControl(dsc);
        if (log.isDebugEnabled()) {
            log.debug("domain query: \n" + semanticLayerFactory.getXMLFromDataSet(domainQuery));
        }
        // create parameters and controls

        Map[] parametersAndControlsWithRule2Param = inputControlBuilder.createParametersWithControls(exContext, schema, querySortedTree, rulesList, fieldsList, dataSourceUri);
        // The builder returns three maps: report parameters, input controls, and each parameter
        // rule mapped to its parameter names.
        Map parameters = parametersAndControlsWithRule2Param[0];
        Map controlsMap = parametersAndControlsWithRule2Param[1];
        Map rule2paramMap = parametersAndControlsWithRule2Param[2];

        // set filter if any
        Expression filter = prepareQueryFilter(schema, rulesList, rule2paramMap);
        // Rules whose values are parameters refer to those names as variables; other rules hold
        // literal values.
        if (filter != null) {
            query.setQueryFilterString(filter.toString());
        }

        JRReport report = getReport(query, fieldsList);

        addParametersToReport(report, parameters);

    	String originalUri = null;
        // isNew depends only on whether the session holds a unit, not on whether the name or
        // folder changed.
        boolean isNew = (slReportUnit == null);
        
    	if (isNew) {
        	slReportUnit = (DataDefinerUnit)getRepository().newResource(JasperServerUtil.getExecutionContext(context), DataDefinerUnit.class);
    	}

    	if (!isNew) {
            // The controls, and below the resources, of an edited unit are cleared so only those
            // built now are kept; this also drops any stored domainQuery.xml, which is added back
            // when staging is on.
            slReportUnit.getInputControls().clear();
    	}
        
    	addControlsToReportUnit(slReportUnit, controlsMap);

    	if (!isNew) {
    		slReportUnit.getResources().clear();
    	}
        // The first bundle's base name becomes the report's resource bundle, which allows
        // "$R{...}" field labels.
        String baseName = addBundlesToReport(context, slReportUnit);
        if (baseName != null) {
            ((JasperDesign)report).setResourceBundle(baseName);
        }

        // staging only
        // TODO: temp/run hard link for locked to avoid storing in db
        if (!isTemp && domainQuery.getDataStrategyControl().isStaged()) {
            // Only for a real save with staging on: rules that were not turned into parameters are
            // baked into the domain query's filter, and the query is stored in the unit as
            // domainQuery.xml.
            List lockedRuleList = new ArrayList();
            // TODO: don't store them in domainquery too?

            for (Iterator ruleIter = rulesList.iterator(); ruleIter.hasNext();) {
                PresentationRule r = (PresentationRule) ruleIter.next();
                if (!rule2paramMap.containsKey(r))
                    lockedRuleList.add(r);
            }

            Expression stagingFilter = prepareQueryFilter(schema, lockedRuleList, rule2paramMap);
            if (stagingFilter != null) {
                domainQuery.setFilter(stagingFilter);
            }

            addDomainQueryToDomainTopic(slReportUnit, domainQuery);
        }

        // The same JRXML text is logged at debug level, optionally written to the configured debug
        // file, and stored as the main report.
        String initialJrxml = JRXmlWriter.writeReport(report, "UTF-8");
        if (log.isDebugEnabled()) {
            log.debug(initialJrxml);
        }
        if (slConfig.getJrxmlDebugPath() != null) {
        	try {
        		// The debug file is overwritten on each call; an IOException is only logged.
        		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(slConfig.getJrxmlDebugPath()), "UTF-8");

                out.write(Context.toString(initialJrxml));
        		out.close();
			} catch (IOException e) {
				log.info("Incorrect debug path");
			}
        }
        String jrxml = initialJrxml;
    	// A new FileResource named "slJRXML" with the JRXML as UTF-8 bytes becomes the unit's main
    	// report.
    	FileResource jrxmlFile = (FileResource)getRepository().newResource(JasperServerUtil.getExecutionContext(context), FileResource.class);
    	jrxmlFile.setName("slJRXML");
    	jrxmlFile.setLabel("slJRXML");
    	jrxmlFile.setFileType("jrxml");
    	jrxmlFile.setData(jrxml.getBytes("UTF-8"));

    	slReportUnit.setMainReport(jrxmlFile);

    	slReportUnit.setDataSourceReference(dataSourceUri);
    	
		return slReportUnit;
    }

	/**
	 * Saves a throw-away copy of the topic to the temp folder so it can be run before a real save.
	 * When a parent folder was given at start it performs a full save instead. The temp name is
	 * generated once per session, so repeated calls overwrite the same resource, and its URI is
	 * kept for the next step.
	 */
	public Event tempSave(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();
        
		if (context.getFlowScope().get(PARENT_FOLDER_URI) != null) {
			return save(context);
		}

    	ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);
    	DataDefinerUnit slReportUnit = prepareReportUnit(context, true);
		slReportUnit.setParentFolder(adhocEngineService.getTempFolderName());
    	slReportUnit.setName(getReportUnitTempName(session));
    	slReportUnit.setLabel(slReportUnit.getName());
    	slReportUnit.setDescription("");
        slReportUnit.setAlwaysPromptControls(adhocEngineService.isAlwaysPromptInputControls());
        repositoryTempSave(exContext, slReportUnit);

        String reportType = context.getRequestParameters().get("reportType");
        if (reportType != null) {
        	context.getFlowScope().put("reportType", reportType);
        }
        
        session.put(SL_REPORT_URI, slReportUnit.getURIString());

    	return success();
    }

    // TODO: refactor the engine.common.DataStrategyCrud
    private void addDomainQueryToDomainTopic(DataDefinerUnit dataDefinerUnit, AbstractSemanticLayerDataSet domainQuery) throws Exception {
        // Serializes the data set; an existing domainQuery.xml in the unit gets the new bytes,
        // otherwise a new local XML resource with that name is added.
        byte[] dscData = semanticLayerFactory.getEasyXML().toBytes(domainQuery);
        FileResource dscFile = dataDefinerUnit.getResourceLocal("domainQuery.xml");
        if (dscFile == null) {
            dscFile = (FileResource) repository.newResource(JasperServerUtil.getExecutionContext(), FileResource.class);
            dscFile.setFileType("xml");
            dscFile.setName("domainQuery.xml");
            dscFile.setLabel("domainQuery.xml");
            dscFile.setData(dscData);
            dataDefinerUnit.addResource(dscFile);
        } else {
            dscFile.setData(dscData);
        }
    }

    /**
     * Adds one resource per report bundle to the unit. A reference bundle becomes a new
     * FileResourceImpl pointing at the same URI. Other bundles are copied by value, loading their
     * bytes from the repository when not yet loaded. Each copy takes the source name and creation
     * date. Returns the base name of the first bundle, or null when there are none.
     */
    private String addBundlesToReport(RequestContext context, DataDefinerUnit dataDefinerUnit) throws Exception {
        List <FileResource> reportBundles = getReportUtitBundles(context);
        String baseName = null;
        if (reportBundles != null && reportBundles.size() > 0) {
            for (FileResource fr : reportBundles) {

                FileResource bundleFile;
                if (fr.isReference()) {
                    bundleFile = new FileResourceImpl();
                    bundleFile.setReferenceURI(fr.getReferenceURI());
                } else {
                    byte[] data = fr.getData();
                    if (data == null) {
                        FileResourceData bundleFileData = repository.getResourceData(null, fr.getURIString());
                        data = bundleFileData.getData();
                    }
                    bundleFile = (FileResource) repository.newResource(JasperServerUtil.getExecutionContext(context), FileResource.class);
                    bundleFile.setData(data);
                }
                bundleFile.setFileType("prop");
                bundleFile.setName(fr.getName());
                bundleFile.setLabel("bundle");
                bundleFile.setDescription("bundle");
                bundleFile.setCreationDate(fr.getCreationDate());
                dataDefinerUnit.addResource(bundleFile);
                if (baseName == null) {
                    baseName = LocaleHelper.getBaseName(fr.getName());
                }
            }
        }

        return baseName;
    }
    /**
     * Removes from the unit every reference to a file resource that is not new, loading referenced
     * ones from the repository to check. New file resources and resources of other types stay.
     */
    private void deleteOldBundlesFromReport(ExecutionContext exContext, DataDefinerUnit dataDefinerUnit) throws Exception {
        if (dataDefinerUnit.getResources() != null && dataDefinerUnit.getResources().size() > 0) {
            List removedResources = new ArrayList();
            for (Iterator iter = dataDefinerUnit.getResources().iterator(); iter.hasNext();) {
                ResourceReference ref = (ResourceReference) iter.next();
                Resource resource;
                if (ref.isLocal()) {
                    resource = ref.getLocalResource();
                } else {
                    resource = repository.getResource(null, ref.getReferenceURI());
                }
                if (resource instanceof FileResource) {
                    FileResource file = (FileResource) resource;
                    if (!file.isNew()) {
                        removedResources.add(ref);
                    }
                }
            }
            dataDefinerUnit.getResources().removeAll(removedResources);
        }
    }
    
    /**
     * Writes the topic with the name derived from its label into the chosen folder. It is treated
     * as new when nothing was being edited or the label or folder differs from the loaded values;
     * new topics go through repositorySave. An unchanged URI is overwritten after field-deletion
     * and version checks, and the shared staging job is triggered. A changed name replaces the
     * original through repositoryUpdate. Any exception sends the flow to "retrySave" with the
     * message in flash scope.
     */
    public Event save(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();
        
    	ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);

    	Object page = context.getRequestParameters().get(PAGE);
    	
        DataDefinerUnit originalReportUnit = (DataDefinerUnit)session.get(DATA_DEFINER_UNIT);
        String originalReportLabel = (String)context.getFlowScope().get(ORIGINAL_LABEL_DATA_DEFINER_UNIT);
        String originalReportLocation = (String)context.getFlowScope().get(ORIGINAL_LOCATION_DATA_DEFINER_UNIT);
        
    	String label = (String)context.getFlowScope().get(SL_REPORT_UNIT_LABEL);
    	String location = (String)context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
    	String description = (String)context.getFlowScope().get(SL_REPORT_UNIT_DESCRIPTION);

        DataDefinerUnit slReportUnit = prepareReportUnit(context, false);
        slReportUnit.setParentFolder(location);
    	slReportUnit.setName(getReportUnitName(label));
    	slReportUnit.setLabel(label);
    	slReportUnit.setDescription(description);

    	// For example, a unit loaded with label "Sales" from "/public" and saved as "Sales EU" is
    	// new, and the original stays in place.
    	boolean isNew = (originalReportUnit == null || !slReportUnit.getLabel().equals(originalReportLabel) || !slReportUnit.getParentFolder().equals(originalReportLocation));
        boolean saved = true;

    	String ajaxResponse;

        try {
            if (isNew) {
                repositorySave(exContext, slReportUnit);
            } else {
                if (slReportUnit.getURIString().equals(originalReportUnit.getURIString())){
                    checkDeletedFields(slReportUnit);
                    fixVersions(slReportUnit);
                    adhocEngineService.saveResourceWithOverwrite(exContext, slReportUnit);

                    Authentication auth = SecurityContextHolder.getContext().getAuthentication();

                    JobDataMap jobData = new JobDataMap();
                    // The job data carries the authenticated User, when the principal is one, and
                    // the topic URI.
                    if (auth!=null && auth.getPrincipal() instanceof User)
                        jobData.put("userinfo", auth.getPrincipal());
                    // breakoutStagingJob is a single shared JobDetail, re-added (replace = true) on
                    // each save; this save's topic and user go with its own trigger.
                    jobData.put("uri", slReportUnit.getURI());
                    scheduler.addJob(breakoutStagingJob, true);
                    scheduler.triggerJob(breakoutStagingJob.getKey(), jobData);
                } else {
                    repositoryUpdate(exContext, slReportUnit, originalReportUnit.getURIString());
                }
            }
            ajaxResponse = AJAX_RESPONSE_SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            context.getFlashScope().put("errorMessage", e.getMessage());
            return result("retrySave");
        }

        if (saved) {
            // The saved unit becomes the session's unit, so a later save in the same flow compares
            // against it.
            session.put(SL_REPORT_URI, slReportUnit.getURIString());
            session.put(DATA_DEFINER_UNIT,slReportUnit);
        }
        String reportType = context.getRequestParameters().get("reportType");
        if (reportType != null) {
            context.getFlowScope().put("reportType", reportType);
        }

    	context.getRequestScope().put(AJAX_RESPONSE_MODEL, ajaxResponse);
    	return success();
    }

    /**
     * Builds a data set named "domainQuery" with one element per top-level object of the sorted
     * tree.
     */
    private AbstractSemanticLayerDataSet createDomainQueryDataSet(List<PresentationObject> sortedQueryTree, SchemaImpl schema) {
        AbstractSemanticLayerDataSet domainQuery = semanticLayerFactory.createDataSet("domainQuery");
        for (PresentationObject po : sortedQueryTree) {
            domainQuery.addElement(createDomainQueryElement(po, schema));
        }
        return domainQuery;
    }

    /**
     * An item becomes a SemanticLayerField named by its presentation id, with the type of the
     * schema field it points to. A group becomes a FieldGroupImpl holding its subgroups first and
     * then its items. Any other object type throws IllegalArgumentException.
     */
    private DataSetElement createDomainQueryElement(PresentationObject po, SchemaImpl schema) {
        if (po instanceof Item) {
            SemanticLayerField f = (SemanticLayerField) schema.getResourceObjectById(po.getResourceId());
            return new SemanticLayerField(po.getId(), f.getType());
        } else if (po instanceof ItemGroup) {
            FieldGroupImpl group = new FieldGroupImpl();
            group.setId(po.getId());
            ItemGroup itemGroup = (ItemGroup) po;
            if (itemGroup.getItemGroups() != null) {
                for (ItemGroup ig : itemGroup.getItemGroups()) {
                    group.addElement(createDomainQueryElement(ig, schema));
                }
            }
            if (itemGroup.getItems() != null) {
                for (Item i : itemGroup.getItems()) {
                    group.addElement(createDomainQueryElement(i, schema));
                }
            }

            return group;
        } else {
            throw new IllegalArgumentException("unexpected class " + po.getClass().getName());
        }

    }

    /**
     * Before an overwrite, the new unit takes the stored unit's version, and each local resource
     * present in both (matched by name) takes the stored version too. A stored
     * dataStrategyControl.xml is carried over when the new unit lacks one, since prepareReportUnit
     * cleared the resources. No stored unit means nothing is changed.
     */
    private void fixVersions(ResourceContainer newDDU) {
        ResourceContainer originalDDU = (ResourceContainer) repository.getResource(engineService.getRuntimeExecutionContext(), newDDU.getURIString());
        if (originalDDU == null) {
            return;
        }

        newDDU.setVersion(originalDDU.getVersion());
        Map <String, FileResource> origResources = getResourceMap(originalDDU);
        Map <String, FileResource> newResources = getResourceMap(newDDU);
        for (String resName : newResources.keySet()) {
            if (origResources.containsKey(resName)) {
                newResources.get(resName).setVersion(origResources.get(resName).getVersion());
            }
        }
        if (origResources.containsKey("dataStrategyControl.xml") && !newResources.containsKey("dataStrategyControl.xml"))
            newDDU.addResource(origResources.get("dataStrategyControl.xml"));
    }

    /**
     * Only when views use this staged topic, it refuses a save that would drop fields from its
     * domain query. Stored fields {a, b} against new fields {a} log the views and the missing "b",
     * then throw a localized exception. A topic with no stored copy or no dependent views passes.
     */
    private void checkDeletedFields(DataDefinerUnit newDDU) throws Exception {
        DataDefinerUnit origDDU = (DataDefinerUnit) repository.getResource(engineService.getRuntimeExecutionContext(), newDDU.getURIString());
        if (origDDU == null) {
            return;
        }

        List<ResourceLookup> viewList = semanticLayerFactory.getViewsForStagedTopic(newDDU.getURIString());
        if (log.isDebugEnabled()) {
            for (ResourceLookup rl :viewList) {
                log.debug("view " + rl.getURI() + " uses staged topic " + newDDU.getURIString());
            }
        }

        if (viewList.isEmpty()) return;

        Set<String> origFields = getDomainQueryFieldSet(origDDU);
        Set<String> newFields = getDomainQueryFieldSet(newDDU);

        if (!newFields.containsAll(origFields)) {
            log.error("Attempting to delete fields from domain topic in use by these views:");
            for (ResourceLookup rl : viewList) {
                log.error("  " + rl.getURI());
            }
            origFields.removeAll(newFields);
            log.error("Fields that would be deleted: " + origFields);
            throw new Exception(messages.getMessage("ADH_1001_SAVE_DOMAIN_TOPIC_FIELDS_DELETED", new Object[0], LocaleContextHolder.getLocale()));
        }
    }

    /**
     * Reads the fully specified column ids from the unit's domainQuery.xml in column order; a unit
     * without that resource gives an empty set.
     */
    private Set<String> getDomainQueryFieldSet(DataDefinerUnit ddu) throws Exception {
        Set<String> fieldSet = new LinkedHashSet<String>();
        AbstractSemanticLayerDataSet ds = semanticLayerFactory.getObjectFromXMLResource(ddu, "domainQuery.xml", AbstractSemanticLayerDataSet.class);

        if (ds != null) {
            for (ColumnInfo c : ds.getColumnListFromElements()) {
                fieldSet.add(c.getFullySpecifiedId());
            }
        }

        return fieldSet;
    }

    /**
     * Maps local file resources by name; repository references are left out.
     */
    private Map<String, FileResource> getResourceMap(ResourceContainer container) {
        Map<String, FileResource> resources = new HashMap<String, FileResource>();

        for (ResourceReference ref : container.getResources()) {
            if (ref.isLocal()) {
                resources.put(ref.getLocalResource().getName(), (FileResource)ref.getLocalResource());
            } else {
                // skip, cannot handle this situation
            }
        }

        return resources;
    }

    /**
     * Checks the save-as target. In edit mode with the URI unchanged it answers with a fixed
     * quoted string. Otherwise it replies
     * {"validation":{"topicLocation":msg},"topicExists":state}, where state is "no" when nothing
     * is at the path, "yes" when a topic is there, and "nameBusy" for another resource type. msg
     * is empty when the folder exists and a localized error otherwise.
     */
    public Event checkIfExists (RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();
    	String slName = getReportUnitName(context.getRequestParameters().get(SL_TOPIC_LABEL));
        String slLocation = context.getRequestParameters().get(SL_TOPIC_LOCATION);
        // if the save-as form was not submitted, name and location are missing from the request; use the stored values then
        if (slName == null || slLocation == null) {
            slName = getReportUnitName((String) context.getFlowScope().get(SL_REPORT_UNIT_LABEL));
            slLocation = (String) context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
        }

        String originalReportName=(String)context.getFlowScope().get(ORIGINAL_NAME_DATA_DEFINER_UNIT);
        String originalReportLabel=(String)context.getFlowScope().get(ORIGINAL_LABEL_DATA_DEFINER_UNIT);
        String originalReportLocation=(String)context.getFlowScope().get(ORIGINAL_LOCATION_DATA_DEFINER_UNIT);
        String originalUri = originalReportLocation + "/" + originalReportName;

        String wizardMode=(String)context.getFlowScope().get(QueryBuilderAction.MODE);
        if (wizardMode != null && wizardMode.equals(QueryBuilderAction.EDIT_MODE) && originalUri.equals(slLocation + "/" + slName)) {
        //   No label validation error, however there may be other message to indicate name is busy 
            context.getRequestScope().put(AJAX_RESPONSE_MODEL, "\"" + "resource doesnt exist" + "\"");
            return success();
        }

        ObjectNode resp = jsonMapper.createObjectNode();
        ObjectNode valids = jsonMapper.createObjectNode();
        // Jackson keeps the node itself, so values put into valids afterwards appear in the reply.
        resp.put ("validation", valids);

        ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);
        Resource res = repository.getResource(exContext, slLocation + "/" + slName);
        Resource topic = repository.getResource(exContext, slLocation + "/" + slName, DataDefinerUnit.class);
        if (res == null) {
            resp.put("topicExists", "no");
        } else if (topic != null) {
            resp.put("topicExists", "yes");
        } else {
            resp.put("topicExists", "nameBusy");
        }

        Folder folder = repository.getFolder(exContext,slLocation);
        ExecutionContext exCtx = JasperServerUtil.getExecutionContext(context);
        valids.put("topicLocation", (folder == null) ? messages.getMessage("page.saveAsTopic.folder.doesnt.exist", new Object[0], exCtx.getLocale()): "");


        context.getRequestScope().put(AJAX_RESPONSE_MODEL, com.brirenex.jasperserver.core.util.JSONUtil.toJSON(resp));
        return success();
    }
    /**
     * Saves a new temp unit, or replaces one already at the same URI through repositoryUpdate. Any
     * failure is rethrown as a localized access-denied exception naming the parent folder, with
     * the cause attached.
     */
    private void repositoryTempSave(ExecutionContext exContext, DataDefinerUnit reportUnit) throws Exception {
    	try {
            DataDefinerUnit existingUnit = (DataDefinerUnit)getRepository().getResource(exContext, reportUnit.getURIString());
    		if (existingUnit == null) {
        		getRepository().saveResource(exContext, reportUnit);
    		} else {
                repositoryUpdate(exContext, reportUnit, reportUnit.getURIString());
    		}
    	} catch(Exception e) {
    		throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED", new Object[]{reportUnit.getParentFolder()}, LocaleContextHolder.getLocale()), e);
    	}
    }

    /**
     * Saves when no topic exists at the URI and otherwise replaces it through repositoryUpdate,
     * which with a null original URI deletes the topic at the unit's own URI. Failures become a
     * localized access-denied exception.
     */
    private void repositorySave(ExecutionContext exContext, DataDefinerUnit reportUnit) throws Exception{
    	try {
    		DataDefinerUnit existReportUnit = (DataDefinerUnit)getRepository().getResource(exContext, reportUnit.getURIString(), DataDefinerUnit.class);
    		if (existReportUnit == null) {
        		getRepository().saveResource(exContext, reportUnit);
    		} else {
                repositoryUpdate(exContext, reportUnit, null);
    		}
    	} catch(Exception e) {
    		throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED", new Object[]{reportUnit.getParentFolder()}, LocaleContextHolder.getLocale()), e);
    	}
    }

    /**
     * Replaces a resource inside a REQUIRES_NEW transaction: deletes the resource at originalUri,
     * or at the unit's own URI when that is null, then strips stored bundle references and saves
     * the unit. Any exception leaves the transaction uncompleted, so the finally block rolls it
     * back, so the delete does not stand alone. Rollback errors are ignored and the original
     * exception propagates.
     */
    private void repositoryUpdate(ExecutionContext exContext, DataDefinerUnit reportUnit, String originalUri) throws Exception{
    	TransactionStatus transaction = null;
        try {
        	transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
            String deleteUri = (originalUri == null) ? reportUnit.getURIString() : originalUri;

            getRepository().deleteResource(exContext, deleteUri);
            // TODO: need to check locks?
                deleteOldBundlesFromReport(exContext, reportUnit);
                try {
                    getRepository().saveResource(exContext, reportUnit);
                } catch(Exception e) {
                    throw new Exception(messages.getMessage("ADH_1001_SERVER_REPOSITORY_ACCESS_DENIED", new Object[]{reportUnit.getParentFolder()}, LocaleContextHolder.getLocale()), e);
                }
        	transactionManager.commit(transaction);
        } finally {
	        if (transaction != null && !transaction.isCompleted()) {
	            try {
	            	transactionManager.rollback(transaction);
	            }
	            catch (Exception ex) {
	               //IGNORE
	            }
	        }
        }        
    }
    
    /**
     * Blank labels fall back to the default topic name. Then every character outside ASCII letters
     * and digits becomes an underscore, e.g. "Sales Q1 (EU)" gives "Sales_Q1__EU_".
     */
    private String getReportUnitName(String label) {
    	if (blank(label)) {
    		label = messages.getMessage("QB_032_TOPIC_DEFAULT_NAME", null, LocaleContextHolder.getLocale());
    	}
    	// Replace all special characters except English letters(upper and lower case) and numbers with underscore
    	return label.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * The first call in a session generates "sl_topic_" plus a random UUID and stores it with its
     * absolute path, so later calls return the same name. The path is the tenant folder, or the
     * "organizations" tenant's when there is no tenant id, then the temp folder name, "/" and the
     * name. A tenant folder of "/" adds nothing, which avoids a double slash.
     */
    private String getReportUnitTempName(Map session) {
    	String name = (String)session.get(TEMP_DOMAIN_TOPIC_UNIT_NAME);
    	if (name == null) {
    	    name = "sl_topic_" + UUID.randomUUID().toString();
            String tenantId = adhocEngineService.getTenantId();
            Tenant tenant;
            if (tenantId != null) tenant = tenantService.getTenant(null, tenantId);
            else tenant = tenantService.getTenant(null, "organizations");

            StringBuilder tempDomainTopicAbsoluteName = new StringBuilder();
            tempDomainTopicAbsoluteName.append("/".equals(tenant.getTenantFolderUri()) ? "" : tenant.getTenantFolderUri());
            tempDomainTopicAbsoluteName.append(adhocEngineService.getTempFolderName());
            tempDomainTopicAbsoluteName.append("/");
            tempDomainTopicAbsoluteName.append(name);

            session.put(TEMP_DOMAIN_TOPIC_UNIT_NAME, name);
            session.put(TEMP_DOMAIN_TOPIC_UNIT_ABSOLUTE_NAME, tempDomainTopicAbsoluteName.toString());
        }

    	return name;
    }
    
    /**
     * Returns the flow-scope location, or the configured default folder when it is blank.
     */
    private String getReportUnitLocation(RequestContext context) {
    	String location = (String)context.getFlowScope().get(SL_REPORT_UNIT_LOCATION);
    	if (blank(location)) {
    		location = slConfig.getDefaultFolderUri();
    	}
    	return location;
    }
    
    /**
     * Creates a JasperDesign named "slReport" whose query, in the "domain" language, is the XML
     * form of the Query, and adds one JRField per BaseField in order. A JRException from addField,
     * such as a repeated field name, becomes an IllegalStateException.
     */
    public JRReport getReport(Query slQuery, List fieldList) throws Exception {
    	JasperDesign report = new JasperDesign();
        report.setName("slReport");
        
    	final String queryText = semanticLayerFactory.getXMLFromQuery(slQuery);
    	JRDesignQuery query = new JRDesignQuery();
    	
    	query.setText(queryText);
    	query.setLanguage("domain");
    	
    	report.setQuery(query);
    	
    	Iterator fieldIter = fieldList.iterator();
    	while (fieldIter.hasNext()) {
    		BaseField f = (BaseField)fieldIter.next();
        	JRField jrf = f.toJRField();
    		try {
				report.addField(jrf);
			} catch (JRException e) {
				throw new IllegalStateException("unexpected exception adding field to report", e);
			}

    	}
    	
        return report; 
    }

    /**
     * Builds staging settings from flow-scope strings; only when "dataStrategy_staged" parses as
     * true (null gives false) is anything set. Staging loads all data. The lifetime in minutes
     * sets both idle and live time in seconds, e.g. "30" gives 1800, and the current user's tenant
     * and name are recorded. The principal must be a MetadataUserDetails.
     */
    protected DataStrategyControlImpl getDataStrategyControlFromContext(RequestContext context) {
        DataStrategyControlImpl ctrl = new DataStrategyControlImpl();

        if (Boolean.parseBoolean((String) context.getFlowScope().get("dataStrategy_staged"))) {
            ctrl.setStaged(true);
            // staged data is always fully loaded
            ctrl.setLoadAllData(true);
            ctrl.setTimeToIdleSeconds(60*ctrl.tryParseInt((String) context.getFlowScope().get("dataStrategy_dataLifetimeMinutes")));
            ctrl.setTimeToLiveSeconds(60*ctrl.tryParseInt((String) context.getFlowScope().get("dataStrategy_dataLifetimeMinutes")));
            ctrl.setMaxRows(ctrl.tryParseInt((String) context.getFlowScope().get("dataStrategy_maxRows")));
            MetadataUserDetails u = (MetadataUserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            ctrl.setStagingTenant(u.getTenantId());
            ctrl.setStagingUser(u.getUsername());
        }
        return ctrl;
    }

    /**
     * Finds the stored staging settings: first in domainQuery.xml, then in
     * dataStrategyControl.xml, and last from the report's JRXML properties. It writes them back as
     * flow-scope strings in minutes, e.g. a live time of 1800 seconds gives "30", and 90 seconds
     * gives "1" by integer division. Non-positive lifetime or row limits leave those keys unset.
     */
    protected void setContextFromDataStrategyControl(RequestContext context, DataDefinerUnit dd, JRPropertiesMap jrPropertiesMap)
            throws Exception
    {
        DataStrategyControl ctrl = null;
        AbstractSemanticLayerDataSet domainQuery = semanticLayerFactory.getObjectFromXMLResource(dd, "domainQuery.xml", AbstractSemanticLayerDataSet.class);
        if (domainQuery != null) {
            ctrl = domainQuery.getDataStrategyControl();
        } else {
            ctrl = semanticLayerFactory.getObjectFromXMLResource(dd, "dataStrategyControl.xml", DataStrategyControl.class);
        }

        if (ctrl == null) {
           ctrl = new DataStrategyControlImpl(jrPropertiesMap);
        }

        MutableAttributeMap flowScope = context.getFlowScope();
        flowScope.put("dataStrategy_staged", String.valueOf(ctrl.isStaged()));
        int ttl = ctrl.getTimeToLiveSeconds();
        if (ttl > 0) {
            flowScope.put("dataStrategy_dataLifetimeMinutes", String.valueOf(ttl/60));
        }
        int maxRows = ctrl.getMaxRows();
        if (maxRows > 0) {
            flowScope.put("dataStrategy_maxRows", String.valueOf(maxRows));
        }
    }

    /**
     * Adds every map value as a report parameter in the map's iteration order; a repeated
     * parameter name makes addParameter throw JRException.
     */
    public void addParametersToReport(JRReport report, Map parameters) throws Exception {
    	JasperDesign r = (JasperDesign)report;
        List sortedParams = new ArrayList(parameters.values());
    	for (Iterator paramIter = sortedParams.iterator(); paramIter.hasNext();) {
    		r.addParameter((JRParameter) paramIter.next());
        }
    }

    /**
     * Replaces the unit's input controls with references wrapping the given controls, in map
     * iteration order.
     */
    public void addControlsToReportUnit(DataDefinerUnit reportUnit, Map inputControls) throws Exception {
    	List controlResourceReferences = new ArrayList();
    	for (Iterator controlIter = inputControls.values().iterator(); controlIter.hasNext();) {
    		InputControl control = (InputControl) controlIter.next();
    		controlResourceReferences.add(new ResourceReference(control));
    	}
		reportUnit.setInputControls(controlResourceReferences);
    }
    
    /**
     * Picks the sorted list or the sorted tree from the session by the list flag, which must be
     * set in flow scope since it is unboxed.
     */
    private List getQueryList(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
		boolean isList = (Boolean)context.getFlowScope().get(SL_IS_TABLE_AS_LIST);
		List qList;
		if (isList)
		    qList = (List)session.get(SL_SORTED_QUERY_LIST_OBJECTS);
		else
		    qList = (List)session.get(SL_SORTED_QUERY_TREE_OBJECTS);

		return qList;
    }

    private List getSortedQueryTree(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        return (List)session.get(SL_SORTED_QUERY_TREE_OBJECTS);
    }

    private List getSortedQueryList(RequestContext context) {
        Map session = context.getExternalContext().getSessionMap().asMap();
        return (List)session.get(SL_SORTED_QUERY_LIST_OBJECTS);
    }
    
	/**
	 * Mirrors the tree as adhoc objects: each group becomes an AdhocTreeFieldSet with tree URI
	 * parentUri + "/" + id and its children nested, and each item an AdhocField with its resolved
	 * label and an "adhoc.tree.uri" property, e.g. "/orders/amount".
	 */
	private List createAdhocFieldList(Schema schema, SchemaLabelResolver labelResolver, List list, String parentUri) {
		List result = new ArrayList();
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Object i = iter.next();
			if (i instanceof ItemGroup) {
				ItemGroup group = (ItemGroup) i;
				AdhocTreeFieldSet fs = new AdhocTreeFieldSet();
				fs.setId(group.getId()); 
				fs.setLabel(labelResolver.getPresentationObjectLabel(group));
				fs.setTreeUri(parentUri + "/" + group.getId());

				fs.setFields(createAdhocFieldList(schema, labelResolver, group.getChildren(), fs.getTreeUri()));
				
				result.add(fs);
			} else {
		    	Item item = (Item)i;
		    	
		    	AdhocField af;
		    	af = new AdhocField(item.getFullId(), schema.getPresentationObjectsHolder().getPresentationObjectTypeById(item.getId()));
		    	af.setDisplay(labelResolver.getPresentationObjectLabel(item));
		    	af.setProperty("adhoc.tree.uri", parentUri + "/" + item.getId());

				result.add(af);			
			}
		}
		return result;
	}
	
    /**
     * Builds the fields from the flat list or the tree per isFlatList, which must not be null. The
     * first field also carries the group labels JSON and the list flag, which isFlatList reads
     * back in edit mode.
     */
    private List createFieldList(Schema schema, SchemaLabelResolver labelResolver, List qTree, List qlist, String parentUri, Boolean isFlatList, List rules) throws Exception {
        List result;
        if (isFlatList) {
            result = createFieldListImpl(schema, labelResolver, qlist, parentUri, rules);
        } else {
            result = createFieldListImpl(schema, labelResolver, qTree, parentUri, rules);
        }
        if (result.size() > 0 ) {
            JSONArray groupLabels = SemanticDataService.getGroupsLabels(qTree, "", schema, new JSONArray());
            ((BaseField)result.get(0)).setProperty("adhoc.tree.labels", groupLabels.toString());
            ((BaseField)result.get(0)).setProperty("slIsTableAsList", isFlatList.toString());
        }

        return result;
    }

    // return BaseField List for every item from schema
    private List createFieldListImpl(Schema schema, SchemaLabelResolver labelResolver, List list, String parentUri, List rules) throws Exception {
		// Produces one BaseField per item, recursing through groups with the URI extended by the
		// group id. Data comes from the schema's copy of each item, while display labels come from
		// the posted item. sortOrder counts every object on the current level, groups included,
		// and restarts at 0 in each call, so for [G, a, b] item a gets 1 and b gets 2.
		ResourceObject resources = schema.getResourceObjectsHolder();
		PresentationObjects pos = schema.getPresentationObjectsHolder();

		List result = new ArrayList();
		Iterator iter = list.iterator();
                    int sortOrder = 0;
		while (iter.hasNext()) {
			Object i = iter.next();
			if (i instanceof ItemGroup) {
				ItemGroup group = (ItemGroup) i;

                ItemGroup groupFromSchema = (ItemGroup) pos.getPresentationObjectById(group.getId());
                
				String uri = parentUri + '/' + groupFromSchema.getId();
				
				result.addAll(createFieldListImpl(schema, labelResolver, group.getChildren(), uri, rules));
                
			} else {
		    	Item item = (Item)i;
                // load item from schema
                Item itemFromSchema = (Item) pos.getPresentationObjectById(item.getId());
		    	SemanticLayerField f = (SemanticLayerField) resources.getResourceObjectById(itemFromSchema.getResourceId());

                // An item whose resource id is not in the schema stops the build with an exception
                // naming the resource id and the item.
                if (f == null) {
                    throw new Exception("No resource id " + itemFromSchema.getResourceId() + " for item: " + itemFromSchema.getFullId());
                }

                BaseField field = new BaseField();
		    	field.setName(itemFromSchema.getFullId());
                // Renames java.math.BigInteger to java.lang.Long
                if (f.getType().equals("java.math.BigInteger")) {
                    field.setType("java.lang.Long");
                } else {
                    field.setType(f.getType());
                }

		    	// A custom label is used as is; otherwise the display is a "$R{...}" resource key,
		    	// resolved through the bundle set on the report.
		    	if (item.getLabelId() == null) {
                    field.setDisplay(item.getLabel());
                } else {
                    field.setDisplay("$R{" + item.getLabelId() + "}");
                }
		    	
		    	field.setProperty("adhoc.tree.uri", parentUri + '/' + item.getId());


                field.setProperty("resourceId", itemFromSchema.getResourceId());
                field.setProperty("defaultMask", itemFromSchema.getDefaultMask());
                field.setProperty("defaultAgg", itemFromSchema.getDefaultAgg());
                field.setProperty("semantic.tree.uri", "/" + itemFromSchema.getFullId().replace('.', '/'));
                field.setProperty("dimensionOrMeasure", itemFromSchema.getDimensionOrMeasure());

                if (itemFromSchema.getDescription() != null)
                    field.setProperty("semantic.item.desc", itemFromSchema.getDescription());
                if (itemFromSchema.getDescriptionId() != null)
                    field.setProperty("semantic.item.desc.id", itemFromSchema.getDescriptionId());
                    
                    field.setProperty("semantic.tree.sort.order", String.valueOf(sortOrder));

                // Attaches the item's rule metadata as qb.filters only when it has rules; getRules
                // pairs these entries with the filter operators by position.
                JSONArray ruleProps = createRulesPropertyForItem(itemFromSchema, rules); // add Rules for this item
                    if (ruleProps.length() > 0) {
                        field.setProperty("qb.filters", ruleProps.toString());
                    }

				result.add(field);			
                }
                sortOrder++;

            }

		return result;
	}

    /**
     * Lists, in rule order, the comparison name and parameter flag of every rule on this item,
     * e.g. [{"comparison":"equals","isParameter":false}].
     */
    private JSONArray createRulesPropertyForItem(Item item, List allRules) throws Exception {
        JSONArray rules = new JSONArray();
        for (Iterator iter = allRules.iterator(); iter.hasNext();) {
            PresentationRule rule = (PresentationRule)iter.next();
            if (item.getId().equals(rule.getFieldId())) {
                JSONObject obj = new JSONObject();
                obj.put("comparison", rule.getComparison());
                obj.put("isParameter", rule.isParameter());
                rules.put(obj);
            }
        }
        return rules;
    }

    /**
     * Turns rules into one "and" operator over per-rule operators, or returns null when there are
     * no rules. The evaluator's variables are replaced by one ResourceVariable per parameter name.
     * Each rule's operator gets the item's field expression first, then its value side: parameter
     * variables, another field's expression, literals, or dates computed from DateValues. Range
     * comparisons become "in" with a Range operand, and negative comparisons set the operator's
     * not flag.
     */
    private Expression prepareQueryFilter(Schema schema, List rules, Map rule2paramMap) {
        // TODO: use user locale
        // write rules one by one
        // TODO: load exceptions from properties
        ExpressionEvaluator evaluator = schema.getEvaluator();

        Operator filter = null;

        log.debug("prepareQueryFilter");
        // register a variable for every parameter name used by the rules
        Map variablesMap = new HashMap();
        for (Iterator paramIter = rule2paramMap.values().iterator(); paramIter.hasNext();) {
            String[] names = (String[]) paramIter.next();
            for (int i = 0; i < names.length; i++) {
                Variable v = new ResourceVariable(null, names[i]);
                variablesMap.put(names[i], v);
                log.debug("name: " + names[i] + " - " + v.getClass().getName() + ", expression: " + v.toString());
            }
        }
        evaluator.setVariables(variablesMap);
        if (log.isDebugEnabled()) {
            log.debug("evaluator.variables");
            for (Iterator varIter = evaluator.getVariables().entrySet().iterator(); varIter.hasNext();) {
                Map.Entry entry = (Map.Entry) varIter.next();
                log.debug(entry.getKey() + " - " + entry.getValue().getClass().getName() + " - " + entry.getValue()
                        + ", value.toString: " + entry.getValue().toString());
            }
        }

        for (Iterator ruleIter = rules.iterator(); ruleIter.hasNext();) {
            PresentationRule r = (PresentationRule) ruleIter.next();

            String opName;

            Operator op;
            // A range comparison always maps to the "in" operator; other names are translated
            // through Comparison.
            if (Comparison.isRange(r.getComparison())) {
                opName = "in";
            } else {
                opName = Comparison.toExpressionOperatorName(r.getComparison());

            }

            if (opName == null) {
                throw new IllegalArgumentException("can't map PresentationRule operator " + opName);
            }
            op = evaluator.getOperator(opName);

            // TODO: Get Field Expression For Aggregated items
            String itemId = r.getFieldId();

            Expression fieldExpr = getFieldExpressionByItemId(itemId, evaluator, schema);

            op.addOperand(fieldExpr);

            // rule2paramMap contains exactly the rules that became report parameters.
            boolean isParameter = rule2paramMap.containsKey(r);  
            String[] paramNames = (String[])rule2paramMap.get(r);
            List literalsOrVariables = new ArrayList();
            if (isParameter) {
                // Date and time parameter rules use one parameter name, or two for ranges; other
                // types use every name, e.g. several for a list rule.
                if (r.getRuleType().equals("date") || r.getRuleType().equals("time")) {
                    if (Comparison.isRange(r.getComparison())) {
                       literalsOrVariables.add(evaluator.getVariable(paramNames[0]));
                       literalsOrVariables.add(evaluator.getVariable(paramNames[1]));
                    } else {
                        literalsOrVariables.add(evaluator.getVariable(paramNames[0]));
                    }
                } else {
                    for (int i = 0; i < paramNames.length; i++) {
                        literalsOrVariables.add(evaluator.getVariable(paramNames[i]));
                    }
                }
            } else {
                if (!r.getRuleType().equals("date") && !r.getRuleType().equals("time")) {
                    // A field-to-field rule stores the other item's id as its first value, which
                    // becomes that item's field expression.
                    if (r.getRuleType().equals("field")) {
                        if (!r.getValues().isEmpty()){
                            String valueFieldItemId = r.getValues().get(0).toString();
                            Expression valueFieldExpr = getFieldExpressionByItemId(valueFieldItemId, evaluator,schema);
                            literalsOrVariables.add(valueFieldExpr);
                        }
                    } else {
                        for (Iterator valueIter = r.getValues().iterator(); valueIter.hasNext();) {
                            Object v = valueIter.next();
                            literalsOrVariables.add(evaluator.getLiteral(v));
                        }
                    }
                } else {
                    // "isDuring" derives both ends from one DateValue; other range comparisons
                    // take the start of the first value and the end of the second.
                    if (Comparison.isRange(r.getComparison())) {
                        Date startValue, endValue;
                        if (r.getComparison().equals("isDuring")) {
                            DateValue value = (DateValue) r.getValues().get(0);
                            startValue = getValue(r.getDataType(), value, true);
                            endValue = getValue(r.getDataType(), value, false);
                        } else {
                            DateValue value1 = (DateValue) r.getValues().get(0);
                            DateValue value2 = (DateValue) r.getValues().get(1);
                            startValue = getValue(r.getDataType(), value1, true);
                            endValue = getValue(r.getDataType(), value2, false);
                        }
                        literalsOrVariables.add(evaluator.getLiteral(startValue));
                        literalsOrVariables.add(evaluator.getLiteral(endValue));
                    } else {
                        DateValue dvalue = (DateValue) r.getValues().get(0);
                        Date value = getValue(r.getDataType(),dvalue, true);
                        literalsOrVariables.add(evaluator.getLiteral(value));
                    }
                }
            }

            // Ranges take the first two entries as start and end.
            if (Comparison.isRange(r.getComparison())) {
                Range range = new Range();
                range.setStart((Expression)literalsOrVariables.get(0));
                range.setEnd((Expression)literalsOrVariables.get(1));
                op.addOperand(range);
            } else
            if (opName.equals("in")) {
                // A literal "in" set collects every value into an ExpressionList, while a
                // parameterized set passes its single variable.
                if (!isParameter) {
                    ExpressionList set = evaluator.getList();
                    for (Iterator literalIter = literalsOrVariables.iterator(); literalIter.hasNext();) {
                        Expression l = (Expression)literalIter.next();
                        set.addMember(l);
                    }
                    op.addOperand(set);
                } else {
                    op.addOperand((Expression)literalsOrVariables.get(0));
                }
            } else {
                op.addOperand((Expression)literalsOrVariables.get(0));
            }

            if (log.isDebugEnabled()) {
                log.debug("literalsOrVariables for rule: "+ r.getFieldId());
                for (int i =0; i < literalsOrVariables.size(); i++) {
                    log.debug(literalsOrVariables.get(i).toString());
                }
            }

            // Not Comparison
            if (Comparison.isNegative(r.getComparison())) {
                op.setNot(true);
            }            
            
            // The "and" operator is created lazily, so an empty rule list returns null and no
            // filter is set.
            if (filter == null) {
                filter = evaluator.getOperator("and");
            }

            filter.addOperand(op);
        }
        log.debug ("filter: " + filter);
        return filter;
    }

    /**
     * For Timestamp and Time, an explicit "otherDate" wins over the computed date and is converted
     * to that SQL type; other types use getDate(start) directly.
     */
    private Date getValue (String dataType, DateValue value, boolean start) {
        if ("Timestamp".equals(dataType)) {
            Date date = (value.getOtherDate() != null) ? value.getOtherDate() : value.getDate(start);
            return new Timestamp(date.getTime());
        }
        if ("Time".equals(dataType)) {
            Date date = (value.getOtherDate() != null) ? value.getOtherDate() : value.getDate(start);
            return new Time(date.getTime());
        }
        return value.getDate(start);
    }
    /**
     * Reuses the evaluator's variable for the item's full id and creates and registers a
     * SubstitutionVariable(fullId, resourceId) the first time. The id must name an Item in the
     * schema.
     */
    private Expression getFieldExpressionByItemId(String itemId,ExpressionEvaluator evaluator, Schema schema) {
        Item item = (Item)schema.getPresentationObjectsHolder().getPresentationObjectById(itemId);

        //Create field expresssion to control
        Expression fieldExpr = evaluator.getVariable(item.getFullId());
        if (fieldExpr == null) {
            fieldExpr = new SubstitutionVariable(item.getFullId(), item.getResourceId());
            evaluator.setVariable(item.getFullId(), fieldExpr);
        }
        return fieldExpr;
    }
	
	/**
	 * With isParameter the value is turned into a literal; otherwise the value is taken as a
	 * variable name and looked up.
	 */
	private Expression getExpression(boolean isParameter,
			DomainDataSetExpressionEvaluator evaluator, Object value) {
		if (isParameter) {
			return evaluator.getLiteral(value);
		} else {
			return evaluator.getVariable((String) value);
		}
	}

    /**
     * Refreshes the flow-scope list of field ids that have rules; called after rules change.
     */
    private void setItemsUsedInRules(RequestContext context) {
        context.getFlowScope().put(ITEMS_USED_IN_RULES, getItemsUsedInRules(context));
    }

    /**
     * Joins the quoted field ids of all rules with commas, e.g. "amount","city"; repeated ids
     * repeat, and no rules gives an empty string.
     */
    private String getItemsUsedInRules(RequestContext context) {
        Map session = getSession(context);
        StringBuffer result = new StringBuffer();
        List rules = (List)session.get(SL_RULES_PROVIDER);
        if (rules != null) {
            Iterator ruleIter = rules.iterator();
            while(ruleIter.hasNext()) {
                PresentationRule rule = (PresentationRule)ruleIter.next();
                result.append('"').append(rule.getFieldId()).append('"');
                if (ruleIter.hasNext()) {
                    result.append(",");
                }
            }
        }
        return result.toString();
    }

    /**
     * Drops rules whose field id is no longer in the query list, changing the session list in
     * place and storing it again.
     */
    private void removeRulesIfNoItems(RequestContext context) {
        Map session = getSession(context);

        List removed = new ArrayList();
        List qryTree = (List) session.get(SL_QUERY_LIST_OBJECT);
        List rules = (List) session.get(SL_RULES_PROVIDER);
        Map itemsMap = SemanticDataService.getTreeAsMap(qryTree);
        
        if (rules != null) {
            for (Iterator ruleIter = rules.iterator(); ruleIter.hasNext();) {
                PresentationRule rule = (PresentationRule) ruleIter.next();
                if (!itemsMap.containsKey(rule.getFieldId())) {
                    removed.add(rule);
                }
            }
        }
        
        rules.removeAll(removed);
        session.put(SL_RULES_PROVIDER, rules);
    }
    
	public RepositoryService getRepository() {
		return repository;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	public MessageSource getMessages() {
		return messages;
	}
	
	public void setMessages(MessageSource messages) {
		this.messages = messages;
	}
	
	public JdbcDataSetFactory getDataSetFactory() {
		return dataSetFactory;
	}

	public void setDataSetFactory(JdbcDataSetFactory dataSetFactory) {
		this.dataSetFactory = dataSetFactory;
	}

	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}

	public ConfigurationObject getSlConfig() {
		return slConfig;
	}

	public void setSlConfig(ConfigurationObject slConfig) {
		this.slConfig = slConfig;
	}

	public String getQueryLanguageFlowAttribute() {
		return queryLanguageFlowAttribute;
	}

	public void setQueryLanguageFlowAttribute(String queryLanguageFlowAttribute) {
		this.queryLanguageFlowAttribute = queryLanguageFlowAttribute;
	}

	/**
	 * Reads the flow attribute whose name is configured in queryLanguageFlowAttribute.
	 */
	protected String getQueryLanguage(RequestContext context) {
		return context.getFlowScope().getString(getQueryLanguageFlowAttribute());		
	}

	public TreeDataProvider getRepositoryTreeFoldersProvider() {
		return repositoryTreeFoldersProvider;
	}

	public void setRepositoryTreeFoldersProvider(TreeDataProvider repositoryTreeFoldersProvider) {
		this.repositoryTreeFoldersProvider = repositoryTreeFoldersProvider;
	}

	private void log(String text) {
		log.debug(text);
	}
	
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;		
	}
    
    public void setTransactionManager(
			AbstractPlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public EngineService getEngineService() {
		return engineService;
	}

	public void setEngineService(EngineService engineService) {
		this.engineService = engineService;
	}

	public AdhocEngineService getAdhocEngineService() {
		return adhocEngineService;
	}

	public void setAdhocEngineService(AdhocEngineService adhocEngineService) {
		this.adhocEngineService = adhocEngineService;
	}

	public void setInputControlBuilder(InputControlBuilder inputControlBuilder) {
		this.inputControlBuilder = inputControlBuilder;
	}

	public InputControlBuilder getInputControlBuilder() {
		return inputControlBuilder;
	}

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}
	
    private SLSchemaTreeDataProvider getSchemaTreeDataProvider(RequestContext context) {
        return (SLSchemaTreeDataProvider)getSession(context).get(SL_TREE_DATA_PROVIDER);   
    }

    /**
     * Hands the ids of every object in the query to the schema tree provider as an ItemFilter.
     */
    private void updateSchemaTreeFilter(RequestContext context, List<PresentationObject> qryData) {
        Map session = getSession(context);
        SLSchemaTreeDataProvider schemaDataProvider = (SLSchemaTreeDataProvider)session.get(SL_TREE_DATA_PROVIDER);
        Set usedItems = SemanticDataService.getTreeAsMap(qryData).keySet();
        schemaDataProvider.setFilter(new ItemFilter(new ArrayList(usedItems)));
    }

    /**
     * Orders tree nodes by the stored sort order map, with the same rule as the comparator in
     * getTreeAsList: nodes without an entry come first and compare equal to each other, and nodes
     * with entries follow by their values. A null map makes all nodes compare equal.
     */
    private class NodeReorder implements Comparator<TreeNode> {
        private Map <String, Integer> sortOrder;

        private NodeReorder(Map<String, Integer> sortOrderMap) {
            this.sortOrder = sortOrderMap;
        }

        public int compare(TreeNode o1, TreeNode o2) {
            //safe compare
            boolean isFirstNodeSorted = (sortOrder != null && sortOrder.containsKey(o1.getId()));
            boolean isSecondNodeSorted = (sortOrder != null && sortOrder.containsKey(o2.getId()));

            if (!isFirstNodeSorted && !isSecondNodeSorted) return 0;
            if (isFirstNodeSorted && !isSecondNodeSorted) return 1; // TODO: use constants
            if (!isFirstNodeSorted && isSecondNodeSorted) return -1;

            Integer order1 = sortOrder.get(o1.getId());
            Integer order2 = sortOrder.get(o2.getId());

            return order1.compareTo(order2);
        }
    }
}
