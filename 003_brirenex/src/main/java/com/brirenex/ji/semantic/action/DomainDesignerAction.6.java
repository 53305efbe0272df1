package com.brirenex.ji.semantic.action;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.BaseJdbcMetaDataFactoryImpl;
import com.brirenex.commons.semantic.validate.InvalidQueryException;
import com.brirenex.commons.semantic.validate.UniqueIdContraintViolationException;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.service.SemanticDataService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants {

	
	private MetaDataFactoryFactory metaDataFactoryFactory;
	private MessageSource messages;

	/**
	 * Runs a JDBC query and returns its columns as JSON
	 * @param context  flow context
	 */
	public Event runJDBCQuery(RequestContext context) throws Exception {
		String querySql = (String) context.getRequestParameters().get("createdQuerySql");
		String designId = (String) context.getRequestParameters().get("selectedDatasource");
		DomainDesignerData designerData = getDesignerData(context);
		if (designerData.getSelectedDatasources().size() == 0) {
		    context.getRequestScope().put("ajaxResponseModel", 
		        "{\"error\":\"" + messages.getMessage("DD_JDBCQUERY_EDITOR_ERROR_NO_DATASOURCE", null, LocaleContextHolder.getLocale()) + "\"}");
		    return success();
		}
		PresentationDataSource pds = (PresentationDataSource)designerData.getSelectedDatasources().get(designId);
		DataSource dataSource = (DataSource) designerData.getCachedDatasources().get(pds.getUri());

		String response = "{\"error\":\"Unexpected error\"}";

		MetaDataFactory metaDataFactory = metaDataFactoryFactory.getMetaDataFactory(dataSource.getClass());
		if (metaDataFactory != null) {
			if (metaDataFactory instanceof BaseJdbcMetaDataFactoryImpl) {
				try {
					BaseJdbcMetaDataFactoryImpl factory = (BaseJdbcMetaDataFactoryImpl)metaDataFactory;
					List<Map> columns = factory.getColumnsFromJDBCQuery(dataSource, querySql);

					List<String> jsonFileds = new ArrayList<String>();
					for (Map field : columns) {
						Object objType = (Object)field.get("type");
						if (objType != ObjectType.NOT_SUPPORTED) {
							jsonFileds.add(convertMapToJSONString(field));
						}
					}
					response = "{\"success\":[" + join(jsonFileds, ",") + "]}";
				} catch (Exception ex) {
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
		String emptySetsString = (String) context.getRequestParameters().get("emptySets");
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
	
	
	public Event updateJoinView(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		context.getRequestScope().put("ajaxResponseModel", "\"success\"");
		return success();
	}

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
                    if (itemJson.has("expression")) {
                        item = new CalculatedFieldImpl();
                    } else {
                        item = new MetaItemImpl();
                    }
					String fItemId = itemJson.optString("itemId");
					String fieldDbName = itemJson.optString("fieldDbName");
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
				existsLevel = cloneMetaLevel(existsLevel);
				for(MetaItemImpl newItem:newItems){
					newItem = cloneMetaItem(newItem);
					newItem.setParentLevel(existsLevel);
					existsLevel.getItems().add(newItem);
				}
				if(realTable != null) {
					List<MetaItemImpl> deletedItems = new ArrayList<MetaItemImpl>();
					for(MetaItem existsItem : existsLevel.getItems()) {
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
	
	private String createLevelId(String dsId, String itemId){
		return new StringBuffer().append(dsId).append('.').append(itemId).toString();
	}	

}
