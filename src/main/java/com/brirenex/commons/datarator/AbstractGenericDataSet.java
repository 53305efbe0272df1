package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.formula.DataSetElement;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the definable data sets: alias, source, joins to other data sets (and the join group's
 * tables and joins), filter, grouping, sorting and cache options. The filter is kept as text and
 * parsed with the data set's expression evaluator when first asked for.
 */
public abstract class AbstractGenericDataSet extends AbstractDataSet implements GenericDataSet, DataSetElement {

    private String alias;
    private GenericDataSet source;
    private JoinInfo joinInfo;
    private List<Join> joinList = new ArrayList<Join>();
    private List<TableRef> tableRefList = new ArrayList<TableRef>();
    private JoinOptions joinOptions;
    private List<GenericDataSet> joinedDataSetList = new ArrayList<GenericDataSet>();
    private transient GenericDataSet joiningDataSet;
    private boolean hasComplexJoins;
    private String filterString;
    private transient Expression filter;
    private List<GroupDefinition> groupList = new ArrayList<GroupDefinition>();
    private List<SortColumn> sortList = new ArrayList<SortColumn>();
    private DataSetCacheOptions cacheOptions = new DataSetCacheOptions();
    private String discriminatorColumnName = "groupingDiscriminator";
    private transient DataSetElement parentElement;
    private transient DataSetExpressionEvaluator expressionEvaluator;

    /**
     * What identifies the data of this data set in the cache; built by getCacheKey().
     */
    protected Map<String, Object> cacheKey;

    /**
     * @return the id of the data set (as a DataSetElement)
     */
    public abstract String getId();

    /**
     * The alias of the join info when it has one (data sets keep their alias there), else the own alias.
     */
    public String getAlias() {
        JoinInfo info = getJoinInfo();
        return info != null && info.getAlias() != null ? info.getAlias() : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public GenericDataSet getSource() {
        return source;
    }

    public void setSource(GenericDataSet source) {
        this.source = source;
    }

    @EasyXML.MapToElement
    public JoinInfo getJoinInfo() {
        return joinInfo;
    }

    public void setJoinInfo(JoinInfo joinInfo) {
        this.joinInfo = joinInfo;
    }

    public List<Join> getJoinList() {
        return joinList;
    }

    public void setJoinList(List<Join> joinList) {
        this.joinList = joinList;
    }

    public List<TableRef> getTableRefList() {
        return tableRefList;
    }

    public void setTableRefList(List<TableRef> tableRefList) {
        this.tableRefList = tableRefList;
    }

    /**
     * @return the tables that join every query, used or not
     */
    public List<TableRef> getAlwaysIncludeTableRefList() {
        List<TableRef> result = new ArrayList<TableRef>();
        if (tableRefList != null) {
            for (TableRef t : tableRefList) {
                if (t.isAlwaysIncludeTable()) result.add(t);
            }
        }
        return result;
    }

    public JoinOptions getJoinOptions() {
        return joinOptions;
    }

    public void setJoinOptions(JoinOptions joinOptions) {
        this.joinOptions = joinOptions;
    }

    public boolean isSuppressCircularJoins() {
        return joinOptions != null && joinOptions.isSuppressCircularJoins();
    }

    public boolean isIncludeAllDataIslandJoins() {
        return joinOptions != null && joinOptions.isIncludeAllDataIslandJoins();
    }

    @EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
    public List<GenericDataSet> getJoinedDataSetList() {
        return joinedDataSetList;
    }

    public void setJoinedDataSetList(List<GenericDataSet> joinedDataSetList) {
        this.joinedDataSetList = new ArrayList<GenericDataSet>();
        if (joinedDataSetList != null) {
            for (GenericDataSet ds : joinedDataSetList) {
                joinDataSet(ds);
            }
        }
    }

    /**
     * Adds a data set joined to this one and makes this one its joining data set.
     */
    public void joinDataSet(GenericDataSet ds) {
        joinedDataSetList.add(ds);
        if (ds instanceof AbstractGenericDataSet) {
            ((AbstractGenericDataSet) ds).setJoiningDataSet(this);
        }
    }

    public GenericDataSet getJoinedDataSet(String alias) {
        for (GenericDataSet ds : joinedDataSetList) {
            if (alias != null && alias.equals(ds.getAlias())) return ds;
        }
        return null;
    }

    public void clearJoinedDataSetRefs() {
        joinedDataSetList.clear();
    }

    public GenericDataSet getJoiningDataSet() {
        return joiningDataSet;
    }

    public void setJoiningDataSet(GenericDataSet joiningDataSet) {
        this.joiningDataSet = joiningDataSet;
    }

    public boolean getHasComplexJoins() {
        return hasComplexJoins;
    }

    public void setHasComplexJoins(boolean hasComplexJoins) {
        this.hasComplexJoins = hasComplexJoins;
    }

    /**
     * @return the columns the data set returns (leaving out the ones only used by calculations)
     */
    public List<ColumnInfo> getResultSetColumnList() {
        List<ColumnInfo> result = new ArrayList<ColumnInfo>();
        for (ColumnInfo ci : getColumnInfoList()) {
            if (ci.isInResultSet()) result.add(ci);
        }
        return result;
    }

    @EasyXML.MapToElement
    public String getFilterString() {
        if (filterString == null && filter != null) {
            return filter.toString();
        }
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
        this.filter = null;
    }

    /**
     * @return the filter, parsed from the filter text on first use; null when there is none
     */
    public Expression getFilter() {
        if (filter == null && filterString != null && filterString.trim().length() > 0) {
            try {
                filter = getExpressionEvaluator().parseExpression(filterString);
            } catch (DomELParsingException e) {
                throw new IllegalArgumentException("cannot parse filter '" + filterString + "'", e);
            }
        }
        return filter;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
        this.filterString = null;
    }

    /**
     * Adds a condition that rows must also meet.
     */
    public void addFilter(Expression condition) {
        if (condition == null) return;
        Expression current = getFilter();
        setFilter(current == null ? condition : getExpressionEvaluator().getOperator("and", current, condition));
    }

    public void clearFilter() {
        filter = null;
        filterString = null;
    }

    public List<GroupDefinition> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<GroupDefinition> groupList) {
        this.groupList = groupList == null ? new ArrayList<GroupDefinition>() : groupList;
    }

    public GroupDefinition addGroup(String columnName, boolean ascending) {
        return addGroup(columnName, ascending, GroupDefinition.GroupOrientation.NONE);
    }

    public GroupDefinition addGroup(String columnName, boolean ascending, GroupDefinition.GroupOrientation orientation) {
        GroupDefinition g = new GroupDefinition(this, columnName, ascending, orientation);
        groupList.add(g);
        return g;
    }

    public GroupDefinition getGroup(String columnName) {
        for (GroupDefinition g : groupList) {
            if (columnName != null && columnName.equals(g.getColumnName())) return g;
        }
        return null;
    }

    public List<SortColumn> getSortList() {
        return sortList;
    }

    public void setSortColumns(List<SortColumn> sortList) {
        this.sortList = sortList == null ? new ArrayList<SortColumn>() : sortList;
    }

    public void setSortList(List<SortColumn> sortList) {
        setSortColumns(sortList);
    }

    public void addSortColumn(String columnName, boolean ascending) {
        sortList.add(new SortColumn(columnName, ascending));
    }

    public DataSetCacheOptions getCacheOptions() {
        return cacheOptions;
    }

    public void setCacheOptions(DataSetCacheOptions cacheOptions) {
        this.cacheOptions = cacheOptions;
    }

    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    public DataSetExpressionEvaluator getExpressionEvaluator() {
        if (expressionEvaluator == null) {
            expressionEvaluator = new DataSetExpressionEvaluator();
            expressionEvaluator.setDataSet(this);
        }
        return expressionEvaluator;
    }

    /**
     * @return text that identifies the definition of the data set
     */
    public String getDatasetKey() {
        return getClass().getName() + ":" + alias + ":" + getColumnNames();
    }

    /**
     * The data set's definition (its key, filter, groups, sorts, row limit) as a map, so that two
     * data sets defined alike share cached data.
     */
    public Object getCacheKey() {
        cacheKey = new CachedDatasetKey();
        cacheKey.put("query", getDatasetKey());
        cacheKey.put("filter", getFilterString());
        cacheKey.put("groups", String.valueOf(groupList));
        cacheKey.put("sorts", String.valueOf(sortList));
        cacheKey.put("maxRows", getMaxRows());
        return cacheKey;
    }

    public DataSetElement getParentElement() {
        return parentElement;
    }

    public void setParentElement(DataSetElement parentElement) {
        this.parentElement = parentElement;
    }

    public Object getElement(String id) {
        ColumnInfo ci = getColumnInfo(id);
        return ci != null ? ci : getJoinedDataSet(id);
    }

    /**
     * Adds a column or a joined data set given as a data set element.
     */
    public void addElement(DataSetElement element) {
        if (element instanceof ColumnInfo) {
            addColumnInfo((ColumnInfo) element);
        } else if (element instanceof GenericDataSet) {
            joinDataSet((GenericDataSet) element);
        }
    }
}
