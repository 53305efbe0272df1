package com.brirenex.ji.semantic.action;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaEntityValidator;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants{

	// Orders item nodes before all other nodes.
	private class NodeSorter implements Comparator<TreeNode>{

    /**
     * Orders item nodes before all other nodes. Two items, or two non-items, compare equal, so
     * their order within each kind is left to the sort that uses this. Both nodes need a non-null
     * type.
     */
    public int compare(TreeNode o1, TreeNode o2) {
        boolean isFirstNodeItem = o1.getType().equals("ItemType");
        boolean isSecondNodeItem = o2.getType().equals("ItemType");
        if (isFirstNodeItem && (!isSecondNodeItem)) {
            return -1;
        } else if ((!isFirstNodeItem) && isSecondNodeItem) {
            return 1;
        }
        return 0;
    }
	}

	public Event processParameters(RequestContext context) throws Exception {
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

    // Alias changes are applied to the designer data before the model is processed, and only when
    // the parameter is non-empty.
    if ((aliasChangesJson != null) && (aliasChangesJson.length() > 0)) {
        Map aliasChangesMap = jsonToMap(aliasChangesJson);
        updateTableAlias(aliasChangesMap, designerData);
        updateSelectedView(aliasChangesMap, designerData.getSelectedView());
    }
    if ((selectedModel != null) && (!selectedModel.equals(""))) {
        MetaDataImpl selectedMetaData = processSelectedModel(selectedModel);

        // The else below belongs to page.equals("tables"). When page is null or a data source was
        // just added, the selected data is left as it was.
        if ((page != null) && (!Boolean.parseBoolean(addedDs)))
            if (page.equals("tables")) {
                // eventId must be present whenever page is "tables". For "pickDatasource", the
                // stored real metadata replaces the parsed model.
                if (eventId.equals("pickDatasource")) {
                    selectedMetaData = designerData.getSelectedRealMetaData();
                }
                MetaDataImpl mergedData = mergeSelectedMetaDataAndExistData(selectedMetaData, designerData.getSelectedData());
                designerData.setSelectedRealMetaData(selectedMetaData);
                if (Boolean.parseBoolean(replacedDs)) {
                    setMetaDataTreeFilter(context, designerData.getSelectedRealMetaData());
                }
                // The joins of the previous selection are carried into the merged data so that
                // changing tables keeps them.
                mergedData.setRelations(designerData.getSelectedData().getRelations());
                designerData.setSelectedData(mergedData);
            } else {
                selectedMetaData.setRelations(designerData.getSelectedData().getRelations());
                designerData.setSelectedData(selectedMetaData);
            }

        if (auto != null) {
            if (auto.equals("true")) {
                // Generated joins replace every existing relation, including ones the user edited.
                Set relations = autoGenerateJoins(dsmdMap, designerData);
                designerData.getSelectedData().setRelations(new ArrayList(relations));

                String joinsJson = createJoinsJSON(designerData);
                context.getFlowScope().put("autoGenerateJoins", "false");
                context.getFlowScope().put("joinsJSON", joinsJson);

            } else if (auto.equals("false")) {
            		
                // The relations are copied first because the same list is cleared in place and
                // then refilled below.
                List relations = new ArrayList();
                if (designerData.getSelectedData().getRelations() != null) {
                		relations.addAll(designerData.getSelectedData().getRelations());
                }
                designerData.getSelectedData().getRelations().clear();
                MetaDataImpl selData = designerData.getSelectedData();
                
                for (Iterator iter = relations.iterator(); iter.hasNext();) {
                    MetaRelation relation = ((MetaRelation) iter.next());
                    MetaEntity leftEntity = selData.getEntityById(relation.getLeftEntity().getId());
                    MetaEntity rightEntity = selData.getEntityById(relation.getRightEntity().getId());
                    
                    boolean left = leftEntity != null;
                    boolean right = rightEntity != null;
                    
                    // A join is kept only if both of its entities still exist in the selected
                    // data. It is rebuilt against the current entity objects, and only its "type"
                    // property carries over.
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
        
        // The map is taken from the joined data before it is rebuilt. This lets updateIslandsId
        // hand the previous ids back to islands that keep the same set of tables.
        Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
        designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
        
        updateIslandsId(designerData, tablesToIslandsMap);
        

        session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, createJoinMetaEntityFilter(designerData), null));
        setJoinTreeModel(context, designerData);
        
        MetaDataImpl realTables = getRealTablesFromSelectedMetaData(designerData);
        designerData.setInvalidEntityIds(checkEntitys(getMetaData(context), realTables));
                
        // Only the first selected data source is used.
        PresentationDataSource pds = null;
        // Only the first entry in the map's iteration order is used.
        Iterator dsEntries = designerData.getSelectedDatasources().entrySet().iterator();
        if (dsEntries.hasNext()) {
        	Map.Entry<String, PresentationDataSource> entry = (Map.Entry) dsEntries.next();
        	pds = entry.getValue();
        }

        // The same data source info is applied to the real metadata, the filtered real tables and
        // the selected data, so all three trees agree on invalid entities.
        updateDatasourceInfo(designerData.getSelectedRealMetaData(), designerData.getInvalidEntityIds(), pds);
        updateDatasourceInfo(realTables, designerData.getInvalidEntityIds(), pds);
        updateDatasourceInfo(designerData.getSelectedData(), designerData.getInvalidEntityIds(), pds);
        
        session.put("selectedTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));

        session.put("selectedMetaDataTreeDataProvider", new MetaDataTreeDataProvider(realTables, null, null, new MetaEntityValidator(designerData.getInvalidEntityIds(), null, "red")));
        
        // When a data source was just added, the metadata tree filter is left untouched.
        if (!Boolean.parseBoolean(addedDs)) {
            setMetaDataTreeFilter(context, realTables);
        }
        context.getFlowScope().put("selectedModelSetted", "true");
        context.getFlowScope().put("askForSchemas", "false");
        context.getFlowScope().put("datasourcesProperties", getPdsProps(context));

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
	 * Returns the metadata of the first selected data source that has an entry in the session
	 * cache, or null when none has one.
	 */
	private MetaData getMetaData(RequestContext context){
    Map dsmdMap = (Map) getSession(context).get("dataSourceMetaDataMap");
    DomainDesignerData designerData = getDesignerData(context);
    for (Iterator dsIter = designerData.getSelectedDatasources().keySet().iterator(); dsIter.hasNext();) {
        String dsId = (String) dsIter.next();
        PresentationDataSource ds = (PresentationDataSource) designerData.getSelectedDatasources().get(dsId);
        MetaData metaData = (MetaData) dsmdMap.get(ds.getId());
        if (metaData != null) return metaData;
    }
    return null;
	}

	// Collects the real tables behind the selected levels, skipping the special levels and query based ones.
	private MetaDataImpl getRealTablesFromSelectedMetaData(DomainDesignerData designerData) {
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
	 * Replaces all joins with the ones in joinsInput. Entries whose left or right id is not in the
	 * selected data are dropped silently. A missing "left", "right" or "type" key throws a
	 * JSONException.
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
        context.getFlowScope().put("joinsJSON", joins);
        


        // Built from the old joined data before the rebuild, as in processParameters.
        Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
        designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
        
        updateIslandsId(designerData, tablesToIslandsMap);
        updateResourceIds(designerData, tablesToIslandsMap);
        
        session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, createJoinMetaEntityFilter(designerData), null));
        setJoinTreeModel(context, designerData);

        // This overwrites the raw input stored above with JSON built from the relations that were
        // kept, so dropped joins do not reach the page.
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
    MetaDataImpl joinedData = designerData.getJoinedData();
    if ((joinedData != null) && (joinedData.getRootLevel() != null) && (joinedData.getRootLevel().getSubLevels() != null)) {
        List view = designerData.getSelectedView();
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
        // Groups are updated only after every item id is rewritten, because a group's id is
        // derived from the first segment of its children's ids.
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
	 * Returns the part after the last dot, so "a.b.c" gives "c". An id with no dot is returned
	 * whole.
	 */
	private String getFieldResourceId(String resourceId) {
    String[] res = resourceId.split("\\.");
    return res[res.length - 1];
	}

	/**
	 * Returns the part before the first dot, so "isl1.t.f" gives "isl1".
	 */
	private String getDataIslandFromResourceId(String resourceId) {
    String[] res = resourceId.split("\\.");
    return res[0];
	}

	private String getItemId(MetaEntity entity) {
    return (String) entity.getProperties().get("itemId");
	}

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

        // The posted view replaces the whole selected view and is not merged with it.
        designerData.setSelectedView(new ArrayList(getItems(array, null)));

        SLSchemaTreeDataProvider provider = new SLSchemaTreeDataProvider(
            designerData.getSelectedView(), designerData.getInvalidPresentationObjectsMap(), null, new DomainDesignerAction.NodeSorter(),
            com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider.Component.DOMAIN_DESIGNER);

        // Nodes keep their list position, and NodeSorter only moves items ahead of groups.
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
        // Each entry carries an islandId and its tablesIds. Two entries with the same table set
        // leave only the later island id.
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
	 * The result goes to the request scope as a JSON array string for an AJAX caller. It comes
	 * from a HashSet, so its order is not fixed.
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

}
