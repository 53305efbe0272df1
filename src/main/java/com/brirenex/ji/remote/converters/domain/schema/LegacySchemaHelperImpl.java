/*
 * Converts domain schemas in both directions between the client DTO model and the server-side
 * SchemaImpl. The client model holds resources and presentation data islands, and can also be
 * JSON. Inbound, toLegacySchema converts root constants groups first, then the children of the
 * data source group (queries, tables and database-schema groups), then joins, then the data source
 * schema map, and finally the presentation data islands. Along the way it collects recoverable
 * failures in an exception list. Outbound, fromLegacySchema rebuilds client resources from the
 * legacy data sets, then rebuilds data islands from item groups, localized data islands and root
 * items, ordered by the legacy data-island list. Single groups and elements are converted by
 * injected converter beans, which share one mutable LegacySchemaContext carrying the schema pair,
 * the data source alias and the current database schema name and alias.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.DataSourceElement;
import com.brirenex.commons.semantic.IdentifiedObject;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.LegacySchemaHelper;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.DataSourceElementImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.service.JsonMarshaller;
import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ConstantsResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.QueryResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.ji.remote.Exception.ResourceReferencedByMultiDataIslandsException;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("legacySchemaHelper")
public class LegacySchemaHelperImpl implements LegacySchemaHelper {

    private static final Log log = LogFactory.getLog(LegacySchemaHelperImpl.class);
    
    /**
     * Version written onto every legacy schema built by toLegacySchema.
     */
    private static final String LOCALIZABLE_DATA_ISLANDS_VERSION = "1.3";
    
    @Resource
    private JsonMarshaller jsonMarshaller;
    @Autowired
    private ApplicationContext applicationContext;
    @Resource
    private JoinGroupToServerConverter joinGroupToServerConverter;
    @Resource
    private TableGroupConverter tableGroupConverter;
    @Resource
    private QueryGroupConverter queryGroupConverter;
    @Resource
    private ConstantsGroupConverter constantsGroupConverter;
    @Resource
    private GroupConversionDelegator groupConversionDelegator;
    @Resource
    private PresentationGroupToServerConverter presentationGroupToServerConverter;
    @Resource
    private PresentationElementToServerConverter presentationElementToServerConverter;

    /**
     * Parses the JSON into the DTO schema and converts it; any collected conversion error is
     * rethrown by toLegacySchema(schema).
     */
    public Schema jsonToLegacySchema(String json) {
        com.brirenex.jasperserver.dto.resources.domain.Schema schema =
                (com.brirenex.jasperserver.dto.resources.domain.Schema)jsonMarshaller.fromJson(json,
                        com.brirenex.jasperserver.dto.resources.domain.Schema.class);
        return toLegacySchema(schema);
    }

    /**
     * Converts with no expression conversion mode, then serializes the resulting DTO.
     */
    public String legacySchemaToJson(Schema legacySchema) {
        com.brirenex.jasperserver.dto.resources.domain.Schema schema = fromLegacySchema(legacySchema);
        return jsonMarshaller.toJson(schema);
    }

    /**
     * Only root-level constants groups are converted here, each with its own context that has no
     * data source alias yet. Each result is added to the legacy schema at once and returned, so
     * toLegacySchema can stamp the data source id on it later. Null resources give an empty list.
     */
    protected List<NullDataSet> convertConstants(com.brirenex.jasperserver.dto.resources.domain.Schema schema, SchemaImpl legacySchema) {
        List<NullDataSet> result = new ArrayList<NullDataSet>();
        if (schema.getResources() == null) {
            return result;
        }
        for (ResourceElement resourceElement : schema.getResources()) {
            if (resourceElement instanceof ConstantsResourceGroupElement) {
                NullDataSet nullDataSet = constantsGroupConverter.toServer((ConstantsResourceGroupElement) resourceElement,
                        new LegacySchemaContext().setSchema(schema).setLegacySchema(legacySchema));
                result.add(nullDataSet);
                legacySchema.addResource(nullDataSet);
            }
        }
        return result;
    }

    /**
     * Only the first collected exception is thrown; a RuntimeException is rethrown as is, anything
     * else is wrapped, and later entries are dropped. Exceptions thrown directly during
     * conversion, rather than collected, propagate unchanged.
     */
    public Schema toLegacySchema(com.brirenex.jasperserver.dto.resources.domain.Schema schema) {
        List<Exception> exceptionList = new ArrayList<Exception>();
        Schema legacySchema = toLegacySchema(schema, exceptionList);
        if (exceptionList.size() > 0) {
            if (exceptionList.get(0) instanceof RuntimeException)
                throw (RuntimeException)exceptionList.get(0);
            throw new RuntimeException(exceptionList.get(0));
        }
        return legacySchema;
    }

    /**
     * A null schema records MandatoryParameterNotFoundException and returns null. Unsupported root
     * elements and per-data-island failures are recorded while conversion goes on, but an
     * unsupported child of the data source group throws at once and aborts everything.
     */
    public Schema toLegacySchema(com.brirenex.jasperserver.dto.resources.domain.Schema schema, List<Exception> exceptionList) {
        if (schema == null) {
            exceptionList.add(new MandatoryParameterNotFoundException("schema"));
            return null;
        }
        String dataSourceAlias = null;
        // The legacy schema comes from the Spring context under the bean name "schemaTemplate"
        // instead of being constructed here.
        SchemaImpl legacySchema = (SchemaImpl)applicationContext.getBean("schemaTemplate");
        legacySchema.setVersion(LOCALIZABLE_DATA_ISLANDS_VERSION);
        Map<String, String> schemas = new HashMap<String, String>();
        List<JoinResourceGroupElement> joins = new ArrayList<JoinResourceGroupElement>();
        // Constants are added before any other resource, so the legacy resource order is
        // constants, then data source children in input order, then joins.
        List<NullDataSet> nullDataSets = convertConstants(schema, legacySchema);
        LegacySchemaContext legacySchemaContext = new LegacySchemaContext().setSchema(schema).setLegacySchema(legacySchema);
        for (SchemaElement element : (schema.getResources() != null ? schema.getResources() : new ArrayList<ResourceElement>())) {
            // Exact class comparison: only a plain ResourceGroupElement counts as a data source
            // group, and subclasses fall through to the later branches. If several appear, each
            // one resets the alias, so the last one's name ends up on the constants, the context
            // and the data source map.
            if (ResourceGroupElement.class == element.getClass()) {
                AbstractResourceGroupElement dataSourceGroup = (AbstractResourceGroupElement) element;
                dataSourceAlias = dataSourceGroup.getName();
                legacySchemaContext.setDataSourceAlias(dataSourceAlias);
                // set datasource id on the already converted constants
                for (NullDataSet nullDataSet : nullDataSets) {
                    nullDataSet.setDatasourceId(dataSourceAlias);
                }
                List<? extends SchemaElement> dataSourceGroupElements = dataSourceGroup.getElements();
                if (dataSourceGroupElements != null) {
                    for (SchemaElement dataSourceChildElement : dataSourceGroupElements) {
                        if (dataSourceChildElement instanceof QueryResourceGroupElement) {
                            legacySchema.addResource(queryGroupConverter.toServer((QueryResourceGroupElement) dataSourceChildElement,
                                    legacySchemaContext));
                        } else if (dataSourceChildElement instanceof ResourceGroupElement) {
                            ResourceGroupElement resourceGroupElement = (ResourceGroupElement)dataSourceChildElement;
                            // The db schema name and alias are cleared on the shared context
                            // because an earlier jdbcSchemaToServer call may have left them set,
                            // which would put this table under the wrong schema.
                            if (isTable(resourceGroupElement)) {
                                legacySchema.addResource(tableGroupConverter.toServer(resourceGroupElement,
                                        legacySchemaContext.setDbSchemaName(null).setDbSchemaAlias(null)));
                            } else {
                                // Any other group, including one with no children, is handled as a
                                // database schema whose children are tables.
                                jdbcSchemaToServer(legacySchema, schemas, dataSourceChildElement, legacySchemaContext);
                            }
                        } else {
                            // Thrown rather than added to the exception list, so this ends the
                            // whole conversion.
                            throw new RuntimeException("Only [queryGroup, group] elements are supported as children of data source group");
                        }
                    }
                }
            } else if (element instanceof JoinResourceGroupElement) {
                joins.add((JoinResourceGroupElement)element);
            } else if (element instanceof ConstantsResourceGroupElement) {
                // already processed
            } else {
                // Recorded and skipped; the remaining root elements are still converted.
                exceptionList.add(new RuntimeException("Only [joinGroup, constantsGroup, group] elements are supported on root level of resources"));
            }
        }
        // Joins are converted only after every table and query of the data source group has been
        // added.
        convertJoins(joins, legacySchemaContext);

        // A schema map is written only when at least one database-schema group was seen; tables
        // placed directly under the data source produce none.
        if (dataSourceAlias != null && !schemas.isEmpty()) {
            legacySchema.setDataSources(buildDataSourceElements(dataSourceAlias, schemas));
        }
        // Runs after all resources are in the legacy schema; its failures go into the same
        // exception list.
        convertDataIslands(legacySchema, schema.getPresentation(), schema.getResources(), exceptionList);
        return legacySchema;
    }

    /**
     * Looks only at the first child: a group whose first child is a single element is a table.
     * Null or empty children give false.
     */
    protected boolean isTable(ResourceGroupElement groupElement) {
        return groupElement.getElements() != null && !groupElement.getElements().isEmpty()
                && groupElement.getElements().get(0) instanceof ResourceSingleElement;
    }

    /**
     * Records alias to source name in schemas, with the source defaulting to the alias, then
     * converts each child as a table under that schema. For example, a group named "defaultSchema"
     * without a sourceName is stored as defaultSchema to defaultSchema, but its tables get a null
     * schema name and alias. Every child must be a ResourceGroupElement, since the cast is
     * unchecked.
     */
    protected void jdbcSchemaToServer(SchemaImpl legacySchema,
            Map<String, String> schemas, SchemaElement dataSourceChildElement, LegacySchemaContext legacySchemaContext) {
        String schemaName = dataSourceChildElement.getName();
        String schemaSourceName = ((AbstractResourceGroupElement) dataSourceChildElement).getSourceName();
        if (schemaSourceName == null) { schemaSourceName = schemaName; }
        // Stored before the defaultSchema names are cleared, so the map keeps the real key and
        // source.
        schemas.put(schemaName, schemaSourceName);
        if ("defaultSchema".equals(schemaName)) {
            schemaName = null;
            schemaSourceName = null;
        }
        if (dataSourceChildElement instanceof ResourceGroupElement) {
            List<SchemaElement> elements = ((ResourceGroupElement) dataSourceChildElement).getElements();
            if (elements != null) {
                for (SchemaElement clientTable : elements) {
                    legacySchema.addResource(tableGroupConverter.toServer((ResourceGroupElement) clientTable,
                            legacySchemaContext.setDbSchemaName(schemaSourceName).setDbSchemaAlias(schemaName)));    
                }
            }
        }
    }

    /**
     * Builds one DataSourceElement whose id is the alias and whose schema map copies every alias
     * to its source name. A defaultSchema entry is always written. For example, {sales to
     * SALES_DB} yields {sales to SALES_DB, defaultSchema to ""}, and that empty value is what
     * toClientResources later drops.
     */
    protected List<DataSourceElement> buildDataSourceElements(String dataSourceAlias, Map<String, String> schemas) {
        DataSourceElementImpl dataSourceElement = new DataSourceElementImpl();
        String defaultSchema = "";
        dataSourceElement.setId(dataSourceAlias);
        Map<String, String> schemaMap = new HashMap<String, String>();
        for (String currentSchema: schemas.keySet()) {
            String schemaValue = schemas.get(currentSchema);
            // A null source falls back to the alias; jdbcSchemaToServer never stores null, so this
            // only matters for other callers.
            schemaMap.put(currentSchema, (schemaValue != null ? schemaValue : currentSchema));
            if ("defaultSchema".equals(currentSchema)) {
                defaultSchema = schemaValue;
            }
        }
        schemaMap.put("defaultSchema", defaultSchema);
        dataSourceElement.setSchemaMap(schemaMap);
        List<DataSourceElement> dataSourceElements = new ArrayList<DataSourceElement>();
        dataSourceElements.add(dataSourceElement);
        return dataSourceElements;
    }
    
    /**
     * A data island is kept in the legacy data-island list only if it has a non-empty description,
     * description id, label, label id or id. Its items reach the schema root either way.
     */
    protected boolean shouldSaveDataIsland(ItemGroup dataIsland) {
        return (dataIsland.getDescription() != null && !dataIsland.getDescription().isEmpty()) ||
                (dataIsland.getDescriptionId() != null && !dataIsland.getDescriptionId().isEmpty()) ||
                (dataIsland.getLabel() != null && !dataIsland.getLabel().isEmpty()) ||
                (dataIsland.getLabelId() != null && !dataIsland.getLabelId().isEmpty()) ||
                (dataIsland.getId() != null && !dataIsland.getId().isEmpty());
    } 

    /**
     * Nested presentation groups go straight into the legacy schema's item groups and are not
     * returned; single elements are returned as items for the caller to place at the schema root.
     * Other element kinds are ignored. An element whose resource path cannot be converted is
     * logged at debug level and skipped without failing the data island.
     */
    protected List<Item> convertPresentationElements(List<PresentationElement> dataIslandElements, PresentationGroupToServerConverter.Options options) {
        List<Item> items = new ArrayList<Item>();
        if (dataIslandElements != null) {
            SchemaImpl legacySchema = options.getLegacySchema();
            for (PresentationElement presentationItem : dataIslandElements) {
                try {
                    if (presentationItem instanceof PresentationGroupElement) {
                        ItemGroup legacyPresentationGroup = presentationGroupToServerConverter.toServer(
                                (PresentationGroupElement)presentationItem, options);
                        legacySchema.addItemGroup(legacyPresentationGroup);
                    } else if (presentationItem instanceof PresentationSingleElement) {
                        items.add(presentationElementToServerConverter.toServer(
                                (PresentationSingleElement)presentationItem, legacySchema));
                    }
                } catch (ResourcePathConversionException e) {
                    log.debug("Invalid resourcePath. Skipping presentation item " + presentationItem.getName(), e);
                }
            }
        }
        return items;
    }
    
    /**
     * Names of root-level constants groups, later matched against the first segment of item
     * resource ids.
     */
    protected List<String> getConstantGroupNames(List<ResourceElement> clientResources) {
        List<String> result = new ArrayList<String>();
        if (clientResources != null) {
            for (ResourceElement clientResource : clientResources) {
                if (clientResource instanceof ConstantsResourceGroupElement) {
                    result.add(clientResource.getName());
                }
            }
        }
        return result;
    }
    
    /**
     * For each data island, the method resolves the client path (the explicit resourcePath, or one
     * derived from the group's contents) and converts it to a server path. It converts the header
     * without children and converts the children. Constant references are attached to the header,
     * and every root item is gathered into the schema's items. A RuntimeException on one data
     * island is collected and the next one still runs.
     */
    protected void convertDataIslands(SchemaImpl legacySchema, List<PresentationGroupElement> dataIslands,
            List<ResourceElement> clientResources, List<Exception> exceptionList) {
        List<String> constantGroupNames = getConstantGroupNames(clientResources);
        List<Item> items = new ArrayList<Item>();
        List<ItemGroup> serverDataIslands = new ArrayList<ItemGroup>();
        if (dataIslands != null) {
            for (PresentationGroupElement dataIsland : dataIslands) {
                try {
                    String clientDataIslandPath = (dataIsland.getResourcePath() != null) ? dataIsland.getResourcePath() : 
                        getDataIslandPathFromGroup(dataIsland, clientResources, constantGroupNames);
                    String dataIslandPath = LegacySchemaResourceReferenceHelper.toServerResourcePath(
                            clientDataIslandPath, legacySchema);
                    PresentationGroupToServerConverter.Options options = 
                            new PresentationGroupToServerConverter.Options().setDataIslandPath(dataIslandPath).setLegacySchema(legacySchema);
                    ItemGroup dataIslandItemGroup = 
                            presentationGroupToServerConverter.toServer(dataIsland.deepClone().setElements(null), options);
                    if (shouldSaveDataIsland(dataIslandItemGroup)) {
                        if (dataIslandItemGroup.getId() == null) {
                            // A missing id is derived from the server path with dots replaced by
                            // underscores, e.g. "a.b" becomes "a_b".
                            dataIslandItemGroup.setId(dataIslandPath.replace(".", "_"));
                        }
                        serverDataIslands.add(dataIslandItemGroup);
                    }
                    List<Item> currentDataIslandItems = convertPresentationElements(dataIsland.getElements(), options);
                    List<Item> rootConstantItems = collectConstantItems(currentDataIslandItems, constantGroupNames);
                    // Set even when the header is not saved; only headers added to
                    // serverDataIslands reach the legacy schema.
                    dataIslandItemGroup.setItems(rootConstantItems);
                    // Every root item goes to the schema root, including constant ones, which are
                    // also referenced by the copies attached above.
                    items.addAll(currentDataIslandItems);
                } catch (RuntimeException ex) {
                    exceptionList.add(ex);
                }
            }
        }

        // Data islands and items are only assigned when non-empty, so an empty result leaves
        // whatever the template bean held.
        if (!serverDataIslands.isEmpty()) {
            legacySchema.setDataIslands(serverDataIslands);
        }
        if (!items.isEmpty()) {
            legacySchema.setItems(items);
        }
    }

    /**
     * Constants should be added to their service field location on ItemGroup level 
     * 
     * @param allItems             all items in data island
     * @param constantGroupNames   names of the groups with the constants
     * @return                     items to place to the ItemGroup.getItems() location
     */
    protected List<Item> collectConstantItems(List<Item> allItems, List<String> constantGroupNames) {
        List<Item> result = new ArrayList<Item>();
        for (Item currentItem : allItems) {
            String resourceId = currentItem.getResourceId();
            if (resourceId != null) {
                // Only the text before the first dot is compared, e.g. "rates.tax" is checked as
                // "rates"; an id without a dot is compared whole. The copy carries just the id and
                // resource id.
                String firstPathPart = resourceId.split("\\.")[0];
                if (constantGroupNames.contains(firstPathPart)) {
                    ItemImpl constantItem = new ItemImpl();
                    constantItem.setId(currentItem.getId());
                    constantItem.setResourceId(currentItem.getResourceId());
                    result.add(constantItem);
                }
            }
        }
        return result;
    }

    /**
     * Delegates to DomainSchemaHelper; used when a data island has no explicit resourcePath.
     */
    protected String getDataIslandPathFromGroup(PresentationGroupElement group, List<ResourceElement> clientResources, List<String> constantGroupNames) {
        return DomainSchemaHelper.getDataIslandPathFromGroup(group, clientResources, constantGroupNames);
    }

    /**
     * Delegates to DomainSchemaHelper; used for root items that no localized data island claims.
     */
    protected String getDataIslandPathFromElement(PresentationSingleElement element, List<ResourceElement> clientResources) {
        return DomainSchemaHelper.getDataIslandPathFromElement(element, clientResources);
    }

    /**
     * Null joins, and joins without join info or with an empty join list, are dropped silently.
     */
    protected void convertJoins(List<JoinResourceGroupElement> joins, LegacySchemaContext legacySchemaContext) {
        SchemaImpl legacySchema = legacySchemaContext.getLegacySchema();
        for (JoinResourceGroupElement join : joins) {
            if (join != null && join.getJoinInfo() != null && join.getJoinInfo().getJoins() != null && join.getJoinInfo().getJoins().size() > 0) {
                legacySchema.addResource(joinGroupToServerConverter.toServer(join, legacySchemaContext));
            }
        }
    }

    /**
     * No expression conversion mode is passed.
     */
    public com.brirenex.jasperserver.dto.resources.domain.Schema fromLegacySchema(Schema schema) {
        return fromLegacySchema(schema, null);
    }

    /**
     * The schema must be a SchemaImpl, since the cast is unchecked. The data source name is that
     * of the first root ResourceGroupElement, which is the data source group when
     * toClientResources keeps it. An empty resource list becomes null in the result.
     */
    public com.brirenex.jasperserver.dto.resources.domain.Schema fromLegacySchema(Schema schema, ExpressionToClientConverter.Mode expressionConversionMode) {
        SchemaImpl legacySchema = (SchemaImpl) schema;
        List<ResourceElement> clientResources = toClientResources(legacySchema, expressionConversionMode);
        // find data source name
        String dataSourceName = null;
        for (ResourceElement clientResource : clientResources) {
            if (clientResource instanceof ResourceGroupElement) {
                dataSourceName = clientResource.getName();
                break;
            }
        }
        Map<String, PresentationGroupElement> dataIslands = toClientDataIslands(legacySchema, clientResources, dataSourceName);
        return new com.brirenex.jasperserver.dto.resources.domain.Schema()
                .setResources(clientResources.isEmpty() ? null : clientResources)
                .setPresentation(sortDataIslands(legacySchema, dataIslands));
    }

    /**
     * Builds a root list holding one data source group. It pre-creates schema groups from the
     * first data source's schema map and then picks a destination list for each legacy data set.
     * Joins are deferred to the end of the root list, and finally empty groups are pruned or
     * marked.
     */
    protected List<ResourceElement> toClientResources(SchemaImpl legacySchema, ExpressionToClientConverter.Mode expressionConversionMode) {
        List<ResourceElement> clientResources = new ArrayList<ResourceElement>();
        List<String> schemas = new ArrayList<String>();
        List<ResourceObject> resources = legacySchema.getResources();
        if (resources != null && !resources.isEmpty()) {
            String dataSourceName = null;
            AbstractResourceGroupElement dataSourceGroup = new ResourceGroupElement();
            List<ResourceElement> rootElements = new ArrayList<ResourceElement>();
            rootElements.add(dataSourceGroup); 
            // The returned list is the root list itself, so constants and joins added to the root
            // later are part of the result.
            clientResources = rootElements;

            ArrayList<AbstractResourceGroupElement> dataSourceGroupElements = new ArrayList<AbstractResourceGroupElement>();
            dataSourceGroup.setElements(dataSourceGroupElements);
            // Until a defaultSchema entry is found, tables without a schema alias go directly
            // under the data source group.
            List<? extends SchemaElement> defaultSchemaGroup = dataSourceGroupElements;
            HashMap<String, ResourceGroupElement> clientSchemaMap = new HashMap<String, ResourceGroupElement>();

            if (legacySchema.getDataSources() != null && !legacySchema.getDataSources().isEmpty()) {
                // The map is copied, so dropping an empty defaultSchema entry does not change the
                // legacy data source. The empty value is how buildDataSourceElements marks a
                // missing default group.
                Map<String, String> schemaMap = new HashMap<String, String>(legacySchema.getDataSources().get(0).getSchemaMap());
                String declaredDefaultSchema = schemaMap.get("defaultSchema");
                if (declaredDefaultSchema == null || declaredDefaultSchema.isEmpty()) {
                    schemaMap.remove("defaultSchema");
                }
                schemas = new ArrayList<String>(schemaMap.keySet());
                for (String currentSchemaAlias: schemas) {
                    ArrayList<SchemaElement> schemaElements = new ArrayList<SchemaElement>();
                    if ("defaultSchema".equals(currentSchemaAlias)) {
                        defaultSchemaGroup = schemaElements;
                    }
                    String declaredSourceName = schemaMap.get(currentSchemaAlias);
                    // Reverses the source defaulting of jdbcSchemaToServer: sales to sales gives a
                    // null sourceName, while sales to SALES_DB keeps SALES_DB.
                    String schemaSourceName = currentSchemaAlias.equals(declaredSourceName) ? null : declaredSourceName;
                    ResourceGroupElement currentSchemaGroup = 
                            (ResourceGroupElement) ((ResourceGroupElement) new ResourceGroupElement().setName(currentSchemaAlias)).
                            setSourceName(schemaSourceName).setElements(schemaElements);
                    dataSourceGroupElements.add(currentSchemaGroup);
                    clientSchemaMap.put(currentSchemaAlias, currentSchemaGroup);
                }
            }
            List<JdbcBaseDataSet> legacyJoins = new ArrayList<JdbcBaseDataSet>();
            boolean isDataSourceIdSet = false;
            for (ResourceObject resource : resources) {
                //extract DataSource Name from legacy schema
                if (!isDataSourceIdSet && resource instanceof AbstractSemanticLayerDataSet) {
                    dataSourceName = null;
                    if (((AbstractSemanticLayerDataSet) resource).getDatasourceId() != null) {
                        dataSourceGroup.setSourceName(((AbstractSemanticLayerDataSet)resource).getDatasourceId());
                        dataSourceName = ((AbstractSemanticLayerDataSet)resource).getDatasourceId().replace(".",  "_");
                        dataSourceGroup.setName(dataSourceName);
                        isDataSourceIdSet = true;
                        ((ResourceGroupElement)dataSourceGroup).setKind("dataSource");
                    }
                }
                List<? extends SchemaElement> currentGroup = null;
                // Constants data sets go to the root list, next to the data source group.
                if (resource instanceof NullDataSet) {
                    currentGroup = rootElements;
                } else if (resource instanceof JdbcTableDataSet ||
                        (resource instanceof JdbcQueryDataSet && ((JdbcQueryDataSet) resource).getJoinInfo() != null)) {
                    JdbcBaseDataSet tableDataSet = (JdbcBaseDataSet) resource;
                    // Any JdbcQueryDataSet reaching this branch has join info and is deferred
                    // here, so only JdbcTableDataSet instances reach the cast below.
                    if (tableDataSet.getJoinInfo() != null) {
                        legacyJoins.add(tableDataSet);
                    } else {
                        //extract schema name or take default one
                        String dbSchemaName = ((JdbcTableDataSet) resource).getSchemaAlias();
                        if (dbSchemaName != null) {
                            // An alias missing from the schema map creates a new schema group
                            // without sourceName and is appended to the schemas list passed to the
                            // converter.
                            if (clientSchemaMap.containsKey(dbSchemaName)) {
                                currentGroup = clientSchemaMap.get(dbSchemaName).getElements();
                            } else {
                                schemas.add(dbSchemaName);
                                List<SchemaElement> schemaToAdd = new ArrayList<SchemaElement>();
                                ResourceGroupElement schemaGroupToAdd = (ResourceGroupElement)
                                        ((ResourceGroupElement) new ResourceGroupElement().setName(dbSchemaName)).setElements(schemaToAdd);
                                dataSourceGroupElements.add(schemaGroupToAdd);
                                clientSchemaMap.put(dbSchemaName, schemaGroupToAdd);
                                currentGroup = schemaToAdd;
                            }
                        } else {
                            currentGroup = defaultSchemaGroup;
                        }
                    }
                } else {
                    // Queries without join info and any other data set go directly under the data
                    // source group.
                    currentGroup = dataSourceGroupElements;
                }
                // Null only for deferred joins.
                if (currentGroup != null) {
                    ResourceElement resourceElement = groupConversionDelegator.fromLegacyElement(resource, schemas, dataSourceName, rootElements, expressionConversionMode);
                    ((List) currentGroup).add(resourceElement);
                }
            }
            // Joins are converted last, so the root list handed to the converter already holds
            // every other converted element.
            for (JdbcBaseDataSet legacyJoin : legacyJoins) {
                rootElements.add(groupConversionDelegator.fromLegacyElement(legacyJoin, schemas, dataSourceName, rootElements, expressionConversionMode));
            }

            //clean up client model
            if (!clientSchemaMap.isEmpty()) {
                // The defaultSchema group is taken out of the data source's children when it has
                // no non-empty sourceName, together with anything placed in it.
                ResourceGroupElement defaultSchemaGroupToCheck = clientSchemaMap.get("defaultSchema");
                if (defaultSchemaGroupToCheck != null &&
                        (defaultSchemaGroupToCheck.getSourceName() == null || defaultSchemaGroupToCheck.getSourceName().isEmpty())) {
                    dataSourceGroupElements.remove(defaultSchemaGroupToCheck);
                }
                for (ResourceGroupElement currentSchemaGroup: clientSchemaMap.values()) {
                    // Empty schema groups lose their element list and are marked with kind
                    // "schema", so they still appear as declared schemas.
                    if (currentSchemaGroup.getElements().isEmpty()) {
                        currentSchemaGroup.setElements(null);
                        currentSchemaGroup.setKind("schema");
                    }
                }
            }

            // The data source group is compared with a fresh group holding only an empty element
            // list; when they are equal, it is dropped from the root.
            if (((ResourceGroupElement) new ResourceGroupElement().setElements(new ArrayList<AbstractResourceGroupElement>())).equals(dataSourceGroup)) {
                rootElements.remove(dataSourceGroup);
            }
        }

        return clientResources;
    }
    
    /**
     * maps itemIds from data island root items to data island where these items occur
     * 
     * @param dataIslandsLocalizations  a map path => dataIsland
     * @return                          a map itemId => dataIslandId
     */
    protected Map<String, String> getLinkedRootItemsMapping(Map<String, ItemGroup> dataIslandsLocalizations) {
        // Maps each root item id of a localized data island to the map key of that island. If an
        // id occurs in several islands, the value depends on HashMap iteration order.
        Map<String, String> result = new HashMap<String, String>();
        for (String currentDataIslandPath: dataIslandsLocalizations.keySet()) {
            ItemGroup dataIsland = dataIslandsLocalizations.get(currentDataIslandPath);
            List<Item> items = dataIsland.getItems();
            if (items != null) {
                for (Item item: items) {
                    result.put(item.getId(), currentDataIslandPath);
                }
            }
        }
        return result;
    }

    /**
     * Returns client data islands keyed by server resource id. Item groups, then localized data
     * islands without items, then root items are placed into islands created on demand by
     * ensureDataIslandPresent; at the end, islands left with no elements get null elements.
     */
    protected Map<String, PresentationGroupElement> toClientDataIslands(SchemaImpl legacySchema, List<ResourceElement> clientResources, String dataSourceName) {
        Map<String, PresentationGroupElement> dataIslands = new HashMap<String, PresentationGroupElement>();
        List<ItemGroup> itemGroups = legacySchema.getItemGroups();
        Map<String, ItemGroup> dataIslandsLocalizations = getDataIslandsLocalization(legacySchema);
        
        // add items from legacy model itemGroups
        if (itemGroups != null && !itemGroups.isEmpty()) {
            for (ItemGroup itemGroup : itemGroups) {
                PresentationGroupElement presentationGroupElement = toClientPresentationGroup(itemGroup, legacySchema, dataSourceName, clientResources);
                String dataIslandId = itemGroup.getResourceId();
                ensureDataIslandPresent(dataIslandId, dataIslands, dataIslandsLocalizations, legacySchema, clientResources, dataSourceName);
                // An item group's resource id selects the data island it belongs to.
                dataIslands.get(dataIslandId).getElements().add(presentationGroupElement);
            }
        }

        // add localized data island which does not contain any items; one without a resource id
        // is left to sortDataIslands
        if (legacySchema.getDataIslands() != null) {
            for (ItemGroup dataIsland: legacySchema.getDataIslands()) {
                if (dataIsland.getResourceId() != null && !dataIsland.getResourceId().isEmpty()
                        && !dataIslands.containsKey(dataIsland.getResourceId())) {
                    String dataIslandId = dataIsland.getResourceId();
                    ensureDataIslandPresent(dataIslandId, dataIslands, dataIslandsLocalizations, legacySchema, clientResources, dataSourceName);
                }
            }
        }
        // add items from legacy model
        List<Item> items = legacySchema.getItems();
        if (items != null) {
            Map<String, String> linkedRootItemsMapping = getLinkedRootItemsMapping(dataIslandsLocalizations);
            for (Item item : items) {
                PresentationSingleElement presentationSingleElement = toClientPresentationSingleElement(item, legacySchema, dataSourceName, clientResources);
                String elementName = presentationSingleElement.getName();
                // A root item referenced by a localized data island (the constant references
                // written by collectConstantItems) goes to that island. Any other item's island is
                // derived from its resource path and converted to a server path.
                String dataIslandId = linkedRootItemsMapping.containsKey(elementName) ? linkedRootItemsMapping.get(elementName) : 
                    LegacySchemaResourceReferenceHelper.toServerResourcePath(getDataIslandPathFromElement(presentationSingleElement, clientResources), legacySchema);
                ensureDataIslandPresent(dataIslandId, dataIslands, dataIslandsLocalizations, legacySchema, clientResources, dataSourceName);
                dataIslands.get(dataIslandId).getElements().add(presentationSingleElement);
            }
        }
        Iterator<PresentationGroupElement> dataIslandsIterator = dataIslands.values().iterator();
        while (dataIslandsIterator.hasNext()) {
            PresentationGroupElement dataIsland = dataIslandsIterator.next();
            if (dataIsland.getElements().isEmpty()) {
                dataIsland.setElements(null);
            }
        }
        return dataIslands;
    }
    
    /**
     * Follows the order of the legacy data-island list. Each entry with a resource id takes its
     * client island out of the map; toClientDataIslands created one for every such id. An island
     * without a resource id becomes an empty group named by its id. Entries still in the map are
     * appended in HashMap order.
     */
    protected List<PresentationGroupElement> sortDataIslands(SchemaImpl legacySchema, Map<String, PresentationGroupElement> dataIslands) {
        ArrayList<PresentationGroupElement> result = new ArrayList<PresentationGroupElement>();
        HashSet<String> usedResource = new HashSet<String>();
        if (legacySchema.getDataIslands() != null) {
            for (ItemGroup dataIsland: legacySchema.getDataIslands()) {
                PresentationGroupElement element;
                if (dataIsland.getResourceId() != null && !dataIsland.getResourceId().isEmpty()) {
                    // The same resource id on two data islands is rejected with
                    // ResourceReferencedByMultiDataIslandsException.
                    if (usedResource.contains(dataIsland.getResourceId())) {
                        throw new ResourceReferencedByMultiDataIslandsException(
                                "The following resources are referenced by multiple data islands", dataIsland.getResourceId());
                    }
                    usedResource.add(dataIsland.getResourceId());
                    element = dataIslands.remove(dataIsland.getResourceId());
                } else {
                    element = new PresentationGroupElement();
                    element.setName(dataIsland.getId());
                }
                result.add(element);
            }
            if (!dataIslands.isEmpty()) {
                result.addAll(dataIslands.values());
            }
        } else {
            result.addAll(dataIslands.values());
        }
        return result;
    }

    /**
     * Keyed by resource id; islands without one share the null key, and for duplicate ids the
     * later island wins.
     */
    protected Map<String, ItemGroup> getDataIslandsLocalization(SchemaImpl legacySchema) {
        Map<String, ItemGroup> result = new HashMap<String, ItemGroup>();
        List<ItemGroup> dataIslands = legacySchema.getDataIslands();
        if (dataIslands != null) {
            for (ItemGroup dataIsland: dataIslands) {
                result.put(dataIsland.getResourceId(), dataIsland);
            }
        }
        return result;
    }

    /**
     * Creates the client island for an id only once. A localized island provides the name and
     * labels; its converted children are replaced by the fresh empty list below. Otherwise the
     * name is the last dot segment, e.g. "a.b.c" gives "c". The resource path is the id converted
     * to a client reference.
     */
    protected void ensureDataIslandPresent(String dataIslandId, Map<String, PresentationGroupElement> dataIslands, 
            Map<String, ItemGroup> dataIslandsLocalization, SchemaImpl legacySchema, 
            List<ResourceElement> resources, String dataSourceName) {
        if (!dataIslands.containsKey(dataIslandId)) {
            PresentationGroupElement dataIslandGroup;
            if (dataIslandsLocalization.get(dataIslandId) != null) {
                dataIslandGroup = toClientPresentationGroup(dataIslandsLocalization.get(dataIslandId), legacySchema, null, resources);
            } else {
                dataIslandGroup = (PresentationGroupElement) 
                        new PresentationGroupElement().setName(dataIslandId.substring(dataIslandId.lastIndexOf(".") + 1));
            }
            dataIslandGroup.setResourcePath(LegacySchemaResourceReferenceHelper.toClientResourceReference(
                    dataIslandId, legacySchema, dataSourceName, resources));
            dataIslands.put(dataIslandId, dataIslandGroup.setElements(new ArrayList<PresentationElement>()));
        }
    }
    
    /**
     * Copies the label, description and their ids, and turns the server id into the client name;
     * the cast to T is unchecked.
     */
    protected <T extends PresentationElement<T>> T toClientIdentifiedObject(IdentifiedObject serverObject, T clientObject) {
        return (T) clientObject.setDescriptionId(serverObject.getDescriptionId())
                .setLabelId(serverObject.getLabelId())
                .setLabel(serverObject.getLabel())
                .setDescription(serverObject.getDescription())
                .setName(serverObject.getId());
    }

    /**
     * Recursive: nested groups come before the group's own items in the result, and a group with
     * neither gets null elements.
     */
    protected PresentationGroupElement toClientPresentationGroup(ItemGroup itemGroup, SchemaImpl legacySchema, String dataSourceName, List<ResourceElement> resources) {
        ArrayList<PresentationElement> elements = new ArrayList<PresentationElement>();
        List<ItemGroup> itemGroups = itemGroup.getItemGroups();
        List<Item> items = itemGroup.getItems();
        if (itemGroups != null && !itemGroups.isEmpty()) {
            for (ItemGroup subItemGroup : itemGroups) {
                elements.add(toClientPresentationGroup(subItemGroup, legacySchema, dataSourceName, resources));
            }
        }
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                elements.add(toClientPresentationSingleElement(item, legacySchema, dataSourceName, resources));
            }
        }
        return ((PresentationGroupElement) toClientIdentifiedObject(itemGroup, new PresentationGroupElement()))
                .setElements(elements.isEmpty() ? null : elements);
    }

    /**
     * The item's resource id is turned into a client path and looked up among the client
     * resources. The type is copied only when that lookup finds a single element; aggregation,
     * mask, kind and hierarchical name come from the item.
     */
    protected PresentationSingleElement toClientPresentationSingleElement(Item item, SchemaImpl legacySchema, String dataSourceName, List<ResourceElement> resources) {
        String resourceReferencePath = LegacySchemaResourceReferenceHelper.
                toClientResourceReference(item.getResourceId(), legacySchema, dataSourceName, resources);
        SchemaElement element = DomainSchemaHelper.findResourceElement(resourceReferencePath, resources);
        String kindString = item.getDimensionOrMeasure();
        PresentationSingleElement presentationElement =
                ((PresentationSingleElement) toClientIdentifiedObject(item, new PresentationSingleElement()))
                        .setResourcePath(resourceReferencePath)
                        .setAggregation(item.getDefaultAgg())
                        .setMask(item.getDefaultMask())
                        .setKind(getClientKind(kindString))
                        .setHierarchicalName(getHierarchicalName(item));
        if (element != null && element instanceof ResourceSingleElement) {
            presentationElement.setType(((ResourceSingleElement)element).getType());
        }
        return presentationElement;
    }
    
    /**
     * Matching is case-insensitive through toUpperCase, so "dimension" gives level and "measure"
     * gives measure. Other Field.Kind values give null, and a string naming no Field.Kind makes
     * valueOf throw IllegalArgumentException.
     */
    protected PresentationSingleElement.Kind getClientKind(String kindString) {
        PresentationSingleElement.Kind clientKind = null;
        if (kindString != null) {
            Field.Kind kind = Field.Kind.valueOf(kindString.toUpperCase());
            switch (kind) {
                case DIMENSION: clientKind = PresentationSingleElement.Kind.level; break;
                case MEASURE: clientKind = PresentationSingleElement.Kind.measure; break;
                default: clientKind = null;
            }
        }
        return clientKind != null ? clientKind : null;
    }
    
    /**
     * Prefixes ancestor ids, outermost first: item "amount" in group "orders" inside group "sales"
     * gives "sales.orders.amount".
     */
    protected String getHierarchicalName(Item item) {
        StringBuilder builder = new StringBuilder(item.getId());
        ItemGroup parentGroup = item.getParentGroup();
        while (parentGroup != null) {
            builder.insert(0, parentGroup.getId() + ".");
            parentGroup = parentGroup.getParentGroup();
        }
        return builder.toString();
    }
}
