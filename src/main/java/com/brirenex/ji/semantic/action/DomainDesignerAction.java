/*
 * Drives the domain designer pages through Spring Web Flow. It loads data sources and, when a
 * domain is edited, its saved schema XML. It keeps the chosen tables, joins, data islands,
 * presentation view, calculated fields and filter rules in one DomainDesignerData stored in the
 * HTTP session under "designerData". initActionUnwrapped must run first in a session, because it
 * creates that object and the metadata maps and tree providers that every other handler reads.
 * After each step handler changes the selection, it rebuilds the join view in a fixed order:
 * createTablesToIslandsMap on the old view, then buildJoinView, then updateIslandsId, so that
 * islands keep their earlier names. AJAX handlers answer by putting a JSON or HTML string under
 * "ajaxResponseModel" in request scope, and export and validation turn the design back into a
 * schema through DomainSchemaBuilder.
 */
package com.brirenex.ji.semantic.action;

import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.BundleKeyGenerator;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetFactory;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.impl.AbstractPresentationObject;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldType;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaEntityImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.metaapi.impl.domain.DomainMetaDataFactoryImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.BaseJdbcMetaDataFactoryImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaData;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaTableImpl;
import com.brirenex.commons.semantic.rule.JSONToRuleConverter;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleHelper;
import com.brirenex.commons.semantic.rule.RuleType;
import com.brirenex.commons.semantic.tree.JdbcMetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.JdbcMetaEntityFilter;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaEntityFilter;
import com.brirenex.commons.semantic.tree.MetaEntityValidator;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.commons.semantic.validate.DomainDependents;
import com.brirenex.commons.semantic.validate.DomainDependentsImpl;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.commons.semantic.validate.InvalidQueryException;
import com.brirenex.commons.semantic.validate.MissingResourceException;
import com.brirenex.commons.semantic.validate.MultiDataIslandGroupException;
import com.brirenex.commons.semantic.validate.UniqueIdContraintViolationException;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ProfileAttributeImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerService;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerServiceImpl;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import com.brirenex.ji.semantic.domaindesigner.DomainSchemaBuilder;
import com.brirenex.ji.semantic.domaindesigner.DomainSchemaParser;
import com.brirenex.ji.semantic.service.SemanticDataService;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.util.DefaultFormatFactory;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.HtmlUtils;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Web Flow action for the domain designer. Implementing BeanFactoryAware lets Spring pass in the
 * BeanFactory, and implementing DomainDesignerConstants lets the constants of that interface be
 * used here without qualification.
 *
 * Its validation handler answers with an HTML fragment,
 * not a flow outcome; the div id tells the client what happened.
 *
 * Web Flow actions for the domain designer's calculated fields: create, delete, dependency checks
 * before table removal or unjoin, and rebuilding the join tree kept in the session.
 *
 * Action class for http requests on the Domain Designer pages.
 *
 * Each prepare method reads the designer data and
 * publishes JSON strings into flow scope for the next view.
 */
public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants 
{

	
	/**
	 * Keys of the session and flow-scope attributes shared by the handlers and the designer pages.
	 * The handlers mostly write the same keys as string literals, so a key renamed here must also
	 * be renamed at each literal use and in the pages that read it.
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

	/**
	 * Session key of the SLDatasourceSessionHolder. validateSchema reads it to build the domain's
	 * repository URI from its parent folder and name.
	 */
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

	/**
	 * Session key of the SchemaHolder. initActionUnwrapped stores an empty one,
	 * prepareSelectedData replaces it with the holder parsed from the schema XML, and every schema
	 * build reads it back.
	 */
	private static final String SCHEMA_HOLDER = "ddSchemaHolder";
	
	private static final String FIELD_JAVA_TYPES = "ddFiledJavaTypes";
		
	private final static String ALIAS_CHANGES_MAP = "aliasChangesMap";
	
	private static final String INVALID_PRESENTATION_OBJECTS_IDS = "invalidPresentationObjectsIds";	
	
	private static final String PAGE = "page";
	private static final String TABLES_PAGE = "tables";
	private static final String JOINS_PAGE = "joins";
	private static final String DESIGN_PAGE = "design";

	private static final String EMPTY_SETS = "emptySets";
	
	private static final String SL_NAME = "slName";
	
	private static final String GENERATE_LABEL_KEY = "generateLabelKey";
	private static final String GENERATE_DESCR_KEY = "generateDescrKey";
	
	/**
	 * Session key of the DomainDesignerData instance that carries the whole design between
	 * requests. Each handler fetches it with getDesignerData and changes it in place.
	 */
	private static final String DESIGNER_DATA = "designerData";
	
	private static final String EXISTING_BUNDLE = "ddBundle";
	private static final String BUNDLE_DEFAULT_NAME = "domaini18n.properties";
	
	private static final String DESIGN_VIEW = "ddDesignView";
	
	private static final String DD_DATA_ISLAND_LABEL = "DD_DATA_ISLAND_LABEL";
	private static final String CSLD_VALIDATION_PASSED = "CSLD_VALIDATION_PASSED";
	
	private final Integer TABLE_VIEW_TYPE = new Integer(0);
	private final Integer JOIN_VIEW_TYPE = new Integer(1);
	
	private static final String JDBC_QUERY_DATA_SET = "JdbcQueryDataSet";
	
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
	 * Localized label of the cross-table fields level. initActionUnwrapped assigns it from the
	 * message catalog, and createCalcField uses it when it creates that level. Because the field
	 * is static, every session sees the text for the locale of the most recent init.
	 */
	public static String CROSS_TABLES_FIELDS_LABEL;	
	
//	constants level
	public static final String CONSTANTS_ID = "constant_fields_level";
	public static final String CONSTANTS_LABEL_KEY = "DD_CONSTANTS_LEVEL_LABEL";
	/**
	 * Localized label of the constants level. It is assigned on each init the same way as the
	 * cross-table label, so it is also shared by every session and reflects the locale of the
	 * latest init.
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
	public static final String DESIGNER_MODE = "designerMode";
	public static final String CREATE_MODE = "createMode";
	public static final String EDIT_MODE = "editMode";
	
	/**
	 * JSON string literal, quotes included, that handlers put into ajaxResponseModel on success.
	 * validate compares its running message with this same literal to tell whether an earlier
	 * stage failed.
	 */
	public static final String SUCCESS_RESPONSE_VALUE = "\"success\"";
	public static final String UNSUCCESS_RESPONSE_VALUE = "\"error\"";
	
	public static final String PUBLIC_FOLDER = "public";
	
	private RepositoryService repository;
	/**
	 * Overwritten by each initActionUnwrapped call. As an instance field it is shared by every
	 * request this action instance handles.
	 */
	private ExecutionContext exContext;
	private MetaDataFactoryFactory metaDataFactoryFactory;
	private DataSetFactory dataSetFactory;
	private SemanticLayerFactory semanticLayerFactory;
	private DomainValidator domainValidator;
	private ConfigurationObject slConfig;
	private MessageSource messages;
	private EngineService adhocEngine;
	private TenantService tenantService;
	/**
	 * Supplies the parser, the builder and the expression evaluator that convert between schema
	 * XML and DomainDesignerData.
	 */
	private DomainSchema domainSchema;
	private ObjectTypeMapper objectTypeMapper;
	private DomainDesignerService domainDesignerService;
	private BeanFactory beanFactory;
	private SecurityContextProvider securityContextProvider;
	private ConfigurationBean configuration;
	/**
	 * Created anew in initActionUnwrapped and handed to domainValidator. validate reads its
	 * blocking flag to choose the dependency message.
	 */
	private DomainDependents domainDependents;
	/**
	 * Domain dependents flags. These initial values hold only until initActionUnwrapped replaces
	 * them, first from the configuration and then from the user's profile attributes.
	 */
	private boolean addToDomainDependents = true;
	private boolean defaultDomainDependentsUseACL = false;
	private boolean forceDomainDependentsUseACL = false;
	/**
	 * Evaluated once at construction from the two flags above, which are both false at that point,
	 * so it starts false. initActionUnwrapped recomputes it after loading them, and validate
	 * forces it to true for a superuser.
	 */
	private boolean domainDependentsUseACL = (defaultDomainDependentsUseACL || forceDomainDependentsUseACL);
	private boolean domainDependentsBlockAndUpdate = true;
	private boolean dontUpdateDomainDependents = true;
	
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Entry point of the flow. It delegates to initActionUnwrapped and turns a MetaDataException
	 * into a JSShowOnlyErrorMessage that carries the same message and arguments, so the page shows
	 * only that message.
	 */
	public Event initAction(RequestContext context) throws Exception {
		try
		{return initActionUnwrapped(context);}
		catch (MetaDataException e)
		{throw new JSShowOnlyErrorMessage(	e.getMessage(), 
											e.getArgs());}
	}


    // Orders item nodes before all other nodes.
    private class NodeSorter implements Comparator<TreeNode> {

        @Override
        public int compare(TreeNode o1, TreeNode o2) {
            // Returns -1 when only the first node is an item and 1 when only the second is, so
            // item nodes sort ahead of the others. Two items, or two non-items, compare as equal,
            // which leaves their relative order to the sort. For example, an "ItemType" node
            // against an "ItemGroupType" node gives -1.
            boolean isFirstNodeItem = o1.getType().equals("ItemType");
            boolean isSecondNodeItem = o2.getType().equals("ItemType");

            if (isFirstNodeItem && !isSecondNodeItem) {
                return -1;
            } else if (!isFirstNodeItem && isSecondNodeItem) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * Resets the per-session designer state and loads it from flow scope. "ddDatasources" maps
     * each design id to a ResourceReference, and "ddSchema" holds the domain XML when an existing
     * domain is edited. With XML it enters edit mode and rebuilds tables, joins, islands and view
     * from it; without XML it enters create mode. It finishes by loading the domain dependents
     * settings.
     */
    public Event initActionUnwrapped(RequestContext context) throws Exception {
        // get elements from path /session/
        Map session = context.getExternalContext().getSessionMap().asMap();
        exContext = JasperServerUtil.getExecutionContext(context);

        // A fresh DomainDesignerData is stored before anything else, so the helpers called below,
        // which read it through getDesignerData, work on this same object.
        DomainDesignerData designerData = new DomainDesignerData();
        String schemaXML = (String) context.getFlowScope().get("ddSchema");
        Map datasources = (Map) context.getFlowScope().get("ddDatasources");
        processUnsavedChanges(context);

        // Session defaults are written first so that every key the pages read exists even when no
        // data source or schema is given. Later steps overwrite them.
        session.put("datasources", Collections.emptyMap());

        session.put("ddFiledJavaTypes", null);

        session.put("slRulesProvider", new ArrayList());

        context.getFlowScope().put("dataSourcesJson", "[]");
        context.getFlowScope().put("datasourcesProperties", "{}");

        context.getFlowScope().put("slName", context.getRequestParameters().get("slName"));
        session.put("dataSourceTreeDataProvider", getBeanFactory().getBean("dataSourceTreeDataProvider"));
        Map dsMap = new HashMap();
        session.put("dataSourceMetaDataMap", dsMap);
        Map tdpMap = new HashMap();
        session.put("metaDataTreeDataProviderMap", tdpMap);
        // Providers over null metadata let the trees render with no nodes before any data source
        // is loaded.
        session.put("choiceTreeDataProvider", new MetaDataTreeDataProvider(null, null));
        session.put("selectedTreeDataProvider", new MetaDataTreeDataProvider(null, null));
        session.put("selectedMetaDataTreeDataProvider", new MetaDataTreeDataProvider(null, null));
        session.put("filteredTreeDataProvider", new MetaDataTreeDataProvider(null, null));
        session.put("selectedViewTreeDataProvider", new SLSchemaTreeDataProvider(Collections.EMPTY_LIST, null));

        setSchemaHolder(context, new SchemaHolder());
        setDesignerData(context, designerData);
        context.getFlowScope().put("autoGenerateJoins", "true");
        context.getFlowScope().put("joinsJSON", "[]");
        context.getFlowScope().put("presentationSelected", "false");
        context.getFlowScope().put("displayOnly", "false");
        // Assigns the static label from the current request's locale, so the text is replaced on
        // every init, and it is also published to flow scope under the level's id.
        CROSS_TABLES_FIELDS_LABEL = messages.getMessage("DD_CALC_CROSS_TABLES_FIELDS_LEVEL_LABEL", null, LocaleContextHolder.getLocale());
        context.getFlowScope().put("crossTablesFieldsLevel", CROSS_TABLES_FIELDS_LABEL);
        CONSTANTS_LABEL = messages.getMessage("DD_CONSTANTS_LEVEL_LABEL", null, LocaleContextHolder.getLocale());
        context.getFlowScope().put("constant_fields_level", CONSTANTS_LABEL);
        context.getFlowScope().put("Dimension", "Dimension");
        context.getFlowScope().put("Measure", "Measure");
        designerData.setDataIslandLabel(messages.getMessage("DD_DATA_ISLAND_LABEL", null, LocaleContextHolder.getLocale()));
        Map dataSourcesByDesignId = new HashMap();

        Map metaDataByDSId = new HashMap();
        String loadDsDesignId = null;
        // For every data source handed to the flow, this resolves it from the repository, caches
        // it by URI, records its supported Java types and builds the JSON entry {id, name, uri}
        // sent to the page. A text data source switches the whole designer to display-only.
        if (datasources != null && datasources.size() > 0) {
            JSONArray dsArray = new JSONArray();
            Iterator ii = datasources.keySet().iterator();
            while (ii.hasNext()) {
                String designId = (String) ii.next();
                String uri = ((ResourceReference) datasources.get(designId)).getReferenceURI();

                DataSource dataSource = (DataSource) repository.getResource(null, uri);
                if (dataSource instanceof CustomReportDataSource && ((CustomReportDataSource) dataSource).getDataSourceName().equals("textDataSource")) {
                    context.getFlowScope().put("displayOnly", "true");
                }
                designerData.getCachedDatasources().put(uri, dataSource);

                // The PresentationDataSource is built from the design id with plain spaces
                // removed. The data set lookup further down removes spaces the same way, so both
                // sides produce matching keys.
                PresentationDataSource ds = new PresentationDataSource(replaceWhiteSpaces(designId), uri);
                JSONObject dsJson = new JSONObject();
                dsJson.put("id", ds.getId()).put("name", ds.getDesignId()).put("uri", ds.getUri());
                designerData.getSupportedJavaTypes().put(ds.getId(), getSupportedJavaTypes(dataSource));
                // This is overwritten on each pass, so with several data sources the session keeps
                // the calculated field type map of the last one iterated.
                session.put("supportedJavaTypes", new CalculatedFieldType(getSupportedJavaTypes(dataSource)).getJavaTypeToCalcFieldType());

                dataSourcesByDesignId.put(ds.getDesignId(), ds);
                designerData.getSelectedDatasources().put(ds.getDesignId(), ds);
                dsArray.put(dsJson);
            }
            designerData.setSelectedDsJSON(dsArray.toString());

            session.put("datasources", designerData.getSelectedDatasources());
            context.getFlowScope().put("dataSourcesJson", designerData.getSelectedDsJSON());
        }
        // Edit mode, since schema XML exists. Each data set is matched to its data source, and the
        // schema prefixes of JDBC table names are checked against the schemas the database
        // reports. This decides which schemas to load and whether the user must be asked for them.
        if (schemaXML != null && schemaXML.length() > 0) {
            if (log.isDebugEnabled()) {
                log.debug(schemaXML);
            }
            Schema schema = semanticLayerFactory.getSchemaFromXML(schemaXML);
            List schemaResourcesList = schema.getResourceObjectsHolder().getResources();

            boolean haveSchemasButDontHaveDs = false;
            boolean dontHaveSchemasButHaveDs = false;
            boolean needToRegenerateXml = false;
            Map<String, Map<String, Set<String>>> selectedDsProps = new HashMap<String, Map<String, Set<String>>>();
            if (schemaResourcesList != null) {
                Iterator resources = schemaResourcesList.iterator();

                while (resources.hasNext()) {
                    Object resource = resources.next();
                    if (resource instanceof AbstractSemanticLayerDataSet) {
                        AbstractSemanticLayerDataSet dataSet = (AbstractSemanticLayerDataSet) resource;
                        // we should have some id refers to PresentationDataSource (pds)
                        // here we should identify designID NOT ID!
                        String dsDesignId = replaceWhiteSpaces(dataSet.getDatasourceId() != null ? dataSet.getDatasourceId() : dataSet.getId());
                        // The data set's datasourceId is preferred, falling back to its own id,
                        // with spaces removed as above. Every data set is expected to resolve to
                        // one of the selected data sources.
                        PresentationDataSource pds = designerData.getSelectedDatasources().get(dsDesignId);
                        DataSource dataSource = designerData.getCachedDatasources().get(pds.getUri());
                        if (dataSource == null) {
                            dataSource = (DataSource) repository.getResource(null, pds.getUri());
                            designerData.getCachedDatasources().put(pds.getUri(), dataSource);
                        }

                        // Data source properties are read once per URI through the metadata
                        // factory and cached in designerData. getMetaDataFromDs and
                        // checkForSchemasUnwrapped reuse the cached entry.
                        Properties properties = (Properties) designerData.getDatasourcesProperties().get(pds.getUri());
                        if (properties == null) {
                            MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
                            properties = metaDataFactory.getDatasourceProperties(dataSource);
                            designerData.getDatasourcesProperties().put(pds.getUri(), properties);
                        }
                        properties.getProperty("DB_CATALOGS");
                        // DB_SCHEMAS is a comma-separated list of the schema names the database
                        // reports. When it is null, the data source has no schemas and table names
                        // are used as they stand.
                        String dbSchemas = properties.getProperty("DB_SCHEMAS");
                        String schemaOrCatalogName = null;

                        if (dbSchemas != null) {
                            Set<String> dbSchemasSet = splitCommaSeparated(dbSchemas);
                            String tableName = "";
                            // A table name such as "sales.orders" yields the prefix "sales". A
                            // prefix that is not among the reported schemas is dropped from the
                            // name: with schemas {public}, "x.orders" becomes "orders" and no
                            // schema is recorded for it.
                            if (resource instanceof JdbcTableDataSet) {
                                tableName = ((JdbcTableDataSet) dataSet).getTableName();
                                String[] nameParts = tableName.split("\\.");
                                if (nameParts.length > 1) {
                                    schemaOrCatalogName = nameParts[0];
                                }
                                if (null != schemaOrCatalogName && !dbSchemasSet.contains(schemaOrCatalogName)) {
                                    schemaOrCatalogName = null;
                                    ((JdbcTableDataSet) dataSet).setTableName(nameParts[1]);
                                }
                            } else if (resource instanceof JdbcQueryDataSet) {
                                // Query data sets carry no table name to take a schema from. When
                                // the source reports schemas they are skipped here and add no
                                // entry to selectedDsProps.
                                continue;
                            }

                        }
                        // Each data source gets a props entry even when none of its tables names a
                        // schema, so later lookups by design id find a map.
                        if (!selectedDsProps.containsKey(pds.getDesignId())) {
                            selectedDsProps.put(pds.getDesignId(), new HashMap<String, Set<String>>());
                        }
                        // A recognized prefix adds that schema to the data source's "schemas" set.
                        // That set later drives one metadata read per schema.
                        if (schemaOrCatalogName != null) {
                            dontHaveSchemasButHaveDs = false;
                            if (dbSchemas == null) {
                                haveSchemasButDontHaveDs = true;
                                break;
                            }

                            Map<String, Set<String>> props = selectedDsProps.get(pds.getDesignId());
                            if (props.get("schemas") == null) {
                                props.put("schemas", new HashSet<String>());
                            }
                            Set<String> schemas = props.get("schemas");
                            schemas.add(schemaOrCatalogName);

                        } else {
                            // When the table has no prefix but the request names schemas, the user
                            // has answered the schema prompt. Every listed schema is recorded and
                            // the table is qualified with the first one. The XML must then be
                            // regenerated so the parser sees qualified names; for example,
                            // "sales,hr" turns table "orders" into "sales.orders".
                            if (context.getRequestParameters().get("selectedSchemas") != null) {
                                dontHaveSchemasButHaveDs = false;
                                needToRegenerateXml = true;
                                List<String> selectedSchemas = Arrays.asList(context.getRequestParameters().get("selectedSchemas").split(","));
                                Map<String, Set<String>> props = selectedDsProps.get(pds.getDesignId());
                                if (props.get("schemas") == null) {
                                    props.put("schemas", new HashSet<String>());
                                }
                                Set<String> schemas = props.get("schemas");
                                schemas.addAll(selectedSchemas);
                                if (resource instanceof JdbcTableDataSet) {
                                    String originalTableName = ((JdbcTableDataSet) dataSet).getTableName();
                                    ((JdbcTableDataSet) dataSet).setTableName(selectedSchemas.get(0) + "." + originalTableName);
                                }

                            } else {
                                // An unqualified table on a source that reports schemas leaves the
                                // schema unknown, so the page is told to ask for it.
                                if (dbSchemas != null) {
                                    dontHaveSchemasButHaveDs = true;
                                }
                            }
                        }
                    }
                }
            }
            designerData.setPresentationDatasourcesProperties(selectedDsProps);
            context.getFlowScope().put("datasourcesProperties", getPdsProps(context));

            if (dontHaveSchemasButHaveDs) {
                context.getFlowScope().put("askForSchemas", "true");
            } else {
                context.getFlowScope().put("askForSchemas", "false");
            }
            // Reads metadata for every selected data source using the schemas gathered above.
            // loadDsDesignId ends up as the last data source iterated, which is the one shown in
            // the choice tree.
            Iterator ii = designerData.getSelectedDatasources().keySet().iterator();
            while (ii.hasNext()) {
                String id = (String) ii.next();
                PresentationDataSource pds = designerData.getSelectedDatasources().get(id);
                MetaData metaData = getMetaDataFromDs(pds, selectedDsProps, context);

                dsMap.put(pds.getId(), metaData);
                metaDataByDSId.put(pds.getId(), metaData);
                loadDsDesignId = pds.getDesignId();
            }
            if (needToRegenerateXml) {
                schemaXML = semanticLayerFactory.getXMLFromSchema(schema);
            }
            // Parsing needs dsMap filled first, because the parser resolves the schema's tables
            // and columns against the metadata of each data source id.
            prepareSelectedData(context, dsMap, schemaXML);
            session.put("selectedTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));
            // The tree of real tables marks in red each entity whose id is in the parser's
            // invalidEntityIds.
            session.put("selectedMetaDataTreeDataProvider", new MetaDataTreeDataProvider(getRealTablesFromSelectedMetaData(designerData), null, null,
                    new MetaEntityValidator(designerData.getInvalidEntityIds(), null, "red")));
            session.put("filteredTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));

            context.getFlowScope().put("selectedModelSetted", "true");
            // Joins come from the saved schema here, so the joins page must not regenerate them
            // from database relations.
            context.getFlowScope().put("autoGenerateJoins", "false");
            String joinsJson = createJoinsJSON(designerData);
            context.getFlowScope().put("joinsJSON", joinsJson);
            SLSchemaTreeDataProvider provider = new SLSchemaTreeDataProvider(
                    designerData.getSelectedView(),
                    designerData.getInvalidPresentationObjectsMap(), null,
                    new NodeSorter(), SLSchemaTreeDataProvider.Component.DOMAIN_DESIGNER);
            // The join tree's filter lists the joined-data entities that the presentation view
            // references, as built by createJoinMetaEntityFilter.
            session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(
                    designerData.getJoinedData(),                     null,
                    createJoinMetaEntityFilter(designerData),
                    null));

            setJoinTreeModel(context, designerData);
            provider.setUseListPositionForOrder(true);
            session.put("selectedViewTreeDataProvider", provider);
            if (designerData.getSelectedView().size() > 0) {
                context.getFlowScope().put("presentationSelected", "true");
            }
            context.getFlowScope().put("designerMode", "editMode");
        } else {
            // Create mode. With data sources but no schema, the page first asks for schemas, and
            // loadDsDesignId is cleared so no choice tree is loaded until a data source is picked.
            if (designerData.getSelectedDatasources().size() > 0) {
                loadDsDesignId = null;
                context.getFlowScope().put("askForSchemas", "true");
            } else {
                context.getFlowScope().put("askForSchemas", "false");
            }

            // create schema state
            if (log.isDebugEnabled()) {
                log.debug("Create schema state...");
            }
            context.getFlowScope().put("designerMode", "createMode");
        }
        MetaDataTreeDataProvider treeDataProvider = null;
        // Loads the choice tree for one data source, filtered by the originalIds already in the
        // selected real metadata. Missing metadata for it sends the user back to the schema prompt
        // instead.
        if (dsMap.size() > 0 && loadDsDesignId != null) {
            PresentationDataSource ds = designerData.getSelectedDatasources().get(loadDsDesignId);
            MetaData metaData = (MetaData) dsMap.get(ds.getId());
            if (metaData == null) {
                context.getFlowScope().put("askForSchemas", "true");

            } else {
                treeDataProvider = new JdbcMetaDataTreeDataProvider(metaData, ds, createTableMetaEntityFilter(designerData.getSelectedRealMetaData()), null);
                tdpMap.put(ds.getId(), treeDataProvider);
                session.put("choiceTreeDataProvider", treeDataProvider);
            }
            context.getFlowScope().put("selectedDatasource", ds.getId());
            // Publishes the supported Java types as a quoted comma list built by joinList, for
            // example "java.lang.String","java.lang.Integer".
            session.put("ddFiledJavaTypes", joinList((List) designerData.getSupportedJavaTypes().get(ds.getId()), ","));
        }
        Locale loc = LocaleContextHolder.getLocale();
        TimeZone tz = JasperServerUtil.getTimezone(context);

        // Mask examples are formatted with the user's locale and time zone, so they are computed
        // per session.
        Map maskMap = getMaskMap(loc, tz);
        session.put("maskMap", maskMap);
        session.put("typesMap", convertMapToJSONString(TypeUtil.getAllTypesMap()));


        // A new DomainDependentsImpl is created per init and handed to the shared domainValidator,
        // so the validator uses the instance from the most recent init.
        domainDependents = new DomainDependentsImpl();
        domainDependents.setEngineService(adhocEngine);
        domainDependents.setMessageSource(messages);

        domainValidator.setDomainDependents(domainDependents);

        // Settings are resolved in two layers. Configuration defaults come first, then any user
        // profile attribute whose name matches (compared ignoring case) replaces the default.
        // Use-ACL starts as default OR force.
        addToDomainDependents = configuration.getDefaultAddToDomainDependents();								//default

        defaultDomainDependentsUseACL = configuration.getDefaultDomainDependentsUseACL();              //low priority
        forceDomainDependentsUseACL = configuration.getForceDomainDependentsUseACL();                  //high priority
        domainDependentsUseACL = defaultDomainDependentsUseACL || forceDomainDependentsUseACL;

        domainDependentsBlockAndUpdate = configuration.getDefaultDomainDependentsBlockAndUpdate();					//default
        dontUpdateDomainDependents = configuration.getDefaultDontUpdateDomainDependents();									//default

        List userAttrs = getSecurityContextProvider().getContextUser().getAttributes();
        for (ProfileAttributeImpl profileAttribute : (List<ProfileAttributeImpl>) userAttrs) {
            if ("addToDomainDependents".equalsIgnoreCase(profileAttribute.getAttrName())) {
                addToDomainDependents = Boolean.parseBoolean(profileAttribute.getAttrValue());
            } else if ("dontUpdateDomainDependents".equalsIgnoreCase(profileAttribute.getAttrName())) {
                dontUpdateDomainDependents = Boolean.parseBoolean(profileAttribute.getAttrValue());
            } else if ("domainDependentsBlockAndUpdate".equalsIgnoreCase(profileAttribute.getAttrName())) {
                domainDependentsBlockAndUpdate = Boolean.parseBoolean(profileAttribute.getAttrValue());
            } else if ("domainDependentsUseACL".equalsIgnoreCase(profileAttribute.getAttrName())) {
                // When the configuration forces ACL use, a user attribute of false is overridden
                // to true, and the attribute object itself is updated to "true".
                domainDependentsUseACL = Boolean.parseBoolean(profileAttribute.getAttrValue());
                if (forceDomainDependentsUseACL && !domainDependentsUseACL) {
                    profileAttribute.setAttrValue("true");
                    domainDependentsUseACL = true;
                }
            }
        }

        domainDependents.setBlocking(domainDependentsBlockAndUpdate);
        // Non-blocking mode always implies that dependents are not updated, whatever the settings
        // said.
        if (!domainDependentsBlockAndUpdate) dontUpdateDomainDependents = true;
        context.getFlowScope().put("domainDependentsDontBlock", Boolean.toString(!domainDependents.isBlocking()));

        // Stores the designer data again at the end. It is the same object stored at the start,
        // now fully populated.
        setDesignerData(context, designerData);
        return success();
    }


    /**
     * Splits on commas with no trimming, so "a, b" gives {"a", " b"}. Duplicates collapse because
     * a HashSet is returned, and null or empty input gives an empty set.
     */
    private Set<String> splitCommaSeparated(String str) {
        Set<String> parts = new HashSet<String>();
        if (StringUtils.isEmpty(str)) {
            return parts;
        }

        Scanner sc = new Scanner(str).useDelimiter(",");
        while (sc.hasNext()) {
            parts.add(sc.next());
        }

        return parts;

    }


    /**
     * Removes only the space character; tabs and other whitespace stay. It is used so that design
     * ids match between the data source list and the schema's data sets.
     */
    private String replaceWhiteSpaces(String string) {
        return string.replaceAll(" ", "");
    }

	/**
	 * Get MetaData from Schema
	 */
	private MetaData getMetaDataFromSchema(PresentationDataSource pds, Map<String, Map<String, Set<String>>> selectedDsProps, Schema schema, RequestContext context) throws Exception {
        // Builds MetaData from the presentation groups and items of a parsed schema through the
        // domain metadata factory, which must be a DomainMetaDataFactoryImpl for the cast to hold.
        // The label resolver receives a null MessageSource, and the root level gets the id "root".
        MessageSource ms = null;
		SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
		MetaDataImpl metaData = new MetaDataImpl();
		List groups = schema.getPresentationObjectsHolder().getItemGroups();
		List items = schema.getPresentationObjectsHolder().getItems();
		MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(SemanticLayerDataSource.class);
		MetaLevelImpl root = ((DomainMetaDataFactoryImpl)metaDataFactory).createMetaLevel(groups, items, labelResolver, schema, metaData);
		root.setId("root");
		metaData.setRootLevel(root);
		return metaData;
	}

	/**
	 * Get MetaData from DataSource
	 */
	private MetaData getMetaDataFromDs(PresentationDataSource pds, Map<String, Map<String, Set<String>>> selectedDsProps, RequestContext context) throws Exception {
		// Loads and caches the data source and its properties on first use. With recorded schemas
		// on a source that reports schemas, it reads one metadata per schema and merges them;
		// otherwise it reads once with an empty property map. Either way it refreshes the
		// supported Java types for the data source id.
		DomainDesignerData designerData = getDesignerData(context);
		DataSource dataSource = designerData.getCachedDatasources().get(pds.getUri());
		if (dataSource == null) {
			dataSource = (DataSource)repository.getResource(null, pds.getUri());
			designerData.getCachedDatasources().put(pds.getUri(), dataSource);
		}
		Properties properties = (Properties)designerData.getDatasourcesProperties().get(pds.getUri());
		if (properties == null) {
			MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
			properties = metaDataFactory.getDatasourceProperties(dataSource);
			designerData.getDatasourcesProperties().put(pds.getUri(), properties);
		}
		String dbCatalogs = null;
		String dbSchemas = properties.getProperty("DB_SCHEMAS");
		MetaData metaData = null;
		Map metaDatasFromSchemas = new HashMap();
		Map<String, Set<String>> props = selectedDsProps.get(pds.getDesignId());
		Set<String> schemasOrCatalogs = props == null ? null : props.get("schemas");
		if (schemasOrCatalogs == null) {
			schemasOrCatalogs = new HashSet();
		}
		else {
			// update schemas for VirtualReportDataSource to support multi-schema case, where it is used
			if ((dbSchemas != null) && (dataSource instanceof VirtualReportDataSource)) {
				((VirtualReportDataSource)dataSource).setSchemas(schemasOrCatalogs);
			}
		}
		// Each schema name is passed to the factory on its own, under "SCHEMA", or under "CATALOG"
		// when catalog names are in use. The results are keyed by that name for
		// convertFromSchemasMetaData.
		if (schemasOrCatalogs != null && schemasOrCatalogs.size() > 0 && dbSchemas != null) {
			Iterator iter = schemasOrCatalogs.iterator();
			while (iter.hasNext()) {
				String schemaOrCatalogName = (String)iter.next();
				if (dbCatalogs != null) {
					Map dsProps = new HashMap();
					dsProps.put("CATALOG", schemaOrCatalogName);
					metaDatasFromSchemas.put(schemaOrCatalogName, metaDataFactoryFactory.getMetaData(dataSource, dsProps));
				}
				else {
					if (dbSchemas != null) {
						Map dsProps = new HashMap();
						dsProps.put("SCHEMA", schemaOrCatalogName);
						metaDatasFromSchemas.put(schemaOrCatalogName, metaDataFactoryFactory.getMetaData(dataSource, dsProps));
					}
				}
			}
			// convert to one domain view
			metaData = convertFromSchemasMetaData(metaDatasFromSchemas);
		}
		else {
			// no schemas to read: read the metadata without schema properties
			metaData = metaDataFactoryFactory.getMetaData(dataSource, new HashMap());
		}
		designerData.getSupportedJavaTypes().put(pds.getId(), getSupportedJavaTypes(dataSource));
		return metaData;
	}

	/**
	 * @param dataSource
	 * @return List of supported Java type 
	 */
	private List getSupportedJavaTypes(DataSource dataSource) {
		// Only JDBC metadata factories report supported Java types. For any other data source type
		// the list is empty.
		List result = new ArrayList();
		MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
		if (metaDataFactory != null && metaDataFactory instanceof BaseJdbcMetaDataFactoryImpl) {
			BaseJdbcMetaDataFactoryImpl factory = (BaseJdbcMetaDataFactoryImpl)metaDataFactory;
			result.addAll(factory.getJdbcMetaConfiguration().getSupportedJavaTypes());
		}
		return result;
	}
	
	// join elements of the list, each in quotes, with the separator
	private String joinList(List list, String separator) {
		// Quotes each element and joins them with the separator: [a, b] with "," gives "a","b". A
		// null or empty list gives an empty string.
		StringBuffer result = new StringBuffer();
		if (list != null) {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				result.append("\"").append(iter.next()).append("\"");
				if (iter.hasNext()) {
					result.append(separator);
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Reads the itemId property of a level or a field; any other entity type gives null. An
	 * overload taking MetaEntity also exists, and Java picks between the two by the argument's
	 * static type.
	 */
	private String getItemId(MetaEntityImpl entity) {
		String id = null;
		if (entity instanceof MetaLevelImpl) {
			MetaLevelImpl level = (MetaLevelImpl)entity;
			id = (String)level.getProperties().get("itemId");
		}
		else {
			if (entity instanceof MetaItemImpl) {
				MetaItemImpl field = (MetaItemImpl)entity;
				id = (String)field.getProperties().get("itemId");
			}
		}
		return id;
	}
	
	/**
	 * Parses the schema XML against each data source's metadata and loads the parsed selection,
	 * view, invalid ids and rules into designerData. Alias changes from the XML reach the view
	 * before the join view is built. Island ids are then matched against the parser's
	 * tables-to-islands map so that islands keep their saved names.
	 */
	private void prepareSelectedData(RequestContext context, Map metaDataMap, String schemaXML) throws Exception {
		DomainDesignerData designerData = getDesignerData(context);
		DomainSchemaParser domainSchemaParser = domainSchema.getParser(JasperServerUtil.getExecutionContext(context), schemaXML, metaDataMap, designerData.getSelectedDatasources());
		DomainSchemaParser.DomainDataHolder domainDataHolder = domainSchemaParser.parseData();
		designerData.setSelectedData(domainDataHolder.getSelectedData());
		designerData.setSelectedRealMetaData(domainDataHolder.getSelectedRealMetaData());
		designerData.setSelectedView(domainDataHolder.getSelectedView());
		designerData.setInvalidEntityIds(domainDataHolder.getInvalidEntityIds());
		designerData.setRules(domainDataHolder.getRules());
		// Apply alias changes loaded from the xml
		updateSelectedView(domainDataHolder.getAliasChangesMap(), designerData.getSelectedView());
		designerData.setJoinedData(buildJoinView(designerData, domainDataHolder.getTablesToIslandsMap()));
		// update islands ID
		updateIslandsId(designerData, domainDataHolder.getTablesToIslandsMap());
		setSchemaHolder(context, domainDataHolder.getSchemaHolder());
        setDesignerData(context, designerData);
    }

	// Concat with '.'
	private String createId(String parentId, String childName) {
		// Joins with a dot: ("ds1", "orders") gives "ds1.orders".
		return new StringBuffer().append(parentId).append('.').append(childName).toString();
	}
	
    /**
     * Renames resource ids across every item and group of the view, nested ones included, for each
     * old-to-new alias pair. Pairs are applied in the map's iteration order. An empty view returns
     * at once.
     */
    private void updateSelectedView(Map<String, String> aliasChangesMap, List selectedView) {
		List itemsAndGroupsList = createItemsAndGroupsList(selectedView);
		if (itemsAndGroupsList == null || itemsAndGroupsList.size() == 0) {
			return;
		}
		List updatedItemsAndGroupsList = new ArrayList();
		// Update resourceId for each presentation object that starts(from ".") with alias
		Iterator entries = aliasChangesMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			String oldAlias = (String)entry.getKey();
			String newAlias = (String)entry.getValue();
			Iterator itemsAndGroups = itemsAndGroupsList.iterator();
			while(itemsAndGroups.hasNext()) {
				PresentationObject po = (PresentationObject)itemsAndGroups.next();
				String resourceId = po.getResourceId();
				String newResourceId = updateResourceId(resourceId, oldAlias, newAlias);
				if (!newResourceId.equals(resourceId)) {
					po.setResourceId(newResourceId);
					updatedItemsAndGroupsList.add(po);
				}
			}
			// An object changed by one pair is dropped from the candidates before the next pair. A
			// chain such as a to b and b to c therefore renames each object only once.
			itemsAndGroupsList.removeAll(updatedItemsAndGroupsList);
		}
	}

	// Update level(table) labels in the DomainDesignerData after alias was changed
	private void updateTableAlias(Map<String, String> aliasChangesMap, DomainDesignerData designerData) {
    	// For each alias change, finds the table whose itemId equals the old alias. Its id becomes
    	// datasourceId.newAlias, its label and itemId become the new alias, and each field id is
    	// rebuilt as tableId.fieldItemId with rules repointed by RuleHelper. Entity map keys are
    	// removed before and re-added after each change. With dsId "ds1" and orders renamed to
    	// ord, the results are "ds1.ord" and "ds1.ord.amount".
    	MetaDataImpl selectedData = designerData.getSelectedData();
    	List<MetaLevel> levels = selectedData.getRootLevel().getSubLevels();
		if (levels == null || levels.size() == 0) {
			return;
		}
		List<MetaLevelImpl> tableList = new LinkedList(levels);
		List updatedList = new ArrayList();
		// Update alias for an each item in the alias map
		Iterator entries = aliasChangesMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			String oldAlias = (String)entry.getKey();
			String newAlias = (String)entry.getValue();
			Iterator tablesIterator = tableList.iterator();
			while(tablesIterator.hasNext()) {
				MetaLevelImpl table = (MetaLevelImpl)tablesIterator.next();
				String itemId = (String)table.getProperties().get("itemId");
				String dsId = (String)table.getProperties().get("datasourceId");
				// itemId must be set on every table level. A renamed table leaves the candidate
				// list after its pair, so it is renamed only once.
				if (itemId.equals(oldAlias)) {
					// update table
					selectedData.getEntityMap().remove(table.getId());
					table.setId(createId(dsId, newAlias));
					table.setLabel(newAlias);
					table.getProperties().put("itemId", newAlias);
					selectedData.addMetaEntityToMap(table);
					// update fields in table 
					Iterator fields = table.getItems().iterator();
					while(fields.hasNext()) {
						MetaItemImpl field = (MetaItemImpl)fields.next();
						String oldId = field.getId();
						selectedData.getEntityMap().remove(field.getId());
						String fieldName = (String)field.getProperties().get("itemId");
						String newId = createLevelId(table.getId(), fieldName);
						field.setId(newId);
						RuleHelper.changeFieldId(oldId, newId, designerData.getRules());
						selectedData.addMetaEntityToMap(field);
					}
					updatedList.add(table);
				}
			}
			tableList.removeAll(updatedList);
		}
	}
	
	// Create identifiers for the new Islands from the previous Islands of their Tables
	private void updateIslandsId(DomainDesignerData designerData, Map tablesToIslandsMap) {
		// Islands come back from buildJoinView with generated ids. This tries to give each new
		// island the ids of the islands its tables came from. If every previous id was itself
		// generated, the new id is kept; otherwise the previous ids are joined with '_', made
		// unique, and the island and its items are renamed. An old-to-new alias map is then
		// applied to the view.
		MetaDataImpl joinedData = designerData.getJoinedData();
    	if (joinedData == null || joinedData.getRootLevel() == null || joinedData.getRootLevel().getSubLevels() == null) {
    		return;
    	}
    	// Matches ids made of the island label followed by a single digit from 1 to 9, which is
    	// the form buildJoinView generates.
    	Pattern pattern = Pattern.compile("^" + designerData.getDataIslandLabel() + "[1-9]$+");
    	List islandsList = joinedData.getRootLevel().getSubLevels();
    	Map tables2NewIslands = new HashMap();
    	Iterator islands = islandsList.iterator();
    	while (islands.hasNext()) {
    		MetaLevelImpl newIsland = (MetaLevelImpl)islands.next();
    		List tablesList = newIsland .getSubLevels();
    		// Collects the distinct previous island ids of all tables now in this island, using
    		// the map's set-of-table-ids keys.
    		Set prevIslansIdsList = new HashSet();
    		if (tablesList != null && tablesList .size() > 0) {
    			Iterator tables = tablesList.iterator();
    			while (tables.hasNext()) {
    				MetaLevel table = (MetaLevel)tables.next();
    				Iterator tablesToIslands = tablesToIslandsMap.entrySet().iterator();
    				while(tablesToIslands.hasNext()) {
    					Map.Entry entry = (Map.Entry)tablesToIslands.next();
    					Set tablesIds = (Set) entry.getKey();
    					String islandId = (String) entry.getValue();
    					if (tablesIds.contains(table.getId())){
    						prevIslansIdsList.add(islandId);
    					}
    				}
    			}
    		}
			if (prevIslansIdsList.size() > 0) {
				StringBuffer idBuffer = new StringBuffer();
				int generetedIds = 0;
				Iterator usedIslansIds = prevIslansIdsList.iterator();
				while (usedIslansIds.hasNext()) {
					String islandId = (String)usedIslansIds.next();
					Matcher m = pattern.matcher(islandId);
					if (m.find()) {
						generetedIds++;
					}
				}
				// When every previous id was generated, the island keeps the id buildJoinView gave
				// it, and the alias pass below brings the view in line.
				if (generetedIds == prevIslansIdsList.size()) {
					continue;
				}
				// The previous ids are joined with '_' in HashSet order; for example {"Sales",
				// "Island1"} can give "Sales_Island1".
				usedIslansIds = prevIslansIdsList.iterator();
				while (usedIslansIds.hasNext()) {
					String islandId = (String)usedIslansIds.next();
					idBuffer.append(islandId);
					if (usedIslansIds.hasNext()) {
						idBuffer.append('_');
					}
				}
				String id = idBuffer.toString();
				boolean idCreated = false;
				int n = 2;
				String tempId = new StringBuffer().append(id).toString();
				// Checks that this newly created ID is unique or 
				// find other unique ID postfixing it with the next number
				// like XXX_2, XXX_3, etc
				while (!idCreated) {
					// isIdUsedInIslands ignores this island's own id but checks every table id. A
					// candidate like "Sales" that is already in use is therefore tried as
					// "Sales_2", then "Sales_3", until one is free.
					if (isIdUsedInIslands(tempId, joinedData, newIsland)) {
						tempId = new StringBuffer().append(id).append('_').append(n).toString();
						n++;
					}
					else {
						id = tempId;
						idCreated = true;
					}
				}
				// update MetaData with the new Id
    			joinedData.getEntityMap().remove(newIsland.getId());
    			Iterator iter = newIsland.getItems().iterator();
    			while (iter.hasNext()) {
    				MetaItem item = (MetaItem)iter.next();
        			joinedData.getEntityMap().remove(item.getId());
        			((MetaItemImpl)item).setId((item.getId().replace(newIsland.getId(), id)));
    			}
    			// The island's entity-map entry was removed under its old id, and its item ids
    			// were rewritten by replacing the old island id text within them. The island is
    			// re-added to the map under its new id below.
    			newIsland.setId(id);
    			newIsland.setLabel(id);
    			newIsland.getProperties().put("itemId", id);
    			joinedData.addLevelToEntityMap(newIsland);
			}
    		
		}
    	// Second pass: for every table whose island changed, map old to new both as
    	// "oldIsland.tableLabel" and as the bare island ids. A view id such as
    	// "Island1.orders.amount" then follows the table to "Sales.orders.amount".
    	Map aliasChangesMap = new HashMap();
    	Map tablesToNewIslandsMap = createTablesToIslandsMap(joinedData);
    	Iterator tablesToNewIslands = tablesToNewIslandsMap.entrySet().iterator();
    	while (tablesToNewIslands.hasNext()) {
    		Map.Entry entry = (Map.Entry)tablesToNewIslands.next();
			Set tablesIdsFromNawIslandSet = (Set) entry.getKey();
			String newIslandId = (String) entry.getValue();
			Iterator tablesIdsFromNawIsland = tablesIdsFromNawIslandSet.iterator();
			while (tablesIdsFromNawIsland.hasNext()) {
				String tableIdFromNewIsland = (String)tablesIdsFromNawIsland.next();
				Iterator tablesToOldIslands = tablesToIslandsMap.entrySet().iterator();
				while (tablesToOldIslands.hasNext()) {
					Map.Entry e = (Map.Entry)tablesToOldIslands.next();
					Set tablesIdsFromOldIsland = (Set) e.getKey();
					String oldIslandId = (String) e.getValue();
					// create old and new aliases
					if (tablesIdsFromOldIsland.contains(tableIdFromNewIsland) && !oldIslandId.equals(newIslandId)) {
						MetaEntity table = joinedData.getEntityById(tableIdFromNewIsland);
						// Every table id from the rebuilt islands must exist in joinedData;
						// otherwise the method fails with IllegalArgumentException.
						if (table == null) {
							throw new IllegalArgumentException("Can not find table '" + tableIdFromNewIsland + "' in joinedData");
						}
						// Aliases are built from the table's label, which is how view resource ids
						// name tables inside islands.
						String oldAlias = new StringBuffer().append(oldIslandId).append('.').append(table.getLabel()).toString();
						String newAlias = new StringBuffer().append(newIslandId).append('.').append(table.getLabel()).toString();
						aliasChangesMap.put(oldAlias, newAlias);
						aliasChangesMap.put(oldIslandId, newIslandId);
					}
				}
			}
    	}
    	if (log.isDebugEnabled()) {
    	    Iterator entries = aliasChangesMap.entrySet().iterator();
            while (entries.hasNext()) {
            	Map.Entry e = (Map.Entry)entries.next();
                log.debug((String)e.getKey() + " -> " + (String)e.getValue());
            }
    	}
    	updateSelectedView(aliasChangesMap, designerData.getSelectedView());
	}

	// Check if the Island ID is unique
	private boolean isIdUsedInIslands(String id, MetaData joinedData, MetaLevelImpl exceptIsland) {
		// Returns true when another island has this id, or when any table in any island, the
		// excepted one included, has it. Root-level plain tables are checked as islands too, since
		// they sit in the same sub-level list.
		boolean isUsed = false;
    	List islandsList = joinedData.getRootLevel().getSubLevels();
    	Iterator islands = islandsList.iterator();
    	while (islands.hasNext()) {
    		MetaLevelImpl island = (MetaLevelImpl)islands.next();
    		List tablesList = island .getSubLevels();
    		if (!island.equals(exceptIsland) && island.getId().equals(id)) {
    			isUsed = true;
    			break;
    		}
    		if (tablesList != null && tablesList .size() > 0) {
    			Iterator tables = tablesList.iterator();
    			while (tables.hasNext()) {
    				MetaLevel table = (MetaLevel)tables.next();
    				if (table.getId().equals(id)) {
    					isUsed = true;
    					break;
    				}
    			}
    		}
    	}
    	return isUsed;
	}

	
	// Create flatten list of the groups and items
	private List createItemsAndGroupsList(List itemsAndGroupsList) {
		// Flattens in pre-order: each group comes before its sub-groups, which come before its
		// items. A null list gives an empty list. The returned list is new, so removing from it
		// leaves the view intact.
		List res = new ArrayList();
		if (itemsAndGroupsList == null) {
			return res;
		}
		Iterator itemsAndGroups = itemsAndGroupsList.iterator();
		while(itemsAndGroups.hasNext()) {
			PresentationObject po = (PresentationObject)itemsAndGroups.next();
			if (po instanceof ItemGroup) {
				ItemGroupImpl group = (ItemGroupImpl)po;
				List childs = new ArrayList();
				if (group.getItemGroups() != null) {
					childs.addAll(group.getItemGroups());
				}
				if (group.getItems() != null) {
					childs.addAll(group.getItems());
				}
				res.add(po);
				res.addAll(createItemsAndGroupsList(childs));
			}
			else {
				res.add(po);
			}
		}
		return res;
	}

	/**
	 * Three cases are tried in order: the whole id equals the old alias, the id starts with
	 * "old.", or the id contains ".old." (first occurrence only). With orders renamed to ord:
	 * "orders" gives "ord", "orders.amount" gives "ord.amount", "Island1.orders.amount" gives
	 * "Island1.ord.amount", and "ordersX.amount" stays as it is.
	 */
	private String updateResourceId(String resourceId, String oldAlias, String newAlias) {
		// if resourceId full match with old alias
		if (resourceId.equals(oldAlias)) {
			return newAlias;
		}
		StringBuffer oldAliasAtTheBeging = new StringBuffer();
		StringBuffer oldAliasAtTheMiddle = new StringBuffer();
		StringBuffer newAliasAtTheBeging = new StringBuffer();
		StringBuffer newAliasAtTheMiddle = new StringBuffer();
		// if old alias is at the start of the resourceId
		oldAliasAtTheBeging.append('^').append(oldAlias).append("\\.");
		// if old alias is at the middle of the resourceId
		oldAliasAtTheMiddle.append("\\.").append(oldAlias).append("\\.");
		// replacement for the alias at the start of the resourceId
		newAliasAtTheBeging.append(newAlias).append('.');
		// replacement for the alias in the middle of the resourceId
		newAliasAtTheMiddle.append('.').append(newAlias).append('.');
		String newId = Pattern.compile(oldAliasAtTheBeging.toString()).matcher(resourceId).replaceFirst(newAliasAtTheBeging.toString());
		// If old alias is not at the beginning of the resource id, replace it in the middle
		if (newId.equals(resourceId)) {
			// Reached only when the prefix pattern changed nothing, so an id is altered in at most
			// one place.
			newId = resourceId.replaceFirst(oldAliasAtTheMiddle.toString(), newAliasAtTheMiddle.toString());
		}
		return newId;
	}

  
    /**
     * Handles picking or replacing a data source. It reads one metadata per recorded catalog or
     * schema and merges them, or reads once without properties when none are recorded. When
     * replacing, the posted selectedModel becomes the real selection, gains the source's new
     * columns and is checked for entities the source lacks. When adding, selections reset. It then
     * installs the choice tree, and a MetaDataException becomes a show-only error.
     */
    public Event pickDatasource(RequestContext context) throws Exception {
        try {
            Map session = context.getExternalContext().getSessionMap().asMap();
            Map dsMap = (Map) session.get("dataSourceMetaDataMap");
            Map tdpMap = (Map) session.get("metaDataTreeDataProviderMap");
            String designId = context.getRequestParameters().get("selectedDatasource");
            context.getRequestParameters().get("replaced");
            String addedDs = context.getRequestParameters().get("added");
            String selectedModel = context.getRequestParameters().get("selectedModel");

            MetaData metaData;
            DomainDesignerData designerData = getDesignerData(context);
            PresentationDataSource pds = designerData.getSelectedDatasources().get(designId);
            Map metaDataFromSchemas = new HashMap();
            DataSource dataSource = designerData.getCachedDatasources().get(pds.getUri());
            // Expects setDatasources or initActionUnwrapped to have stored a properties entry for
            // this design id, keyed "catalogs" and/or "schemas".
            Map<String, Map<String, Set<String>>> props = (Map<String, Map<String, Set<String>>>) designerData.getPresentationDatasourcesProperties().get(pds.getDesignId());
            // one metadata per selected catalog or schema
            Iterator iter = props.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                Set<String> schemas = (Set<String>) entry.getValue();
                if (schemas.size() > 0) {
                    if (key.equals("catalogs")) {
                        for (Iterator it = schemas.iterator(); it.hasNext();) {
                            String catalog =  (String) it.next();
                            Map dsProps = new HashMap();
                            dsProps.put("CATALOG", catalog);
                            metaDataFromSchemas.put(catalog, metaDataFactoryFactory.getMetaData(dataSource, dsProps));
                        }
                    }
                    if (key.equals("schemas")) {
                        // A VirtualReportDataSource is given the full schema set before the
                        // per-schema reads.
                        if (dataSource instanceof VirtualReportDataSource) {
                            ((VirtualReportDataSource) dataSource).setSchemas(schemas);
                        }
                        for (Iterator it = schemas.iterator(); it.hasNext();) {
                            String schema = (String) it.next();
                            Map dsProps = new HashMap();
                            dsProps.put("SCHEMA", schema);
                            metaDataFromSchemas.put(schema, metaDataFactoryFactory.getMetaData(dataSource, dsProps));
                        }
                    }
                }
            }
            designerData.getSupportedJavaTypes().put(pds.getId(), getSupportedJavaTypes(dataSource));
            session.put("supportedJavaTypes", new CalculatedFieldType(getSupportedJavaTypes(dataSource)).getJavaTypeToCalcFieldType());

            if (metaDataFromSchemas.size() > 0) {
                metaData = convertFromSchemasMetaData(metaDataFromSchemas);
            } else {
                metaData = (MetaData) dsMap.get(pds.getId());
                metaData = metaDataFactoryFactory.getMetaData(dataSource, new HashMap());
            } 
           
            dsMap.put(pds.getId(), metaData);
			MetaDataTreeDataProvider treeDataProvider = null;
			// "added" false means the user is replacing the source of an existing design. The
			// current selection is then kept and revalidated against the new source.
			if (!Boolean.parseBoolean(addedDs)){
				MetaDataImpl selectedRealMetaData = processSelectedModel(selectedModel);
				addNewFieldsToSelectedData(metaData, selectedRealMetaData);
				designerData.setSelectedRealMetaData(selectedRealMetaData);

                Map<String, String> invalidEntitysIds = checkEntitys(metaData, designerData.getSelectedRealMetaData());
                designerData.setInvalidEntityIds(invalidEntitysIds);

				session.put("selectedMetaDataTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedRealMetaData(), 
                        null, null, new MetaEntityValidator(designerData.getInvalidEntityIds(),null,"red")));
				// The choice tree is filtered by the originalIds already selected, so the selected
				// tables can be told apart from the rest.
				treeDataProvider = new JdbcMetaDataTreeDataProvider(metaData, 
						pds, createTableMetaEntityFilter(designerData.getSelectedRealMetaData()), null);
			} else {
                // For a newly added source, the selected and real metadata start empty and the
                // choice tree has no filter.
                designerData.setSelectedRealMetaData(DomainDesignerServiceImpl.getEmptyMetaData());
				designerData.setSelectedData(DomainDesignerServiceImpl.getEmptyMetaData());
                designerData.setInvalidEntityIds(new HashMap<String, String>());
				treeDataProvider = new JdbcMetaDataTreeDataProvider(metaData, pds);
			}

            tdpMap.put(pds.getId(), treeDataProvider);

            session.put("choiceTreeDataProvider", treeDataProvider);
            session.put("ddFiledJavaTypes", joinList((List)designerData.getSupportedJavaTypes().get(pds.getId()), ","));

            context.getFlowScope().put("selectedDatasource", pds.getId());

            setDesignerData(context, designerData);
            
         
            // The page expects the JSON string "success", quotes included.
            context.getRequestScope().put("ajaxResponseModel", "\"success\"");
        } catch (MetaDataException ex) {
            throw new JSShowOnlyErrorMessage(ex.getMessage());
        }
        return success();
    }
   
	// adds to the selected tables the columns that exist in the data source but are not selected yet
	private void addNewFieldsToSelectedData(MetaData originalMetaData, MetaDataImpl selectedMetaData){
		// For each selected table, finds the lazily loaded source table whose id equals the
		// level's "table" property and loads it. Each column whose last id segment matches no
		// selected itemId is added. For level "ds1.orders" on table "orders", with id and amount
		// already selected, column status becomes "ds1.orders.status" with originalId
		// "orders.status".
		for (MetaLevel selectedLevel : selectedMetaData.getRootLevel().getSubLevels()){
			String selectedTableName = selectedLevel.getPropertyString("table");
			for (MetaLevel originalTable : originalMetaData.getRootLevel().getSubLevels()){
				if ((selectedTableName.equals(originalTable.getId())) && (originalTable instanceof MetaLazyLevel)){
					MetaLazyLevel lazy = (MetaLazyLevel)originalTable;
					if (!lazy.isLoaded())
						lazy.load();
					List<MetaItem> newItems = new ArrayList<MetaItem>();
					for (MetaItem originalItem : lazy.getItems()){
                        String[] t = originalItem.getId().split("\\.");
                        String originalItemId = t[t.length-1];
				        boolean found = false;
						for (MetaItem selectedItem : selectedLevel.getItems()){
							String selectedItemId=selectedItem.getPropertyString("itemId");
							if (originalItemId.equals(selectedItemId)){
								found = true;
								break;
							}
						}
						if (!found )
							newItems.add(originalItem);
					}

					for (MetaItem newItem:newItems){
                        // Columns of an unsupported type are never added.
                        if (ObjectType.NOT_SUPPORTED.equals(newItem.getType())) continue;
						MetaItemImpl newSelectedItem = cloneMetaItem(newItem);

						newSelectedItem.addProperty("dataSource", selectedLevel.getPropertyString("dataSource"));
                        newSelectedItem.addProperty("datasourceId", selectedLevel.getPropertyString("datasourceId"));
						newSelectedItem.addProperty("repoId", selectedLevel.getPropertyString("repoId"));
						newSelectedItem.addProperty("table", selectedLevel.getPropertyString("table"));

                        String[] t = newSelectedItem.getId().split("\\.");
                        String itemId = t[t.length-1];
                        String id = selectedLevel.getId() + "." + itemId;

						newSelectedItem.setId(id);
                        newSelectedItem.addProperty("itemId", itemId);
                        newSelectedItem.addProperty("originalId", selectedLevel.getPropertyString("table")	+ "." + itemId);
						newSelectedItem.setParentLevel(selectedLevel);
						selectedLevel.getItems().add(newSelectedItem);
						selectedMetaData.addMetaEntityToMap(newSelectedItem);
					}

				}
			}
		}
	}

    /**
     * Returns the selected entities whose originalId the data source metadata lacks (compared
     * ignoring case), each mapped to an empty message. Null metadata or a null entity map gives an
     * empty result. The first loop loads each lazily loaded level the selection points at, and the
     * second loop's lookups depend on that having run.
     */
    private Map<String, String> checkEntitys(MetaData allMetaData, MetaDataImpl selectedMetaData) {
        Map<String, String> invalidIds = new HashMap<String, String>();
        if (allMetaData != null) {
            Map<String, MetaEntity> allMap = ((MetaDataImpl) allMetaData).getEntityMap();
            if (allMap != null) {
                Map<String, MetaEntity> selMap = selectedMetaData.getEntityMap();
                // load lazy tables first so that their columns can be looked up
                for (String id : selMap.keySet()) {
                    MetaEntity entity = selMap.get(id);
                    String originalId = (String) entity.getProperties().get("originalId");
                    MetaEntity metaDataEntity = allMetaData.getEntityByIdIgnoreCase(originalId);
                    if (metaDataEntity instanceof MetaLazyLevel) {
                        MetaLazyLevel lazyLevel = (MetaLazyLevel) metaDataEntity;
                        lazyLevel.load();
                    }
                }

                for (String id : selMap.keySet()) {
                    MetaEntity entity = selMap.get(id);
                    String originalId = (String) entity.getProperties().get("originalId");
                    if (allMetaData.getEntityByIdIgnoreCase(originalId) == null) {
                        invalidIds.put(id, "");
                    }

                }


            }
        }

        return invalidIds;
    }

    /**
     * Stamps the data source's repository id and design id on each valid table and on all of its
     * items. A table is skipped when its own id or any of its item ids is in invalidIds. pds must
     * be non-null whenever a valid table exists.
     */
    private void updateDatasourceInfo(MetaDataImpl selectedMetaData, Map<String, String> invalidIds, PresentationDataSource pds) throws Exception {
        Map<String, MetaEntity> entityMap = selectedMetaData.getEntityMap();
        for (Map.Entry<String,MetaEntity> entry : entityMap.entrySet()) {
            MetaEntity entity = entry.getValue();
            if (entity instanceof MetaLevel) {
                MetaLevel table = (MetaLevel)entity;
                if (!invalidIds.containsKey(table.getId())) {
                    boolean valid = true;
                    for (MetaItem item : table.getItems()) {
                        if (invalidIds.containsKey(item.getId())) {
                            valid = false;
                        }
                    }

                    if (valid) {
                        table.getProperties().put("repoId", pds.getIdFromUri());
                        table.getProperties().put("dataSource",pds.getDesignId());
                        for (MetaItem item : table.getItems()) {
                            item.getProperties().put("repoId", pds.getIdFromUri());
                            item.getProperties().put("dataSource",pds.getDesignId());
                        }   
                    }
                }
            }
        }
    }

    // merges the per-schema metadata into one, prefixing ids with the schema name
    private MetaData convertFromSchemasMetaData(Map metaDatasFromSchemas){
        // Merges per-schema metadata into one JdbcMetaDataImpl built from the first entry's
        // factory and data source. Tables get schema-prefixed ids and are reparented to the merged
        // object. Relations, properties and entity maps are added in, with later schemas
        // overwriting equal property keys. An empty map gives null.
        JdbcMetaDataImpl metaData = null;
        for(Iterator iter = metaDatasFromSchemas.entrySet().iterator(); iter.hasNext();){
            Map.Entry entry = (Map.Entry) iter.next();
            String schema = (String) entry.getKey();
            JdbcMetaDataImpl schemasMetaData = (JdbcMetaDataImpl)entry.getValue();
            if (metaData == null){
                metaData = new JdbcMetaDataImpl(schemasMetaData.getMetaDataFactory(), schemasMetaData.getDataSource());
                MetaLevelImpl rootLevel = new MetaLevelImpl();
                rootLevel.setSubLevels(new ArrayList());
                metaData.setRootLevel(rootLevel);
            }

            for(Iterator it = schemasMetaData.getRootLevel().getSubLevels().iterator(); it.hasNext();){
                JdbcMetaTableImpl table = (JdbcMetaTableImpl) it.next();

                addSchemaIdToItems(schema, table,  metaData);

                metaData.getRootLevel().getSubLevels().add(table);
                table.setMetaData(metaData);
            }
            metaData.getRelations().addAll(schemasMetaData.getRelations());
            metaData.getProperties().putAll(schemasMetaData.getProperties());
            // The source entity maps keep their keys from before prefixing, so the merged map
            // holds both the prefixed ids and those original keys.
            metaData.getEntityMap().putAll(schemasMetaData.getEntityMap());
        }
        return metaData;
    }

    /**
     * Recursively prefixes ids with the schema and registers each entity under its new id; levels
     * also get "schema_"-prefixed labels. Schema "sales" turns table "orders" into id
     * "sales.orders" with label "sales_orders", and its column "orders.amount" into
     * "sales.orders.amount".
     */
    private MetaEntity addSchemaIdToItems(String schema, MetaEntityImpl entity, MetaDataImpl metaData){
       entity.setId(schema + "." + entity.getId());
       metaData.getEntityMap().put(entity.getId(), entity);
       if (entity instanceof MetaLevel){
           MetaLevelImpl level = (MetaLevelImpl) entity;
           level.setLabel(schema + "_" + level.getLabel());
           if (level.getSubLevels()!= null && level.getSubLevels().size() > 0){
               for(Iterator it = level.getSubLevels().iterator(); it.hasNext();){
                   addSchemaIdToItems(schema,(MetaEntityImpl) it.next(), metaData);
               }
           }
           if (level.getItems() != null && level.getItems().size() > 0){
               for(Iterator it = level.getItems().iterator(); it.hasNext();){
                   addSchemaIdToItems(schema,(MetaEntityImpl) it.next(), metaData);
               }
           }
       }
       return entity;

    }

    /**
     * Wrapper that turns a MetaDataException from the schema check into a show-only error message
     * with its arguments.
     */
    public Event checkForSchemas(RequestContext context) throws Exception{
        try{
            return checkForSchemasUnwrapped(context);
        } catch (MetaDataException e){
            throw new JSShowOnlyErrorMessage(e.getMessage(), e.getArgs());
        }
    }

    /**
     * Answers the schema prompt for the first data source in the posted list, reading and caching
     * its properties when needed. The response is [{designId: {catalogs: [...], schemas: [...]}}];
     * DB_SCHEMAS "public,sales" gives schemas ["public","sales"]. catalogs stays empty because no
     * catalog names are read. The posted list must hold at least one entry.
     */
    public Event checkForSchemasUnwrapped(RequestContext context) throws Exception{
        Map session = context.getExternalContext().getSessionMap().asMap();
        Map dsMap = (Map) session.get("dataSourceMetaDataMap");
        Map tdpMap = (Map) session.get("metaDataTreeDataProviderMap");

        DomainDesignerData designerData = getDesignerData(context);
        String selectedDatasources = context.getRequestParameters().get("selectedDatasources");
        List<PresentationDataSource> presentationDatasources = new ArrayList();
      	JSONArray array = new JSONArray(selectedDatasources);
        for (int i = 0; i < array.length(); i++) {
            PresentationDataSource pds = getPresentationDataSourceFromJson(array.getJSONObject(i));
            presentationDatasources.add(pds);
        }

        PresentationDataSource pds = presentationDatasources.get(0);
        Properties dsProps = (Properties) designerData.getDatasourcesProperties().get(pds.getUri());
        if (dsProps == null){
            DataSource dataSource = (DataSource) repository.getResource(null, pds.getUri());
            MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
            dsProps = metaDataFactory.getDatasourceProperties(dataSource);
            designerData.getCachedDatasources().put(pds.getUri(), dataSource);
            designerData.getDatasourcesProperties().put(pds.getUri(), dsProps) ;
        }
        String dbCatalogs = null;
        String dbSchemas = dsProps.getProperty("DB_SCHEMAS");
        JSONObject jsonMap = new JSONObject();
        JSONArray jsonCatalogs = new JSONArray();
        String [] catalogs = dbCatalogs != null? dbCatalogs.split(",") : new String[0];
        for(int i=0; i < catalogs.length; i++){
            jsonCatalogs.put(catalogs[i]);
        }
        jsonMap.put("catalogs",jsonCatalogs);
        String [] schemas = dbSchemas != null? dbSchemas.split(",") : new String[0];
        JSONArray jsonSchemas = new JSONArray();
        for(int i=0; i < schemas.length; i++){
            jsonSchemas.put(schemas[i]);
        }
        jsonMap.put("schemas",jsonSchemas);
        JSONObject jsonDS = new JSONObject();
        jsonDS.put(pds.getDesignId(), jsonMap);
        JSONArray jsonTop = new JSONArray();
        jsonTop.put(jsonDS);
        context.getRequestScope().put("ajaxResponseModel", jsonTop.toString());
        return success();
    }

    /**
     * Turns {designId: {type: set}} into {designId: {type: [names]}}, for example {"ds":
     * {"schemas": ["public"]}}. This is the form setDatasources parses back.
     */
    private JSONObject presentationDatasourcePropsToJSON(Map props) throws Exception{
        JSONObject propertiesJson = new JSONObject(); 
        for (Iterator iter = props.entrySet().iterator();iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String designId = (String) entry.getKey();
            Map propsTypes = (Map) entry.getValue();
            JSONObject propTypesJson = new JSONObject();
            for (Iterator it = propsTypes.entrySet().iterator();it.hasNext();) {
                Map.Entry typeEntry = (Map.Entry) it.next();
                String  type = (String) typeEntry.getKey();
                Set<String> schemas = (Set<String>) typeEntry.getValue();
                JSONArray schemasJson = new JSONArray();
                for(Iterator i = schemas.iterator() ;i.hasNext();){
                    schemasJson.put(i.next());
                }
                propTypesJson.put(type, schemasJson);
            }
            propertiesJson.put(designId, propTypesJson);
        }
        return propertiesJson;

    }

    private String getPdsProps(RequestContext context)throws Exception{
        DomainDesignerData designerData = getDesignerData(context);
        JSONObject props = presentationDatasourcePropsToJSON(designerData.getPresentationDatasourcesProperties());
        return props.toString();
    }

    /**
     * Reads the JSON keys id, name and uri, with name becoming the design id. A missing key throws
     * JSONException.
     */
    private PresentationDataSource getPresentationDataSourceFromJson(JSONObject obj) throws Exception{
        PresentationDataSource pds = new PresentationDataSource();
        pds.setId(obj.getString("id"));
        pds.setDesignId(obj.getString("name"));
        pds.setUri(obj.getString("uri"));
        return pds;
    }

    private PresentationDataSource getPresentationDataSourceFromJson(String jsonString) throws Exception{
        return getPresentationDataSourceFromJson(new JSONObject(jsonString));
    }

    /**
     * Replaces the selected data sources with the posted JSON list, keyed by design id. When
     * present, it also replaces the schema properties with the posted {designId: {type: [names]}}
     * object. Properties are replaced only when the data source list is posted too, and the raw
     * list string is kept as the JSON the pages receive.
     */
    public Event setDatasources(RequestContext context) throws Exception{
        Map session = context.getExternalContext().getSessionMap().asMap();
        DomainDesignerData designerData = getDesignerData(context);
        String ds = context.getRequestParameters().get("datasources");
        String props = context.getRequestParameters().get("datasourcesProperties");
        context.getRequestParameters().get("replaced");
        if(ds!=null){
            JSONArray array = new JSONArray(ds);
            designerData.getSelectedDatasources().clear();
            for (int i = 0; i < array.length(); i++) {
			  	JSONObject object = array.getJSONObject(i);
                PresentationDataSource dataSource = new PresentationDataSource(object.getString("id"), object.getString("name"), object.getString("uri"));
                designerData.getSelectedDatasources().put(dataSource.getDesignId(), dataSource);
			}
            if (props != null){
                JSONObject jsonProps = new JSONObject(props);
                designerData.getPresentationDatasourcesProperties().clear();
                for(Iterator iter = jsonProps.keys(); iter.hasNext();){
                    String designId = (String) iter.next();
                    JSONObject prop = jsonProps.getJSONObject(designId);
                    Map<String, Set<String>> propMap = new HashMap<String, Set<String>>();
                    for(Iterator it = prop.keys(); it.hasNext();){
                        String propType = (String) it.next();
                        JSONArray schemas = prop.getJSONArray(propType);
                        Set<String> schemasList = new HashSet<String>();
                        for(int i=0; i < schemas.length();i++){
                            schemasList.add(schemas.getString(i));
                        }
                        propMap.put(propType, schemasList);
                    }
                    designerData.getPresentationDatasourcesProperties().put(designId, propMap);
                }
            }
            session.put("datasources", designerData.getSelectedDatasources());
            designerData.setSelectedDsJSON(ds);
        }
        context.getRequestScope().put("ajaxResponseModel", "\"success\"");
        return success();
    }

	/**
	 * Submits the tables page and the other steps that post the selected model. It applies alias
	 * changes, merges or replaces the selected tables, regenerates or rebinds joins, and rebuilds
	 * the join view and islands. It then revalidates entities, refreshes the trees and removes
	 * rules whose fields are gone.
	 */
	public Event processParameters(RequestContext context) throws Exception {
    // While an earlier step's error is still being handled, nothing is processed and the error
    // event is returned.
    if (isHandlingException(context)) {
        return error();
    }

    Map session = context.getExternalContext().getSessionMap().asMap();
    DomainDesignerData designerData = getDesignerData(context);

    String selectedModel = context.getRequestParameters().get("selectedModel");
    String auto = context.getRequestParameters().get("autoGenerateJoins");
    String aliasChangesJson = context.getRequestParameters().get("aliasChangesMap");
    String page = context.getRequestParameters().get("page");

    String replacedDs = context.getRequestParameters().get("replaced");
    String addedDs = context.getRequestParameters().get("added");

    String eventId = context.getRequestParameters().get("_eventId");

    processUnsavedChanges(context);

    Map dsmdMap = (Map) session.get("dataSourceMetaDataMap");

    // Alias changes are applied to the tables first and then to the view, so the posted model is
    // merged below with levels that are already renamed.
    if ((aliasChangesJson != null) && (aliasChangesJson.length() > 0)) {
        Map aliasChangesMap = jsonToMap(aliasChangesJson);
        updateTableAlias(aliasChangesMap, designerData);
        updateSelectedView(aliasChangesMap, designerData.getSelectedView());
    }
    if ((selectedModel != null) && (!selectedModel.equals(""))) {
        MetaDataImpl selectedMetaData = processSelectedModel(selectedModel);

        // On the tables page, and only when not adding a data source, the model is merged with the
        // existing design so that labels, calculated fields and query tables survive; after
        // pickDatasource, that handler's selection is used instead of the posted one. On other
        // pages the posted model replaces the selection outright. Existing relations are carried
        // over in both cases.
        if ((page != null) && (!Boolean.parseBoolean(addedDs)))
            if (page.equals("tables")) {
                if (eventId.equals("pickDatasource")) {
                    selectedMetaData = designerData.getSelectedRealMetaData();
                }
                MetaDataImpl mergedData = mergeSelectedMetaDataAndExistData(selectedMetaData, designerData.getSelectedData());
                designerData.setSelectedRealMetaData(selectedMetaData);
                if (Boolean.parseBoolean(replacedDs)) {
                    setMetaDataTreeFilter(context, designerData.getSelectedRealMetaData());
                }
                mergedData.setRelations(designerData.getSelectedData().getRelations());
                designerData.setSelectedData(mergedData);
            } else {
                selectedMetaData.setRelations(designerData.getSelectedData().getRelations());
                designerData.setSelectedData(selectedMetaData);
            }

        if (auto != null) {
            // "true" derives joins from the database relations among the selected tables, then
            // turns auto-generation off so that a later submit keeps the user's edits.
            if (auto.equals("true")) {
                Set relations = autoGenerateJoins(dsmdMap, designerData);
                designerData.getSelectedData().setRelations(new ArrayList(relations));

                String joinsJson = createJoinsJSON(designerData);
                context.getFlowScope().put("autoGenerateJoins", "false");
                context.getFlowScope().put("joinsJSON", joinsJson);

            } else if (auto.equals("false")) {
            		
                // "false" rebinds each existing relation to the entities now in the selection, by
                // id, keeping its type. A relation whose left or right entity is gone is dropped.
                List relations = new ArrayList();
                if (designerData.getSelectedData().getRelations() != null) {
                		relations.addAll(designerData.getSelectedData().getRelations());
                }
                // The relations were copied first because this clears the list they came from.
                designerData.getSelectedData().getRelations().clear();
                MetaDataImpl selData = designerData.getSelectedData();
                
                for (Iterator iter = relations.iterator(); iter.hasNext();) {
                    MetaRelation relation = ((MetaRelation) iter.next());
                    MetaEntity leftEntity = selData.getEntityById(relation.getLeftEntity().getId());
                    MetaEntity rightEntity = selData.getEntityById(relation.getRightEntity().getId());
                    
                    boolean left = leftEntity != null;
                    boolean right = rightEntity != null;
                    
                    if (left && right) {
                        MetaRelationImpl newRelation = new MetaRelationImpl(leftEntity,rightEntity);
                        Object type = relation.getProperties().get("type"); 
                        if (type != null) {
                        		newRelation.addProperty("type", type);
                        }
                        	
                        designerData.getSelectedData().getRelations().add(newRelation);
                    }
                }            
                    
                String joinsJson = createJoinsJSON(designerData);
                context.getFlowScope().put("autoGenerateJoins", "false");
                context.getFlowScope().put("joinsJSON", joinsJson);
            }
        }
        
        // The tables-to-islands map must be taken from the old joined data before buildJoinView
        // replaces it, because updateIslandsId compares the old islands with the new ones.
        Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
        designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
        
        updateIslandsId(designerData, tablesToIslandsMap);
        

        session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, createJoinMetaEntityFilter(designerData), null));
        setJoinTreeModel(context, designerData);
        
        MetaDataImpl realTables = getRealTablesFromSelectedMetaData(designerData);
        // Validation uses the metadata of the first selected data source that has metadata loaded.
        designerData.setInvalidEntityIds(checkEntitys(getMetaData(context), realTables));
                
        // Only the first selected data source is used.
        PresentationDataSource pds = null;
        Iterator dsEntries = designerData.getSelectedDatasources().entrySet().iterator();
        if (dsEntries.hasNext()) {
        	Map.Entry<String, PresentationDataSource> entry = (Map.Entry) dsEntries.next();
        	pds = entry.getValue();
        }

        // The same data source stamp is applied to the real metadata, the derived real tables and
        // the selection, so all three agree.
        updateDatasourceInfo(designerData.getSelectedRealMetaData(), designerData.getInvalidEntityIds(), pds);
        updateDatasourceInfo(realTables, designerData.getInvalidEntityIds(), pds);
        updateDatasourceInfo(designerData.getSelectedData(), designerData.getInvalidEntityIds(), pds);
        
        session.put("selectedTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));

        session.put("selectedMetaDataTreeDataProvider", new MetaDataTreeDataProvider(realTables, null, null, new MetaEntityValidator(designerData.getInvalidEntityIds(), null, "red")));
        
        // When replacing rather than adding, the choice tree is refiltered by the new selection.
        if (!Boolean.parseBoolean(addedDs)) {
            setMetaDataTreeFilter(context, realTables);
        }
        context.getFlowScope().put("selectedModelSetted", "true");
        context.getFlowScope().put("askForSchemas", "false");
        context.getFlowScope().put("datasourcesProperties", getPdsProps(context));

        // Runs after the join view is rebuilt, since it checks rule fields against the new joined
        // data.
        cleanUpRules(designerData);
    }

    String selDs = context.getRequestParameters().get("selectedDatasource");
    if ((selDs != null) && (!selDs.equals(""))) {
        context.getFlowScope().put("selectedDatasource", selDs);
    }

    context.getFlowScope().put("dataSourcesJson", designerData.getSelectedDsJSON());

    return success();
	}
	
	/**
	 * Returns the first metadata found in dataSourceMetaDataMap while iterating the selected data
	 * sources, or null when none has metadata loaded.
	 */
	private MetaData getMetaData(RequestContext context){
    Map dsmdMap = (Map) getSession(context).get("dataSourceMetaDataMap");
    DomainDesignerData designerData = getDesignerData(context);
    for (Iterator dsIter = designerData.getSelectedDatasources().keySet().iterator(); dsIter.hasNext();) {
        String dsId = (String) dsIter.next();
        PresentationDataSource ds = designerData.getSelectedDatasources().get(dsId);
        MetaData metaData = (MetaData) dsmdMap.get(ds.getId());
        if (metaData != null) return metaData;
    }
    return null;
	}

	// Collects the real tables behind the selected levels, skipping the special levels and query based ones.
	private MetaDataImpl getRealTablesFromSelectedMetaData(DomainDesignerData designerData) {
    // Skips the cross-table, constant and query-based levels. For the others, it clones the real
    // table stored under datasourceId plus the table name with dots turned to underscores, and
    // re-ids the clone with the dotted name. For dsId "ds1" and table "public.orders", it looks up
    // "ds1.public_orders" and yields "ds1.public.orders". Two aliases of one table yield a single
    // entry.
    MetaDataImpl realMetaData = new MetaDataImpl();
    MetaLevelImpl rootLevel = new MetaLevelImpl();
    rootLevel.setSubLevels(new ArrayList());
    realMetaData.setRootLevel(rootLevel);
    for (Iterator levels = designerData.getSelectedData().getRootLevel().getSubLevels().iterator(); levels.hasNext();) {
        MetaLevel selectedLevel = (MetaLevel) levels.next();
        String dsId = (String) selectedLevel.getProperties().get("datasourceId");
        String repoId = (String) selectedLevel.getProperties().get("repoId");
        String table = (String) selectedLevel.getProperties().get("table");
        String itemId = (String) selectedLevel.getProperties().get("itemId");
        String query = (String) selectedLevel.getProperty("query");
        if ((table != null) && (!table.equals("crossTablesFieldsLevel")) && (!table.equals("constant_fields_level"))
                && (query == null)) {
            MetaLevelImpl realTable = cloneMetaLevel((MetaLevel) designerData.getSelectedRealMetaData()
                    .getEntityById(dsId + "." + table.replace(".", "_")));
            realTable.setId(dsId + "." + table);
            if (!realMetaData.getEntityMap().containsKey(realTable.getId())) {
                realMetaData.getRootLevel().getSubLevels().add(realTable);
                realMetaData.addLevelToEntityMap(realTable);
            }
        }
    }
    return realMetaData;
	}

	// Maps the set of table ids of each non-empty island to the island id.
	private Map createTablesToIslandsMap(MetaData metaData) {
    // Only island levels, meaning those with sub-levels, are recorded; plain tables at the root
    // are skipped. Keys are sets of table ids, so Island1 holding ds1.a and ds1.b gives {ds1.a,
    // ds1.b} mapped to "Island1". A missing root or missing sub-levels give an empty map.
    if ((metaData != null) && (metaData.getRootLevel() != null) && (metaData.getRootLevel().getSubLevels() != null)) {
        List islandsList = metaData.getRootLevel().getSubLevels();
        Map tablesToIslandsMap = new HashMap();
        for (Iterator islands = islandsList.iterator(); islands.hasNext();) {
            MetaLevelImpl metaLevel = (MetaLevelImpl) islands.next();
            List tablesList = metaLevel.getSubLevels();
            Set tablesIds = new HashSet();
            if ((tablesList != null) && (tablesList.size() > 0)) {
                for (Iterator tables = tablesList.iterator(); tables.hasNext();) {
                    MetaLevel table = (MetaLevel) tables.next();
                    tablesIds.add(table.getId());
                }
                tablesToIslandsMap.put(tablesIds, metaLevel.getId());
            }
        }
        return tablesToIslandsMap;
    }
    return new HashMap();
	}

	// Maps the item id of each table to the item id of its island; islands without tables map to null.
	private Map<String, String> getTableToIslandMap(MetaData metaData) {
    // Keys and values are itemId properties rather than ids. A root-level plain table has no
    // sub-levels and maps to null, which updateResourceIds reads as not being in an island.
    if ((metaData != null) && (metaData.getRootLevel() != null) && (metaData.getRootLevel().getSubLevels() != null)) {
        Map<String, String> tableToIslandMap = new HashMap<String, String>();
        List islandsList = metaData.getRootLevel().getSubLevels();
        for (Iterator islands = islandsList.iterator(); islands.hasNext();) {
            MetaLevelImpl metaLevel = (MetaLevelImpl) islands.next();
            List tablesList = metaLevel.getSubLevels();
            String dataIslandItemId = getItemId(metaLevel);
            if ((tablesList != null) && (tablesList.size() > 0)) {
                for (Iterator tables = tablesList.iterator(); tables.hasNext();) {
                    MetaLevel table = (MetaLevel) tables.next();
                    String itemId = getItemId(table);
                    tableToIslandMap.put(itemId, dataIslandItemId);
                }
            } else {
                tableToIslandMap.put(dataIslandItemId, null);
            }
        }
        return tableToIslandMap;
    }
    return new HashMap<String, String>();
	}

	/**
	 * Replaces all relations with the posted list [{left, right, type}], dropping entries whose
	 * ids are not in the selection. It then rebuilds the join view, island ids and view resource
	 * ids, and publishes the join tree and JSON. An empty or missing list leaves the joins
	 * untouched.
	 */
	public Event processJoins(RequestContext context) throws Exception {
    if (isHandlingException(context)) {
        return error();
    }

    Map session = context.getExternalContext().getSessionMap().asMap();
    DomainDesignerData designerData = getDesignerData(context);
    
    String joins = context.getRequestParameters().get("joinsInput");
    if ((joins != null) && (!joins.equals(""))) {
        JSONArray array = new JSONArray(joins);

        designerData.getSelectedData().getRelations().clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            MetaEntity left = designerData.getSelectedData().getEntityById(object.getString("left"));
            MetaEntity right = designerData.getSelectedData().getEntityById(object.getString("right"));
            if ((left != null) && (right != null)) {
                String type = object.getString("type");

                MetaRelationImpl relation = new MetaRelationImpl(left, right);
                relation.addProperty("type", type);
                designerData.getSelectedData().addRelation(relation);
            }
        }
        // The posted JSON is published first, then replaced further down by the JSON of the
        // relations actually kept.
        context.getFlowScope().put("joinsJSON", joins);
        


        Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
        designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
        
        updateIslandsId(designerData, tablesToIslandsMap);
        // Unlike processParameters, join editing also rewrites the view's resource ids, since
        // items can move into or out of an island here.
        updateResourceIds(designerData, tablesToIslandsMap);
        
        session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, createJoinMetaEntityFilter(designerData), null));
        setJoinTreeModel(context, designerData);

        String joinsJson = createJoinsJSON(designerData);
        context.getFlowScope().put("autoGenerateJoins", "false");
        context.getFlowScope().put("joinsJSON", joinsJson);
        
        setDesignerData(context, designerData);
        cleanUpRules(designerData);
    }
    return success();
	}

	// Rewrites the resource ids of the view items so that they point through the current islands.
	private void updateResourceIds(DomainDesignerData designerData, Map tablesToIslandsMap) {
    // Rewrites view resource ids to match each table's current island, keyed by itemId. With
    // orders in Island1, "orders.amount" becomes "Island1.orders.amount"; with orders back to a
    // plain table, "Island1.orders.amount" becomes "orders.amount". An id equal to the table
    // becomes the island id. Only the last segment is kept as the field, and groups are recomputed
    // afterwards.
    MetaDataImpl joinedData = designerData.getJoinedData();
    if ((joinedData != null) && (joinedData.getRootLevel() != null) && (joinedData.getRootLevel().getSubLevels() != null)) {
        List view = designerData.getSelectedView();
        // getItemsAsMap yields top-level items plus everything nested in groups. Top-level groups
        // are left to updateGroupsResourceId.
        Map items = getItemsAsMap(designerData.getSelectedView());
        Map<String, String> tableResourceIdToIsland = getTableToIslandMap(joinedData);
        for (String tableRId : tableResourceIdToIsland.keySet()) {
            String islandRId = tableResourceIdToIsland.get(tableRId);
            String tableRIdOnBegin = tableRId + ".";
            String tableRIdInCenter = "." + tableRId + ".";
            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                PresentationObject po = (PresentationObject) entry.getValue();
                String poRId = po.getResourceId();
                if (poRId.startsWith(tableRIdOnBegin)) {
                    if (islandRId != null) {
                        po.setResourceId(islandRId + "." + tableRId + "." + getFieldResourceId(poRId));
                    }
                } else if (poRId.contains(tableRIdInCenter)) {
                    if (islandRId != null) {
                        po.setResourceId(islandRId + "." + tableRId + "." + getFieldResourceId(poRId));
                    } else {
                        po.setResourceId(tableRId + "." + getFieldResourceId(poRId));
                    }
                } else if (poRId.equals(tableRId) && (islandRId != null)) {
                    po.setResourceId(islandRId);
                }
            }
        }
        for (Object o : view) {
            if (o instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) o;
                updateGroupsResourceId(group);
            }
        }
    }
	}

	// A group takes the island of its children when they all share one, otherwise an empty resource id.
	private void updateGroupsResourceId(PresentationObject po) {
    // Works bottom-up: sub-groups are resolved first. The group then takes the island shared by
    // all its children, judged from each item's first resource id segment and each non-empty
    // sub-group id; mixed islands or no children give "". Items "Island1.a.x" and "Island1.b.y"
    // give "Island1"; adding "orders.z" gives "".
    if ((po != null) && !(po instanceof Item)) {
        ItemGroup group = (ItemGroup) po;
        List<Item> items = group.getItems() != null ? group.getItems() : new ArrayList<Item>();
        List<ItemGroup> groups = group.getItemGroups() != null ? group.getItemGroups() : new ArrayList<ItemGroup>();
        List<String> dataIslands = new ArrayList<String>();
        boolean allChildrenFromOneDataIsland = true;
        for (Item item : items) {
            String islandRId = getDataIslandFromResourceId(item.getResourceId());
            dataIslands.add(islandRId);
        }
        for (ItemGroup g : groups) {
            updateGroupsResourceId(g);
            if ((g.getResourceId() != null) && (!g.getResourceId().equals(""))) {
                dataIslands.add(g.getResourceId());
            }
        }
        String prev = "";
        for (String dataIsland : dataIslands) {
            if (prev.equals("")) {
                prev = dataIsland;
            } else if (!prev.equals(dataIsland)) {
                allChildrenFromOneDataIsland = false;
                break;
            }
        }
        if (allChildrenFromOneDataIsland) {
            po.setResourceId(prev);
        } else {
            po.setResourceId("");
        }
    }
	}

	/**
	 * Last dotted segment: "Island1.orders.amount" gives "amount".
	 */
	private String getFieldResourceId(String resourceId) {
    String[] res = resourceId.split("\\.");
    return res[res.length - 1];
	}

	/**
	 * First dotted segment: "Island1.orders.amount" gives "Island1", and for a plain-table item
	 * "orders.amount" it gives the table, "orders".
	 */
	private String getDataIslandFromResourceId(String resourceId) {
    String[] res = resourceId.split("\\.");
    return res[0];
	}

	private String getItemId(MetaEntity entity) {
    return (String) entity.getProperties().get("itemId");
	}

	/**
	 * Submits the design step. It rebuilds the view from the posted tree JSON. When islands are
	 * posted as [{islandId, tablesIds: [...]}], it renames islands through updateIslandsId, which
	 * treats the posted ids as the previous island names.
	 */
	public Event processDesign(RequestContext context) throws Exception {
    if (isHandlingException(context)) {
        return error();
    }

    Map session = context.getExternalContext().getSessionMap().asMap();
    DomainDesignerData designerData = getDesignerData(context);
    
    String islands = context.getRequestParameters().get("islands");
    String view = context.getRequestParameters().get("selectedView");
    String aliasChangesJson = context.getRequestParameters().get("aliasChangesMap");
    String dontWarnOfDeleteItems = context.getRequestParameters().get("dontWarnOfDeleteItems");

    if ((view != null) && (!view.equals(""))) {
        JSONArray array = new JSONArray(view);

        // getItems builds the object tree with parent links set, which getURIForPO and deleteSet
        // rely on.
        designerData.setSelectedView(new ArrayList(getItems(array, null)));

        SLSchemaTreeDataProvider provider = new SLSchemaTreeDataProvider(
            designerData.getSelectedView(), designerData.getInvalidPresentationObjectsMap(), null, new DomainDesignerAction.NodeSorter(),
            com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider.Component.DOMAIN_DESIGNER);

        provider.setUseListPositionForOrder(true);
        session.put("selectedViewTreeDataProvider", provider);
        if (designerData.getSelectedView().size() > 0)
            context.getFlowScope().put("presentationSelected", "true");
        else {
            context.getFlowScope().put("presentationSelected", "false");
        }
    }

    if ((islands != null) && (islands.length() > 0)) {
        Map tablesToIslandsMap = new HashMap();
        JSONArray islandsArray = new JSONArray(islands);
        for (int i = 0; i < islandsArray.length(); i++) {
            JSONObject object = islandsArray.getJSONObject(i);
            String islandId = (String) object.get("islandId");
            Set tables = new HashSet();
            JSONArray tablesArray = object.getJSONArray("tablesIds");
            for (int j = 0; j < tablesArray.length(); j++) {
                String table = (String) tablesArray.get(j);
                tables.add(table);
            }
            tablesToIslandsMap.put(tables, islandId);
        }
        updateIslandsId(designerData, tablesToIslandsMap);
        session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null,createJoinMetaEntityFilter(designerData), null));
        setJoinTreeModel(context, designerData);
    }

    if (Boolean.parseBoolean(dontWarnOfDeleteItems)) {
        context.getFlowScope().put("dontWarnOfDeleteItems", "true");
    }
    setDesignerData(context, designerData);
    
    return success();
	}

	/**
	 * Returns a JSON array of the paths of groups that have no children, for example
	 * ["/sales/regional"]. deleteEmptySets accepts those paths back.
	 */
	public Event checkForEmptySets(RequestContext context) throws Exception {
    DomainDesignerData designerData = getDesignerData(context);

    List<PresentationObject> view = designerData.getSelectedView();
    Set<String> emptySets = new HashSet<String>();
    searchEmptySets(view, emptySets);
    JSONArray array = new JSONArray(emptySets);
    context.getRequestScope().put("ajaxResponseModel", array.toString());
    return success();
	}

	/**
	 * Runs a JDBC query and returns its columns as JSON
	 * @param context  flow context
	 */
	public Event runJDBCQuery(RequestContext context) throws Exception {
		// Runs the SQL against the chosen data source through the JDBC metadata factory. It
		// answers {"success": [column maps]} without unsupported-type columns, or {"error":
		// message}. With no data sources it returns the no-data-source message; a non-JDBC source
		// keeps the generic error.
		String querySql = context.getRequestParameters().get("createdQuerySql");
		String designId = context.getRequestParameters().get("selectedDatasource");
		DomainDesignerData designerData = getDesignerData(context);
		if (designerData.getSelectedDatasources().size() == 0) {
		    context.getRequestScope().put("ajaxResponseModel", 
		        "{\"error\":\"" + messages.getMessage("DD_JDBCQUERY_EDITOR_ERROR_NO_DATASOURCE", null, LocaleContextHolder.getLocale()) + "\"}");
		    return success();
		}
		PresentationDataSource pds = designerData.getSelectedDatasources().get(designId);
		DataSource dataSource = designerData.getCachedDatasources().get(pds.getUri());

		String response = "{\"error\":\"Unexpected error\"}";

		MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
		if (metaDataFactory != null) {
			if (metaDataFactory instanceof BaseJdbcMetaDataFactoryImpl) {
				try {
					BaseJdbcMetaDataFactoryImpl factory = (BaseJdbcMetaDataFactoryImpl)metaDataFactory;
					List<Map> columns = factory.getColumnsFromJDBCQuery(dataSource, querySql);

					List<String> jsonFileds = new ArrayList<String>();
					for (Map field : columns) {
						Object objType = field.get("type");
						if (objType != ObjectType.NOT_SUPPORTED) {
							jsonFileds.add(convertMapToJSONString(field));
						}
					}
					response = "{\"success\":[" + join(jsonFileds, ",") + "]}";
				} catch (Exception ex) {
					// Invalid queries carry a message key, duplicate column names report the
					// offending id, and any other failure is reported as its Java-escaped
					// toString.
					if (ex instanceof InvalidQueryException) {
						response = "{\"error\":\"" + getMessages().getMessage(ex.getMessage(), null, LocaleContextHolder.getLocale()) + "\"}";
					} else if (ex instanceof UniqueIdContraintViolationException) {
		                response = "{\"error\":\"" + getMessages().getMessage(
		                    "DD_JDBCQUERY_EDITOR_ERROR_DUPL_NAMES",
		                    new Object[] {((UniqueIdContraintViolationException)ex).getObjectId()},
		                    LocaleContextHolder.getLocale())
		                    + "\"}";
					} else {
						response = "{\"error\":\"" + StringEscapeUtils.escapeJava(ex.toString()) + "\"}";
					}
				}
			}
		}

		context.getRequestScope().put("ajaxResponseModel", response);
		return success();
	}

	/**
	 * Searching for the list of empty sets uris
	 * @param pos - presentation objects 
	 * @param emptySets - result list
	 */
	private void searchEmptySets(List<PresentationObject> pos, Set<String> emptySets){
		// Adds only groups with no children. A group whose children are all empty groups is not
		// itself reported, though its empty descendants are.
		for (PresentationObject po:pos) {
			if (po instanceof ItemGroup) {
				ItemGroup group = (ItemGroup)po;
				if (group.getChildren().size() > 0) {
					searchEmptySets(group.getChildren(), emptySets);
				} else {
					emptySets.add(getURIForPO(group));
				}
			}
		}
	}
	
	/**
	 * Returns uri for presentation object
	 */
	private String getURIForPO(PresentationObject po){
		// Builds the path from the root down, so group regional inside sales gives
		// "/sales/regional".
		StringBuffer sb = new StringBuffer();
		if (po.getParentGroup() != null) {
			sb.append(getURIForPO(po.getParentGroup()));
		}
		sb.append("/").append(po.getId());
		return sb.toString();
	}
	
	/**
	 * Delete empty sets
	 * @param context - flow context
	 */
	public Event deleteEmptySets(RequestContext context) throws Exception{
		// Removes each posted empty group, and deleteSet also removes ancestors left empty. The
		// response is "full" while the view still has objects, otherwise "empty".
		String emptySetsString = context.getRequestParameters().get("emptySets");
		JSONArray array = new JSONArray(emptySetsString);
		Set<String> emptySets = new HashSet<String>();
		for (int i = 0; i < array.length(); i++){
			emptySets.add(array.getString(i));
		}
		DomainDesignerData designerData = getDesignerData(context);
		List<PresentationObject> view = designerData.getSelectedView();
		for (String emptySet:emptySets){
			ItemGroup set = findSet(emptySet,view);
			if (set.getParentGroup() == null){
				view.remove(set);
			} else {
				// When deleteSet stopped below the top level, the group was already removed from
				// its parent, and this removal from the view finds nothing to remove.
				view.remove(deleteSet(set));
			}
		}
		String response = null;
		if (view.size() > 0) {
			response = "\"full\"";
		} else {
			response = "\"empty\"";
		}
		context.getRequestScope().put("ajaxResponseModel", response);
		return success();

	}
	
	/**
	 * Recursively updates and deletes empty sets
	 * @param group - the lowest empty set
	 * @return the topmost set that was left empty
	 */
	private ItemGroup deleteSet(ItemGroup group) {
		// Removes the group from its parent's sub-groups and climbs while the parent is left
		// empty. For A holding only B, which holds only the empty C: C leaves B, B leaves A, and
		// A, which has no parent, is returned for the caller to drop from the view.
		ItemGroup parent = group.getParentGroup();
		if (parent != null) {
			parent.getItemGroups().remove(group);
			if (parent.getChildren().size() == 0){
				return deleteSet(parent);
			} else {
				return group;					
			}
		} else {
			return group;
		}
	}
	
	/**
	 * Recursively search for the empty set
	 * @param uri - uri of the set
	 * @param view - list of top level presentation objects
	 * @return - item group empty set to delete
	 */
	private ItemGroup findSet(String uri, List<PresentationObject> view) {
		//extract id;
		String id = null;
		// Resolves a path one segment at a time among groups: "/a/b" takes id "a" at the top
		// level, then "/b" among a's children. Items never match, and an unknown segment gives
		// null.
		if (uri.lastIndexOf("/") == 0){
			id = uri.substring(1);
		} else {
			id = uri.substring(1, uri.indexOf("/",1));
		}
		for (PresentationObject po:view) {
			if (po instanceof ItemGroup) {
				ItemGroup group = (ItemGroup) po;
				if (po.getId().equals(id)){
					if (uri.lastIndexOf("/") > 0) {
						return findSet(uri.substring(uri.indexOf("/",1)), group.getChildren());
					} else {
						return group;
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Only answers "success" for the page; the join view itself is rebuilt by other handlers.
	 */
	public Event updateJoinView(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		context.getRequestScope().put("ajaxResponseModel", "\"success\"");
		return success();
	}

	/**
	 * Builds MetaData from the selected-model JSON, an array of tables, each with optional
	 * children fields. Special levels keep their itemId as id, other tables get
	 * datasourceId.itemId, and fields get levelId.itemId. For {itemId: "orders", datasourceId:
	 * "ds1"} with child amount, the ids are "ds1.orders" and "ds1.orders.amount". Every table must
	 * carry an itemId.
	 */
	private MetaDataImpl processSelectedModel(String selectedModel) throws Exception {
		JSONArray array = new JSONArray(selectedModel);
		List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
		MetaDataImpl selectedMetaData = new MetaDataImpl();
		MetaLevelImpl rootLevel = new MetaLevelImpl();
		rootLevel.setSubLevels(new ArrayList<MetaLevel>());
		selectedMetaData.setRootLevel(rootLevel);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			MetaLevelImpl level = new MetaLevelImpl();
			object.getString("id");
			String originalId = object.optString("originalId",null);
			String dsId = object.optString("datasourceId", null);
			String reportUri = object.optString("repoId", null);
			String dsDesignId = object.optString("dataSource", null);
			String alias = object.optString("label", null);
			String itemId = object.optString("itemId", null);
			if (itemId.equals("crossTablesFieldsLevel") || itemId.equals("constant_fields_level")) {
				level.setId(itemId);
			} else {
				level.setId(createLevelId(dsId,itemId));
			}
			level.setLabel(alias);
			if (level.getProperties() == null) {
				level.setProperties(new HashMap<>());
			}
			level.getProperties().put("datasourceId", dsId);
			level.getProperties().put("repoId", reportUri);
			level.getProperties().put("originalId", originalId);
			level.getProperties().put("itemId", itemId);
			level.getProperties().put("dataSource", dsDesignId);
            if (object.has("table")) {
                level.getProperties().put("table", object.getString("table"));
            }
            if (object.has("query")) {
                level.getProperties().put("query", object.getString("query"));
            }
            if (object.has("queryLanguage")) {
                level.getProperties().put("queryLanguage", object.getString("queryLanguage"));
            }
            if (object.has("dataSetType")) {
                String dataSetType = object.optString("dataSetType", null);
                if (dataSetType != null) {
                    level.getProperties().put("dataSetType", dataSetType);
                }
            }
			level.setItems(new ArrayList<MetaItem>());
			selectedMetaData.getRootLevel().getSubLevels().add(level);
			level.setParentLevel(selectedMetaData.getRootLevel());
			selectedMetaData.addMetaEntityToMap(level);
			String children = object.optString("children");
			if (children.length() != 0) {
				JSONArray jsonItems = new JSONArray(children);
				for (int j = 0; j < jsonItems.length(); j ++) {
					JSONObject itemJson = jsonItems.getJSONObject(j);
					String itemOriginalId = itemJson.optString("originalId", null);
				    MetaItemImpl item;
                    // The presence of an "expression" key decides between a calculated field and a
                    // plain column.
                    if (itemJson.has("expression")) {
                        item = new CalculatedFieldImpl();
                    } else {
                        item = new MetaItemImpl();
                    }
					String fItemId = itemJson.optString("itemId");
					String fieldDbName = itemJson.optString("fieldDbName");
					// fieldDbName defaults to the itemId when the JSON omits it or leaves it
					// empty.
					if(fieldDbName == null || fieldDbName.length() ==0 ){
					    fieldDbName = fItemId;
					}
					item.setId(level.getId()+"."+fItemId);
					item.setLabel(itemJson.getString("label"));
					if (item.getProperties() == null) {
						item.setProperties(new HashMap<>());
					}
					item.getProperties().put("datasourceId", dsId);
					item.getProperties().put("repoId", reportUri);
					item.getProperties().put("originalId", itemOriginalId);
					item.getProperties().put("itemId", fItemId);
					item.getProperties().put("dataSource", itemJson.optString("dataSource", null));
					item.getProperties().put("fieldDbName", fieldDbName);
                    // A field's table property is copied only when its parent table JSON has one,
                    // and in that case the field JSON must have "table" too.
                    if (object.has("table")) {
                        item.getProperties().put("table", itemJson.getString("table"));
                    }
                    item.getProperties().put("JavaType", itemJson.optString("JavaType", null));
                    item.getProperties().put("JdbcType", itemJson.optString("JdbcType", null));
					if (item instanceof CalculatedField) {
					    CalculatedField calcField = (CalculatedField)item;
					    calcField.setExpression(itemJson.getString("expression"));
                        if (itemJson.has("isConstant")) {
                            calcField.addProperty("isConstant", itemJson.getString("isConstant"));
                        }
                        if (itemJson.has("islandId")) {
                            calcField.addProperty("islandId", itemJson.getString("islandId"));
                        }
						calcFields.add(calcField);
					}
					item.setParentLevel(level);
					level.getItems().add(item);
					item.setParentLevel(level);
					selectedMetaData.addMetaEntityToMap(item);
				}
			}
		}
		return selectedMetaData;
	}
	
	/**
	 * Merges the posted real-table selection with the existing design. Existing levels survive
	 * when they are query-based, special, or still selected. Survivors of a still-selected table
	 * gain newly selected columns and lose deselected plain columns, while calculated fields stay.
	 * Newly selected tables are appended with a unique label, and levels whose table was
	 * deselected are dropped.
	 */
	private MetaDataImpl mergeSelectedMetaDataAndExistData(MetaData realSelectedMetaData, MetaData existsData) {
		//Checks
		if (existsData == null) {
			existsData = new MetaDataImpl();
		}
		if (existsData.getRootLevel() == null) {
			MetaLevelImpl rootLevel = new MetaLevelImpl();
			((MetaDataImpl)existsData).setRootLevel(rootLevel);
		}
		if (existsData.getRootLevel().getSubLevels() == null) {
			((MetaLevelImpl)existsData.getRootLevel()).setSubLevels(new ArrayList<MetaLevel>());
		}

		//Merge
		MetaDataImpl mergedData = new MetaDataImpl();
		MetaLevelImpl rootLevel = new MetaLevelImpl();
		rootLevel.setSubLevels(new ArrayList<MetaLevel>());
		mergedData.setRootLevel(rootLevel);
		Iterator existsIterator = existsData.getRootLevel().getSubLevels().iterator();
		while(existsIterator.hasNext()) {
			Object existsLevelObj = (MetaLevel)(existsIterator.next());
			MetaLevelImpl existsLevel = (MetaLevelImpl)existsLevelObj;
			String existsLevelTable = (String)(existsLevel.getProperties().get("table"));
			String existsLevelQuery = (String) existsLevel.getProperty("query");
			boolean isExistsLevelPresentedInSelectedData = false;
			List<MetaItemImpl> newItems = new ArrayList<MetaItemImpl>();
			MetaLevel realTable = null;
			if (existsLevelQuery != null) {
                isExistsLevelPresentedInSelectedData = true;
			} else {
	            if (existsLevelTable.equals("crossTablesFieldsLevel") || existsLevelTable.equals("constant_fields_level")) {
	                isExistsLevelPresentedInSelectedData = true;
	            } else {
	                for(MetaLevel selectedLevel : realSelectedMetaData.getRootLevel().getSubLevels()){
	                    String selectedLevelTable = (String)(selectedLevel.getProperties().get("table"));
	                    if(existsLevelTable.equals(selectedLevelTable)){
	                        isExistsLevelPresentedInSelectedData = true;
	                        realTable = selectedLevel;
	                        for(MetaItem selectedItem : selectedLevel.getItems()){
	                            boolean found = false;
	                            for(MetaItem existsItem : existsLevel.getItems()) {
	                                // Existing items are matched by datasourceId, table with dots
	                                // as underscores, and itemId. "ds1", "public.orders" and
	                                // "amount" give "ds1.public_orders.amount", the form that
	                                // selected item ids take.
	                                String existingId = existsItem.getProperties().get("datasourceId")+"."+
	                                ((String)(existsItem.getProperties().get("table"))).replaceAll("\\.", "_")+"."+existsItem.getProperties().get("itemId");
	                                if(selectedItem.getId().equals(existingId)){
	                                    found = true;
	                                }
	                            }
	                            if(!found){
	                                newItems.add((MetaItemImpl)selectedItem);
	                            }
	                        }
	                    }
	                }
	            }
			}
			if(isExistsLevelPresentedInSelectedData){
				// The level is cloned so that changes do not reach existsData, which the second
				// pass still reads.
				existsLevel = cloneMetaLevel(existsLevel);
				for(MetaItemImpl newItem:newItems){
					newItem = cloneMetaItem(newItem);
					newItem.setParentLevel(existsLevel);
					existsLevel.getItems().add(newItem);
				}
				if(realTable != null) {
					List<MetaItemImpl> deletedItems = new ArrayList<MetaItemImpl>();
					for(MetaItem existsItem : existsLevel.getItems()) {
						// Calculated fields are kept even though no real column matches them.
						if (existsItem instanceof CalculatedField) {
							continue;
						}
						boolean found = false;
						String existingId = existsItem.getProperties().get("datasourceId")+"."+
						((String)(existsItem.getProperties().get("table"))).replaceAll("\\.", "_")+"."+existsItem.getProperties().get("itemId");
						for(MetaItem selectedItem : realTable.getItems()) {
							if(selectedItem.getId().equals(existingId)){
								found = true;
							}
						}
						if(!found) {
							deletedItems.add((MetaItemImpl)existsItem);
						}
					}
					existsLevel.getItems().removeAll(deletedItems);
				}
				existsLevel.setParentLevel(mergedData.getRootLevel());
				mergedData.getRootLevel().getSubLevels().add(existsLevel);
				mergedData.addLevelToEntityMap(existsLevel);
			}
		}
		Iterator selectedIterator = realSelectedMetaData.getRootLevel().getSubLevels().iterator();
		while(selectedIterator.hasNext()){
			Object selectedLevelObj = (MetaLevel)(selectedIterator.next());
			MetaLevelImpl selectedLevel = (MetaLevelImpl)selectedLevelObj;
			String selectedLevelTable = (String)(selectedLevel.getProperties().get("table"));
			boolean isRealTablePresentedInExistsData = false;
			Iterator existsSubIterator = existsData.getRootLevel().getSubLevels().iterator();
			while(existsSubIterator.hasNext()){
				Object existsLevelObj = (MetaLevel)(existsSubIterator.next());
				MetaLevel existsLevel = (MetaLevel)existsLevelObj;
				String existLevelTable = (String)(existsLevel.getProperties().get("table"));
				if(selectedLevelTable.equals(existLevelTable)){
					isRealTablePresentedInExistsData = true;
				}
			}
			// A new table gets a label formatted by SemanticDataService, made unique by appending
			// a counter and rescanning from the start. If "customers" and "customers1" both exist,
			// it passes through "customers1" and ends as "customers12". Its id becomes
			// datasourceId.label, and its items get the new level in their ids.
			if(!isRealTablePresentedInExistsData){
				selectedLevel = cloneMetaLevel(selectedLevel);	
				selectedLevel.setLabel(SemanticDataService.formatId(selectedLevel.getLabel()));
				selectedLevel.addProperty("itemId", SemanticDataService.formatId((String) selectedLevel.getProperty("itemId")));
				Integer suffix = 1;
				String newLevelId = selectedLevel.getLabel();
				List<MetaLevel> mergedLevels = mergedData.getRootLevel().getSubLevels();
				for(int i=0;i<mergedLevels.size();i++){
					String mergedLevelLabel = mergedLevels.get(i).getLabel();
					if(newLevelId.equals(mergedLevelLabel)){
						newLevelId+=suffix;
						suffix++;
						// restart the scan from the first level
						i=-1;
					}
				}
				String dsId = (String)selectedLevel.getProperty("datasourceId");
				selectedLevel.setId(createLevelId(dsId,newLevelId));
				selectedLevel.setLabel(newLevelId);
				selectedLevel.addProperty("itemId", newLevelId);
				selectedLevel.addProperty("originalId", newLevelId);
				for(MetaItem item : selectedLevel.getItems()){
					MetaItemImpl itemImpl = (MetaItemImpl) item;
					itemImpl.setId(SemanticDataService.replaceLevelInId(itemImpl.getId(), newLevelId,1));
					itemImpl.addProperty("originalId", SemanticDataService.createOriginalId(selectedLevel.getPropertyString("itemId"),
							itemImpl.getPropertyString("itemId")));
				}
				selectedLevel.setParentLevel(mergedData.getRootLevel());
				mergedData.getRootLevel().getSubLevels().add(selectedLevel);
				mergedData.addLevelToEntityMap(selectedLevel);
			}
		}
		return mergedData;
	}
	
	/*
	 * Method clones MetaLevel object with its properties and items; sub-levels are not copied
	 */
	private MetaLevelImpl cloneMetaLevel(MetaLevel oldLevel){
		// Copies id, label, a shallow clone of the properties map (which must be a HashMap for the
		// casts) and clones of the items, each reparented to the copy. The copy's own parent level
		// is left unset.
		MetaLevelImpl newLevel = new MetaLevelImpl();
		newLevel.setId(oldLevel.getId());
		newLevel.setLabel(oldLevel.getLabel());
		newLevel.setProperties((HashMap) ((HashMap) oldLevel.getProperties()).clone());
		if(oldLevel.getItems()!=null){
			newLevel.setItems(new ArrayList<MetaItem>());
			List<MetaItem> items = oldLevel.getItems();
			Iterator itemIterator = items.iterator();
			while(itemIterator.hasNext()){				
				MetaItemImpl newItem = cloneMetaItem((MetaItem) itemIterator.next());				
				newItem.setParentLevel(newLevel);
				newLevel.getItems().add(newItem);
			}
		}
		return newLevel;
	}
	/*
	 * Method clones MetaItem object
	 */
	private MetaItemImpl cloneMetaItem(MetaItem oldItem){
	    // Copies id, label, type and a shallow clone of the properties, and for calculated fields
	    // also the cross-table and constant flags. The parent level is left to the caller.
	    MetaItemImpl newItem;
	    if (oldItem instanceof CalculatedField) {
	        newItem = new CalculatedFieldImpl();
	        ((CalculatedField) newItem).setIsCrossTableField(((CalculatedField) oldItem).isCrossTableField());
	        ((CalculatedField) newItem).setIsConstant(((CalculatedField) oldItem).isConstant());
	    } else {
	        newItem = new MetaItemImpl();
	    }
		newItem.setId(oldItem.getId());
		newItem.setLabel(oldItem.getLabel());
		newItem.setProperties((HashMap) ((HashMap) oldItem.getProperties()).clone());	
		newItem.setType(oldItem.getType());
		return newItem;
	}
	
	/**
	 * The same dotted join as createId: ("ds1", "orders") gives "ds1.orders".
	 */
	private String createLevelId(String dsId, String itemId){
		return new StringBuffer().append(dsId).append('.').append(itemId).toString();
	}	


	/**
	 * Auto-generate joins of tables in the design-time model (metadata).
	 */
	private Set autoGenerateJoins(Map dsmdMap, DomainDesignerData metaData) {
		// Derives inner joins from each data source's relations whose left and right entities are
		// both in the selection, matched by id. JDBC metadata first gets the table levels as
		// relation scope. A relation within one table is redirected to a copy suffixed "1",
		// created once and added to the selection, so ds1.employees.manager_id to ds1.employees.id
		// joins ds1.employees1.id instead.
		Set relations = new HashSet();
		
		// Limit the relation lookup to the levels that are tables;
		List<MetaLevel> allScope = metaData.getSelectedData().getRootLevel().getSubLevels();
		List<MetaLevel> tableScope = new ArrayList<MetaLevel>();
		// Only levels carrying a table property count as tables in the relation scope.
		for (MetaLevel level : allScope) {
			if (level.getProperties().get("table") != null) {
				tableScope.add(level);
			}
		}

		for (Iterator dsIter = dsmdMap.keySet().iterator(); dsIter.hasNext();) {
			String dsId = (String)dsIter.next();
			MetaData dsMd = (MetaData)dsmdMap.get(dsId);
			if (dsMd instanceof JdbcMetaData) {
				((JdbcMetaData)dsMd).setRelationsScope(tableScope);
			}
			List metaRelations = dsMd.getRelations();
			for(Iterator iter = metaRelations.iterator(); iter.hasNext();){
				MetaRelation relation = (MetaRelation)iter.next();
				String leftId = relation.getLeftEntity().getId();
				String rightId = relation.getRightEntity().getId();
				MetaEntity targetLeft = metaData.getSelectedData().getEntityById(leftId);
				MetaEntityImpl targetRight = (MetaEntityImpl) metaData.getSelectedData().getEntityById(rightId);
				if(targetLeft!= null && targetRight != null){
					// if the join is within a single table, then create a copy of the table
					// for the right side and join to that copy instead.
					MetaRelationImpl newRel = null;
					String leftTableId = targetLeft.getParentLevel().getId();
					String rightTableId = targetRight.getParentLevel().getId();
					if(leftTableId.equals(rightTableId)){
						String suffix = "1";
						MetaLevelImpl newLevel = null;
						// first check: has the copy already been created for the self-join?
						String newTableId = rightTableId+suffix;
						newLevel = (MetaLevelImpl)metaData.getSelectedData().getEntityById(newTableId);
						if(newLevel == null){
							// if not, create the copy now;
							newLevel = createNewTableForJoins(targetRight.getParentLevel(), suffix);
							newLevel.setParentLevel(metaData.getSelectedData().getRootLevel());
							metaData.getSelectedData().getRootLevel().getSubLevels().add(newLevel);
							metaData.getSelectedData().addLevelToEntityMap(newLevel);
						}
						// point the right side at the matching field of the copy
						int k = rightId.lastIndexOf(".");
						// The suffix goes before the last dot of the right id, which matches the
						// ids createNewFieldForJoins gives the copy's fields.
						if(k > 0){
							rightId = rightId.substring(0, k) + suffix + rightId.substring(k);
						}
						MetaEntityImpl newTargetRight = (MetaEntityImpl)metaData.getSelectedData().getEntityById(rightId);
						newRel = new MetaRelationImpl(targetLeft, newTargetRight);
					} else {
						newRel =  new MetaRelationImpl(targetLeft, targetRight);
					}
					newRel.addProperty("type", "inner");
					relations.add(newRel);
				}
			}	
		}
		return relations;
	}
	
	/**
	 * Copies the table with its id, label, itemId and originalId suffixed, and builds its fields
	 * with createNewFieldForJoins. "ds1.employees" with "1" becomes "ds1.employees1".
	 */
	private MetaLevelImpl createNewTableForJoins(MetaLevel oldTable, String suffix){
		MetaLevelImpl newLevel = new MetaLevelImpl();
		newLevel.setId(oldTable.getId()+suffix);
		newLevel.setLabel(oldTable.getLabel() + suffix);
		Map props = (HashMap) ((HashMap)oldTable.getProperties()).clone();
		props.put("itemId", props.get("itemId")+suffix);
		props.put("originalId", props.get("originalId")+suffix);
		newLevel.setProperties(props);
		newLevel.setItems(new ArrayList());
		List<MetaItem> items = oldTable.getItems();
		for (MetaItem item : items) {
			MetaItemImpl newItem = createNewFieldForJoins(item, suffix);
			newItem.setParentLevel(newLevel);
			newLevel.getItems().add(newItem);
		}
		return newLevel;
	}
	
	/**
	 * Inserts the suffix before the last dot of both the id and the originalId: "ds1.emp.id"
	 * becomes "ds1.emp1.id" and "emp.id" becomes "emp1.id". An id with no dot past its first
	 * character stays unchanged. originalId must be set.
	 */
	private MetaItemImpl createNewFieldForJoins(MetaItem oldItem, String suffix){
	    MetaItemImpl newItem = new MetaItemImpl();
		String id = oldItem.getId();
		int k = id.lastIndexOf(".");
		if(k > 0){
			id = id.substring(0, k) + suffix + id.substring(k);
		}
		newItem.setId(id);
		newItem.setLabel(oldItem.getLabel());
		newItem.setType(oldItem.getType());
		Map props = (HashMap) ((HashMap)oldItem.getProperties()).clone();
		id = (String)props.get("originalId");
		k = id.lastIndexOf(".");
		if(k > 0){
			id = id.substring(0, k) + suffix + id.substring(k);
		}
		props.put("originalId", id);
		newItem.setProperties(props);
		return newItem;
	}
	
	/**
	 * Builds the joins JSON by hand. Each relation gives {"left": id, "right": id} plus each of
	 * its properties as a string, for example
	 * [{"left":"ds1.a.id","right":"ds1.b.a_id","type":"inner"}]. With no relations the result is
	 * "[]".
	 */
	private String createJoinsJSON(DomainDesignerData designerData) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if(designerData.getSelectedData() != null && designerData.getSelectedData().getRelations() != null){
			for(Iterator iter = designerData.getSelectedData().getRelations().iterator(); iter.hasNext();){
				MetaRelation relation = (MetaRelation)iter.next();
				sb.append("{");
				sb.append("\"left\""+":"+"\""+ relation.getLeftEntity().getId()+"\"" + ",");
				sb.append("\"right\""+":"+"\""+ relation.getRightEntity().getId()+"\"");
				Map props = relation.getProperties();
				if(props != null){
					for(Iterator it = props.keySet().iterator(); it.hasNext(); ){
						String key = (String)it.next();
						Object value = props.get(key);
						sb.append(",\"" + key+ "\""+":"+"\"" + value.toString()+"\"");
					}
				}
				sb.append("}");
				if(iter.hasNext()){
					sb.append(",");
				} 
			}
		}	
		sb.append("]");
		return sb.toString();
	}	
	
	/**
	 * Converts the posted view tree into ItemGroupImpl and ItemImpl objects with parent links.
	 * Entries of any other type are dropped, and groups always end up with a non-null item list.
	 */
	private List getItems(JSONArray children, ItemGroup parentGroup) throws Exception {
		List items = new ArrayList();
		for (int i = 0; i < children.length(); i++) {
			JSONObject object = children.getJSONObject(i);
			String type = object.getString("type");
			if (type.equals("ItemGroupType")) {
				ItemGroup itemGroup = new ItemGroupImpl();
				itemGroup.setId(object.getString("itemId"));
				itemGroup.setLabel(object.optString("label", null));
				itemGroup.setDescription(object.optString("descr", null));
				itemGroup.setLabelId(object.optString("labelId", null));
				itemGroup.setDescriptionId(object.optString("descrId", null));
				itemGroup.setResourceId(object.optString("resourceId", null));
				JSONArray chds = object.getJSONArray("children");
				itemGroup.setParentGroup(parentGroup);
				itemGroup.setChildren(getItems(chds, itemGroup));
				items.add(itemGroup);
				if(itemGroup.getItems() == null){
					itemGroup.setItems(new ArrayList());
				}
			} else if (type.equals("ItemType")) {
				Item item = new ItemImpl();
				item.setId(object.getString("itemId"));
				item.setLabel(object.optString("label", null));
				item.setDescription(object.optString("descr", null));
				item.setLabelId(object.optString("labelId", null));
				item.setDescriptionId(object.optString("descrId", null));
				item.setResourceId(object.optString("resourceId", null));
				item.setObjectType(object.optString("dataType", null));
				item.setDimensionOrMeasure(getValueIfNotNullOrNone(object, "dimensionOrMeasure"));
				item.setDefaultMask(getValueIfNotNullOrNone(object, "defaultMask"));
				item.setDefaultAgg(getValueIfNotNullOrNone(object, "defaultAgg"));
				item.setParentGroup(parentGroup);
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Treats a missing value and the strings "null" and "none" alike, as no value.
	 */
	private String getValueIfNotNullOrNone(JSONObject o, String field){
		if(o == null || field == null) return null;
		String value = o.optString(field, null);
		if(value == null || value.equals("null") || value.equals("none")) return null;
		return value;
	}
	
	/**
	 * Each table starts as its own candidate island, and every relation merges the candidates
	 * holding its two tables along with their relation lists. Single-table candidates become
	 * root-level copies, and larger ones become an island level named label plus counter, holding
	 * copies of the tables. Joining a-b among tables a, b and c gives one island {a, b} and the
	 * plain table c. A null selection gives null.
	 */
	private MetaDataImpl buildJoinView(DomainDesignerData metaData, Map<Set<String>, String> tablesToIslandsMap) throws Exception{		
		if(metaData.getSelectedData() != null){
			Map<Set<String>, List<MetaRelation>> islandCandidates = new HashMap<Set<String>, List<MetaRelation>>(); 
			List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
			// initialize all tables as potential data islands which may or may not have join-lists to other tables;
			for(Iterator iter = metaData.getSelectedData().getRootLevel().getSubLevels().iterator(); iter.hasNext();){
				MetaLevel table = (MetaLevel)iter.next();
				// The cross-table level takes part in no island; its fields are placed further
				// down. The constants level does start as a candidate but is skipped when the
				// candidates are emitted.
				if (!table.getId().equals("crossTablesFieldsLevel")) {
					Set s = new HashSet();
					s.add(table.getId());
					islandCandidates.put(s, Collections.EMPTY_LIST);
				}
				for(MetaItem item : table.getItems()) {
					if (item instanceof CalculatedField) {
						calcFields.add((CalculatedField)item);
					}
				}
			}
			// combine islands in one if they are connected by a join;
			for(Iterator relIter = metaData.getSelectedData().getRelations().iterator(); relIter.hasNext();){
				MetaRelation rel = (MetaRelation) relIter.next();
				MetaItem leftItem = (MetaItem) rel.getLeftEntity();
				String leftTableId = leftItem.getParentLevel().getId();
				MetaItem rightItem = (MetaItem) rel.getRightEntity();
				String rightTableId = rightItem.getParentLevel().getId();
				Set ls = null;
				for(Iterator lsIter = islandCandidates.keySet().iterator(); lsIter.hasNext() ; ){
					Set set = (Set)lsIter.next();
					if(set.contains(leftTableId)){
						ls = set;
						break;
					}
				}
				
				Set rs = null;
				for(Iterator rsIter = islandCandidates.keySet().iterator(); rsIter.hasNext() ; ){
					Set set = (Set)rsIter.next();
					if(set.contains(rightTableId)){
						rs = set;
						break;
					}
				}
				// Merging replaces both old sets with their union. When both ends are already in
				// one set, the relation is simply appended to that set's list.
				if (ls != null && rs != null) {
					Set newSet = new HashSet();
					newSet.addAll(ls);
					newSet.addAll(rs);
					List relList = new ArrayList();
					if (ls.equals(rs)){
						relList.addAll(islandCandidates.get(ls));
					} else {
						// two different islands: merge the joins of both
						relList.addAll(islandCandidates.get(ls));
						relList.addAll(islandCandidates.get(rs));
					}
					relList.add(rel);
					islandCandidates.remove(ls);
					islandCandidates.remove(rs);
					islandCandidates.put(newSet, relList);
				}
			}
			
			// go thru the list and add all single tables as old levels,
			// and all islands as one synthetic level per island;
			MetaDataImpl metaData2 = new MetaDataImpl();
			MetaLevelImpl root = new MetaLevelImpl();
			root.setId("root");
			root.setSubLevels(new ArrayList());
			metaData2.setRootLevel(root);
			int k = 1;
			for(Iterator iter1 = islandCandidates.keySet().iterator(); iter1.hasNext();){
				Set tables = (Set)iter1.next();
				if(tables.size() == 1){
					// table that doesn't make any joins;
					String tname = (String)tables.iterator().next();
					if (!tname.equals("crossTablesFieldsLevel") && !tname.equals("constant_fields_level")) {
						MetaLevelImpl table = cloneMetaLevel((MetaLevel)metaData.getSelectedData().getEntityById(tname));
						table.setParentLevel(root);
						root.getSubLevels().add(table);
						metaData2.addLevelToEntityMap(table);
					}
				} else {
					// data island level holding the joined tables
					MetaLevelImpl di = new MetaLevelImpl();
					// The counter follows the HashMap's iteration order over candidates, so which
					// island gets label+1 is not fixed. updateIslandsId later restores saved
					// names.
					di.setId(metaData.getDataIslandLabel() + k++);
					di.setLabel(di.getId());
					if(di.getProperties() == null){
						di.setProperties(new HashMap());
					}
					// Every identity property of an island is its own id, and isIsland marks it so
					// that validateCalcField can recognize island levels.
					di.getProperties().put("datasourceId", di.getId());
					di.getProperties().put("repoId", di.getId());
					di.getProperties().put("originalId", di.getId());
					di.getProperties().put("itemId", di.getId());
					di.getProperties().put("dataSource", di.getId());
					di.getProperties().put("table", di.getId());
					di.getProperties().put("isIsland", Boolean.TRUE.toString());
					di.setSubLevels(new ArrayList());
					di.setItems(new ArrayList());
					for(Iterator tableIter = tables.iterator(); tableIter.hasNext();){
						String tname = (String)tableIter.next();
						MetaLevelImpl table = cloneMetaLevel((MetaLevel)metaData.getSelectedData().getEntityById(tname));
						table.setParentLevel(di);
						di.getSubLevels().add(table);
						metaData2.addLevelToEntityMap(table);
					}
					metaData2.addMetaEntityToMap(di);
					root.getSubLevels().add(di);
				}
			}
			MetaLevelImpl constants = (MetaLevelImpl) metaData.getSelectedData().getEntityById("constant_fields_level");
			MetaLevel crossTablesLevel = (MetaLevel) metaData.getSelectedData().getEntityById("crossTablesFieldsLevel");
			if (constants != null) {
				MetaLevel cloned = cloneMetaLevel(constants);
				metaData2.addToRootAndEntityMap (cloned);
			}
			// Each cross-table field names its island by its id in tablesToIslandsMap. The field
			// is cloned into the new island that contains any table of that old island, with id
			// and originalId set to island itemId plus field itemId. A field whose old island
			// matches no entry is not placed.
			if (crossTablesLevel != null) {
				for (MetaItem item : crossTablesLevel.getItems()) {
					CalculatedField calcField = (CalculatedField) item;
					boolean islandFound = false;
					String islandId = (String)calcField.getProperty("islandId");
					for (Map.Entry<Set<String>, String> entry : tablesToIslandsMap.entrySet()) {
						String islandIdFromMap = entry.getValue();
						if (islandId.equals(islandIdFromMap)) {
							for (MetaLevel di : metaData2.getRootLevel().getSubLevels()) {
								for (String  islandTableId: entry.getKey()) {
									if (di.getSubLevels() != null) {
										for (MetaLevel islandTable : di.getSubLevels()) {
											if (islandTableId.equals(islandTable.getId())) {
												MetaItemImpl cloned = cloneMetaItem(calcField);
												cloned.setParentLevel(di);
												cloned.setId(di.getProperty("itemId") + "." + cloned.getProperty("itemId"));
												cloned.addProperty("originalId", di.getProperty("itemId") + "." + cloned.getProperty("itemId"));
												di.getItems().add(cloned);
												metaData2.addMetaEntityToMap(cloned);
												islandFound = true;
												break;
											}
										}
									}
									if (islandFound) {
										break;
									}
								}
								if (islandFound) {
									break;
								}
							}
							if (islandFound) {
								break;
							}
						}
					}
				}
			}
			metaData2.setProperties(new HashMap());
			// The final candidates map, from table-id set to relations, is kept under
			// "island2joinMap".
			metaData2.getProperties().put("island2joinMap", islandCandidates);
			return metaData2;
		}
		return null;
	}	
	
	/**
	 * Rewrites JDBC table names without their first dotted segment and reserializes the schema.
	 * "public.orders" becomes "orders", "a.b.c" becomes "b.c", and a bare name stays as it is.
	 */
	private String removeSchemaPrefixesFromDomainSchema(String schemaXml) throws Exception {
		String result = schemaXml;
		Schema schema = semanticLayerFactory.getSchemaFromXML(schemaXml);
		List schemaResourcesList = schema.getResourceObjectsHolder().getResources();
		Iterator resources = schemaResourcesList.iterator();
		while (resources.hasNext()) {
			Object resource = resources.next();
			if (resource instanceof JdbcBaseDataSet) {
				JdbcBaseDataSet dataSet = (JdbcBaseDataSet) resource;
				if(resource instanceof JdbcTableDataSet){
					String originalTableName = ((JdbcTableDataSet)dataSet).getTableName();
					String tableNameWithoutPrefix = null;
					String[] nameParts = originalTableName.split("\\.");
					if (nameParts.length > 1) {
						tableNameWithoutPrefix = originalTableName.substring(nameParts[0].length() + 1);
					} else {
						tableNameWithoutPrefix = nameParts[0];
					}
					((JdbcTableDataSet)dataSet).setTableName(tableNameWithoutPrefix);
				}
			}
		}
		result = semanticLayerFactory.getXMLFromSchema(schema);
		return result;
	}
	
	/**
	 * Writes the designer data as a domain schema XML download to the response.
	 */
	public Event exportToXML(RequestContext context) throws Exception{
		// Builds the schema XML from the designer data and strips schema prefixes when
		// exportSchemaPrefix is "false". It writes a copy to the configured debug path when one is
		// set, ignoring write errors. It then streams the XML as a schema.xml attachment, and
		// recordResponseComplete tells Web Flow the response is written, so no view is rendered.
		context.getExternalContext().getSessionMap().asMap();
		SchemaHolder schemaHolder = getSchemaHolder(context);
		DomainDesignerData metaData = getDesignerData(context);
		DomainSchemaBuilder domainSchemaBuilder = domainSchema.getBuilder(schemaHolder,metaData);
		String schemaXml = domainSchemaBuilder.createSchemaXml(((EngineServiceImpl) adhocEngine).getDataSourceServiceFactories());
		String exportSchemaPrefix = context.getRequestParameters().get("exportSchemaPrefix");
		if(exportSchemaPrefix != null && "false".equals( exportSchemaPrefix ) ) {
			schemaXml = removeSchemaPrefixesFromDomainSchema(schemaXml);	
		}
		if(slConfig.getDesign2schemaDebugPath() != null){
			try {
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(slConfig.getDesign2schemaDebugPath()),"UTF-8");
				out.write(schemaXml);
				out.close();
			} catch (IOException e) {
			}
		}
		HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getNativeResponse();
		response.setContentType("text/xml");
		response.setHeader("Content-Disposition", "attachment; filename=schema.xml");
		response.setHeader("Pragma", "");
		response.setHeader("Cache-Control", "no-store");
		ServletOutputStream stream = response.getOutputStream();
		stream.write(schemaXml.getBytes("UTF-8"));
		stream.flush();
		stream.close();
		context.getExternalContext().recordResponseComplete();
		return success();
	}

    /**
     * Generates label and description keys for the view into properties text and keeps it in the
     * session as UTF-8 bytes with the default file name. downloadBundleStubs sends it in a later
     * request.
     */
    public Event generateBundleStubs(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        String generateLabelKeyParam = context.getRequestParameters().get("generateLabelKey");
        String generateDescrKeyParam = context.getRequestParameters().get("generateDescrKey");
        DomainDesignerData designerData = getDesignerData(context);
        FileResource defaultBundleFile = (FileResource) context.getFlowScope().get("ddBundle");

        boolean generateLabelKey = generateLabelKeyParam != null && generateLabelKeyParam.equals("true");
        boolean generateDescrKey = generateDescrKeyParam != null && generateDescrKeyParam.equals("true");

        BundleKeyGenerator generator = new com.brirenex.commons.semantic.BundleKeyGenerator(designerData.getSelectedView(), true);
        String newBundle = generator.generate(generateLabelKey, generateDescrKey);

        String bundleName = "domaini18n.properties";

        session.put("bundleStubsFileName", bundleName);
        session.put("bundleStubs", newBundle.getBytes("UTF-8"));

        context.getRequestScope().put("ajaxResponseModel","\"success\"");

        return success();
    }

    /**
     * Sends the stored bundle bytes, or an empty file with an empty name when generateBundleStubs
     * has not run, and completes the response so no view is rendered.
     */
    public Event downloadBundleStubs(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        byte[] bundle = (byte[]) session.get("bundleStubs");
        String bundleName = (String) session.get("bundleStubsFileName");

        bundle = bundle == null ? new byte[0] : bundle;
        bundleName = bundleName == null ? "" : bundleName;

        HttpServletResponse response = (HttpServletResponse)context.getExternalContext().getNativeResponse();
        response.setContentType("text/properties;charset=UTF-8");
        response.setHeader("Content-Disposition","attachment; filename="+bundleName);
        response.setHeader("Pragma", "");
        response.setHeader("Cache-Control", "no-store");

        ServletOutputStream stream = response.getOutputStream();
        stream.write(bundle);
        stream.flush();
        stream.close();

        context.getExternalContext().recordResponseComplete();
        return success();
    }

    /**
     * Renames tables and answers with the rewritten calculated field expressions as
     * {changesExpressions: [{fieldId: expression}]}, or "success" when none changed. Expressions
     * are updated first, because updateCalcFieldsExpressions finds tables by their old itemId,
     * which updateTableAlias then replaces. An empty request gives an empty response, and any
     * exception gives "error".
     */
    public Event changeTableAlias(RequestContext context) throws Exception {
        context.getExternalContext().getSessionMap().asMap();
        DomainDesignerData designerData = getDesignerData(context);

        try {
            String aliasChangesJson =
                context.getRequestParameters().get("aliasChangesMap");

            StringBuffer sb = new StringBuffer();

            if (aliasChangesJson != null && aliasChangesJson.length() > 0) {
                Map aliasChangesMap = jsonToMap(aliasChangesJson);

                Map<String, String> changesExpressions =
                    updateCalcFieldsExpressions(aliasChangesMap, designerData.getSelectedData());

                updateTableAlias(aliasChangesMap, designerData);
                updateSelectedView(aliasChangesMap, designerData.getSelectedView());

                if (changesExpressions.size() > 0) {
                    // if expression has changed return JSON
                    sb.append("{changesExpressions:").append(
                        new JSONArray().put(new JSONObject(changesExpressions))).append("}");
                } else {
                    sb.append("\"success\"");
                }
            }

            context.getRequestScope().put("ajaxResponseModel", sb.toString());
        } catch (Exception e) {
            context.getRequestScope().put("ajaxResponseModel", "\"error\"");
        }

        return success();
    }

    /**
     * Builds the domain URI from the session holder's parent folder and name; a root parent gives
     * "/name". It validates the schema built from the design and refreshes the view tree so that
     * invalid objects are marked.
     */
    public Event validateSchema(RequestContext context) throws Exception {
        Map session = context.getExternalContext().getSessionMap().asMap();

        SchemaHolder schemaHolder = getSchemaHolder(context);
        DomainDesignerData designerData = getDesignerData(context);

        Map dsMap = (Map) session.get("dataSourceMetaDataMap");

        SLDatasourceSessionHolder holder = (SLDatasourceSessionHolder) session.get("sessionHolder");

        String parentFolder = holder.getSlds().getParentFolder();
        if ("/".equals(parentFolder)) {
            parentFolder = "";
        }
        String domainUri = parentFolder + "/" + holder.getSlds().getName();

        DomainSchemaBuilder domainSchemaBuilder = domainSchema.getBuilder(schemaHolder, designerData);
        SchemaImpl schema = domainSchemaBuilder.createSchema(true, ((EngineServiceImpl)adhocEngine).getDataSourceServiceFactories());

        String message = validate(context, schema, designerData, dsMap, domainUri);

        SLSchemaTreeDataProvider provider = new SLSchemaTreeDataProvider(designerData.getSelectedView(),
                designerData.getInvalidPresentationObjectsMap(), null, new NodeSorter(), SLSchemaTreeDataProvider.Component.DOMAIN_DESIGNER);
        session.put("selectedViewTreeDataProvider", provider);

        context.getRequestScope().put("ajaxResponseModel", message);

        return success();
    }

    /**
     * Validates in three stages, each running only if the earlier ones passed: schema structure
     * against the domain URI, dependent resources in edit mode, then each data source's metadata.
     * Structure and metadata errors return {errorMessage, presentationObjectIds} with invalid ids
     * and their ancestor groups. Dependency errors return {errorMessage} only.
     */
    private String validate(RequestContext context, SchemaImpl schema, DomainDesignerData designerData, Map mdMap, String domainUri) {
 		Locale locale = LocaleContextHolder.getLocale();
        Map invalidPOIds = new HashMap();
        String message = "\"success\"";
        Map<String, PresentationDataSource> pdsMap = designerData.getSelectedDatasources();

        Map<String, MetaData> metaDataValidationMap = new HashMap<String, MetaData>();
        // Metadata is keyed by design id for the final stage. A data source with no loaded
        // metadata maps to null.
        for (Map.Entry ds : pdsMap.entrySet()) {
            String designId = (String) ds.getKey();
            PresentationDataSource pds = (PresentationDataSource) ds.getValue();

            MetaData metaData = (MetaData) mdMap.get(pds.getId());
            metaDataValidationMap.put(designId, metaData);
        }

        try {
            domainValidator.validate(schema, domainUri);

        } catch (DomainValidateException dve) {
            Map poMap = getTreeAsMap(designerData.getSelectedView());
            invalidPOIds = getInvalidPresentationObjectsIds(dve, null, poMap);
            markParentsAsInvalid(invalidPOIds, poMap);
            
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("errorMessage", escapeLineSeparator(dve.getMessage(), "<br>"));
            response.put("presentationObjectIds", invalidPOIds);
            
            message = com.brirenex.jasperserver.core.util.JSONUtil.toJSON(response);
        }
        
        //Check if dependencies are valid 
        
        User currentUser = getSecurityContextProvider().getContextUser();
        String tenantId = currentUser.getTenantId();
        String username = currentUser.getUsername();
        Authentication currentAuth  = SecurityContextHolder.getContext().getAuthentication();
        String prefix="";
        DomainValidateException domainValidationException = null;

        try {            
        	// A superuser always validates with ACL on. This assigns the shared field, so it stays
        	// true until the next initActionUnwrapped recomputes it.
        	if (isSuperUser(currentUser)) {
        		domainDependentsUseACL = true;
        	}
        	// Without ACL, the check runs under a generated superuser authentication, and the
        	// tenant folder URI (empty for the root tenant) becomes the prefix that makes the
        	// domain URI absolute.
        	if (!domainDependentsUseACL) {
        		// ACL authentication not needed
        		// only setting the user as super&admin for the purpose of validation 
        		authenticateUser(generateSuperUser(currentUser));
        		Tenant tenant = tenantService.getTenant(
                        JasperServerUtil.getExecutionContext(context),
                        tenantId != null ? tenantId : "organizations");
        		prefix = tenant.getTenantFolderUri();
        		if ("/".equals(prefix)) prefix = ""; // root tenant
        	} else {
        		log.warn("Enforcing domain dependent ACL");
            }
            // Domains under /public/ already have an absolute URI and take no tenant prefix.
            if (!domainUri.startsWith("/public/")) {
            	// uses absolute path when trying to validate the SLDS
            	domainUri = prefix + domainUri;
            }
        	if ("\"success\"".equals(message) && context.getFlowScope().get("designerMode") != null && context.getFlowScope().get("designerMode").equals("editMode")) {
        		// validate dependencies only if the schema itself is valid
        		domainValidator.validateDependencies(schema, domainUri);
        	}
        }
        catch (DomainValidateException dve) {
        	domainValidationException = dve;
        }
        finally {
        	// Restores the caller's authentication whenever it was swapped, even when validation
        	// threw.
        	if (! domainDependentsUseACL) {
        		// restore the original authentication 
        		try {
            		SecurityContextHolder.getContext().setAuthentication(currentAuth);   
        		} catch (Exception e) {
        			log.error("DomainDesignerAction validate could not reset to User=" + username + "|" + tenantId + " e=" + e.getMessage());
        		}
        	}
        } 

        if (domainValidationException != null) {
            Map<String, Object> response = new HashMap<String, Object>();
            String noAccessToResource = messages.getMessage("DOMAIN_DEPENDENCY_NO_ACCES_TO_RESOURCE", null, locale);
            boolean hasResourcesWithNoAccess = false;
            StringBuilder stringBuilder = new StringBuilder();
            String justTheMessage = domainValidationException.getMessage();
            String messageKey;
            if (domainDependents.isBlocking()) {
            	messageKey = "DOMAIN_DEPENDENCY_PREVENTS_ACTION";
            } else {
            	messageKey = "DOMAIN_DEPENDENCY_DISASTER_WARNING";
            }
            DomainValidateException dveNew = new DomainValidateException(messages.getMessage(messageKey, null, locale));
            // When the message starts with the expected header, each dependent is listed. For a
            // superuser, a non-public entry under a non-empty prefix is shown with the prefix
            // stripped only if the ACL check grants access; otherwise it is hidden behind a single
            // no-access note. For "...[/organizations/o1/reports/r]" with prefix
            // "/organizations/o1", the checked path is "/reports/r".
            if (justTheMessage.startsWith(dveNew.getMessage())) {
                stringBuilder.append(dveNew.getMessage());
                stringBuilder.append("<br/>");
                List<DomainValidateException> inDe = domainValidationException.getExceptionSeries();
                for (DomainValidateException de : inDe) {
                    String m = de.getMessage();
                    boolean notPublic = m.indexOf("[/public/") < 0;
                    if (notPublic && !"".equals(prefix)) {
                    	if (isSuperUser(currentUser)) {
                    		// need to check ACL
                    		// extract the path and use it for the ACL check
                    		int lookForTenant = m.indexOf(prefix);
                    		boolean canAccess = false;
                    		if (lookForTenant >= 0) {
                    			String path = m.substring(lookForTenant + prefix.length(), m.length());
                    			int idx = path.indexOf(']');
                    			path = path.substring(0,idx);
                    			canAccess = domainDependents.isACLAccessible(path,currentUser);
                    			if (canAccess) {
                    				m = m.replaceFirst(prefix, "");
                    				m = m + "<br/>";
                    			}
                    		}
                    		if (lookForTenant < 0 || !canAccess) {
                    			hasResourcesWithNoAccess = true;
                    			m = "";
                    		}
                    	} else {
                    		m = m + "<br/>";
                    	}
                    }
                    stringBuilder.append(m);
                }
                if (hasResourcesWithNoAccess) {
                	stringBuilder.append(noAccessToResource);
                	stringBuilder.append("<br/>");
                }
            } else {
                stringBuilder.append(justTheMessage);
                stringBuilder.append("<br/>");
            }
            response.put("errorMessage", escapeLineSeparator(stringBuilder.toString(),"<br/>"));
            message = com.brirenex.jasperserver.core.util.JSONUtil.toJSON(response);
        }
                
        // Metadata validation runs only after the earlier stages passed. The invalid-objects map
        // is stored only here, so the view tree shows marks from this stage or none.
        if ("\"success\"".equals(message)) {
        	try {
        		domainValidator.validate(schema, metaDataValidationMap);	

        	} catch (DomainValidateException dve) {

        		Map poMap = getTreeAsMap(designerData.getSelectedView());
            	invalidPOIds = getInvalidPresentationObjectsIds(dve, null, poMap);
        		markParentsAsInvalid(invalidPOIds, poMap);
            
            	Map<String, Object> response = new HashMap<String, Object>();
            	response.put("errorMessage", escapeLineSeparator(dve.getMessage(), "<br>"));
            	response.put("presentationObjectIds", invalidPOIds);
            
            	message = com.brirenex.jasperserver.core.util.JSONUtil.toJSON(response);
        	}
            designerData.setInvalidPresentationObjectsMap(invalidPOIds);
        }
        
        return message;
    }

    /** recursive method to gather all invalid presentation object ids, based on messages
     */
    private Map getInvalidPresentationObjectsIds(DomainValidateException dve, Map presentationObjects, Map poMap) {
        // Walks the exception series recursively, mapping each missing-resource or
        // multi-island-group id to its message. Only the last dotted segment of an id is kept:
        // "orders.amount" gives "amount". Other exception types add no id, but their sub-series
        // are still walked.
        Map map = new HashMap();

        if (presentationObjects != null)
            map.putAll(presentationObjects);

        List<DomainValidateException> exceptionSeriesList = dve.getExceptionSeries();

        for (DomainValidateException exception : exceptionSeriesList) {
            String id = null;
            String message = "";

            if (exception instanceof MissingResourceException) {
                MissingResourceException resourceException = (MissingResourceException)exception;
                id = resourceException.getMissingObjectId();
                message = resourceException.getMessage();
            } else if (exception instanceof MultiDataIslandGroupException) {
                MultiDataIslandGroupException islandGroupException = (MultiDataIslandGroupException)exception;
                id = islandGroupException.getGroupId();
                message = islandGroupException.getMessage();
            }

            // extract last part of presentationObjectId, in case it is 'table.field'
            if (id != null) {
                Matcher m = Pattern.compile("(\\.([^\\.]+)$)|(^([^\\.]+)$)").matcher(id);
                if (m.find()) {
                    id = m.group(0);
                    id = id.replaceFirst("\\.", ""); 
                }
                map.put(id, message);
            }

            if (exception.getExceptionSeries() != null && !exception.getExceptionSeries().isEmpty())
                map.putAll(getInvalidPresentationObjectsIds(exception, map, poMap));
        }

        return map;
    }

    /**
     * Marks all parent groups of invalid items. Should be applied
     * to the result of getInvalidPresentationObjectsIds().
     */
    private void markParentsAsInvalid(Map invalidMap, Map poMap) {
        // check Group structure for ancestors of invalid items
        // and add their ids to invalidMap
        Iterator ii;
        // The walk starts at the invalid object itself, which is already in the map, and then
        // climbs its parent groups, adding each ancestor not already invalid with an empty
        // message. Ancestors are gathered separately and added after the loop because invalidMap
        // is being iterated.
        Map invalidGroups = new HashMap();
        ii = invalidMap.keySet().iterator();
        while(ii.hasNext()) {
            String id = (String)ii.next();
            PresentationObject parent = (PresentationObject)poMap.get(id);
            while(parent != null) {
                if (!invalidMap.containsKey(parent.getId())) {
                    invalidGroups.put(parent.getId(), "");
                }
                parent = parent.getParentGroup();
            }
        }
        invalidMap.putAll(invalidGroups);
    }

    /**
     * Utility method that returns the tree as a Map, which keys
     * are Item|Group ids and values are their objects.
     */
    private Map getTreeAsMap(List tree) {
        // Returns a pre-order, insertion-ordered map of every item and group by id. An id seen
        // twice keeps the later object.
        Map items = new LinkedHashMap();
        if (tree != null && !tree.isEmpty()) {
            Iterator i = tree.iterator();
            while(i.hasNext()) {
                AbstractPresentationObject item = (AbstractPresentationObject)i.next();
                items.put(item.getId(), item);
                if(item instanceof ItemGroup){
                	ItemGroup g = (ItemGroup) item;
                	items.putAll(getTreeAsMap(g.getChildren()));
                }
            }
            return items;
        } else {
            return items;
        }
    }


    /**
     * Unlike getTreeAsMap, this leaves top-level groups out but adds everything inside groups,
     * nested groups included.
     */
    private Map getItemsAsMap(List tree) {
        Map items = new LinkedHashMap();
        if (tree != null && !tree.isEmpty()) {
            Iterator i = tree.iterator();
            while(i.hasNext()) {
                AbstractPresentationObject item = (AbstractPresentationObject)i.next();
                if(item instanceof ItemGroup){
                    ItemGroup g = (ItemGroup) item;
                    items.putAll(getTreeAsMap(g.getChildren()));
                }else{
                	items.put(item.getId(), item);
                }
              }
            return items;
        } else {
            return items;
        }
    }

    /**
     * Serializes the design to XML in flow scope under "ddSchema", the key initActionUnwrapped
     * reads.
     */
    public Event prepareSchema(RequestContext context) throws Exception {
        context.getExternalContext().getSessionMap().asMap();

        SchemaHolder schemaHolder = getSchemaHolder(context);
        DomainDesignerData designerData = getDesignerData(context);

        DomainSchemaBuilder domainSchemaBuilder = domainSchema.getBuilder(schemaHolder, designerData);
        String schemaXml = domainSchemaBuilder.createSchemaXml(((EngineServiceImpl)adhocEngine).getDataSourceServiceFactories());
        context.getFlowScope().put("ddSchema", schemaXml);

        return success();
    }

    /**
     * Puts the selected PresentationDataSources into flow scope as a list under "ddDatasources".
     */
    public Event prepareDatasources(RequestContext context) throws Exception {
        List datasources = new ArrayList();
        DomainDesignerData designerData = getDesignerData(context);

        Iterator iterator = designerData.getSelectedDatasources().values().iterator();
        PresentationDataSource ds;
        while (iterator.hasNext()) {
            ds = (PresentationDataSource) iterator.next();
            datasources.add(ds);
        }

        context.getFlowScope().put("ddDatasources", datasources);

        return success();
    }
    

    /**
     * Validates a calculated field posted as {name, type, expression} and answers with HTML divs:
     * validationFailed (for expression or name), an optional validationWarning, or
     * validationSuccess holding [{isCrossTable, isConstant, islandId, parentId}]. The field is
     * classified by the tables it uses, then checked in turn for joins, cycles, parsing, name
     * clashes, text mismatch, operand types and result type. Each check runs only while the
     * response is still success.
     */
    public Event validateCalcField(RequestContext context)throws Exception{
    	context.getExternalContext().getSessionMap().asMap();
    	String calcFieldString=context.getRequestParameters().get("calculateField");
    	String oldName=context.getRequestParameters().get("oldCalcFieldName");
    	JSONObject obj = new JSONObject(calcFieldString);
		final String name = obj.getString("name");
		final String type = obj.getString("type");
        String expression = obj.getString("expression");
        
        DomainDesignerData designerData=getDesignerData(context);
        
        CalculatedFieldImpl calcField=new CalculatedFieldImpl();
        calcField.setId(name);
        calcField.setLabel(name);
        calcField.addProperty("JavaType",type);
        calcField.addProperty("itemId",name);
        // The evaluator is bound to the joined data, so used fields resolve to entities of the
        // join view, islands included.
        calcField.initEvaluator(domainSchema.getExpressionEvaluator(), designerData.getJoinedData());
        
        calcField.setExpression(expression);
        calcField.findUsedFields();

		// Used fields are grouped by parent level. Constant fields are skipped since they belong
		// to no table.
		Map<MetaLevel,List<MetaItem>> tables=new HashMap();
        for(MetaItem item:calcField.getUsedFields()){
        	
        	if(item instanceof CalculatedField && ((CalculatedField)item).isConstant() ){
        		continue;
        	}
        	MetaLevel parentLevel=item.getParentLevel();
        	List<MetaItem> items=tables.get(parentLevel);
        	if(items==null){
        		items=new ArrayList();
        		tables.put(parentLevel, items);
        	}
        	items.add(item);
        	
        }
        
        // No table means a constant. One table means a cross-table field when that level is an
        // island, otherwise a field of that table. Several tables mean a cross-table field whose
        // islandId comes from an island holding one of them; each level found in an island
        // overwrites the id unless a parent level is set.
        if(tables.size()==0){
        	calcField.setIsConstant(true);
        }else if(tables.size()==1){
        	List<MetaLevel> tablesList=new ArrayList(tables.keySet());
        	MetaLevel parent=tablesList.get(0);
        	if(Boolean.parseBoolean((String) parent.getProperty("isIsland"))){
        		calcField.setIsCrossTableField(true);
        		calcField.addProperty("islandId", parent.getId());
        	}else{
        		calcField.setParentLevel(parent);
        	}
        }else if(tables.size()>1){
        	calcField.setIsCrossTableField(true);
        	for(MetaLevel level:tables.keySet()){
                for(MetaLevel dataIsland:designerData.getJoinedData().getRootLevel().getSubLevels()){
               	 	if(Boolean.parseBoolean((String) dataIsland.getProperty("isIsland")))
               	 	{
               	 		if(dataIsland.getSubLevels().contains(level)){
               	 			calcField.addProperty("islandId", dataIsland.getId());
               	 			break;
               	 		}
               	 	}
                }
                if(calcField.getParentLevel()!=null){
                	break; 
                }
        	}
        }

    	Map<String,String> nonJoinedTables=new HashMap();
    	// Cross-table fields need all of their tables joined. The result maps each unjoined table
    	// to text shown in the error.
    	if(calcField.isCrossTableField()){
    		nonJoinedTables=CalculatedFieldImpl.checkAllTablesIsJoined(designerData.getJoinedData(),tables);
    	}
		List<CalculatedField> cyclingLink=CalculatedFieldImpl.checkForCyclingLinks(calcField);

    	String response="\"success\"";
    	
    	// toString and getExpressionString run inside the try so that any exception they throw is
    	// reported as a validation failure too.
    	try{
    		calcField.parseExpression(designerData.getJoinedData());
    		calcField.getExpression().toString();
    		calcField.getExpressionString();
        }catch (DomELParsingException e) {
        	StringBuffer sb=new StringBuffer();
        	sb.append("<div id='validationFailed' for='expression'>");
        	sb.append(HtmlUtils.htmlEscape(e.getMessage(messages,"DD_CALC_FIELD_VALIDATION_")));
        	sb.append("\n");
        	sb.append("</div>");
        	response=sb.toString();
          }catch (IllegalArgumentException e) {
        	  String message=e.getMessage();
        	  for(MetaItem item:calcField.getUsedFields()){
        		if(message.contains(CalculatedFieldImpl.getExpressionId(item).replace(".", ""))){
          		  message=messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{CalculatedFieldImpl.getExpressionId(item),item.getPropertyString("JavaType")},LocaleContextHolder.getLocale());
          		  break;
          		}
        	  }
          	StringBuffer sb=new StringBuffer();;
          	sb.append("<div id='validationFailed' for='expression'>");
          	sb.append(HtmlUtils.htmlEscape(message));
          	response=sb.append("</div>").toString();
        
          }catch (Exception e) {
          	StringBuffer sb=new StringBuffer();
          	sb.append("<div id='validationFailed' for='expression'>");
          	sb.append(messages.getMessage(
      				"DD_CALC_FIELD_VALIDATION_GENERIC",
      				null, LocaleContextHolder.getLocale()));
          	sb.append("</div>").toString();
          	response=sb.toString();
    		log.warn("Exception parsing expression '" + expression + "'", e);
          } 
    	
    	
    	
    	if(response.equals("\"success\"")){
        	StringBuffer sb=new StringBuffer();;

        	if(nonJoinedTables.size()>0){
        		sb.append("<div id='validationFailed' for='expression'>").append(
            			messages.getMessage(
            					"DD_CALC_FIELD_VALIDATION_TABLES_NOT_JOINED",
            					null, LocaleContextHolder.getLocale()));
        		for(Map.Entry<String,String> entry:nonJoinedTables.entrySet()){
        			sb.append(HtmlUtils.htmlEscape(String.valueOf(entry.getKey()))).append("  ").append(HtmlUtils.htmlEscape(String.valueOf(entry.getValue()))).append("\n");
        		}
        		sb.append("</div>");	
        		response=sb.toString();
        	}else if(cyclingLink.size()>0){
        		sb.append("<div id='validationFailed' for='expression'>").append(
            			messages.getMessage(
            					"DD_CALC_FIELD_VALIDATION_CYCLING_LINK",
            					null, LocaleContextHolder.getLocale()));
        		for(CalculatedField item:cyclingLink){
        			sb.append(HtmlUtils.htmlEscape(String.valueOf(item.getId()))).append("\n");
        		}
        		sb.append("</div>");	
        		response=sb.toString();
        	}else{
        	
        		// A single-table field's parent from the join view is swapped for the matching
        		// level of the selection, which is where the name check looks.
        		if(!calcField.isCrossTableField() && !calcField.isConstant()){
        	    	MetaLevel parent=(MetaLevel)designerData.getSelectedData().getEntityById(calcField.getParentLevel().getId());
        	    	calcField.setParentLevel(parent);
        		}
        	    
            	//check for name already used
            	boolean checkForUsedNames=true;
            	MetaItem oldField=null;
            	// When editing, the name check is skipped if the field stays in the same parent
            	// (compared by itemId), so keeping its own name is not a clash.
            	if(oldName!=null){
                	oldField=CalculatedFieldImpl.findMetaItemByExpressionId(oldName,designerData.getSelectedData(),true);
                	String newParentItemId=null;
        			if(calcField.isCrossTableField()){
        				newParentItemId="crossTablesFieldsLevel";
        			}else if(calcField.isConstant()){
        				newParentItemId="constant_fields_level";
        			}else{
        				newParentItemId=(String) calcField.getParentLevel().getProperty("itemId");
        			}
        			String oldParentItemId=(String) oldField.getParentLevel().getProperty("itemId");
            		if(newParentItemId.equals(oldParentItemId)){
            			checkForUsedNames=false;
            		}
            	}
            	
            	if(checkForUsedNames){
                    MetaLevel parent=null;
                    if(calcField.getParentLevel()==null){
        				if(calcField.isCrossTableField()){
        					parent=(MetaLevel) designerData.getSelectedData().getEntityById("crossTablesFieldsLevel");
        				}else if(calcField.isConstant()){
        					parent=(MetaLevel) designerData.getSelectedData().getEntityById("constant_fields_level");
        				}
                    }else{
                    	parent=calcField.getParentLevel();
                    }
                    
                    // Checks the name against the itemIds of the target parent's items, using the
                    // special levels for cross-table and constant fields. A parent not yet created
                    // means there is no clash.
                    if(parent!=null){
                      for(MetaItem item:parent.getItems()){
                          	if((calcField.getProperty("itemId")).equals(item.getProperty("itemId"))){
              					response=new StringBuffer().append("<div id='validationFailed' for='name'>")
              							.append(messages.getMessage("DD_CALC_FIELD_VALIDATION_NAME_ALREADY_USED",null, LocaleContextHolder.getLocale()))
              							.append("</div>").toString(); 
                            	break;
                          	}
                      }
                    }
            	}
            	//end of //check for name already used

        	
        		// report the first place where the parsed expression differs from the typed one
        		if(calcField.getExpressionString().contains(",")){
           			// Only when the expression contains a comma, the typed text with spaces
           			// removed is compared to the parsed expression printed back, with dot-less
           			// field ids restored to dotted form. At the first differing character, up to
           			// five characters on each side are quoted from both texts; a difference at
           			// index 12 quotes indexes 7 to 17, cut at each string's end.
           			String originalExp=calcField.getExpressionString().replace(" ","");
           			String generatedExp= calcField.getExpression().toString();
           			for(MetaItem item:calcField.getUsedFields()){
           				generatedExp=CalculatedFieldImpl.getReplacedExpression(generatedExp,CalculatedFieldImpl.getExpressionId(item).replace(".", ""), CalculatedFieldImpl.getExpressionId(item));
           			}
          			generatedExp=generatedExp.replace(" ", "");
        			if(!originalExp.equals(generatedExp)){
        				StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");
        				int i=0;
        				String x=null;
        				String y=null;
        				while(i<originalExp.length()){
        					x=Character.toString(originalExp.charAt(i));	
        					// The generated index is clamped to its last character, so a shorter
        					// generated text compares its final character at every later position.
        					y=Character.toString( generatedExp.charAt(i <=generatedExp.length()-1? i:generatedExp.length()-1));
        					if(!x.equals(y)){
        						int messageLength=10;
        						int left=messageLength/2;
        						int begin=i>=left?i-left:0;
                				int endGen=i+left<=generatedExp.length()-1?i+left:generatedExp.length()-1;
                				int endOrig=i+left<=originalExp.length()-1?i+left:originalExp.length()-1;
                				failed.append(HtmlUtils.htmlEscape(messages.getMessage("DD_CALC_FIELD_VALIDATION_CANT_RECOGNIZE_EXPRESSION", new Object[]{generatedExp.substring(begin,endGen+1),originalExp.substring(begin,endOrig+1)},LocaleContextHolder.getLocale())));
        						break;
        					}
        					i++;
        				}
        				response=failed.append("</div>").toString();
        			}
        		}

            	if(response.equals("\"success\"")){
            		ObjectType expType=null;
            		Expression calcExp=calcField.getExpression();
            		// Each arithmetic operand that is not an operator, a function or of a valid
            		// type is reported. The message uses the field's Java type when the operand is
            		// a field variable, and otherwise the type mapped from its object type.
            		Set<Expression> invalidArithmeticOperands=getInvalidArithmeticOperands(calcExp);
            		if(invalidArithmeticOperands.size()>0){
            			StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");
            			for(Expression o:invalidArithmeticOperands){
            				String oName=o.toString();
            				MetaItem failedItem=null;
            				if(o instanceof Variable){
            					for(MetaItem item:calcField.getUsedFields()){
                    				if((CalculatedFieldImpl.getExpressionId(item).replace(".", "")).equals(o.toString())){
                    					oName=CalculatedFieldImpl.getExpressionId(item);
                    					failedItem=item;
                    					break;
                    				}
                    			}
            				}
            				failed.append(HtmlUtils.htmlEscape(messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{oName,failedItem!=null?failedItem.getPropertyString("JavaType"):objectTypeMapper.getJavaType(o.getObjectType().toString())},LocaleContextHolder.getLocale()))).append("\n");
            						
            			}
            			response=failed.append("</div>").toString();
            		}else{
                		// The result type is inferred only when every operand passed. The
                		// InvalidArithmeticOperand catch must stay before the
                		// IllegalArgumentException one, since it is a subclass.
                		try{
                			expType=getCalcFieldExpressionObjectType(calcExp);

                		}catch (InvalidArithmeticOperand e){
                			StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");
                			String oName=e.getInvalidOperand().toString();
                			MetaItem failedItem=null;
                			for(MetaItem item:calcField.getUsedFields()){
                				if((CalculatedFieldImpl.getExpressionId(item).replace(".", "")).equals(oName)){
                					oName=CalculatedFieldImpl.getExpressionId(item);
                					failedItem=item;
                					break;
                				}
                			}
                			failed.append(HtmlUtils.htmlEscape(messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{oName,failedItem!=null?failedItem.getPropertyString("JavaType"):objectTypeMapper.getJavaType(e.getInvalidOperand().getObjectType().toString())},LocaleContextHolder.getLocale())));
                			response=failed.toString();
                		}catch (IllegalArgumentException e) {
                      	  String message=e.getMessage();
                      	  for(MetaItem item:calcField.getUsedFields()){
                      		if(message.contains(CalculatedFieldImpl.getExpressionId(item).replace(".", ""))){
                        		  message=messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{CalculatedFieldImpl.getExpressionId(item),item.getPropertyString("JavaType")},LocaleContextHolder.getLocale());
                        		  break;
                        		}
                      	  }
                        	StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");;
                        	failed.append(HtmlUtils.htmlEscape(message));
                        	response=failed.append("</div>").toString();
                        }
            		}
                    if(response.equals("\"success\"")){
                    	StringBuffer warning=new StringBuffer();
                    	// A warning, not a failure, is added when the declared Java type maps to
                    	// an object type other than the inferred one. It lists the Java types that
                    	// match the inferred type.
                    	if(expType!=null && !objectTypeMapper.getObjectType(calcField.getJavaType()).equals(expType)){
                    		warning.append("<div id='validationWarning'>");
                    		Set<String> expTypes= objectTypeMapper.getJavaTypes(expType.toString());
                    		String message=null;
                    		if(expTypes.size()>1){
                    			StringBuffer types=new StringBuffer();
                    			int i=0;
                    			for(String t:expTypes){
                    				if(i>0){
                    					types.append(",");
                    				}
                    				types.append(t);
                    				i++;
                    			}
                    			message=messages.getMessage("DD_CALC_FIELD_VALIDATION_CALC_FIELD_TYPE_NOT_EQUAL_EXP_TYPE_MANY", new Object[]{types.toString()},LocaleContextHolder.getLocale());
                    		}else{
                    			message=messages.getMessage("DD_CALC_FIELD_VALIDATION_CALC_FIELD_TYPE_NOT_EQUAL_EXP_TYPE_ONE", new Object[]{expTypes.toArray()[0]},LocaleContextHolder.getLocale());
                    		}
                    		warning.append(message).append("</div>");
                    	}
                    	StringBuffer success=new StringBuffer();
                    	Map<String  ,String> mapResponse=new HashMap();
                    	mapResponse.put("isCrossTable", Boolean.toString(calcField.isCrossTableField()));
                    	mapResponse.put("isConstant", Boolean.toString(calcField.isConstant()));
                    	String parentId=null;
                    	if(calcField.isCrossTableField()){
                    		parentId="crossTablesFieldsLevel";
                    		mapResponse.put("islandId",(String) calcField.getProperty("islandId"));
                    	}
                    	if(calcField.isConstant()){
                    		parentId="constant_fields_level";
                    	}
                    	// A set parent overrides the special parent ids chosen above; only
                    	// single-table fields have one at this point.
                    	if(calcField.getParentLevel()!=null){
                    		parentId=calcField.getParentLevel().getId();
                    	}
                   		mapResponse.put("parentId", parentId);
                   		
                    	success.append("<div id='validationSuccess'>").append(new JSONArray().put(new JSONObject(mapResponse))).append("</div>");
                    	response=new StringBuffer().append(warning).append(success).toString();
                    }
            		
               	}
        	}

        }
    	context.getRequestScope().put("ajaxResponseModel", response);
    	return success();
    	
    }
    /**
     * Collects operands of arithmetic operators that are neither operators, functions nor of a
     * valid arithmetic type. It recurses into the valid ones and into every operand of a function.
     * Only operands 0 and 1 of each operator are examined.
     */
    private Set<Expression> getInvalidArithmeticOperands(Expression expression){
    	Set<Expression> invalidOperands=new HashSet();
    	Expression o1,o2;
		if(expression instanceof ArithmeticOperator){
			ArithmeticOperator ao=(ArithmeticOperator)expression;
			o1=ao.getOperand(0);
			o2=ao.getOperand(1);
			if((o1 instanceof ArithmeticOperator)||(o1 instanceof GenericFunction)||CalculatedFieldImpl.isArithmeticOperandTypeValid(o1)){
				invalidOperands.addAll(getInvalidArithmeticOperands(o1));
			}else{
				invalidOperands.add(o1);
			}
			if((o2 instanceof ArithmeticOperator)||(o2 instanceof GenericFunction)||CalculatedFieldImpl.isArithmeticOperandTypeValid(o2)){
				invalidOperands.addAll(getInvalidArithmeticOperands(o2));
			}else{
				invalidOperands.add(o2);
			}
		}else if(expression instanceof GenericFunction){
			GenericFunction f=(GenericFunction)expression;
	        for (Expression o : f.getOperands()) {
	        	invalidOperands.addAll(getInvalidArithmeticOperands(o));
	        }
		}
        return invalidOperands;
    }
    /**
     * Infers the arithmetic result type, where null counts as unknown and passes. INTEGER with
     * INTEGER gives INTEGER, any DECIMAL gives DECIMAL, one unknown side gives the other side's
     * type, and two unknowns give null; INTEGER + DECIMAL gives DECIMAL. A non-numeric side throws
     * InvalidArithmeticOperand naming it. Functions give null, and other expressions give their
     * own object type.
     */
    private ObjectType getCalcFieldExpressionObjectType(Expression expression) throws InvalidArithmeticOperand{
    	ObjectType expType=null;
    	Expression o1,o2;
		if(expression instanceof ArithmeticOperator){
			ArithmeticOperator ao=(ArithmeticOperator)expression;
			o1=ao.getOperand(0);
			o2=ao.getOperand(1);
			ObjectType o1Type=getCalcFieldExpressionObjectType(o1);
			ObjectType o2Type=getCalcFieldExpressionObjectType(o2);
			if(!(o1Type==null || o1Type.equals(ObjectType.INTEGER) || o1Type.equals(ObjectType.DECIMAL))){
				throw new InvalidArithmeticOperand(o1);
			}
			if(!( o2Type==null || o2Type.equals(ObjectType.INTEGER) || o2Type.equals(ObjectType.DECIMAL))){
				throw new InvalidArithmeticOperand(o2);
			}

			if( o1Type==null || o2Type==null ){
				if(o1Type!=null){
					expType=o1Type;
				}else if(o2Type!=null){
					expType=o2Type;
				}
			}else if( o1Type.equals(ObjectType.INTEGER) && o2Type.equals(ObjectType.INTEGER)){
				expType= ObjectType.INTEGER;
			}else{
				expType= ObjectType.DECIMAL;
			}
			
		}else if(expression instanceof GenericFunction){
			// the result type of a function is not checked
			return null;
		}else{
	    	return expression.getObjectType();
		}
		
        return expType;
    }
    /**
     * Unchecked exception that carries the operand whose type is not numeric, so validateCalcField
     * can name the offending field.
     */
    class InvalidArithmeticOperand extends IllegalArgumentException{
    	private Expression invalidOperand;
    	
    	InvalidArithmeticOperand(Expression invalidOperand) {
			this.invalidOperand=invalidOperand;
		}

    	public Expression getInvalidOperand() {
    		return invalidOperand;
    	}

    	public void setInvalidOperand(Expression invalidOperand) {
    		this.invalidOperand = invalidOperand;
    	}
    }

	/**
	 * Adds a validated calculated field under the posted parent: the cross-table level, the
	 * constants level (each created on first use) or a table. Its id is parentId.name and its
	 * originalId is the parent's originalId plus name, so "ds1.orders" and "total" give
	 * "ds1.orders.total". On rename, other expressions are rewritten. The join view is then
	 * rebuilt and the field's id in it is returned as [{id}].
	 */
	public Event createCalcField(RequestContext context) throws Exception {

		context.getExternalContext().getSessionMap().asMap();

		String calcFieldString = context.getRequestParameters().get("calculateField");

		String parentId = context.getRequestParameters().get("parentId");
		String islandId = context.getRequestParameters().get("islandId");

		String oldName = context.getRequestParameters().get("oldCalcFieldName");

		// pseudo calcField
		JSONObject obj = new JSONObject(calcFieldString);

		String name = obj.getString("name");
		String type = obj.getString("type");
		String expression = obj.getString("expression");

		DomainDesignerData designerData = getDesignerData(context);
		CalculatedFieldImpl calcField = new CalculatedFieldImpl();
		calcField.setId(name);
		calcField.setLabel(name);
		calcField.addProperty("JavaType", type);
		calcField.addProperty("itemId", name);
		calcField.setExpression(expression);

		// set datasource with id (the last selected one wins)
		PresentationDataSource pds = null;
		
		// Ends on the last selected data source. At least one must be selected, since pds is
		// dereferenced below.
		for (@SuppressWarnings("rawtypes") Map.Entry entry : designerData.getSelectedDatasources().entrySet() ) {
            pds = (PresentationDataSource)entry.getValue();
        }

		if (parentId.equals("crossTablesFieldsLevel")) {
			MetaLevelImpl crossTablesFields = (MetaLevelImpl) designerData.getSelectedData().getEntityById("crossTablesFieldsLevel");
			if (crossTablesFields == null) {
				
				// create new space for cross_table fields
				crossTablesFields = new MetaLevelImpl();
				crossTablesFields.setId("crossTablesFieldsLevel");
				crossTablesFields.setLabel(CROSS_TABLES_FIELDS_LABEL);
				crossTablesFields.setItems(new ArrayList<MetaItem>());
				crossTablesFields.addProperty("itemId", "crossTablesFieldsLevel");
				crossTablesFields.addProperty("table", "crossTablesFieldsLevel");
				crossTablesFields.addProperty("originalId", "crossTablesFieldsLevel");
				crossTablesFields.addProperty("dataSource", pds.getId());
				crossTablesFields.addProperty("datasourceId", pds.getDesignId());
				designerData.getSelectedData().addToRootAndEntityMap(crossTablesFields);
			}

			calcField.setParentLevel(crossTablesFields);
			calcField.addProperty("islandId", islandId);
			calcField.setIsCrossTableField(true);

		} else if(parentId.equals("constant_fields_level")) {
			MetaLevelImpl constants = (MetaLevelImpl) designerData.getSelectedData().getEntityById("constant_fields_level");
			if (constants == null) {
				constants = new MetaLevelImpl();
				constants.setId("constant_fields_level");
				constants.setLabel(CONSTANTS_LABEL);
				constants.setItems(new ArrayList<MetaItem>());
				constants.addProperty("itemId", "constant_fields_level");
				constants.addProperty("table", "constant_fields_level");
				constants.addProperty("originalId", "constant_fields_level");
				constants.addProperty("dataSetType", "nullDataSet");
				
				// The constants level takes the design id of the first selected data source and a
				// "nullDataSet" data set type.
				for (@SuppressWarnings("rawtypes") Iterator dsIterator = designerData.getSelectedDatasources().values().iterator(); dsIterator.hasNext();) {
					PresentationDataSource ds = (PresentationDataSource) dsIterator.next();
					constants.addProperty("dataSource", ds.getDesignId());
					break;
				}
				designerData.getSelectedData().addToRootAndEntityMap(constants);
			}

			calcField.setParentLevel(constants);
			calcField.setIsConstant(true);
		}
		else {
			MetaLevel parent = (MetaLevel) designerData.getSelectedData().getEntityById(parentId);
			calcField.setParentLevel(parent);
		}

		calcField.getParentLevel().getItems().add(calcField);
		calcField.setId(calcField.getParentLevel().getId() + "." + calcField.getId());
		calcField.addProperty("originalId", calcField.getParentLevel().getProperty("originalId") + "." + calcField.getProperty("itemId"));
		calcField.addProperty("table", calcField.getParentLevel().getProperty("table"));
		calcField.addProperty("dataSource", pds.getId());
		calcField.addProperty("datasourceId", pds.getDesignId());
		designerData.getSelectedData().addMetaEntityToMap(calcField);

		if (oldName != null) {
			String newName = calcField.getParentLevel().getProperty("itemId") + "." + calcField.getProperty("itemId");

			if (!oldName.equals(newName)) {
				// item name was changed
				replaceCalcFieldIdInInvolvedFieldsExpressions(oldName, newName, designerData.getSelectedData());
			}
		}
		this.updateCalcFieldsJoinTreeDataProvider(context);

		// The field is looked up again in the rebuilt join view, where a cross-table field sits
		// under an island and has a different id.
		CalculatedField cf = (CalculatedField) CalculatedFieldImpl.findMetaItemByExpressionId(calcField.getExpressionId(), designerData.getJoinedData(), true);

		context.getRequestScope().put("ajaxResponseModel", new JSONArray().put(new JSONObject().put("id", cf.getId())));
		return success();
	}

	/**
	 * Finds the calculated field with the posted expression id in the join view and lists the
	 * fields whose expressions depend on it, as two JSON arrays in divs. It answers "success" when
	 * none depend on it. The id must exist in the join view.
	 */
	public Event validateCalculateFieldDeletion(RequestContext context) throws Exception {

		String calcFieldId = context.getRequestParameters().get("calculateField");
		DomainDesignerData designerData = getDesignerData(context);

		CalculatedField calcField = null;
		for (MetaEntity entity : designerData.getJoinedData().getEntityMap().values()) {
			if (entity instanceof CalculatedField && calcFieldId.equals(((CalculatedField) entity).getExpressionId())) {
				calcField = (CalculatedField) entity;
			}
		}

		Set<String> involvedFieldsIds = new HashSet<String>();
		Set<String> involvedFieldsExpressionIds = new HashSet<String>();

		for (CalculatedField involvedField : calcField.getInvolvedFields(designerData.getSelectedData())) {
			involvedFieldsIds.add(involvedField.getId());
			involvedFieldsExpressionIds.add(involvedField.getExpressionId());
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<div id='involvedFieldsIds'>").append(new JSONArray(involvedFieldsIds).toString()).append("</div>");
		sb.append("<div id='involvedFieldsExpressionIds'>").append(new JSONArray(involvedFieldsExpressionIds).toString()).append("</div>");

		context.getRequestScope().put("ajaxResponseModel", (involvedFieldsExpressionIds.size() > 0) ? sb.toString() : "\"success\"");
		return success();
	}

	/**
	 * Deletes each posted field, by expression id, from the selection. A level left with no items
	 * is removed from its parent and from the entity map, so the cross-table or constants level
	 * disappears with its last field. The join view is then rebuilt.
	 */
	public Event deleteCalculatedField(RequestContext context) throws Exception {
		String calcFields = context.getRequestParameters().get("fieldsToDelete");
		DomainDesignerData designerData = getDesignerData(context);

		JSONArray array = new JSONArray(calcFields);

		for (int i = 0; i < array.length(); i++) {
			MetaItem field = CalculatedFieldImpl.findMetaItemByExpressionId((String) array.get(i), designerData.getSelectedData(), true);

			field.getParentLevel().getItems().remove(field);

			// Applies to any level, so a table whose last remaining item is deleted here is
			// removed as well.
			if (field.getParentLevel().getItems().size() == 0) {
				MetaLevel parentLevel = field.getParentLevel().getParentLevel();
				if (parentLevel != null) {
					parentLevel.getSubLevels().remove(field.getParentLevel());
				}

				designerData.getSelectedData().removeEntityFromMap(field.getParentLevel());
			}

			designerData.getSelectedData().removeEntityFromMap(field);
		}
		context.getRequestScope().put("ajaxResponseModel", "\"success\"");

		this.updateCalcFieldsJoinTreeDataProvider(context);

		return success();
	}

	/**
	 * Lists the calculated fields that use a field of any table about to be removed, plus the
	 * fields depending on those, as {involvedFieldsIds, involvedFieldsExpressionIds}, or "success"
	 * when there are none. With isRealTables the ids name real tables, which the service maps to
	 * design levels; otherwise they are level ids of the selection.
	 */
	public Event validateDeletedTablesForCalcFields(RequestContext context) throws Exception {
		DomainDesignerData designerData = getDesignerData(context);

		List<String> deletedTablesIds = JSONUtil.jsonToList(context.getRequestParameters().get("deletedTablesIds"));
		String isRealTables = context.getRequestParameters().get("isRealTables");

		List<MetaLevel> selectedLevels = new ArrayList<MetaLevel>();

		if (Boolean.parseBoolean(isRealTables)) {

			if (designerData.getSelectedRealMetaData().getRootLevel().getSubLevels().size() == 0) {
				context.getRequestScope().put("ajaxResponseModel", "\"success\"");
				return success();
			}

			selectedLevels = DomainDesignerServiceImpl.getSelectedLevelsFromRealData(deletedTablesIds, designerData.getSelectedRealMetaData(),
					designerData.getSelectedData());
		} else
			for (String id : deletedTablesIds) {
				MetaLevel metaLevel = (MetaLevel) designerData.getSelectedData().getEntityById(id);
				if (metaLevel != null)
					selectedLevels.add(metaLevel);
			}

		List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
		Map<String, String> idToEvalId = null;
		for (MetaEntity entity : designerData.getSelectedData().getEntityMap().values()) {
			if (entity instanceof CalculatedField) {
				CalculatedField calcField = (CalculatedField) entity;

				// The evaluator is initialized once, by the first field, and its id map is shared
				// with the remaining fields.
				if (idToEvalId == null) {
					calcField.initEvaluator(domainSchema.getExpressionEvaluator(), designerData.getJoinedData());
					idToEvalId = calcField.getIdToEvalIdMap();
				} else
					calcField.setIdToEvalIdMap(idToEvalId);

				calcField.findUsedFields(designerData.getSelectedData());
				calcFields.add(calcField);
			}
		}
		List usedCalcFields = new ArrayList();
		for (CalculatedField calcField : calcFields) {
			boolean found = false;
			for (MetaItem usedItem : calcField.getUsedFields()) {
				for (MetaLevel level : selectedLevels)
					if (level.getItems().contains(usedItem)) {
						usedCalcFields.add(calcField);
						found = true;
						break;
					}
				if (found)
					break;
			}
		}

		calcFields.retainAll(usedCalcFields);

		Set<String> involvedFieldsIds = new HashSet<String>();
		Set<String> involvedFieldsExpressionIds = new HashSet<String>();

		for (CalculatedField calcField : calcFields) {
			involvedFieldsIds.add(calcField.getId());
			involvedFieldsExpressionIds.add(calcField.getExpressionId());

			for (CalculatedField involvedField : calcField.getInvolvedFields(designerData.getSelectedData())) {
				involvedFieldsIds.add(involvedField.getId());
				involvedFieldsExpressionIds.add(involvedField.getExpressionId());
			}
		}

		JSONObject result = new JSONObject();
		result.put("involvedFieldsIds", new JSONArray(involvedFieldsIds));
		result.put("involvedFieldsExpressionIds", new JSONArray(involvedFieldsExpressionIds));

		context.getRequestScope().put("ajaxResponseModel", (involvedFieldsExpressionIds.size() > 0) ? result.toString() : "\"success\"");
		return success();
	}

	/**
	 * Lists cross-table calculated fields (those with an islandId) that use a field of the table
	 * being unjoined, plus the fields depending on them, in the same response shapes as
	 * validateDeletedTablesForCalcFields. The table is found by itemId, and the last match wins.
	 */
	public Event validateUnjoinedTableForCalcFields(RequestContext context) throws Exception {
		DomainDesignerData designerData = getDesignerData(context);

		String unjoinedTableItemId = context.getRequestParameters().get("unjoinedTableItemId");

		MetaLevel unjoinedTable = null;
		for (MetaLevel level : designerData.getSelectedData().getRootLevel().getSubLevels()) {
			if (unjoinedTableItemId.equals(level.getPropertyString("itemId"))) {
				unjoinedTable = level;
			}
		}

		List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
		Map<String, String> idToEvalId = null;
		for (MetaEntity entity : designerData.getSelectedData().getEntityMap().values()) {
			if (entity instanceof CalculatedField) {
				CalculatedField calcField = (CalculatedField) entity;

				if (calcField.getProperty("islandId") == null)
					continue;

				if (idToEvalId == null) {
					calcField.initEvaluator(domainSchema.getExpressionEvaluator(), designerData.getJoinedData());
					idToEvalId = calcField.getIdToEvalIdMap();
				} else
					calcField.setIdToEvalIdMap(idToEvalId);

				calcField.findUsedFields(designerData.getSelectedData());

				for (MetaItem item : calcField.getUsedFields()) {
					if (item.getParentLevel().equals(unjoinedTable))
						calcFields.add(calcField);
				}
			}
		}

		Set<String> involvedFieldsIds = new HashSet<String>();
		Set<String> involvedFieldsExpressionIds = new HashSet<String>();

		for (CalculatedField calcField : calcFields) {
			involvedFieldsIds.add(calcField.getId());
			involvedFieldsExpressionIds.add(calcField.getExpressionId());

			for (CalculatedField involvedField : calcField.getInvolvedFields(designerData.getSelectedData())) {
				involvedFieldsIds.add(involvedField.getId());
				involvedFieldsExpressionIds.add(involvedField.getExpressionId());
			}
		}

		JSONObject result = new JSONObject();
		result.put("involvedFieldsIds", new JSONArray(involvedFieldsIds));
		result.put("involvedFieldsExpressionIds", new JSONArray(involvedFieldsExpressionIds));

		context.getRequestScope().put("ajaxResponseModel", (involvedFieldsExpressionIds.size() > 0) ? result.toString() : "\"success\"");
		return success();
	}

	/**
	 * Rewrites expressions by plain text replacement of oldName with newName, without parsing, and
	 * returns the fields that changed.
	 */
	private List<CalculatedField> replaceCalcFieldIdInInvolvedFieldsExpressions(String oldName, String newName, MetaDataImpl metaData) throws Exception {
		List<CalculatedField> involvedFields = new ArrayList<CalculatedField>();
		for (MetaEntity entity : metaData.getEntityMap().values()) {
			if (entity instanceof CalculatedField && ((CalculatedField) entity).getExpressionString().contains(oldName)) {
				((CalculatedField) entity).setExpression(((CalculatedField) entity).getExpressionString().replace(oldName, newName));
				involvedFields.add((CalculatedField) entity);
			}
		}
		return involvedFields;
	}

	/**
	 * For each alias change, finds the level with the old itemId. In every calculated field that
	 * uses one of its fields, that field's expression id is replaced with newAlias.fieldItemId. It
	 * returns field id to rewritten expression, keeping the last rewrite per field. The evaluator
	 * here is bound to the selection, not the join view.
	 */
	private Map<String, String> updateCalcFieldsExpressions(Map<String, String> aliasChangesMap, MetaDataImpl selectedData) throws Exception {
		List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
		Map<String, String> idToEvalId = null;
		for (MetaEntity entity : selectedData.getEntityMap().values()) {
			if (entity instanceof CalculatedField) {
				CalculatedField calcField = (CalculatedField) entity;

				if (idToEvalId == null) {
					calcField.initEvaluator(domainSchema.getExpressionEvaluator(), selectedData);
					idToEvalId = calcField.getIdToEvalIdMap();
				} else
					calcField.setIdToEvalIdMap(idToEvalId);

				calcField.findUsedFields(selectedData);
				calcFields.add(calcField);
			}
		}

		Map<String, String> changesExpressions = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : aliasChangesMap.entrySet()) {
			String oldName = entry.getKey();
			String newName = entry.getValue();

			for (MetaLevel level : selectedData.getRootLevel().getSubLevels()) {
				String levelItemId = level.getPropertyString("itemId");

				if (levelItemId.equals(oldName)) {
					for (CalculatedField calcField : calcFields) {
						List<MetaItem> renamedFields = new ArrayList<MetaItem>();
						for (MetaItem usedField : calcField.getUsedFields()) {
							if (level.equals(usedField.getParentLevel())) {
								renamedFields.add(usedField);
							}
						}
						for (MetaItem renamedField : renamedFields) {
							String oldExpressionId = CalculatedFieldImpl.getExpressionId(renamedField);
							String itemId = renamedField.getPropertyString("itemId");

							changesExpressions.put(calcField.getId(), calcField.replaceExpressionIdOfUsedField(oldExpressionId, newName + "." + itemId));
						}
					}
				}
			}
		}

		return changesExpressions;
	}

	/**
	 * Rebuilds the join view, island ids and view resource ids in the same order as processJoins,
	 * then stores an unfiltered join tree for the calculated fields dialog.
	 */
	private void updateCalcFieldsJoinTreeDataProvider(RequestContext context) throws Exception {
		DomainDesignerData designerData = getDesignerData(context);
		Map session = context.getExternalContext().getSessionMap().asMap();

		Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
		designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
		updateIslandsId(designerData, tablesToIslandsMap);
		updateResourceIds(designerData, tablesToIslandsMap);
		session.put("joinTreeDataProviderForCalcFields", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, null, null));
	}

	/**
	 * Publishes the tables and fields used by filter rules for the last selected data source, then
	 * refreshes the calculated fields join tree.
	 */
	public Event prepareCalcFields(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		Map selectedDatasources = designerData.getSelectedDatasources();

		PresentationDataSource ds = null;
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key;
			ds = designerData.getSelectedDatasources().get(id); // presentationDatasource
		}

		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("tablesUsedForRulesByItemId", createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRules));

		Map<String, String> fieldsUsedForRules = domainDesignerService.getFieldsUsedForRules(designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("fieldsUsedForRulesByItemId", createFieldsUsedForRulesByItemIdJson(ds, fieldsUsedForRules));

		updateCalcFieldsJoinTreeDataProvider(context);

		return success();
	}

	/**
	 * Leaves the calculated fields step: rebuilds the join view and island ids, refreshes both
	 * trees and drops rules that lost their fields.
	 */
	public Event processCalcFields(RequestContext context) throws Exception {
		// check if manually error in previous action was handled
		if (isHandlingException(context)) {
			return error();
		}

		Map session = context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		processUnsavedChanges(context);

		session.put("selectedTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));
		Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
		designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
		updateIslandsId(designerData, tablesToIslandsMap);
		session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, createJoinMetaEntityFilter(designerData), null));

		setJoinTreeModel(context, designerData);

		cleanUpRules(designerData);
		return success();
	}

	/**
	 * Values keep their parsed JSON types, and callers such as updateTableAlias cast them to
	 * String.
	 */
	private Map jsonToMap(String json) {

		Map map = new HashMap();
		// If parsing fails, an IllegalArgumentException is thrown to the caller.
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator keyIterator = jsonObject.keys();
			while (keyIterator.hasNext()) {
				String key = (String) keyIterator.next();
				Object val = jsonObject.get(key);

				map.put(key, val);
			}

		} catch (JSONException e) {
			throw new IllegalArgumentException("Incorect json", e);
		}

		return map;
	}

	/**
	 * Keys must be Strings. A JSONException is printed and the object built so far is returned.
	 */
	@SuppressWarnings("rawtypes")
	private String convertMapToJSONString(Map map) {
		JSONObject json = new JSONObject();
		try {
			for (@SuppressWarnings("unchecked") Iterator keyIterator = map.keySet().iterator(); keyIterator.hasNext();) {
				String id = (String) keyIterator.next();
				json.put(id, map.get(id));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}
	/**
	 * Lists the join-view ids of the fields the view's items point at. "island.table.field"
	 * resolves to item firstDsId.table.field, and "table.field" tries level firstDsId.table, then
	 * a level keyed by the first segment itself. With "ds1", "Island1.orders.amount" gives
	 * "ds1.orders.amount". Unresolved items are skipped, and a null view gives a null filter.
	 */
	private MetaEntityFilter createJoinMetaEntityFilter(
			DomainDesignerData designerData) {
		MetaEntityFilter filter = null;
		if (designerData.getSelectedView() != null){
			List<String> usedMetaEntityIdList = new ArrayList<String>();
			Map view = getTreeAsMap(designerData.getSelectedView());
			Map joinedData = null;
			if(designerData.getJoinedData() != null)
				joinedData = designerData.getJoinedData().getEntityMap();
			/*
			 * Only the first datasource is considered: level ids in the joined data
			 * are looked up with its alias as the prefix.
			 */
			Map dsMap = designerData.getSelectedDatasources(); 
			String[] dsAlias = new String[ dsMap.size() ];
			int i=0;
			for ( Object o : dsMap.keySet() ) {
				String id = (String)o;
				PresentationDataSource ds = (PresentationDataSource)dsMap.get(id);
				dsAlias[i++] = ds.getId();
			}
			// "[missingDS]" names no level, so without a data source no item resolves.
			String dsAlias0 = dsAlias.length>0?dsAlias[0]:"[missingDS]";
			
			for ( Object o : view.keySet() ) {
				String id = (String)o;
				PresentationObject po = (PresentationObject)view.get(id);
				if (po instanceof ItemGroup) continue;
				String resourceId = po.getResourceId();
				MetaEntity entity=null;
				String[] names = resourceId.split("\\.");
				if (names.length == 3) {
					StringBuffer levelId = new StringBuffer()
							.append(dsAlias0).append('.')
							.append(names[1]);
					MetaLevel level = (MetaLevel)joinedData.get(levelId.toString());
					String itemId = levelId.append('.').append(names[2]).toString();
					entity = getMetaItem(level, itemId);
				}
				else if (names.length == 2) {
					StringBuffer levelId = new StringBuffer()
							.append(dsAlias0).append('.')
							.append(names[0]);
					MetaLevel level = (MetaLevel) joinedData.get(levelId.toString());
					if(level==null){
						level = (MetaLevel) joinedData.get(names[0]);
						levelId = new StringBuffer(names[0]);
					}
					String itemId = levelId.append('.').append(names[1]).toString();
					entity = getMetaItem(level, itemId);
				}
				if (entity!=null){
					usedMetaEntityIdList.add(entity.getId());
				}
			}
			filter = new MetaEntityFilter(usedMetaEntityIdList);
		}
		return filter;
	}

	
	/**
	 * Collects the originalId of every selected entity into a JdbcMetaEntityFilter for the choice
	 * tree. Null metadata gives a null filter.
	 */
	private MetaEntityFilter createTableMetaEntityFilter(
			MetaDataImpl selectedRealMetaData) {
		MetaEntityFilter filter = null;
		if (selectedRealMetaData != null){
			List<String> usedMetaEntityIdList = new ArrayList<String>();
			if (selectedRealMetaData.getEntityMap() != null)
			{
				Map<String, MetaEntity> entityMap = selectedRealMetaData.getEntityMap();
				if (entityMap != null && entityMap.keySet() != null){
					for (String id : entityMap.keySet()) 
					{
						MetaEntity entity = entityMap.get(id);
						String originalId = (String) entity.getProperties().get("originalId");
						if (originalId != null){
							usedMetaEntityIdList.add(originalId);
						}
					}
				}
					
			}
			filter = new JdbcMetaEntityFilter(usedMetaEntityIdList);
		}
		return filter;
	}
	
	/**
	 * Linear search by exact id. A null level or no match gives null.
	 */
	private MetaItem getMetaItem(MetaLevel level, String itemId) {		
		if (level == null) return null;
		for (Iterator iterator = level.getItems().iterator(); iterator.hasNext(); ) {
			MetaItem item = (MetaItem) iterator.next();
			if(item.getId().equals(itemId))
				return item;
		}
		return null;
	}

	/**
	 * Serializes the join tree from the root path "/" to JSON in flow scope.
	 */
	private void setJoinTreeModel(RequestContext context, DomainDesignerData designerData){	
		MetaDataTreeDataProvider treeDataProvider = new MetaDataTreeDataProvider(designerData.getJoinedData(), null);
		String joinTreeModel = treeDataProvider.getNode(null, "/", Integer.MAX_VALUE-2).toJSONString();		
		context.getFlowScope().put("joinTreeModel", joinTreeModel);
	}
	
	private void setMetaDataTreeFilter(RequestContext context, MetaDataImpl selectedRealMetaData){
		MetaDataTreeDataProvider treeDataProvider = (MetaDataTreeDataProvider)getSession(context).get("choiceTreeDataProvider");
		treeDataProvider.setFilter(createTableMetaEntityFilter(selectedRealMetaData));
	}
	
	/**
	 * Replaces each newline with the given symbol, or "<br>" when the symbol is null. "a\nb" with
	 * "<br/>" gives "a<br/>b", and null stays null.
	 */
	private String escapeLineSeparator(String s, String escapeSymbol){
		if(s!=null)
			s = s.replaceAll("\n", (escapeSymbol==null?"<br>":escapeSymbol));
		return s;
	}
	
    private Map getSession(RequestContext context) {
		return (Map)context.getExternalContext().getSessionMap().asMap();
	}    
    
	private SchemaHolder getSchemaHolder(RequestContext context){
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		return (SchemaHolder)session.get("ddSchemaHolder");
	}
	
	private void setSchemaHolder(RequestContext context, SchemaHolder schemaHolder){
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		session.put("ddSchemaHolder", schemaHolder);		
	}

	/**
	 * All handlers of a session share this one object. None copies it, so changes made in one
	 * request are seen by the next.
	 */
	private DomainDesignerData getDesignerData(RequestContext context) {
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		return (DomainDesignerData)session.get("designerData");
	}
	
	private void setDesignerData(RequestContext context, DomainDesignerData designerData) {
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		session.put("designerData",designerData);		
	}
	
    public RepositoryService getRepository() {
		return repository;
	}
	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}
	public MetaDataFactoryFactory getMetaDataFactoryFactory() {
		return metaDataFactoryFactory;
	}
	public void setMetaDataFactoryFactory(
			MetaDataFactoryFactory metaDataFactoryFactory) {
		this.metaDataFactoryFactory = metaDataFactoryFactory;
	}
	public DataSetFactory getDataSetFactory() {
		return dataSetFactory;
	}
	public void setDataSetFactory(DataSetFactory dataSetFactory) {
		this.dataSetFactory = dataSetFactory;
	}

	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}
	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}
	/**
	 * @param slConfig the slConfig to set
	 */
	public void setSlConfig(ConfigurationObject slConfig) {
		this.slConfig = slConfig;
	}
	public DomainValidator getDomainValidator() {
		return domainValidator;
	}
	public void setDomainValidator(DomainValidator domainValidator) {
		this.domainValidator = domainValidator;
	}
	/**
	 * @return the messages
	 */
	public MessageSource getMessages() {
		return messages;
	}
	/**
	 * @param messages the messages to set
	 */
	public void setMessages(MessageSource messages) {
		this.messages = messages;
	}
	/**
	 * @param domainSchema the domainSchema to set
	 */
	public void setDomainSchema(DomainSchema domainSchema) {
		this.domainSchema = domainSchema;
	}
	
    /**
     * Joins with the delimiter: ["a", "b"] with "," gives "a,b". An empty collection gives "".
     */
    public static String join(Collection<String> s, String delimiter) {
        if (s.isEmpty()) return "";
        Iterator<String> iter = s.iterator();
        StringBuffer buffer = new StringBuffer(iter.next());
        while (iter.hasNext())
            buffer.append(delimiter).append(iter.next());
        return buffer.toString();
    }
    
	/**
	 * Prepares the filters step. It publishes the rules provider, the rule type JSON, localized
	 * month and weekday names, JavaScript-escaped date and time formats, the time zone's raw
	 * offset, the locale's separators and the object type map, plus an unfiltered join tree for
	 * picking fields.
	 */
	public Event prepareFilters(RequestContext context) throws Exception {
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);
		session.put("slRulesProvider", designerData.getRules());
		StringBuffer rulesTypes = new StringBuffer();
		rulesTypes.append('[');
		rulesTypes.append(RuleType.toJSON("string")).append(',');
		rulesTypes.append(RuleType.toJSON("boolean")).append(',');
		rulesTypes.append(RuleType.toJSON("date")).append(',');
		rulesTypes.append(RuleType.toJSON("time")).append(',');
		rulesTypes.append(RuleType.toJSON("field")).append(',');
		rulesTypes.append(RuleType.toJSON("number"));
		rulesTypes.append(']');
		context.getFlowScope().put("slRulesTypes", rulesTypes.toString());
		context.getFlowScope().put("slRulesDateValues",
				JSONUtil.generateDateValue(slConfig.getDateFormat()));	
	    // Localized month and weekday names
		DateFormatSymbols symbols = new DateFormatSymbols(LocaleContextHolder.getLocale());
		context.getFlowScope().put("dateMonths", symbols.getMonths());
		context.getFlowScope().put("dateShortMonths", symbols.getShortMonths());
		context.getFlowScope().put("dateWeekdays", symbols.getWeekdays());
		context.getFlowScope().put("dateSnortWeekdays", symbols.getShortWeekdays());
		context.getFlowScope().put("dateFormat", StringEscapeUtils.escapeJavaScript(slConfig.getDateFormat()));
		context.getFlowScope().put("dateTimeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getDateTimeFormat()));
		context.getFlowScope().put("timeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getTimeFormat()));
		context.getFlowScope().put("calendarDateFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateFormat()));
		context.getFlowScope().put("calendarDateTimeSeparator",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateSeparator()));
		context.getFlowScope().put("calendarDateTimeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarDateTimeFormat()));
		context.getFlowScope().put("calendarTimeFormat",
				StringEscapeUtils.escapeJavaScript(slConfig.getCalendarTimeFormat()));
		context.getFlowScope().put("validationDatePatten", slConfig.getValidationDatePattern());
		context.getFlowScope().put("validationDateTimePatten", slConfig.getValidationDateTimePattern());
		context.getFlowScope().put("timeOffset", 
				JasperServerUtil.getTimezone(context).getRawOffset());
		DecimalFormatSymbols dfss = new DecimalFormatSymbols(LocaleContextHolder.getLocale());
		String decSep = Character.toString(dfss.getDecimalSeparator());
		session.put("decimalSeparatorForUserLocale", decSep);
		String grSep = Character.toString(dfss.getGroupingSeparator());
		session.put("groupingSeparatorForUserLocale", grSep);
		
		context.getFlowScope().put("slObjectTypeMap", JSONUtil.mapToJson(objectTypeMapper.getObjectTypeMap()));
		session.put("filtersJoinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, null, null));
		return success();		
	}
	
	/**
	 * Converts the posted rules JSON into rules, resolving each field's Java type from the join
	 * view, and stores them in designerData and the session. An empty post leaves the rules
	 * unchanged.
	 */
	public Event processFilters(RequestContext context) throws Exception {
		if (isHandlingException(context))
			return error();	
		Map session = (Map)context.getExternalContext().getSessionMap().asMap();
		String rulesJSON = context.getRequestParameters().get("slRules");
		DomainDesignerData designerData = getDesignerData(context);
		// Captured as final for the anonymous type resolver, it is the join view's map at the time
		// of this call.
		final Map entityMap = designerData.getJoinedData().getEntityMap();
		processUnsavedChanges(context);
		if ((rulesJSON != null) && (rulesJSON.length() > 0)) 
		{
			if(log.isDebugEnabled())
				log.debug(rulesJSON);
			
			List<PresentationRule> rules = null;
			JSONToRuleConverter toRuleConverter = 
			    new JSONToRuleConverter(JasperServerUtil.getExecutionContext(context), slConfig.getDateFormat(),
				  slConfig.getDateTimeFormat(), slConfig.getTimeFormat(),
				  new JSONToRuleConverter.FieldTypeResolver() {
                    public String getJavaType(String fieldId) {
                	  MetaEntity entity = (MetaEntity)entityMap.get(fieldId);
                	  String javaType = null;
                	  if(entity != null && entity.getProperties() != null)
                		  javaType = (String)entity.getProperties().get("JavaType");
                	  return javaType;
                    }
  
			      });
			rules = toRuleConverter.convertJsonToRule(rulesJSON);
			designerData.setRules(rules);
			session.put("slRulesProvider", rules);
		}
		return success();
	}

	/**
	 * Returns, for each display type, the map of its masks to example values
	 * formatted with them.
	 * 
	 * @param loc
	 * @param tz
	 * @return
	 */
	public Map getMaskMap(Locale loc, TimeZone tz) {
		// Maps each display type to its LinkedHashMap of mask to example, as built by
		// getMasksAndExamples.
		Map maskMap = new HashMap();
		
		Map timeMasks = getMasksAndExamples(TypeUtil.TIME_TYPE_DISPLAY, loc, tz);
		Map dateMasks = getMasksAndExamples(TypeUtil.DATE_TYPE_DISPLAY, loc, tz);
		Map timestampMasks = getMasksAndExamples(TypeUtil.TIMESTAMP_TYPE_DISPLAY, loc, tz);
		Map intMasks = getMasksAndExamples(TypeUtil.INTEGER_TYPE_DISPLAY, loc, tz);
		Map decMasks = getMasksAndExamples(TypeUtil.DECIMAL_TYPE_DISPLAY, loc, tz);
		
		maskMap.put(TypeUtil.TIME_TYPE_DISPLAY, timeMasks);
		maskMap.put(TypeUtil.DATE_TYPE_DISPLAY, dateMasks);
		maskMap.put(TypeUtil.TIMESTAMP_TYPE_DISPLAY, timestampMasks);
		maskMap.put(TypeUtil.INTEGER_TYPE_DISPLAY, intMasks);
		maskMap.put(TypeUtil.DECIMAL_TYPE_DISPLAY, decMasks);
		
		
		return maskMap;
	}
	
	/**
	 * @param type: See {@link TypeUtil}
	 * @return Map: mask => example value formatted with that mask, in catalog order
	 */
	public Map getMasksAndExamples(String type, Locale loc, TimeZone tz) {
		// Reads masks ADH_100_MASK_<type>_0, _1 and so on until a key is missing, detected through
		// the "nomessage" default, and formats a sample with each one. With _0 and _1 defined it
		// returns two entries in that order. Any formatting error becomes
		// IllegalArgumentException.
		Map ret = new LinkedHashMap();
		
		Date now = new Date();
		Time time = new Time(now.getTime());
		Timestamp timestamp = new Timestamp(now.getTime());
		Double dub = new Double(1234.56);
		try {
			// An absent or unparsable catalog number leaves the built-in Double in place.
			dub = new Double(messages.getMessage("ADH_101_EXAMPLE_NUMBER",null, loc));
		} catch(Exception e) {
			// maybe the catalog entry is missing
		}
		
		try {
			
			for(int n = 0; true; n++) {
				String msgName = "ADH_100_MASK_" + type + "_" + n;
				String mask = messages.getMessage(msgName, null, "nomessage", loc);
				
				//maybe that's all we got for this type?
				if(mask.equals("nomessage")) break; 

				if(type.equals(TypeUtil.TIME_TYPE_DISPLAY)) {
					String example = formatValue(time, mask, "java.sql.Time", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.DATE_TYPE_DISPLAY)) {
					String example = formatValue(now, mask, "java.util.Date", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.TIMESTAMP_TYPE_DISPLAY)) {
					String example = formatValue(timestamp, mask, "java.sql.Timestamp", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.DECIMAL_TYPE_DISPLAY)) {
					String example = formatValue(dub, mask, "java.lang.Double", loc, tz, true);
					ret.put(mask,example);
				} else if (type.equals(TypeUtil.INTEGER_TYPE_DISPLAY)) {
					// Integer masks format the same Double, through the number formatter.
					String example = formatValue(dub, mask, "java.lang.Integer", loc, tz, true);
					ret.put(mask,example);
				} 
				
			}
		} catch(Exception e) {
			
			throw new IllegalArgumentException("Unexpected exception formatting examples", e);
		}
		
		return ret;
	}
	
	/**
	 * This just returns the first mask listed in the message catalog
	 * for the super type of the given type.
	 * 
	 * @param type
	 * @param loc
	 * @param tz
	 * @return
	 */
	public String getDefaultMask(String type, Locale loc, TimeZone tz) {
		
		// Returns the first mask of the type's super type in catalog order, rebuilding the whole
		// mask map on each call. It returns null when the super type has no masks.
		Map subMap = (Map) getMaskMap(loc, tz).get(TypeUtil.getSuperType(type));
		if(subMap != null && subMap.keySet().iterator().hasNext()) 
			return (String) subMap.keySet().iterator().next();
		
		return null;
	}
	
	
	/**
	 * Formats the value with the mask, or with the default mask of the type
	 * if the mask is null. Strings and Booleans are returned as they are;
	 * null values give an empty string.
	 * 
	 * @param value
	 * @param mask
	 * @param type
	 * @param locale
	 * @param tz
	 * @param useNBSPs 
	 * @return
	 */
	public String formatValue(Object value, String mask, String type, Locale locale, TimeZone tz, boolean useNBSPs) {
		// The default mask is resolved before the type checks. getMaskMap calls this only with
		// non-null masks, so the default lookup does not recurse. Strings and Booleans come back
		// as text; date, time and timestamp values use the date formatter, with spaces turned into
		// &nbsp; on request. Numbers use the number formatter on their double value, and other
		// objects give "".
		String formattedValue = "";
		if(mask == null) 
			mask = getDefaultMask(type, locale, tz);
		
		if(value instanceof String || value instanceof Boolean) {
			return value.toString();
		}
		
		if (value == null) 
			return formattedValue;
		
		
		if (TypeUtil.isDateType(type) || 
		TypeUtil.isTimeType(type) ||
		TypeUtil.isTimestampType(type)) {
			DateFormat fmt= DefaultFormatFactory.createFormatFactory(null)
				.createDateFormat(mask, locale, tz);
			formattedValue  = fmt.format(value);
			if(useNBSPs) formattedValue  = formattedValue .replace(" ", "&nbsp;");
		} else if (TypeUtil.isIntegerType(type) || TypeUtil.isDecimalType(type)) {
			//numbers:
			Number number = (Number) value;
			NumberFormat fmt= DefaultFormatFactory.createFormatFactory(null).createNumberFormat(mask, locale);
			formattedValue  = fmt.format(number.doubleValue());
		} //else some other kind of object: return ""
		
		return formattedValue;
	}

	/**
	 * Event handler to retrieve the available values of an item,
	 * filtered by limit type and search word, as a JSON list in the request scope.
	 */
	public Event getAvailableValues(RequestContext context) throws Exception {
		// Builds a schema from the design, limits its data sources to the one the entity uses, and
		// asks the service for the entity's values by limit type and search word. Too many rows
		// gives the JSON string "INFO:TOO_MANY_ROWS".
		context.getExternalContext().getSessionMap().asMap();
		String itemId = context.getRequestParameters().get("itemId");
		String limitType = context.getRequestParameters().get("limitType");
		String searchWord = context.getRequestParameters().get("searchWord");

		SchemaHolder schemaHolder = getSchemaHolder(context);
		DomainDesignerData designerData = getDesignerData(context);

		DomainSchemaBuilder domainSchemaBuilder = domainSchema.getBuilder(schemaHolder, designerData);
		SchemaImpl schema = domainSchemaBuilder.createSchema(false, 
				((EngineServiceImpl)adhocEngine).getDataSourceServiceFactories());

		@SuppressWarnings("unchecked")
		Map<String, MetaEntity> entityMap = designerData.getJoinedData().getEntityMap(); 
		MetaEntity entity = entityMap.get(itemId);
 
		// set datasource
		Map<String, ResourceReference> dsMap = getDatasourceMap(entity, designerData);
		schema.setDatasources(dsMap);

		String response;

		try {
			response = JSONUtil.listToJson(domainDesignerService.getAvailableValues(schema, entity, limitType, searchWord));
		} catch (QueryExecutionTooManyRowsException e) {
			response = "\"INFO:TOO_MANY_ROWS\"";
		}

		context.getRequestScope().put("ajaxResponseModel", response);

		return success();
	}

	/**
	 * Uses the entity's datasourceId, or its parent level's when that is empty, as the key into
	 * the selected data sources, which are keyed by design id. No entity or no match gives an
	 * empty map.
	 */
	private Map<String, ResourceReference> getDatasourceMap(
			MetaEntity entity, DomainDesignerData designerData) {
		Map<String, ResourceReference> dsMap = new HashMap<String, ResourceReference>();
		if(entity != null){
			String dsId = "";
			dsId = (String) entity.getProperties().get("datasourceId");
			if(dsId == null || dsId.length() == 0){
				MetaEntity parent = entity.getParentLevel();
				if(parent != null){
					dsId = (String) parent.getProperties().get("datasourceId");
				}
			}
			PresentationDataSource pds = designerData.getSelectedDatasources().get(dsId);
			if(pds != null){
				dsMap.put(dsId, new ResourceReference((Resource)designerData.getCachedDatasources().get(pds.getUri())));
			}
		}
		return dsMap;
	}

	// remove all rules that refer entity Item no longer used
	// if data island is not removed, keep the rule
	private void cleanUpRules(DomainDesignerData designerData){
		// First keeps the rules whose field is in the join view, requiring for field-to-field
		// rules that the compared field is there too. Field-to-field rules are then kept only when
		// both fields share a table or an island, meaning a shared non-root grandparent. a.x and
		// b.y both in Island1 are kept; a.x in Island1 against a plain table's c.z is dropped.
		Map<String, MetaEntity> entityMap = designerData.getJoinedData().getEntityMap();
		MetaEntity rootLevel = designerData.getJoinedData().getRootLevel();
		List<PresentationRule> rules = designerData.getRules();
		List<PresentationRule> usedRules = new ArrayList<PresentationRule>();
		List<PresentationRule> result = new ArrayList<PresentationRule>();
		
		if(rules != null){
			for(PresentationRule rule : rules){
				String fieldId = rule.getFieldId();
				String ruleType = rule.getRuleType();
				List vs = rule.getValues();
				if(ruleType.equals("field")){
					String valueFieldId = (vs == null || vs.isEmpty()) ? null : (String)vs.get(0);
					if(!entityMap.containsKey(valueFieldId)){
						continue;
					}
				}
				
				if(entityMap.containsKey(fieldId)){
					usedRules.add(rule);
				}
			}
		}
		
		for(PresentationRule rule : usedRules){
			if(rule.getRuleType().equals("field")){	
				List vs = rule.getValues();
				String fieldId = rule.getFieldId();
				String valueFieldId = ((vs == null) || vs.isEmpty()) ? "" : (String)vs.get(0);
				MetaEntity field = entityMap.get(fieldId);
				MetaEntity valueField = entityMap.get(valueFieldId);
				
				MetaEntity fieldParentLevel = field.getParentLevel();
				MetaEntity valueFieldParentLevel = valueField.getParentLevel();
				boolean isSamePerent = (fieldParentLevel == valueFieldParentLevel);
				boolean isSameDataIsland = ((fieldParentLevel.getParentLevel() == valueFieldParentLevel.getParentLevel()) 
											&& (fieldParentLevel.getParentLevel() != rootLevel));
				if(isSamePerent || isSameDataIsland){
					result.add(rule);
				}
			}
			else {
				result.add(rule);
			}
			
		}

		designerData.setRules(result);
	}
	
	/**
	 * Puts the tables used by rules, the organization id and the public folder uri
	 * into the flow scope for the table editing step.
	 */
	public Event prepareTables(RequestContext context) throws Exception {
		// Publishes the tables used by rules for the last selected data source, keyed by table
		// name, plus the organization id and the public folder URI. Each value maps to itself, so
		// items of one table collapse into one entry.
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);
		
		Map selectedDatasources = designerData.getSelectedDatasources();
		PresentationDataSource ds = null;
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key; 
			ds = designerData.getSelectedDatasources().get(id);
		}
		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());
		
		// key each used table by its table name instead of its itemId
		// this works for single data source only
		Map<String, String> tablesUsedForRulesWithResetedItemId = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : tablesUsedForRules.entrySet()) {
			tablesUsedForRulesWithResetedItemId.put(entry.getValue(), entry.getValue());
		}		

		String tablesUsedForRulesJson = createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRulesWithResetedItemId);
		context.getFlowScope().put("tablesUsedForRulesByItemId", tablesUsedForRulesJson);
		context.getFlowScope().put("organizationId", securityContextProvider.getContextUser().getTenantId());
		context.getFlowScope().put("publicFolderUri", configuration.getPublicFolderUri());
		
		return success();
	}
	
	/**
	 * Puts the tables, joined tables and fields used by rules and the current joins
	 * into the flow scope for the joins step.
	 */
	public Event prepareJoins(RequestContext context) throws Exception {
		// Publishes, for the last selected data source, the tables, the joined table pairs and the
		// fields used by rules, along with the current joins JSON.
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		Map selectedDatasources = designerData.getSelectedDatasources();
		PresentationDataSource ds = null;
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key; 
			ds = designerData.getSelectedDatasources().get(id);
		}
		
		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("tablesUsedForRulesByItemId",
				createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRules));
		
		// joins used by rules
		List<String[]> joinedTablesUsedForRules = domainDesignerService.getJoinedTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("joinedTablesUsedForRulesByItemId",
				createJoinedTablesUsedForRulesByItemIdJson(ds, joinedTablesUsedForRules));
		
		// fields used by rules
		Map<String, String> fieldsUsedForRules = domainDesignerService.getFieldsUsedForRules(
				designerData.getRules(), designerData.getJoinedData());
		
		context.getFlowScope().put("fieldsUsedForRulesByItemId",
				createFieldsUsedForRulesByItemIdJson(ds, fieldsUsedForRules));
		
		// current joins
		String joinsJson = createJoinsJSON(designerData);
		context.getFlowScope().put("joinsJSON", joinsJson);
		
		return success();
	}

	/**
	 * Puts the tables used by rules into the flow scope for the design step.
	 */
	public Event prepareDesign(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		Map selectedDatasources = designerData.getSelectedDatasources();
		PresentationDataSource ds = null;
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key; 
			ds = designerData.getSelectedDatasources().get(id);
		}
		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());

		String tablesUsedForRulesJson = createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRules);
		context.getFlowScope().put("tablesUsedForRulesByItemId", tablesUsedForRulesJson);
		return success();
	}
	
	/**
	 * create json string contains table name and item id
	 */
	private String createTablesUsedForRulesByItemIdJson(PresentationDataSource ds, Map<String, String> tablesUsedForRules) throws Exception{
		// Drops a null key from the caller's map and answers {dsId: {itemId: {itemId, table}}}.
		// With no data source or no tables it answers {}.
		JSONObject dsJson = new JSONObject();
		
		if (tablesUsedForRules.containsKey(null)) {
			tablesUsedForRules.remove(null);
		}

		if(ds != null && tablesUsedForRules.size() > 0) {
			JSONObject tablesByItemIdJson = new JSONObject();
			for (Entry<String, String> table : tablesUsedForRules.entrySet()) {
				String itemId = table.getKey();
				String tableName = table.getValue();
				JSONObject tableJson = new JSONObject();
				if(itemId != null){
					tableJson.put("itemId", itemId);
					tableJson.put("table", tableName);
					tablesByItemIdJson.put(itemId, tableJson);				
				}
			}	
			dsJson.put(ds.getId(), tablesByItemIdJson);
		}
		return dsJson.toString();		
	}
	
	/**
	 * create json string of map by itemId
	 * to define fields participating in rules
	 */
	private String createFieldsUsedForRulesByItemIdJson(PresentationDataSource ds, Map<String, String> tablesUsedForRules) throws Exception{
		// Answers {dsId: {fieldItemId: {itemId, tableItemId}}}, or {} without a data source.
		JSONObject dsJson = new JSONObject();
		if(ds == null) return dsJson.toString();

		String propName = "tableItemId";

		JSONObject tablesByItemIdJson = new JSONObject();
		for (Entry<String, String> table : tablesUsedForRules.entrySet()) {
			String itemId = table.getKey();
			String tableItemId = table.getValue();
			JSONObject tableJson = new JSONObject();
			tableJson.put("itemId", itemId);
			tableJson.put(propName, tableItemId);
			tablesByItemIdJson.put(itemId, tableJson);
		}
		dsJson.put(ds.getId(), tablesByItemIdJson);

		return dsJson.toString();
	}
	
	/**
	 * create json string of item ids grouped by table name
	 */
	private String createTablesUsedForRulesByTableNameJson(PresentationDataSource ds, Map<String, String> tablesUsedForRules) throws Exception{
		// Groups item ids by table as {dsId: {table: [itemIds]}}, or {} without a data source.
		JSONObject dsJson = new JSONObject();
		if(ds == null) return dsJson.toString();

		JSONObject tablesByTableNameJson = new JSONObject();
		for (Entry<String, String> table : tablesUsedForRules.entrySet()) {
			String itemId = table.getKey();
			String tableName = table.getValue();
			JSONArray array;
			if(tablesByTableNameJson.has(tableName)){
				array = tablesByTableNameJson.getJSONArray(tableName);
			} else {
				array = new JSONArray();
			}
			array.put(itemId);
			tablesByTableNameJson.put(tableName, array);
		}
		dsJson.put(ds.getId(), tablesByTableNameJson);

		return dsJson.toString();
	}
	
	/**
	 * create json string for joins used for rules
	 */
	private String createJoinedTablesUsedForRulesByItemIdJson(PresentationDataSource ds, List<String[]> joinedTablesUsedForRules)
			throws Exception{
		// Answers {dsId: [[left, right], ...]} from the first two entries of each pair, or {}
		// without a data source.
		JSONObject dsJson = new JSONObject();
		if(ds == null) return dsJson.toString();
		
		JSONArray joinedTablesByItemIdJson = new JSONArray();
		for (String[] joinedTables : joinedTablesUsedForRules) {
			JSONArray joinedTablesJson = new JSONArray();
			joinedTablesJson.put(joinedTables[0]);
			joinedTablesJson.put(joinedTables[1]);
			joinedTablesByItemIdJson.put(joinedTablesJson);
		}
		dsJson.put(ds.getId(), joinedTablesByItemIdJson);
		return dsJson.toString();
	}

	
	public void setAdhocEngine(EngineService adhocEngine) {
		this.adhocEngine = adhocEngine;
	}

	public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
		this.objectTypeMapper = objectTypeMapper;
	}

	public void setDomainDesignerService(DomainDesignerService domainDesignerService) {
		this.domainDesignerService = domainDesignerService;
	}
	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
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

	/**
	 * Shares its name with the exContext field and returns a fresh execution context for the flow
	 * request.
	 */
	private ExecutionContext exContext (RequestContext rContext){
		return JasperServerUtil.getExecutionContext(rContext);
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}
}
