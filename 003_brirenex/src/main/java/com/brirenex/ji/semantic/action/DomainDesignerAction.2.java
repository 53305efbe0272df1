package com.brirenex.ji.semantic.action;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldType;
import com.brirenex.commons.semantic.tree.JdbcMetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaEntityValidator;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.commons.semantic.validate.DomainDependents;
import com.brirenex.commons.semantic.validate.DomainDependentsImpl;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ProfileAttributeImpl;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants {
    public static String CROSS_TABLES_FIELDS_LABEL;
    public static String CONSTANTS_LABEL;
    private RepositoryService repository;
    private ExecutionContext exContext;
    private MetaDataFactoryFactory metaDataFactoryFactory;
    private SemanticLayerFactory semanticLayerFactory;
    private DomainValidator domainValidator;
    private MessageSource messages;
    private EngineService adhocEngine;
    private ConfigurationBean configuration;
    private DomainDependents domainDependents;
    private boolean addToDomainDependents = true;
    private boolean defaultDomainDependentsUseACL = false;		//low priority
    private boolean forceDomainDependentsUseACL = false;			//high priority
    /**
     * Evaluated once, from the two initializers above in declaration order, so it starts false; it
     * is recomputed from configuration when the flow initializes.
     */
    private boolean domainDependentsUseACL = defaultDomainDependentsUseACL || forceDomainDependentsUseACL;
    private boolean domainDependentsBlockAndUpdate = true;
    private boolean dontUpdateDomainDependents = true;
    protected final Log log = LogFactory.getLog(getClass());

    // Orders item nodes before all other nodes.
    private class NodeSorter implements Comparator<TreeNode> {

        @Override
        public int compare(TreeNode o1, TreeNode o2) {
            // Compares node types to "ItemType"; a node type must be non-null.
            boolean isFirstNodeItem = o1.getType().equals("ItemType");
            boolean isSecondNodeItem = o2.getType().equals("ItemType");

            if (isFirstNodeItem && !isSecondNodeItem) {
                return -1;
            } else if (!isFirstNodeItem && isSecondNodeItem) {
                return 1;
            }
            // Nodes of the same kind compare equal, so a stable sort keeps their existing relative
            // order.
            return 0;
        }

    }

    /**
     * Prepares session and flow state for the domain designer. If the flow holds saved schema XML
     * it enters edit mode; otherwise it enters create mode. It then applies domain-dependents
     * settings from configuration and the user's profile.
     */
    public Event initActionUnwrapped(RequestContext context) throws Exception {
        // get elements from path /session/
        Map session = context.getExternalContext().getSessionMap().asMap();
        exContext = JasperServerUtil.getExecutionContext(context);

        DomainDesignerData designerData = new DomainDesignerData();
        String schemaXML = (String) context.getFlowScope().get("ddSchema");
        Map datasources = (Map) context.getFlowScope().get("ddDatasources");
        processUnsavedChanges(context);

        // Session and flow defaults are set first, so a flow with no data sources or no schema XML
        // still finds every key. The branches below only overwrite them.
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
        // These labels are static, so every call overwrites them for all instances with the text
        // for the current request's locale.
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
        if (datasources != null && datasources.size() > 0) {
            JSONArray dsArray = new JSONArray();
            Iterator ii = datasources.keySet().iterator();
            while (ii.hasNext()) {
                String designId = (String) ii.next();
                String uri = ((ResourceReference) datasources.get(designId)).getReferenceURI();

                DataSource dataSource = (DataSource) repository.getResource(null, uri);
                // A text data source puts the whole designer into display-only mode.
                if (dataSource instanceof CustomReportDataSource && ((CustomReportDataSource) dataSource).getDataSourceName().equals("textDataSource")) {
                    context.getFlowScope().put("displayOnly", "true");
                }
                designerData.getCachedDatasources().put(uri, dataSource);

                // Spaces are removed from the design id: "Sales DB" becomes "SalesDB". The JSON
                // keeps the presentation data source's id, name and uri for the client.
                PresentationDataSource ds = new PresentationDataSource(replaceWhiteSpaces(designId), uri);
                JSONObject dsJson = new JSONObject();
                dsJson.put("id", ds.getId()).put("name", ds.getDesignId()).put("uri", ds.getUri());
                designerData.getSupportedJavaTypes().put(ds.getId(), getSupportedJavaTypes(dataSource));
                // Overwritten for each data source, so the session keeps the calculated-field
                // types of the last one processed.
                session.put("supportedJavaTypes", new CalculatedFieldType(getSupportedJavaTypes(dataSource)).getJavaTypeToCalcFieldType());

                dataSourcesByDesignId.put(ds.getDesignId(), ds);
                designerData.getSelectedDatasources().put(ds.getDesignId(), ds);
                dsArray.put(dsJson);
            }
            designerData.setSelectedDsJSON(dsArray.toString());

            session.put("datasources", designerData.getSelectedDatasources());
            context.getFlowScope().put("dataSourcesJson", designerData.getSelectedDsJSON());
        }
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
                        PresentationDataSource pds = (PresentationDataSource) designerData.getSelectedDatasources().get(dsDesignId);
                        // Data sources are cached by URI so each repository resource is fetched
                        // once per init. Properties are cached the same way below.
                        DataSource dataSource = (DataSource) designerData.getCachedDatasources().get(pds.getUri());
                        if (dataSource == null) {
                            dataSource = (DataSource) repository.getResource(null, pds.getUri());
                            designerData.getCachedDatasources().put(pds.getUri(), dataSource);
                        }

                        Properties properties = (Properties) designerData.getDatasourcesProperties().get(pds.getUri());
                        if (properties == null) {
                            MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
                            properties = metaDataFactory.getDatasourceProperties(dataSource);
                            designerData.getDatasourcesProperties().put(pds.getUri(), properties);
                        }
                        properties.getProperty("DB_CATALOGS");
                        String dbSchemas = properties.getProperty("DB_SCHEMAS");
                        String schemaOrCatalogName = null;

                        if (dbSchemas != null) {
                            Set<String> dbSchemasSet = splitCommaSeparated(dbSchemas);
                            String tableName = "";
                            if (resource instanceof JdbcTableDataSet) {
                                tableName = ((JdbcTableDataSet) dataSet).getTableName();
                                String[] nameParts = tableName.split("\\.");
                                if (nameParts.length > 1) {
                                    schemaOrCatalogName = nameParts[0];
                                }
                                // A dotted prefix counts as a schema only if DB_SCHEMAS lists it.
                                // Otherwise it is dropped from the stored table name: with
                                // DB_SCHEMAS "sales", "public.orders" becomes "orders".
                                if (null != schemaOrCatalogName && !dbSchemasSet.contains(schemaOrCatalogName)) {
                                    schemaOrCatalogName = null;
                                    ((JdbcTableDataSet) dataSet).setTableName(nameParts[1]);
                                }
                            } else if (resource instanceof JdbcQueryDataSet) {
                                // Query data sets stop here, so they never get an entry in
                                // selectedDsProps and never affect the schema flags.
                                continue;
                            }

                        }
                        // Each presentation data source gets its own props map before the branches
                        // below read it with get(), so those reads never see null.
                        if (!selectedDsProps.containsKey(pds.getDesignId())) {
                            selectedDsProps.put(pds.getDesignId(), new HashMap<String, Set<String>>());
                        }
                        // These flags reflect the data set processed most recently, because each
                        // branch reassigns them. So askForSchemas follows the last table seen, not
                        // any table.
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
                            if (context.getRequestParameters().get("selectedSchemas") != null) {
                                dontHaveSchemasButHaveDs = false;
                                // The table names above were changed in the parsed Schema, so the
                                // XML must be rebuilt from it before prepareSelectedData reads it.
                                needToRegenerateXml = true;
                                // The request value is split on commas, and every listed schema is
                                // recorded. Only the first one is prefixed onto unqualified table
                                // names: "public,sales" turns "orders" into "public.orders".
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
            Iterator ii = designerData.getSelectedDatasources().keySet().iterator();
            while (ii.hasNext()) {
                String id = (String) ii.next();
                PresentationDataSource pds = (PresentationDataSource) designerData.getSelectedDatasources().get(id);
                MetaData metaData = getMetaDataFromDs(pds, selectedDsProps, context);

                dsMap.put(pds.getId(), metaData);
                metaDataByDSId.put(pds.getId(), metaData);
                // Ends as the design id of the last data source iterated, which decides which
                // source's choice tree is built below.
                loadDsDesignId = pds.getDesignId();
            }
            if (needToRegenerateXml) {
                // Rebuilt only when request schemas were applied; otherwise the XML from flow
                // scope is used as it is.
                schemaXML = semanticLayerFactory.getXMLFromSchema(schema);
            }
            prepareSelectedData(context, dsMap, schemaXML);
            session.put("selectedTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));
            session.put("selectedMetaDataTreeDataProvider", new MetaDataTreeDataProvider(getRealTablesFromSelectedMetaData(designerData), null, null,
                    new MetaEntityValidator(designerData.getInvalidEntityIds(), null, "red")));
            session.put("filteredTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));

            context.getFlowScope().put("selectedModelSetted", "true");
            context.getFlowScope().put("autoGenerateJoins", "false");
            String joinsJson = createJoinsJSON(designerData);
            context.getFlowScope().put("joinsJSON", joinsJson);
            SLSchemaTreeDataProvider provider = new SLSchemaTreeDataProvider(
                    designerData.getSelectedView(),
                    designerData.getInvalidPresentationObjectsMap(), null,
                    new NodeSorter(), SLSchemaTreeDataProvider.Component.DOMAIN_DESIGNER);
            session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(
                    designerData.getJoinedData(),                     null,
                    createJoinMetaEntityFilter(designerData),
                    null));

            setJoinTreeModel(context, designerData);
            // Keeps the saved order of presentation items. NodeSorter only moves item nodes ahead
            // of the others.
            provider.setUseListPositionForOrder(true);
            session.put("selectedViewTreeDataProvider", provider);
            // presentationSelected stays "false" when the saved schema has no presentation items.
            if (designerData.getSelectedView().size() > 0) {
                context.getFlowScope().put("presentationSelected", "true");
            }
            context.getFlowScope().put("designerMode", "editMode");
        } else {
            if (designerData.getSelectedDatasources().size() > 0) {
                // In create mode no choice tree is built until the user has picked schemas.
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
        // The choice tree needs both loaded metadata and a chosen data source; if metadata is
        // missing the user is asked for schemas instead.
        if (dsMap.size() > 0 && loadDsDesignId != null) {
            PresentationDataSource ds = (PresentationDataSource) designerData.getSelectedDatasources().get(loadDsDesignId);
            MetaData metaData = (MetaData) dsMap.get(ds.getId());
            if (metaData == null) {
                context.getFlowScope().put("askForSchemas", "true");

            } else {
                treeDataProvider = new JdbcMetaDataTreeDataProvider(metaData, ds, createTableMetaEntityFilter(designerData.getSelectedRealMetaData()), null);
                tdpMap.put(ds.getId(), treeDataProvider);
                session.put("choiceTreeDataProvider", treeDataProvider);
            }
            context.getFlowScope().put("selectedDatasource", ds.getId());
            // The selected source's supported Java types are joined into one comma-separated
            // string for the client.
            session.put("ddFiledJavaTypes", joinList((List) designerData.getSupportedJavaTypes().get(ds.getId()), ","));
        }
        Locale loc = LocaleContextHolder.getLocale();
        TimeZone tz = JasperServerUtil.getTimezone(context);

        Map maskMap = getMaskMap(loc, tz);
        session.put("maskMap", maskMap);
        // All known types are sent as a JSON string, so the page can read them without further
        // conversion.
        session.put("typesMap", convertMapToJSONString(TypeUtil.getAllTypesMap()));


        // A new dependents object is made on each init and handed to the shared validator, so any
        // earlier flow's dependents state is replaced.
        domainDependents = new DomainDependentsImpl();
        domainDependents.setEngineService(adhocEngine);
        domainDependents.setMessageSource(messages);

        domainValidator.setDomainDependents(domainDependents);

        addToDomainDependents = configuration.getDefaultAddToDomainDependents();								//default

        defaultDomainDependentsUseACL = configuration.getDefaultDomainDependentsUseACL();              //low priority
        forceDomainDependentsUseACL = configuration.getForceDomainDependentsUseACL();                  //high priority
        domainDependentsUseACL = defaultDomainDependentsUseACL || forceDomainDependentsUseACL;

        domainDependentsBlockAndUpdate = configuration.getDefaultDomainDependentsBlockAndUpdate();					//default
        dontUpdateDomainDependents = configuration.getDefaultDontUpdateDomainDependents();									//default

        // User profile attributes override the configured defaults read above. Names are matched
        // case-insensitively and values go through Boolean.parseBoolean, so any value other than
        // "true" (any case) reads as false.
        List userAttrs = getSecurityContextProvider().getContextUser().getAttributes();
        for (ProfileAttributeImpl profileAttribute : (List<ProfileAttributeImpl>) userAttrs) {
            if ("addToDomainDependents".equalsIgnoreCase(profileAttribute.getAttrName())) {
                addToDomainDependents = Boolean.parseBoolean(profileAttribute.getAttrValue());
            } else if ("dontUpdateDomainDependents".equalsIgnoreCase(profileAttribute.getAttrName())) {
                dontUpdateDomainDependents = Boolean.parseBoolean(profileAttribute.getAttrValue());
            } else if ("domainDependentsBlockAndUpdate".equalsIgnoreCase(profileAttribute.getAttrName())) {
                domainDependentsBlockAndUpdate = Boolean.parseBoolean(profileAttribute.getAttrValue());
            } else if ("domainDependentsUseACL".equalsIgnoreCase(profileAttribute.getAttrName())) {
                domainDependentsUseACL = Boolean.parseBoolean(profileAttribute.getAttrValue());
                // The forced ACL setting beats the user's own attribute, and the attribute object
                // itself is rewritten to "true" so the user's value agrees with the override.
                if (forceDomainDependentsUseACL && !domainDependentsUseACL) {
                    profileAttribute.setAttrValue("true");
                    domainDependentsUseACL = true;
                }
            }
        }

        domainDependents.setBlocking(domainDependentsBlockAndUpdate);
        // In non-blocking mode dependents are never updated, whatever the configuration or profile
        // attribute said.
        if (!domainDependentsBlockAndUpdate) dontUpdateDomainDependents = true;
        // Stored as the string "true" or "false", like the other flow flags here.
        context.getFlowScope().put("domainDependentsDontBlock", Boolean.toString(!domainDependents.isBlocking()));

        setDesignerData(context, designerData);
        return success();
    }


    /**
     * Null or empty input gives an empty set. Parts are not trimmed, so "a, b" yields "a" and "
     * b". Repeated names collapse into one entry.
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
     * Only the space character is removed. Tabs and other whitespace stay.
     */
    private String replaceWhiteSpaces(String string) {
        return string.replaceAll(" ", "");
    }

}
