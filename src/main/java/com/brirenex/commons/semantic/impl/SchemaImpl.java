/*
 * Holds one semantic layer model: resources (data sets and their fields) indexed by id,
 * presentation items and item groups, an expression evaluator, and a data source resolver that
 * builds data sets. Presentation objects are indexed in a lazily built id map. Building that map
 * also registers a substitution variable in the evaluator for each item and top-level group,
 * mapping it to field ids. A derived schema keeps a reference to its base schema: resource,
 * presentation-object and collaborator lookups fall back to the base when the derived schema lacks
 * an entry. When a security resolver is set, presentation objects are filtered through it, and the
 * resolve methods mark fields the user cannot see rather than dropping them.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.BaseDataSetElement;
import com.brirenex.commons.semantic.DataSourceElement;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.PresentationObjects;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaResourceResolver;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.commons.xml.EasyXMLMapping;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Root of the semantic layer model.
 */
public class SchemaImpl extends BaseDataSetElement implements Schema, PresentationObjects, ResourceObject, 
															  SchemaResourceResolver, DataSourceResolver, EasyXMLMapping, 
															  Serializable {
	
	/**
	 * Id given to any resource added without one; getDefaultDataSet looks up the resource stored
	 * under this id.
	 */
	public static final String DEFAULT_RESOURCE = "default";

	private static final Log log = LogFactory.getLog(SchemaImpl.class);
	
	/**
	 * Copied into every derived schema by the protected constructor.
	 */
	protected String version;
	// This is the optional security resolver
	protected SemanticLayerSecurityResolver securityResolver;
	// This is the optional security definition used to create the optional security resolver
	protected SecurityDefinition securityDefinition;
	
	// presentation layer

	protected List itemGroups = null;
	
	// resource/schema layer
	protected List<ResourceObject> resources = new ArrayList<ResourceObject>();
	/**
	 * Index of this schema's own resources by id, kept in step with the resources list by
	 * addResource; setResources replaces it with an insertion-ordered map.
	 */
	private Map<String, ResourceObject> resourcesById = new HashMap<String, ResourceObject>();

	/**
	 * Cache of presentation objects by id, including nested group children and base schema
	 * entries; an empty map counts as not yet built, so the setters clear it to force a rebuild on
	 * next access.
	 */
	private Map presentationObjectById = new HashMap();

	protected List items = new ArrayList();


	/**
	 * Receives one substitution variable per item and top-level group when the id map is built;
	 * translateFilter parses with it.
	 */
	private ExpressionEvaluator expressionEvaluator;
	/**
	 * Parent schema consulted when a lookup finds nothing locally; null for a root schema.
	 */
	private SchemaImpl baseSchema;
	private String name;
	private Map operatorMap;
	private ObjectTypeMapper objectTypeMapper;
	/**
	 * Shared by reference with derived schemas, so data source maps and open services are common
	 * to the whole chain.
	 */
	private DataSourceResolverImpl dataSourceResolver;
	// the data sources with the database schemas they use, and the data islands (top-level
	// groups of joined resources); both optional
	private List<DataSourceElement> dataSources;
	private List<ItemGroup> dataIslands;
	
	public SchemaImpl() {
		super();
	}
	
	/**
	 * Derived schema starts with no resources, items or groups of its own and shares the base's
	 * resolver, type mapper, operator map, security settings and version; setSchema is not called
	 * on the shared resolver here.
	 */
	protected SchemaImpl(SchemaImpl baseSchema) {
		super();
		setBaseSchema(baseSchema);
		this.dataSourceResolver = baseSchema.dataSourceResolver;
		// The evaluator is derived rather than shared, so variables registered in this schema go
		// to the derived evaluator; the base must already have an evaluator, directly or through
		// its own base.
		this.expressionEvaluator = baseSchema.getEvaluator().getDerivedEvaluator();
		this.objectTypeMapper = baseSchema.objectTypeMapper;
		this.operatorMap = baseSchema.operatorMap;
		this.securityDefinition = baseSchema.securityDefinition;
		this.securityResolver = baseSchema.securityResolver;
		this.version = baseSchema.version;
	}
		
	public DataSourceResolverImpl getDataSourceResolver() {
		return dataSourceResolver;
	}

	public void setDataSourceResolver(DataSourceResolverImpl dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
		// Binds the resolver back to this schema; a null argument throws NullPointerException.
		dataSourceResolver.setSchema(this);
	}
	
	public SchemaImpl getBaseSchema() {
		return baseSchema;
	}

	public void setBaseSchema(SchemaImpl baseSchema) {
		this.baseSchema = baseSchema;
	}

	public SchemaImpl createDerivedSchema() {
		// The new schema is empty until resources or items are added, and resolves everything else
		// through this one.
		return new SchemaImpl(this);
	}
	
	public List getItemGroups() {
		// The returned list is whatever the security resolver yields; the list is null when no
		// group was ever added or set.
		if (getSecurityResolver() != null) {
			return getSecurityResolver().filterPresentationObjectsBySecurity(itemGroups);
		} else {
			return itemGroups;
		}
	}
	
	public void addItemGroup(ItemGroup group) {
		// Creates the list on first use, then indexes the group, its children and their evaluator
		// variables at once instead of waiting for a rebuild.
		if (itemGroups == null) {
			itemGroups = new ArrayList();
		}
		itemGroups.add(group);
		addPresentationObject(group);
	}
	
	private void addPresentationObject(PresentationObject po) {
		// Wraps the single object so the recursive list-based registration can be reused.
		List poList = new ArrayList();
		poList.add(po);
		addItemsToPOByIdMap(poList);		
	}

	public List getItems() {
		if (getSecurityResolver() != null) {
			return getSecurityResolver().filterPresentationObjectsBySecurity(items);
		} else {
			return items;
		}
	}
	
	public Map getPresentationObjects() {
		if (getSecurityResolver() != null) {
			// Both branches return a read-only view; callers cannot add ids through it.
			return Collections.unmodifiableMap(getSecurityResolver().filterPresentationObjectsBySecurity(
				getPresentationObjectByIdMap()));
		} else {
			return Collections.unmodifiableMap(getPresentationObjectByIdMap());
		}
	}
	
	public void setItemGroups(List newItemGroups) {
		// Copies the list, so later changes to the caller's list are not seen; a null argument
		// throws NullPointerException.
		this.itemGroups = new ArrayList(newItemGroups);
		// Clearing forces the next map access to rebuild the index and register variables for the
		// new groups.
		presentationObjectById.clear();
	}
	
	public void setItems(List newItems) {
		this.items = new ArrayList(newItems);
		presentationObjectById.clear();
	}
	
	public Map<String, ResourceReference> getDatasources() {
		// Requires a resolver to have been set or inherited.
		return dataSourceResolver.getDataSourceMap();
	}
	
	// Schema interface
	public PresentationObjects getPresentationObjectsHolder() {
		// The schema acts as its own presentation object holder and its own resource holder.
		return this;
	}
	
	public ResourceObject getResourceObjectsHolder() {
		return this;
	}
	
	public void setDatasources(Map<String, ResourceReference> datasources) {
		dataSourceResolver.setDataSourceMap(datasources);
	}

	public List getResources() {
		return resources;
	}

	public void setResources(List resources) {
		// Nulling the list makes addResource create a fresh list and map on the first add; with a
		// null or empty argument the list stays null.
		this.resources = null;
		this.resourcesById = new LinkedHashMap<String, ResourceObject>();
		if (resources != null) {
			for (Iterator ri = resources.iterator(); ri.hasNext();) {
				addResource((ResourceObject) ri.next());
			}
		}
		// Items may point to resources that changed, so the presentation index is rebuilt on next
		// use.
		this.presentationObjectById.clear();
	}
	
	public void addResource(ResourceObject res) {
		if (resources == null) {
			this.resources = new ArrayList<ResourceObject>();
			this.resourcesById = new LinkedHashMap<String, ResourceObject>();
		}
		String id = res.getId();
		// A null id becomes "default", so adding two resources without ids leaves only the second.
		if (res.getId() == null) {
			id = DEFAULT_RESOURCE;
		}
		// Replacing an id drops every existing list entry with that id before the new one is
		// appended, keeping list and map consistent.
		if (resourcesById.containsKey(id)) {
			for(Iterator<ResourceObject> ri = resources.iterator();ri.hasNext();) {
				ResourceObject r = ri.next();
				if(r.getId().equals(id)) ri.remove();
			}
		}			
		res.setId(id);
		resources.add(res);
		resourcesById.put(res.getId(), res);
		// Every resource must be a semantic layer data set, or this cast throws
		// ClassCastException; the data set then resolves references through this schema.
		AbstractSemanticLayerDataSet ds = (AbstractSemanticLayerDataSet) res;
		ds.setResourceResolver(this);
		ds.setParent(this);
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	protected Map getPresentationObjectByIdMap() {
		// The base entries go in first and own items and groups after them, so an own object
		// replaces a base object with the same id.
		if (presentationObjectById.isEmpty()) {
			if (baseSchema != null) {
				presentationObjectById.putAll(baseSchema.getPresentationObjectByIdMap());
			}
			addItemsToPOByIdMap(items);
			addItemsToPOByIdMap(itemGroups);
		}
		
		return presentationObjectById;		
	}

	public PresentationObject getPresentationObjectById(String id) {
		return getPresentationObjectById(id, true);
	}

	protected PresentationObject getPresentationObjectById(String id, boolean secured) {
		// With secured false the raw object is returned even if the security resolver would hide
		// it; the resolve and translate methods rely on this.
		PresentationObject po = (PresentationObject) getPresentationObjectByIdMap().get(id);
		if (po != null && getSecurityResolver() != null && secured) {
			po = getSecurityResolver().filterPresentationObjectBySecurity(po);
		}
		return po;
	}
	
	public String getPresentationObjectTypeById(String id) {
		PresentationObject po = getPresentationObjectById(id);
		// Only items carry an object type; groups and unknown ids give null.
		if (po != null && po instanceof Item) {
			Item item = (Item) po;
			return item.getObjectType();
		} 
		return null;
	}
	
	public String getPresentationObjectJavaTypeById(String id) {
		PresentationObject po = getPresentationObjectById(id);
		if (po != null && po instanceof Item) {
			// The Java type comes from the field resource behind the item, not from the item
			// itself; null if that resource is not a field.
			ResourceObject ro = getResourceObjectsHolder().getResourceObjectById(po.getResourceId());
			if (ro instanceof SemanticLayerField) {
				return ((SemanticLayerField) ro).getType();
			}
		}
		return null;
	}
	
	private void addItemsToPOByIdMap(List poObjects) {
		if (poObjects != null) {
			for (Iterator iter = poObjects.iterator(); iter.hasNext();) {
				PresentationObject po = (PresentationObject) iter.next();
				if (po instanceof Item) {
					Item item = (Item) po;
					// An item without an object type takes it from its field resource, so later
					// type queries work without re-reading the resource.
					if (item.getObjectType() == null && item.getResourceId() != null) {
						FieldResource res = (FieldResource) getResourceObjectById(item.getResourceId());
						if (res != null) {
							item.setObjectType(res.getObjectType().toString());
						}
					}
					// Existing evaluator variables are kept, so an item id already known to a base
					// evaluator is not registered again.
					if (getEvaluator().getVariable(item.getId()) == null) {
						addItemVariable(item);
					}
				}
				presentationObjectById.put(po.getId(), po);
				// Children are indexed before the group's own variable is built, and the group
				// variable maps each child item id to its field id.
				if (po instanceof ItemGroup) {
					ItemGroup gr = (ItemGroup) po;					
					addItemsToPOByIdMap(gr.getChildren());
					if (getEvaluator().getVariable(gr.getId()) == null) {
						addItemGroupVariable(gr, true);
					}
				}
			}
		}
	}

	public ResourceObject getResourceObjectById(String id) {
		
		// The id is passed through SemanticDataService.rdq before any lookup.
		id = SemanticDataService.rdq(id);

		ResourceObject res = lookupResource(id);
		// If the local lookup, which already walks the base chain for whole ids, finds nothing,
		// the base schema repeats the full lookup on its own.
		if(res == null && baseSchema != null) {
			return baseSchema.getResourceObjectById(id);
		}
		return res;
	}
	
	protected ResourceObject simpleLookup(String id) {
		ResourceObject r = resourcesById.get(id);
		if(r != null) return r;
		if(baseSchema != null) {
			return baseSchema.simpleLookup(id);
		}
		return null;
	}
	
	/**
	 * Tries the whole id first, then splits at the first dot and lets the found resource resolve
	 * the rest; for "orders.amount" not stored whole, "orders" is found and asked for "amount",
	 * and "a.b.c" asks "a" for "b.c".
	 */
	protected ResourceObject lookupResource(String id) {
		if(resourcesById == null) return null;
		// Null or blank ids resolve to nothing rather than matching a resource.
		if(id == null || id.trim().length() == 0) return null;
		ResourceObject res = simpleLookup(id);
		if(res != null) return res; 
		int dot = id.indexOf('.');
		if(dot == -1) return null; 
		String firstPart = id.substring(0, dot);
		String secondPart = id.substring(dot + 1);
		res = simpleLookup(firstPart);
		if(res == null) return null; 
		return res.getResourceObjectById(secondPart);		
	}

	
	public ReportDataSource getDataSource(String dataSourceId) {
		return dataSourceResolver.getDataSource(dataSourceId);
	}

	public ReportDataSourceService getDataSourceService(String dataSourceId) {
		return dataSourceResolver.getDataSourceService(dataSourceId);		
	}
	
	public void closeDataSourceServices() {
		// Safe to call when no resolver was ever set.
		if (dataSourceResolver != null){
			dataSourceResolver.closeDataSourceServices();
		}
	}

	public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
		this.objectTypeMapper = objectTypeMapper;
	}

	public ObjectTypeMapper getObjectTypeMapper() {
		// An inherited mapper is not cached, so a base change is seen; without a base the
		// evaluator's mapper is cached on first use.
		if(objectTypeMapper == null && baseSchema != null) {
			return baseSchema.getObjectTypeMapper();
		}
		if (objectTypeMapper == null) {
			objectTypeMapper = getEvaluator().getObjectTypeMapper();
		}
		return objectTypeMapper;
	}

	public ObjectType getObjectType(String javaType) {
		return getObjectTypeMapper().getObjectType(javaType);
	}

	public String getParentPropertyName() {
		return null;
	}
	
	/**
	 * Properties written as XML elements; attrSet lists those written as attributes, and any other
	 * property gets no mapping.
	 */
	private static Set elemSet = new HashSet(3);
	static {
		elemSet.add("itemGroups");
		elemSet.add("items");
		elemSet.add("resources");
		elemSet.add("dataSources");
		elemSet.add("dataIslands");
	}
	private static Set attrSet = new HashSet(3);
	static {
		attrSet.add("version");
		attrSet.add("queryDataSetId");
	}
	
	public EasyXML.Mapping getPropertyXMLMapping(String propName) {
		if (attrSet.contains(propName)) {
			return EasyXML.Mapping.Attribute;
		} else if (elemSet.contains(propName)) {
			return EasyXML.Mapping.Element;
		} else {
			return null;
		}
	}

	/**
	 * The schema is the root of the resource tree: no parent, an empty path and an empty id, and
	 * setId ignores its argument.
	 */
	public ResourceObject getParent() {
		return null;
	}

	public String getPath() {
		return "";
	}

	public String getId() {
		return "";
	}

	public void setId(String id) {
	}

	public ExpressionEvaluator getEvaluator() {
		// A derived schema whose evaluator was cleared gets a new one derived from the base on
		// first use.
		if(expressionEvaluator == null && baseSchema != null) {
			expressionEvaluator = baseSchema.getEvaluator().getDerivedEvaluator();
		}
		return expressionEvaluator;
	}

	public void setEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	public DataSetReference resolveValueDataSet(String itemId,
			String limitType, String searchWord) {
		boolean fieldAvailableFromSecurity = true;
		// The item is fetched without security so a hidden field can still be resolved; the
		// secured lookup below only records whether the user may see it.
		Item i = (Item) getPresentationObjectByIdMap().get(itemId);
		if(i != null) {
			if (getPresentationObjectById(itemId) == null) {
				fieldAvailableFromSecurity = false;
			}
			SemanticLayerField f = 
				(SemanticLayerField) getResourceObjectById(i.getResourceId());
			if(f == null) {
				String msg = "item id " + i.getId() + " does not exist"; 
				if(i != null) msg = "item " + i.getId() + " with " + msg;
				throw new IllegalArgumentException(msg);
			}
			// The field's owning data set is found through its parent id, and the value query is
			// built on a reference to that data set.
			String parentId = f.getParent().getId();
			AbstractSemanticLayerDataSet realds = 
				(AbstractSemanticLayerDataSet) getResourceObjectById(parentId);
			return resolveValueDataSet(realds, f.getId(), fieldAvailableFromSecurity, searchWord, limitType);
		}
		throw new IllegalArgumentException("item id " + itemId + " does not exist");
	}
	
	public DataSetReference resolveValueDataSet(
			AbstractSemanticLayerDataSet realds, 
			String fieldId, 
			boolean fieldAvailableFromSecurity,
			String searchWord, String limitType) {
		DataSetReference ds = realds.getReference();
		// The field is added under its own id, then grouped, so the reference returns the distinct
		// values of that one column.
		ds.addFieldReference(fieldId, fieldId, fieldAvailableFromSecurity);
		if (getSecurityResolver() != null) {
			ds.setResourceGrants(getSecurityResolver().getRelevantResourceAccessGrantLists());
		}		
		ds.addGroup(fieldId, true);
		// A filter is added only when both an operator name and a non-blank search word are given;
		// the named operator gets the field variable and the search word string as its operands.
		if(limitType != null && searchWord != null && searchWord.trim().length() > 0) {
			ExpressionEvaluator exFactory = ds.getExpressionEvaluator();
			Operator valueFilter = 
				exFactory.getOperator(limitType, new Expression[0]);
			log.debug("SL Field: " + fieldId);
			Variable fieldVar = new ResourceVariable(ds, fieldId);
			exFactory.setVariable(fieldVar);
			valueFilter.addOperand(fieldVar);
			valueFilter.addOperand(exFactory.getString(searchWord));
			ds.addFilter(valueFilter);				
		}
		return ds;
	}

	public AbstractSemanticLayerDataSet getDefaultDataSet() {
		return (AbstractSemanticLayerDataSet) getResourceObjectById(DEFAULT_RESOURCE);
	}

	/**
	 * Builds one data set reference for a list of items; each item is resolved through the schema,
	 * using the item's own resource id when it has one and the schema item's otherwise.
	 */
	public AbstractSemanticLayerDataSet resolveDataSet(List<Item> itemList) {
		DataSetReference ds = null;
		List<ColumnInfo> fieldList = new ArrayList<ColumnInfo>();
		String dsid = null;
		for(Item i: itemList) {

			String itemId = i.getId();
			String resourceId = i.getResourceId();
			boolean fieldAvailableFromSecurity = true;
			// A secured miss falls back to the unsecured item, which is kept but flagged as
			// unavailable instead of failing.
			Item schemaItem = (Item) getPresentationObjectById(itemId);	// this will filter out the unavailable field
			if (schemaItem == null) {
				schemaItem = (Item) getPresentationObjectById(itemId, false);	// unsecured item
				fieldAvailableFromSecurity = false;
			}
			if (schemaItem == null) {
				throw new IllegalArgumentException("item " + itemId + " does not exist");
			}
			if (resourceId == null) {
				resourceId = schemaItem.getResourceId(); 
			}
			SemanticLayerField f = 
				(SemanticLayerField) getResourceObjectById(resourceId);
			if(f == null) {
				throw new IllegalArgumentException("item " + itemId + " with resource id: " 
						+ resourceId + " does not exist");
			}
			// Constant-expression fields need no data set, so a clone named after the resource id
			// is added directly and never sets or checks the parent.
			if(f.isConstantExpression()) {
				f = (SemanticLayerField) f.clone();
				f.setName(resourceId);
				fieldList.add(f);
			} else {
				String parentId = f.getParent().getId();
				// The first non-constant field fixes the data set; for items on orders.amount,
				// orders.date and customers.name, the third throws because its parent differs.
				if(dsid == null) {
					dsid = parentId;
					AbstractSemanticLayerDataSet realds = 
						(AbstractSemanticLayerDataSet) getResourceObjectById(dsid);
					ds = realds.getReference();
				} else if(!parentId.equals(dsid)) {
					throw new IllegalArgumentException("field " + f.getId() + " has a different parent (" + parentId 
							+ ") than others in list (" + dsid + ")");
				}
				// The column is named by the schema item's full id and bound to the field id.
				FieldReference fref = new FieldReference(schemaItem.getFullId(), f.getId(), fieldAvailableFromSecurity);
				fieldList.add(fref);
			}
		}
		// If every field was constant there is no parent data set, so a data set of type "null"
		// carries the columns.
		if(ds == null) {
			AbstractSemanticLayerDataSet nullds = 
				createDataSet("null");
			nullds.setColumnInfoList(fieldList);
			return nullds;
		} else {
			ds.setColumnInfoList(fieldList);
			if (getSecurityResolver() != null) {
				ds.setResourceGrants(getSecurityResolver().getRelevantResourceAccessGrantLists());
			}
			return ds;
		}
	}
	
	/**
	 * Builds a placeholder field for an item the user may not see: same id and type, with an
	 * expression that is a literal default value of that type.
	 */
	public SemanticLayerField getUnavailableField(String itemId) {
		String resourceId = translateItemToFullResourceId(itemId);
		ResourceObject ro = getResourceObjectsHolder().getResourceObjectById(resourceId);
		if (!(ro instanceof SemanticLayerField)) {
			log.warn("failed to look up field for itemId '" + itemId + "'");
			return null;
		}
		String type = ((SemanticLayerField) ro).getType();
		SemanticLayerField newField = new SemanticLayerField();
		newField.setId(itemId);
		newField.setType(type);		
		Object defaultValue = TypeUtil.getDefaultValue(type);
		// Timestamp is checked before Date because it is a subclass of Date and would otherwise
		// get a plain Date.
		if (defaultValue instanceof Timestamp) {
			defaultValue = new Timestamp(System.currentTimeMillis()); // return system time for timestamp
		} else if (defaultValue instanceof Date) {
			defaultValue = new Date();	// return system date for date
		}
		Expression valueExpr = getEvaluator().getLiteral(defaultValue);
		newField.setDataSetExpression(valueExpr.toString());
		return newField;
	}
	
	/**
	 * @param itemGroup group to register variable for
	 * @param top whether to set the mapping in ExpressionEvaluator, only for the top level group
	 * @return mapping between item id and resource id
	 */
	protected Map addItemGroupVariable(ItemGroup itemGroup, boolean top) {
		// Item ids map to field ids and nested group ids map to their own nested maps, giving a
		// tree of substitutions.
		Map itemMapForGroup = new HashMap();
		if (itemGroup.getItems() != null) {
			for (Iterator it = itemGroup.getItems().iterator(); it.hasNext();) {
				Item itemInGroup = (Item) it.next();
				SemanticLayerField f = 
					(SemanticLayerField) getResourceObjectById(itemInGroup.getResourceId());
				if(f == null) {
					throw new IllegalArgumentException("item " + itemInGroup.getId() + " with resource id: " 
							+ itemInGroup.getResourceId() + " does not exist");
				}
				itemMapForGroup.put(itemInGroup.getId(), f.getId());
			}
		}
		
		if (itemGroup.getItemGroups() != null) {
			for (Iterator it = itemGroup.getItemGroups().iterator(); it.hasNext();) {
				ItemGroup itemGroupInGroup = (ItemGroup) it.next();
				log.debug("Added item group variable: " + itemGroupInGroup.getId() + " to parent: " + itemGroup.getId());
				itemMapForGroup.put(itemGroupInGroup.getId(), addItemGroupVariable(itemGroupInGroup, false));
			}
		}
		// Nested groups are only reachable through the top group's map, so only the top group
		// becomes an evaluator variable.
		if (top) {			
			Variable var = new SubstitutionVariable(itemGroup.getId(), itemMapForGroup);
			getEvaluator().setVariable(var);
			log.debug("Added item group variable to evaluator: " + itemGroup.getId());
		}
		return itemMapForGroup;
	}
	
	protected void addItemVariable(Item item) {
		if (item != null) {
			SemanticLayerField f = 
				(SemanticLayerField) getResourceObjectById(item.getResourceId());
			if(f == null) {
				throw new IllegalArgumentException("item " + item.getId() + " with resource id: " 
						+ item.getResourceId() + " does not exist");
			}
			// Substitutes the item id with the id of its field; a missing field throws instead of
			// registering a dangling variable.
			Variable var = new SubstitutionVariable(item.getId(), f.getId());
			getEvaluator().setVariable(var);
			log.debug("Added item group variable to evaluator: " + item.getId());
		}
	}
	
	public String translateFilter(String filterString) {
		if (filterString == null || filterString.length() == 0) {
			return null;
		}
		// This call also builds the id map, which registers the item and group variables the
		// parser needs; with no presentation objects the filter is returned untouched.
		if (getPresentationObjectByIdMap().isEmpty()) {
			return filterString;			
		}
		
		log.debug("translateFilter: " + filterString);
		
		try {
			// Parsing substitutes item ids with field ids through the registered variables; any
			// parse failure is rethrown as JSException.
			Expression expr = getEvaluator().parseExpression(filterString);
			log.debug("translateFilter transformed: " + expr.toTranslatedString());

			return expr.toTranslatedString();
		} catch (Exception e) {
			throw new JSException(e);
		}
	}

	public String translateItemToFullResourceId(String itemId) {
		// Only the part after the last dot is used, so "group.sub.price" looks up "price"; the
		// lookup ignores security.
		int lastDot = itemId.lastIndexOf('.');
		if(lastDot >= 0) {
			itemId = itemId.substring(lastDot + 1);
		}
		PresentationObject pres = getPresentationObjectById(itemId, false);
		// Groups and unknown ids give null, as only items point at a single resource.
		if (!(pres instanceof Item)) {
			return null;
		} else {
			return pres.getResourceId();
		}
	}

	public String translateItemToRelativeResourceId(String itemId) {
		String fullResId = translateItemToFullResourceId(itemId);
		if (fullResId == null) {
			return null;
		} else {
			// Returns the id the resolved resource reports for itself, or null if the full id no
			// longer resolves.
			ResourceObject res = getResourceObjectById(fullResId);
			return res == null ? null : res.getId();
		}
	}

	public void setOperatorMap(Map operatorMap) {
		this.operatorMap = operatorMap;
	}

	public Map getOperatorMap() {
		return operatorMap;
		
	}

	public List validate() {
		List errors = new ArrayList();
		// Presentation errors come first, then each resource's own errors in resource order.
		errors.addAll(validatePresentationObjects());		
		for(Iterator ri = getResources().iterator();ri.hasNext();) {
			List elist = ((ResourceObject)ri.next()).validate();
			if(elist != null && elist.size() > 0)
				errors.addAll(elist);
		}
		return errors;
	}
	
	private List validatePresentationObjects() {
		List errors = new ArrayList();
		// Uses the security-filtered view, so objects hidden from the current user are not
		// checked.
		for (Iterator poi = getPresentationObjects().values().iterator(); poi.hasNext();) {
			PresentationObject po = (PresentationObject) poi.next();
			// Each object must resolve to a resource, otherwise one message naming both ids is
			// added.
			ResourceObject ro = getResourceObjectById(po.getResourceId());
			if (ro == null) {
				errors.add("Resource id '" + po.getResourceId() + "' not found for presentation object '" + po.getId() + "'");
			}
		}
		
		return errors;
	}

	public AbstractSemanticLayerDataSet createDataSet(String type) {
		// The resolver creates the data set; it is then bound to this schema for references and to
		// its own evaluator.
		AbstractSemanticLayerDataSet newds = dataSourceResolver.createDataSet(type);
		newds.setResourceResolver(this);
		newds.getExpressionEvaluator().setDataSet(newds);
		return newds;
	}

	public void copyFrom(SemanticObject obj) {
		if(obj instanceof Schema) {
			Schema schemaObj = (Schema) obj;
		}
		
	}
	
	public SemanticLayerSecurityResolver getSecurityResolver() {
		return securityResolver;
	}
	
	public void setSecurityResolver(
			SemanticLayerSecurityResolver securityResolver) {
		this.securityResolver = securityResolver;
		// The resolver's definition, when it has one, replaces the schema's; a null resolver
		// throws NullPointerException.
		if (securityResolver.getSecurityDefinition() != null) {
			securityDefinition = securityResolver.getSecurityDefinition();
		}
	}

	public SecurityDefinition getSecurityDefinition() {
		return this.securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition securityDefinition) {
		this.securityDefinition = securityDefinition;
		// Pushes the definition into any resolver so both keep the same rules.
		if (getSecurityResolver() != null) {
			getSecurityResolver().setSecurityDefinition(securityDefinition);
		}
	}

	public String toXML(AbstractSemanticLayerDataSet ds) {
		return dataSourceResolver.getSemanticLayerFactory().getXMLFromDataSet(ds);
	}

	public DataSourceResolver newContext() {
		return dataSourceResolver.newContext();
	}

	public DataSourceResolver getDefaultDataSourceResolver() {
		return dataSourceResolver;
	}

	public Set<String> getSelectedDataSourceSchemas() {
		// Only top-level resources are scanned; query data sets are skipped, and other JDBC data
		// sets keep an empty name, which yields nothing.
		List schemaResourcesList = this.getResourceObjectsHolder().getResources();
		// Insertion order is kept and repeated schema names are added once.
		Set<String> dataSourceSchemas = new LinkedHashSet<String>();
		
		if(schemaResourcesList != null) {
			Iterator resources = schemaResourcesList.iterator();
			while(resources.hasNext()) {
				Object resource = resources.next();
				
				if(resource instanceof JdbcBaseDataSet) {
					JdbcBaseDataSet dataSet = (JdbcBaseDataSet) resource;
					String tableName = "";
	
					if (resource instanceof JdbcTableDataSet){
						tableName = ((JdbcTableDataSet)dataSet).getTableName();
					} else if (resource instanceof JdbcQueryDataSet){
						continue;
					}
	
					// The part before the first dot is taken as the schema: "public.orders" gives
					// "public" and "db.public.orders" gives "db"; a name without a dot adds
					// nothing.
					String[] nameParts = tableName.split("\\.");
	
					if(nameParts.length > 1) {
						dataSourceSchemas.add(nameParts[0]);
					}
				}
			}
		}
		
		return dataSourceSchemas;
	}

	/**
	 * Maps the id of each top-level table whose name carries a schema to that schema.
	 */
	public Map<String, String> getResourcesToSchemaKeys() {
		// Insertion order follows the resources list; tables without a schema alias are left out.
		Map<String, String> resourcesToSchemaKeys = new LinkedHashMap<String, String>();
		List resources = this.getResourceObjectsHolder().getResources();
		if (resources != null) {
			for (Object resource : resources) {
				if (resource instanceof JdbcTableDataSet) {
					JdbcTableDataSet table = (JdbcTableDataSet) resource;
					if (table.getSchemaAlias() != null) {
						resourcesToSchemaKeys.put(table.getId(), table.getSchemaAlias());
					}
				}
			}
		}
		return resourcesToSchemaKeys;
	}

	public List<DataSourceElement> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<DataSourceElement> dataSources) {
		// Stored by reference without copying; the getters return the same list.
		this.dataSources = dataSources;
	}

	public List<ItemGroup> getDataIslands() {
		return dataIslands;
	}

	public void setDataIslands(List<ItemGroup> dataIslands) {
		this.dataIslands = dataIslands;
	}

	/**
	 * The name of the domain this schema was read from, for messages; null for a schema built in
	 * memory.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
