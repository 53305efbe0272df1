package com.brirenex.ji.semantic.action;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldType;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaEntityImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaTableImpl;
import com.brirenex.commons.semantic.tree.JdbcMetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaEntityValidator;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerServiceImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants {


    private RepositoryService repository;

    private MetaDataFactoryFactory metaDataFactoryFactory;

  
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
            // Selected data sources are keyed by design id in setDatasources, so that call must
            // come before this one for the id to resolve.
            PresentationDataSource pds = ((PresentationDataSource) designerData.getSelectedDatasources().get(designId));
            Map metaDataFromSchemas = new HashMap();
            // The data source is read from the cache that checkForSchemasUnwrapped fills by uri,
            // so that step must have run for this uri.
            DataSource dataSource = (DataSource) designerData.getCachedDatasources().get(pds.getUri());
            Map<String, Map<String, Set<String>>> props = (Map<String, Map<String, Set<String>>>) designerData.getPresentationDatasourcesProperties().get(pds.getDesignId());
            // one metadata per selected catalog or schema
            Iterator iter = props.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                Set<String> schemas = (Set<String>) entry.getValue();
                // Empty sets are skipped; if every set is empty, no per-schema metadata is built
                // and the whole data source is read below.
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
                        // The chosen schemas are set on the virtual data source before any
                        // metadata is requested for it.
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

            // Merged metadata prefixes every id with its schema or catalog name, while metadata
            // for the whole data source keeps plain ids.
            if (metaDataFromSchemas.size() > 0) {
                metaData = convertFromSchemasMetaData(metaDataFromSchemas);
            } else {
                metaData = (MetaData) dsMap.get(pds.getId());
                metaData = metaDataFactoryFactory.getMetaData(dataSource, new HashMap());
            } 
           
            // This replaces any metadata cached earlier for this data source id.
            dsMap.put(pds.getId(), metaData);
			MetaDataTreeDataProvider treeDataProvider = null;
			// parseBoolean returns false for a missing "added" parameter, so a request without it
			// takes the existing-model branch.
			if (!Boolean.parseBoolean(addedDs)){
				MetaDataImpl selectedRealMetaData = processSelectedModel(selectedModel);
				// This must run before checkEntitys so that the newly added columns are also
				// checked against the data source.
				addNewFieldsToSelectedData(metaData, selectedRealMetaData);
				designerData.setSelectedRealMetaData(selectedRealMetaData);

                // Entities with these ids are drawn in red by the validator in the selected tree.
                Map<String, String> invalidEntitysIds = checkEntitys(metaData, designerData.getSelectedRealMetaData());
                designerData.setInvalidEntityIds(invalidEntitysIds);

				session.put("selectedMetaDataTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedRealMetaData(), 
                        null, null, new MetaEntityValidator(designerData.getInvalidEntityIds(),null,"red")));
				treeDataProvider = new JdbcMetaDataTreeDataProvider(metaData, 
						pds, createTableMetaEntityFilter(designerData.getSelectedRealMetaData()), null);
			} else {
                // A newly added data source starts with an empty selection and no invalid ids.
                designerData.setSelectedRealMetaData(DomainDesignerServiceImpl.getEmptyMetaData());
				designerData.setSelectedData(DomainDesignerServiceImpl.getEmptyMetaData());
                designerData.setInvalidEntityIds(new HashMap<String, String>());
				treeDataProvider = new JdbcMetaDataTreeDataProvider(metaData, pds);
			}

            tdpMap.put(pds.getId(), treeDataProvider);

            session.put("choiceTreeDataProvider", treeDataProvider);
            // The supported Java types are sent as one comma-joined string.
            session.put("ddFiledJavaTypes", joinList((List)designerData.getSupportedJavaTypes().get(pds.getId()), ","));

            context.getFlowScope().put("selectedDatasource", pds.getId());

            setDesignerData(context, designerData);
            
         
            context.getRequestScope().put("ajaxResponseModel", "\"success\"");
        } catch (MetaDataException ex) {
            throw new JSShowOnlyErrorMessage(ex.getMessage());
        }
        return success();
    }
   
	// adds to the selected tables the columns that exist in the data source but are not selected yet
	private void addNewFieldsToSelectedData(MetaData originalMetaData, MetaDataImpl selectedMetaData){
		for (MetaLevel selectedLevel : selectedMetaData.getRootLevel().getSubLevels()){
			String selectedTableName = (String) selectedLevel.getPropertyString("table");
			for (MetaLevel originalTable : originalMetaData.getRootLevel().getSubLevels()){
				// Only lazy tables are matched, so a selected table whose original is not a
				// MetaLazyLevel gets no new columns.
				if ((selectedTableName.equals(originalTable.getId())) && (originalTable instanceof MetaLazyLevel)){
					MetaLazyLevel lazy = (MetaLazyLevel)originalTable;
					if (!lazy.isLoaded())
						lazy.load();
					List<MetaItem> newItems = new ArrayList<MetaItem>();
					for (MetaItem originalItem : lazy.getItems()){
                        // Only the last dot-separated segment is compared, so schema or table
                        // prefixes do not matter; for example "sales.orders.amount" matches a
                        // selected item whose "itemId" is "amount".
                        String[] t = originalItem.getId().split("\\.");
                        String originalItemId = t[t.length-1];
				        boolean found = false;
						for (MetaItem selectedItem : selectedLevel.getItems()){
							String selectedItemId=(String) selectedItem.getPropertyString("itemId");
							if (originalItemId.equals(selectedItemId)){
								found = true;
								break;
							}
						}
						// New columns are collected first and added after the scan, because the
						// inner loop iterates selectedLevel.getItems() and adding to that list
						// during the scan would break the iteration.
						if (!found )
							newItems.add(originalItem);
					}

					for (MetaItem newItem:newItems){
                        // Columns with an unsupported type are never added to the selection.
                        if (ObjectType.NOT_SUPPORTED.equals(newItem.getType())) continue;
						MetaItemImpl newSelectedItem = cloneMetaItem(newItem);

						newSelectedItem.addProperty("dataSource", selectedLevel.getPropertyString("dataSource"));
                        newSelectedItem.addProperty("datasourceId", selectedLevel.getPropertyString("datasourceId"));
						newSelectedItem.addProperty("repoId", selectedLevel.getPropertyString("repoId"));
						newSelectedItem.addProperty("table", selectedLevel.getPropertyString("table"));

                        String[] t = newSelectedItem.getId().split("\\.");
                        String itemId = t[t.length-1];
                        // The new id uses the selected level id, not the table name, e.g. level
                        // "orders1" and column "amount" give "orders1.amount", while originalId
                        // uses the "table" property.
                        String id = selectedLevel.getId() + "." + itemId;

						newSelectedItem.setId(id);
                        newSelectedItem.addProperty("itemId", itemId);
                        newSelectedItem.addProperty("originalId", selectedLevel.getPropertyString("table")	+ "." + itemId);
						newSelectedItem.setParentLevel(selectedLevel);
						selectedLevel.getItems().add(newSelectedItem);
						// Registering in the entity map lets checkEntitys, which walks that map,
						// see the new column.
						selectedMetaData.addMetaEntityToMap(newSelectedItem);
					}

				}
			}
		}
	}

    /**
     * Returns the ids of selected entities whose "originalId" has no case-insensitive match in the
     * data source metadata. The values are always empty strings, so only the keys matter. A null
     * metadata gives an empty map.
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

                // This lookup pass depends on the loading pass above being complete, because
                // columns of a lazy table can be found only after it is loaded.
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

    private void updateDatasourceInfo(MetaDataImpl selectedMetaData, Map<String, String> invalidIds, PresentationDataSource pds) throws Exception {
        Map<String, MetaEntity> entityMap = selectedMetaData.getEntityMap();
        for (Map.Entry<String,MetaEntity> entry : entityMap.entrySet()) {
            MetaEntity entity = entry.getValue();
            if (entity instanceof MetaLevel) {
                MetaLevel table = (MetaLevel)entity;
                // A table gets the data source's repoId and design id only when neither the table
                // nor any of its items is invalid; otherwise it is left unchanged.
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
        JdbcMetaDataImpl metaData = null;
        for(Iterator iter = metaDatasFromSchemas.entrySet().iterator(); iter.hasNext();){
            Map.Entry entry = (Map.Entry) iter.next();
            String schema = (String) entry.getKey();
            JdbcMetaDataImpl schemasMetaData = (JdbcMetaDataImpl)entry.getValue();
            // The merged metadata takes its factory and data source from the first entry. An empty
            // map returns null, but pickDatasource calls this method only when the map is
            // non-empty.
            if (metaData == null){
                metaData = new JdbcMetaDataImpl(schemasMetaData.getMetaDataFactory(), schemasMetaData.getDataSource());
                MetaLevelImpl rootLevel = new MetaLevelImpl();
                rootLevel.setSubLevels(new ArrayList());
                metaData.setRootLevel(rootLevel);
            }

            for(Iterator it = schemasMetaData.getRootLevel().getSubLevels().iterator(); it.hasNext();){
                JdbcMetaTableImpl table = (JdbcMetaTableImpl) it.next();

                // Prefixing happens before the table joins the merged root, so the merged entity
                // map is keyed by the prefixed ids.
                addSchemaIdToItems(schema, table,  metaData);

                metaData.getRootLevel().getSubLevels().add(table);
                // The table is re-parented onto the merged metadata.
                table.setMetaData(metaData);
            }
            metaData.getRelations().addAll(schemasMetaData.getRelations());
            metaData.getProperties().putAll(schemasMetaData.getProperties());
            metaData.getEntityMap().putAll(schemasMetaData.getEntityMap());
        }
        return metaData;
    }

    private MetaEntity addSchemaIdToItems(String schema, MetaEntityImpl entity, MetaDataImpl metaData){
       // Applied recursively to sublevels and items, e.g. schema "sales" turns id "orders" into
       // "sales.orders". Only levels are relabeled, so the label "Orders" becomes "sales_Orders".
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

    public Event checkForSchemas(RequestContext context) throws Exception{
        try{
            return checkForSchemasUnwrapped(context);
        } catch (MetaDataException e){
            // The exception arguments are passed on so the shown message can be filled in.
            throw new JSShowOnlyErrorMessage(e.getMessage(), e.getArgs());
        }
    }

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

        // Only the first data source in the array is examined; an empty array fails here.
        PresentationDataSource pds = presentationDatasources.get(0);
        Properties dsProps = (Properties) designerData.getDatasourcesProperties().get(pds.getUri());
        // Properties and the data source are cached per uri, so the repository is read once per
        // uri within the designer data.
        if (dsProps == null){
            DataSource dataSource = (DataSource) repository.getResource(null, pds.getUri());
            MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
            dsProps = metaDataFactory.getDatasourceProperties(dataSource);
            designerData.getCachedDatasources().put(pds.getUri(), dataSource);
            designerData.getDatasourcesProperties().put(pds.getUri(), dsProps) ;
        }
        // Catalogs are never read, so the "catalogs" array in the response is always empty.
        String dbCatalogs = null;
        String dbSchemas = (String) dsProps.getProperty("DB_SCHEMAS");
        JSONObject jsonMap = new JSONObject();
        JSONArray jsonCatalogs = new JSONArray();
        String [] catalogs = dbCatalogs != null? dbCatalogs.split(",") : new String[0];
        for(int i=0; i < catalogs.length; i++){
            jsonCatalogs.put(catalogs[i]);
        }
        jsonMap.put("catalogs",jsonCatalogs);
        // DB_SCHEMAS is comma-separated, e.g. "public,sales" becomes ["public","sales"]. The
        // response shape is [{designId: {"catalogs": [], "schemas": [...]}}].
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
     * Produces {designId: {type: [names]}}, the same shape that setDatasources parses from
     * "datasourcesProperties".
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

    private PresentationDataSource getPresentationDataSourceFromJson(JSONObject obj) throws Exception{
        PresentationDataSource pds = new PresentationDataSource();
        pds.setId(obj.getString("id"));
        // The JSON "name" field becomes the design id.
        pds.setDesignId(obj.getString("name"));
        pds.setUri(obj.getString("uri"));
        return pds;
    }

    private PresentationDataSource getPresentationDataSourceFromJson(String jsonString) throws Exception{
        return getPresentationDataSourceFromJson(new JSONObject(jsonString));
    }

    public Event setDatasources(RequestContext context) throws Exception{
        Map session = context.getExternalContext().getSessionMap().asMap();
        DomainDesignerData designerData = getDesignerData(context);
        String ds = context.getRequestParameters().get("datasources");
        String props = context.getRequestParameters().get("datasourcesProperties");
        context.getRequestParameters().get("replaced");
        // Without a "datasources" parameter, nothing in the designer data changes.
        if(ds!=null){
            JSONArray array = new JSONArray(ds);
            // The whole selection is replaced, not merged.
            designerData.getSelectedDatasources().clear();
            for (int i = 0; i < array.length(); i++) {
			  	JSONObject object = array.getJSONObject(i);
                PresentationDataSource dataSource = new PresentationDataSource(object.getString("id"), object.getString("name"), object.getString("uri"));
                designerData.getSelectedDatasources().put(dataSource.getDesignId(), dataSource);
			}
            // Properties are replaced only when sent; otherwise the earlier properties stay
            // alongside the new selection.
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
                        // A set drops duplicate names and their order.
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
}
