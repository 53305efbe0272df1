/*
 * Keeps a query over a semantic schema: a flat list of query fields whose ids are dotted group
 * paths, the query's own data sets keyed by id, a filter string, and sort and group lists. On
 * first use it derives a schema from the base schema, adds the query's data sets and installs a
 * QueryExpressionEvaluator chained to the base schema's evaluator. The resolver methods delegate
 * to that derived schema. It also turns query fields into a tree of new items and groups, and back
 * again. setBaseSchema must be called before anything that reaches getSchema, including
 * setResources and addResource.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.SchemaResourceResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.SourceQueryDataSet;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryImpl extends IdentifiedObjectImpl
        implements Query, ResourceObject, SchemaResourceResolver {

    private List<QueryField> queryFields;
    private Map<String, ResourceObject> resourcesById;
    private String queryFilterString;
    private SchemaImpl baseSchema;
    private SchemaImpl schema;
    private List<SortColumn> sortColumns;
    private List<GroupDefinition> groupDefs;

    /**
     * The derived schema is built once and cached, so a later setBaseSchema does not rebuild it.
     * Its evaluator takes the base evaluator as its base, and its resources are a list copied from
     * the current map values.
     */
    public SchemaImpl getSchema() {
        if (schema == null) {
            if (baseSchema == null) {
                throw new IllegalArgumentException("need to set base schema before calling getSchema()");
            }
            schema = baseSchema.createDerivedSchema();
            if (resourcesById != null) {
                schema.setResources(new ArrayList<ResourceObject>(resourcesById.values()));
            }
            QueryExpressionEvaluator qee = new QueryExpressionEvaluator(this);
            qee.setBase(baseSchema.getEvaluator());
            schema.setEvaluator(qee);
        }
        return schema;
    }

    /**
     * Gives the query text only when the default data set's source is a SourceQueryDataSet. Any
     * other source, or no default data set, gives null.
     */
    public String getSourceQuery() {
        SchemaImpl schema = getSchema();
        if (schema != null) {
            AbstractSemanticLayerDataSet abstractDataSet = schema.getDefaultDataSet();
            if (abstractDataSet != null) {
                GenericDataSet genericDataSet = abstractDataSet.getSource();
                if (genericDataSet instanceof SourceQueryDataSet)
                    return ((SourceQueryDataSet) genericDataSet).getQuery();
            }
        }
        return null;
    }

    public SchemaImpl getBaseSchema() {
        return baseSchema;
    }

    public void setBaseSchema(SchemaImpl base) {
        this.baseSchema = base;
    }

    /**
     * Rebuilds the tree from field ids and returns only the items, one per field in field order;
     * groups are reached through parent links. For fields a.b.x and a.y, the keys a and a.b make
     * groups a and b, with b under a; x goes into b and y into a. Keys are whole prefixes, so
     * groups with the same id under different parents stay apart. No fields gives null, not an
     * empty list.
     */
    public List<Item> getPresentationObjects() {
        if (queryFields == null || queryFields.size() == 0) {
            return null;
        }
        List<Item> pos = new ArrayList<Item>(queryFields.size());
        // item groups by their query field id
        Map itemGroups = new HashMap();
        for (QueryField field : queryFields) {
            String[] idParts = parseQueryFieldId(field.getId());
            ItemImpl i = new ItemImpl();
            int len = idParts.length;
            i.setId(idParts[len - 1]);

            //building the related item group structure
            ItemGroupImpl parent = null;
            if (len > 1) {
                StringBuffer grMapId = new StringBuffer();
                for (int k = 0; k < len - 1; k++) {
                    grMapId.append(idParts[k]);
                    ItemGroupImpl gr = (ItemGroupImpl) itemGroups.get(grMapId.toString());
                    if (gr == null) {
                        gr = new ItemGroupImpl();
                        gr.setId(idParts[k]);
                        if (parent != null) {
                            gr.setParentGroup(parent);
                            parent.addItemGroup(gr);
                        }
                        itemGroups.put(grMapId.toString(), gr);
                    }
                    parent = gr;
                    grMapId.append('.');
                }
            }
            if (parent != null) {
                parent.addItem(i);
                i.setParentGroup(parent);
            }
            // end building related item groups

            i.setResourceId(field.getResourceId());
            pos.add(i);
        }
        return pos;
    }

    /**
     * A null or empty list leaves the current fields untouched; otherwise they are replaced. Any
     * element that is not an Item is cast to ItemGroup. Only items become fields, and groups just
     * supply the path in each id.
     */
    public void setFromPresentationObjects(List itemList) {
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        this.queryFields = new ArrayList<QueryField>(itemList.size());
        for (Iterator it = itemList.iterator(); it.hasNext();) {
            PresentationObject po = (PresentationObject) it.next();

            if (po instanceof Item) {
                addItem((Item) po);
            } else {
                addItemGroup((ItemGroup) po);
            }
        }
    }

    /**
     * Prepends each ancestor id followed by a dot: item x in group b inside group a gives b.x,
     * then a.b.x.
     */
    public static String getQueryFieldId(Item item) {
        StringBuffer sb = new StringBuffer(128);
        sb.append(item.getId());
        ItemGroup parent = item.getParentGroup();
        while (parent != null) {
            sb.insert(0, ".");
            sb.insert(0, parent.getId());
            parent = parent.getParentGroup();
        }
        return sb.toString();
    }

    /**
     * Splits on literal dots. String.split drops trailing empty parts, so a.b. gives [a, b].
     */
    public static String[] parseQueryFieldId(String queryFieldId) {
        if (queryFieldId == null || queryFieldId.length() == 0) {
            throw new IllegalArgumentException("Empty queryFieldId: " + queryFieldId);
        }
        return queryFieldId.split("\\.");
    }

    /**
     * adding an item to query.queryfields
     */
    private void addItem(Item item) {
        QueryFieldImpl qf = new QueryFieldImpl();
        qf.setId(getQueryFieldId(item));
        qf.setResourceId(item.getResourceId());
        queryFields.add(qf);
    }

    /**
     * adding an item group to query.queryfields (recursive)
     */
    private void addItemGroup(ItemGroup group) {
        if (group == null) {
            return;
        }

        // adding first all nested item groups
        if (group.getItemGroups() != null && group.getItemGroups().size() > 0) {
            for (Iterator it = group.getItemGroups().iterator(); it.hasNext();) {
                ItemGroup po = (ItemGroup) it.next();
                addItemGroup(po);
            }
        }

        // then, all items
        if (group.getItems() != null && group.getItems().size() > 0) {
            for (Iterator it = group.getItems().iterator(); it.hasNext();) {
                Item po = (Item) it.next();
                addItem(po);
            }
        }
    }

    @EasyXML.MapToElement
    public List<QueryField> getQueryFields() {
        // Callers get a read-only view. setQueryFields keeps the given list itself, so later
        // changes to that list show through.
        return queryFields == null ? null : Collections.unmodifiableList(queryFields);
    }

    public void setQueryFields(List<QueryField> queryFields) {
        this.queryFields = queryFields;
    }

    @EasyXML.MapToElement
    public String getQueryFilterString() {
        return queryFilterString;
    }

    public void setQueryFilterString(String queryFilterString) {
        this.queryFilterString = queryFilterString;
    }

    @EasyXML.MapToElement
    public List<ResourceObject> getResources() {
        // Builds a new list in the linked map's insertion order, so editing it does not change the
        // query.
        return resourcesById == null ? null :
                new ArrayList<ResourceObject>(resourcesById.values());
    }

    /**
     * A non-null list adds to the resources already held, replacing any with the same id; each
     * must be an AbstractSemanticLayerDataSet. A null list drops them all.
     */
    public void setResources(List<ResourceObject> resources) {
        if (resources == null) {
            resourcesById = null;
        } else {
            for (ResourceObject r : resources) {
                addResource((AbstractSemanticLayerDataSet) r);
            }
        }
        // Pushing the full list and clearing cached variables makes later lookups resolve against
        // the current resources.
        getSchema().setResources(getResources()); // regenerate derived schema
        getSchema().getEvaluator().clearVariables();
    }

    public void addResource(AbstractSemanticLayerDataSet ds) {
        // An already built schema gets the data set here. If no schema exists yet, getSchema at
        // the end builds it from the map after the put below, so the new data set is still
        // included.
        if (schema != null) {  // don't create derived schema if it hasn't been created yet
            getSchema().addResource(ds);
        }
        // The data set then resolves resource ids through this query, which looks them up in the
        // derived schema.
        ds.setResourceResolver(this);
        if (resourcesById == null) {
            resourcesById = new LinkedHashMap<String, ResourceObject>();
        }
        resourcesById.put(ds.getId(), ds);
        getSchema().getEvaluator().clearVariables();
    }

    @EasyXML.MapToElement
    public List<GroupDefinition> getGroupList() {
        return groupDefs;
    }

    public void setGroupList(List<GroupDefinition> groupDefs) {
        this.groupDefs = groupDefs;
    }

    public void addGroup(String columnName, boolean isAscending) throws DataSetException {
        if (groupDefs == null) {
            groupDefs = new ArrayList();
        }
        // Groups keep the order of calls; adding the same column twice adds two entries. Sort
        // orders below are appended the same way.
        groupDefs.add(new GroupDefinition(null, columnName, isAscending));
    }

    @EasyXML.MapToElement
    public List<SortColumn> getSortList() {
        return sortColumns;
    }

    public void setSortList(List<SortColumn> sortcols) {
        sortColumns = sortcols;
    }

    public void addSortOrder(String columnName, boolean isAscending) throws DataSetException {
        if (sortColumns == null) {
            sortColumns = new ArrayList<SortColumn>();
        }
        sortColumns.add(new SortColumn(columnName, isAscending));
    }

    public ResourceObject getParent() {
        return null;
    }

    public String getPath() {
        return getSchema().getPath();
    }

    public ResourceObject getResourceObjectById(String id) {
        return getSchema().getResourceObjectById(id);
    }

    /**
     * Always returns a new empty list, so a query never reports validation errors.
     */
    public List<String> validate() {
        return new ArrayList<String>();
    }

    public DataSourceResolver getDefaultDataSourceResolver() {
        return getSchema().getDefaultDataSourceResolver();
    }

    public ExpressionEvaluator getEvaluator() {
        return getSchema().getEvaluator();
    }

    public ObjectType getObjectType(String javaType) {
        return getSchema().getObjectType(javaType);
    }

    public String toXML(AbstractSemanticLayerDataSet ds) {
        return getSchema().toXML(ds);
    }
}
