package com.brirenex.ji.semantic.action;

import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.DataSetFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.validate.DomainDependents;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerService;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Web Flow action for the domain designer. Implementing BeanFactoryAware lets Spring pass in the
 * BeanFactory, and implementing DomainDesignerConstants lets the constants of that interface be
 * used here without qualification.
 */
public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants 
{

	
	/**
	 * Attribute names are matched as plain strings, so renaming a value breaks every lookup that
	 * still uses the old string.
	 */
	private static final String DATA_SOURCE_TREE_DATA_PROVIDER = "dataSourceTreeDataProvider";
	private static final String CHOICE_TREE_DATA_PROVIDER = "choiceTreeDataProvider";
	private static final String SELECTED_TREE_DATA_PROVIDER = "selectedTreeDataProvider";	
	private static final String SELECTED_METADATA_TREE_DATA_PROVIDER = "selectedMetaDataTreeDataProvider";	
	private static final String FILTERED_TREE_DATA_PROVIDER = "filteredTreeDataProvider";
	private static final String JOIN_TREE_DATA_PROVIDER = "joinTreeDataProvider";
	private static final String FILTERS_JOIN_TREE_DATA_PROVIDER = "filtersJoinTreeDataProvider";
	private static final String JOIN_TREE_DATA_PROVIDER_FOR_CALC_FIELDS = "joinTreeDataProviderForCalcFields";
	private static final String JOIN_TREE_MODEL = "joinTreeModel";

	private static final String SELECTED_VIEW_TREE_DATA_PROVIDER = "selectedViewTreeDataProvider";
	private static final String DATA_SOURCE_METADATA_MAP = "dataSourceMetaDataMap";
	private static final String METADATA_TREE_DATA_PROVIDER_MAP = "metaDataTreeDataProviderMap";

	private static final String SESSION_HOLDER = "sessionHolder";
	private static final String SELECTED_MODEL = "selectedModel";
	private static final String SELECTED_MODEL_FOR_REPLACE = "selectedModelForReplace";
	private static final String SELECTED_MODEL_SETTED = "selectedModelSetted";
	
	private static final String SELECTED_DATASOURCE = "selectedDatasource";
	private static final String SELECTED_DATASOURCE_ID = "selectedDatasourceId";
	private static final String SELECTED_DATASOURCES = "selectedDatasources";
	private static final String DATASOURCES_PROPERTIES = "datasourcesProperties";

	private static final String CREATED_QUERY_SQL = "createdQuerySql";	
	private static final String CREATED_QUERY_ID = "createdQueryId";

	private static final String ASK_FOR_SCHEMAS = "askForSchemas";
	private static final String DATASOURCES_JSON = "dataSourcesJson";
	
	private static final String DATASOURCES = "datasources";
	private static final String SELECTED_SCHEMAS = "selectedSchemas";
	private static final String REPLACED = "replaced";
	
	private static final String ADDED = "added";
	
	private static final String DATASOURCE = "datasource";
	
	private static final String DOWNLOAD_FILE_NAME = "downloadFileName";
	private static final String BUNDLE_STUBS_FILE_NAME = "bundleStubsFileName";
	private static final String BUNDLE_STUBS = "bundleStubs";
	
	private static final String AJAX_RESPONSE_MODEL ="ajaxResponseModel";
	private static final String JOINS_JSON = "joinsJSON";

	private static final String JOINS = "joinsInput";
	private static final String PRESENTATION_SELECTED = "presentationSelected";
	
	private static final String DISPLAY_ONLY = "displayOnly";
	private static final String AUTOGENERATE_JOINS = "autoGenerateJoins";

	private static final String SCHEMA_HOLDER = "ddSchemaHolder";
	
	private static final String FIELD_JAVA_TYPES = "ddFiledJavaTypes";
		
	private final static String ALIAS_CHANGES_MAP = "aliasChangesMap";
	
	private static final String INVALID_PRESENTATION_OBJECTS_IDS = "invalidPresentationObjectsIds";	
	
	/**
	 * PAGE names the attribute, and the three constants after it are the pages it can hold.
	 */
	private static final String PAGE = "page";
	private static final String TABLES_PAGE = "tables";
	private static final String JOINS_PAGE = "joins";
	private static final String DESIGN_PAGE = "design";

	private static final String EMPTY_SETS = "emptySets";
	
	private static final String SL_NAME = "slName";
	
	private static final String GENERATE_LABEL_KEY = "generateLabelKey";
	private static final String GENERATE_DESCR_KEY = "generateDescrKey";
	
	private static final String DESIGNER_DATA = "designerData";
	
	private static final String EXISTING_BUNDLE = "ddBundle";
	private static final String BUNDLE_DEFAULT_NAME = "domaini18n.properties";
	
	private static final String DESIGN_VIEW = "ddDesignView";
	
	private static final String DD_DATA_ISLAND_LABEL = "DD_DATA_ISLAND_LABEL";
	private static final String CSLD_VALIDATION_PASSED = "CSLD_VALIDATION_PASSED";
	
	/**
	 * Each instance builds its own Integer objects, so compare these with equals rather than ==,
	 * which checks identity.
	 */
	private final Integer TABLE_VIEW_TYPE = new Integer(0);
	private final Integer JOIN_VIEW_TYPE = new Integer(1);
	
	private static final String JDBC_QUERY_DATA_SET = "JdbcQueryDataSet";
	
	/**
	 * Message keys, public so code outside this class can report the same errors.
	 */
	public static final String DD_JDBCQUERY_EDITOR_ERROR_DUPL_NAMES = "DD_JDBCQUERY_EDITOR_ERROR_DUPL_NAMES";
	public static final String DD_JDBCQUERY_EDITOR_ERROR_NO_DATASOURCE = "DD_JDBCQUERY_EDITOR_ERROR_NO_DATASOURCE";
	
	private static final String CALCULATED_FIELD = "calculateField";
	private static final String CALCULATED_FIELD_NAME = "name";
	private static final String CALCULATED_FIELD_TYPE = "type";
	private static final String CALCULATED_FIELD_EXPRESSION = "expression";
	private static final String SUPPORTED_JAVA_TYPES_FOR_CALC_FIELDS = "supportedJavaTypes";
//	cross tables calculated fields level
	public static final String CROSS_TABLES_FIELDS_ID = "crossTablesFieldsLevel";
	public static final String CROSS_TABLES_FIELDS_LABEL_KEY = "DD_CALC_CROSS_TABLES_FIELDS_LEVEL_LABEL";
	public static final String SL_INFO_TOO_MANY_ROWS = "INFO:TOO_MANY_ROWS";
	/**
	 * Not final, so this is one mutable value shared by every instance of the class, and it stays
	 * null until something assigns it.
	 */
	public static String CROSS_TABLES_FIELDS_LABEL;	
	
//	constants level
	public static final String CONSTANTS_ID = "constant_fields_level";
	public static final String CONSTANTS_LABEL_KEY = "DD_CONSTANTS_LEVEL_LABEL";
	/**
	 * Like CROSS_TABLES_FIELDS_LABEL, this is shared by all instances and stays null until
	 * assigned.
	 */
	public static String CONSTANTS_LABEL;
	
	public static final String TIME_OFFSET = "timeOffset";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String DATETIME_FORMAT = "dateTimeFormat";
	public static final String TIME_FORMAT = "timeFormat";
	public static final String CALENDAR_DATE_FORMAT = "calendarDateFormat";
	public static final String CALENDAR_DATETIME_FORMAT = "calendarDateTimeFormat";
	public static final String CALENDAR_DATETIME_SEPARATOR = "calendarDateTimeSeparator";
	public static final String CALENDAR_TIME_FORMAT = "calendarTimeFormat";
	public static final String VALIDATION_DATE_PATTERN = "validationDatePatten";
	public static final String VALIDATION_DATETIME_PATTERN = "validationDateTimePatten";
	public static final String DATE_MONTHS = "dateMonths";
	public static final String DATE_SHORT_MONTHS = "dateShortMonths";
	public static final String DATE_WEEKDAYS = "dateWeekdays";
	public static final String DATE_SHORT_WEEKDAYS = "dateSnortWeekdays";
	
	public static final String SL_RULES = "slRules";
	public static final String SL_RULES_TYPES = "slRulesTypes";
	public static final String SL_RULES_DATE_VALUES = "slRulesDateValues";
	public static final String SL_RULES_SPECIFIC_DATE_VALUES = "slRulesSpecificDateValues";
	public static final String SL_OBJECT_TYPE_MAP = "slObjectTypeMap";
	public static final String SL_RULES_PROVIDER = "slRulesProvider";
	public static final String SL_DATE_PROPERTY_NAME = "SLQBRules.DateComponent";
	
	public static final String DECIMAL_SEPARATOR_FOR_USER_LOCALE = "decimalSeparatorForUserLocale";
	public static final String GROUPING_SEPARATOR_FOR_USER_LOCALE = "groupingSeparatorForUserLocale";
	public static final String MASK_MAP = "maskMap";
	public static final String TYPES_MAP = "typesMap";
	
//	Tables and fields used by rules, keyed by item id
	public static final String DD_TABLES_USED_FOR_RULES_BY_ITEM_ID = "tablesUsedForRulesByItemId";
	public static final String DD_JOINED_TABLES_USED_FOR_RULES_BY_ITEM_ID = "joinedTablesUsedForRulesByItemId";
	public static final String DD_FIELDS_USED_FOR_RULES_BY_ITEM_ID = "fieldsUsedForRulesByItemId";

//	Domain dependents properties
	public static final String ADD_TO_DOMAIN_DEPENDENTS = "addToDomainDependents";
	public static final String DOMAIN_DEPENDENTS_USE_ACL = "domainDependentsUseACL";
	public static final String DONT_UPDATE_DOMAIN_DEPENDENTS = "dontUpdateDomainDependents";
	public static final String DOMAIN_DEPENDENTS_BLOCK_AND_UPDATE = "domainDependentsBlockAndUpdate";
	
	/**
	 * Spring Web Flow event attribute "_eventId"
	 */
	public static final String EVENT_ID = "_eventId";
	/**
	 * The value stored under DESIGNER_MODE is expected to be CREATE_MODE or EDIT_MODE.
	 */
	public static final String DESIGNER_MODE = "designerMode";
	public static final String CREATE_MODE = "createMode";
	public static final String EDIT_MODE = "editMode";
	
	/**
	 * The value carries its own double quotes, so it can be written as a JSON string literal
	 * without further quoting.
	 */
	public static final String SUCCESS_RESPONSE_VALUE = "\"success\"";
	public static final String UNSUCCESS_RESPONSE_VALUE = "\"error\"";
	
	public static final String PUBLIC_FOLDER = "public";
	
	private RepositoryService repository;
	private ExecutionContext exContext;
	private MetaDataFactoryFactory metaDataFactoryFactory;
	private DataSetFactory dataSetFactory;
	private SemanticLayerFactory semanticLayerFactory;
	private DomainValidator domainValidator;
	private ConfigurationObject slConfig;
	private MessageSource messages;
	private EngineService adhocEngine;
	private TenantService tenantService;
	private DomainSchema domainSchema;
	private ObjectTypeMapper objectTypeMapper;
	private DomainDesignerService domainDesignerService;
	private BeanFactory beanFactory;
	private SecurityContextProvider securityContextProvider;
	private ConfigurationBean configuration;
	private DomainDependents domainDependents;
	/**
	 * Defaults for the domain-dependents behaviour: add to dependents, block and update, and do
	 * not update are all on, while the ACL flags below are off.
	 */
	private boolean addToDomainDependents = true;
	private boolean defaultDomainDependentsUseACL = false;
	private boolean forceDomainDependentsUseACL = false;
	/**
	 * Evaluated once, when the instance is built, from the two initializers above, so it starts as
	 * false. Changing either flag later does not update this field by itself.
	 */
	private boolean domainDependentsUseACL = (defaultDomainDependentsUseACL || forceDomainDependentsUseACL);
	private boolean domainDependentsBlockAndUpdate = true;
	private boolean dontUpdateDomainDependents = true;
	
	/**
	 * getClass() is resolved at run time, so a subclass logs under its own class name rather than
	 * this one.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Delegates to initActionUnwrapped and turns a MetaDataException into a JSShowOnlyErrorMessage
	 * that keeps the message and its arguments. Every other exception passes through unchanged.
	 */
	public Event initAction(RequestContext context) throws Exception {
		try
		{return initActionUnwrapped(context);}
		catch (MetaDataException e)
		{throw new JSShowOnlyErrorMessage(	e.getMessage(), 
											e.getArgs());}
	}

}
