package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaEntityImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.domain.DomainMetaDataFactoryImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.BaseJdbcMetaDataFactoryImpl;
import com.brirenex.commons.semantic.rule.RuleHelper;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import com.brirenex.ji.semantic.domaindesigner.DomainSchemaParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.webflow.execution.RequestContext;

public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants {

	private RepositoryService repository;

	private MetaDataFactoryFactory metaDataFactoryFactory;

	private DomainSchema domainSchema;
	
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Get MetaData from Schema
	 */
	private MetaData getMetaDataFromSchema(PresentationDataSource pds, Map<String, Map<String, Set<String>>> selectedDsProps, Schema schema, RequestContext context) throws Exception {
        MessageSource ms = null;
		SchemaLabelResolver labelResolver = new SchemaLabelResolver(ms, repository);
		MetaDataImpl metaData = new MetaDataImpl();
		List groups = schema.getPresentationObjectsHolder().getItemGroups();
		List items = schema.getPresentationObjectsHolder().getItems();
		MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(SemanticLayerDataSource.class);
		// The factory for SemanticLayerDataSource must be a DomainMetaDataFactoryImpl, or this
		// cast fails.
		MetaLevelImpl root = ((DomainMetaDataFactoryImpl)metaDataFactory).createMetaLevel(groups, items, labelResolver, schema, metaData);
		root.setId("root");
		metaData.setRootLevel(root);
		return metaData;
	}

	/**
	 * Get MetaData from DataSource
	 */
	private MetaData getMetaDataFromDs(PresentationDataSource pds, Map<String, Map<String, Set<String>>> selectedDsProps, RequestContext context) throws Exception {
		// The data source and its properties are cached per URI in the designer data, so the
		// repository and factory are asked only once per URI.
		DomainDesignerData designerData = getDesignerData(context);
		DataSource dataSource = (DataSource)designerData.getCachedDatasources().get(pds.getUri());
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
		// Selected properties are keyed by the design id. A missing entry or missing "schemas" set
		// means no schemas were chosen.
		Map<String, Set<String>> props = (Map<String, Set<String>>)selectedDsProps.get(pds.getDesignId());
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
		// Metadata is read per selected schema and merged only when schemas were chosen and the
		// data source reports DB_SCHEMAS.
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
		// Supported types are keyed by the presentation data source id, not its URI.
		designerData.getSupportedJavaTypes().put(pds.getId(), getSupportedJavaTypes(dataSource));
		return metaData;
	}

	/**
	 * @param dataSource
	 * @return List of supported Java type 
	 */
	private List getSupportedJavaTypes(DataSource dataSource) {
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
	 * Returns null for entities that are neither levels nor items, or that have no "itemId"
	 * property.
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
	 * The order matters. The selected view must be set before the alias changes are applied, and
	 * the joined data must be built before updateIslandsId reads it. updateIslandsId also rewrites
	 * the selected view.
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
		return new StringBuffer().append(parentId).append('.').append(childName).toString();
	}
	
    /**
     * Each presentation object, including those nested in groups, is renamed at most once. Objects
     * renamed by one alias entry are dropped before the next entry, so a chain such as a->b, b->c
     * does not rename one object twice.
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
			itemsAndGroupsList.removeAll(updatedItemsAndGroupsList);
		}
	}

	// Update level(table) labels in the DomainDesignerData after alias was changed
	private void updateTableAlias(Map<String, String> aliasChangesMap, DomainDesignerData designerData) {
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
						// Field ids are rebuilt from the new table id, and rules that refer to the
						// old field id are moved with them.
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
		MetaDataImpl joinedData = designerData.getJoinedData();
    	if (joinedData == null || joinedData.getRootLevel() == null || joinedData.getRootLevel().getSubLevels() == null) {
    		return;
    	}
    	// Matches ids that start with the data island label followed by a digit from 1 to 9, which
    	// count as generated ids.
    	Pattern pattern = Pattern.compile("^" + designerData.getDataIslandLabel() + "[1-9]$+");
    	List islandsList = joinedData.getRootLevel().getSubLevels();
    	Map tables2NewIslands = new HashMap();
    	Iterator islands = islandsList.iterator();
    	while (islands.hasNext()) {
    		MetaLevelImpl newIsland = (MetaLevelImpl)islands.next();
    		List tablesList = newIsland .getSubLevels();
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
				// Every previous island had a generated label id, so this island keeps the id it
				// already has.
				if (generetedIds == prevIslansIdsList.size()) {
					continue;
				}
				// The previous ids come from a HashSet, so their order in the joined id is not
				// fixed; previous islands "A" and "B" give "A_B" or "B_A".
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
    			newIsland.setId(id);
    			newIsland.setLabel(id);
    			newIsland.getProperties().put("itemId", id);
    			joinedData.addLevelToEntityMap(newIsland);
			}
    		
		}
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
						// Every table of a new island must be found in joinedData by id, or the
						// whole update fails.
						if (table == null) {
							throw new IllegalArgumentException("Can not find table '" + tableIdFromNewIsland + "' in joinedData");
						}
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
	 * Replaces the old alias only as a whole dot-separated segment: the full id, else a leading
	 * segment, else the first inner one. With old "T1" and new "T2", "T1" gives "T2", "T1.col"
	 * gives "T2.col" and "ds.T1.col" gives "ds.T2.col". An alias found only at the end, after a
	 * dot, is left unchanged.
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
			newId = resourceId.replaceFirst(oldAliasAtTheMiddle.toString(), newAliasAtTheMiddle.toString());
		}
		return newId;
	}
}
