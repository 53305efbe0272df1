package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.formula.BaseField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes one column of a data set: name, Java type, optional expression, display label and
 * free-form properties, and the data set it belongs to.
 */
public class ColumnInfo extends BaseField {

    private transient DataSet dataSet;
    private boolean inResultSet = true;
    private String aggregateType;

    public ColumnInfo() {
        super();
    }

    public ColumnInfo(String name, String type) {
        super(name, type);
    }

    public ColumnInfo(String name, String type, String expression) {
        super(name, type);
        setExpression(expression);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * @return false for columns the data set needs (for calculations) but does not return
     */
    public boolean isInResultSet() {
        return inResultSet;
    }

    public void setInResultSet(boolean inResultSet) {
        this.inResultSet = inResultSet;
    }

    public String getAggregateType() {
        return aggregateType;
    }

    public void setAggregateType(String aggregateType) {
        this.aggregateType = aggregateType;
    }

    /**
     * @return the function of the first level of a measure's aggregate (kept as the aggregate type)
     */
    public String getAggregateFirstLevelFunction() {
        return aggregateType;
    }

    /**
     * @return true for a measure with a time balance function (the aggregate type holds the
     * first-level function), other than the default one
     */
    public boolean isTimeBalance() {
        return aggregateType != null && aggregateType.contains("TimeBalance") && !"TimeBalanceDefault".equals(aggregateType);
    }

    public Map<String, String> getPropertyMap() {
        if (super.getProperties() == null) {
            super.setProperties(new LinkedHashMap<String, String>());
        }
        return super.getProperties();
    }

    public void setPropertyMap(Map<String, String> properties) {
        super.setProperties(properties == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(properties));
    }

    /**
     * For a name "alias.field", the alias of the joined data set; else null.
     */
    public String getJoinedDataSetName() {
        String name = getName();
        if (name == null) return null;
        int dot = name.indexOf('.');
        return dot < 0 ? null : name.substring(0, dot);
    }

    /**
     * For a name "alias.field", the field part; else the whole name.
     */
    public String getJoinedFieldName() {
        String name = getName();
        if (name == null) return null;
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(dot + 1);
    }

    /**
     * @return the id qualified by the alias of the data set the column belongs to
     */
    public String getFullySpecifiedId() {
        if (dataSet instanceof com.brirenex.commons.dataset.GenericDataSet) {
            String alias = ((com.brirenex.commons.dataset.GenericDataSet) dataSet).getAlias();
            if (alias != null && getId() != null && !getId().startsWith(alias + ".")) {
                return alias + "." + getId();
            }
        }
        return getId();
    }

    @Override
    public String getId() {
        String id = super.getId();
        return id != null ? id : getName();
    }

    @Override
    public Object clone() {
        ColumnInfo c = (ColumnInfo) super.clone();
        copy(c);
        return c;
    }

    /**
     * Copies this column's own values into the given one.
     */
    protected void copy(ColumnInfo c) {
        c.setName(getName());
        c.setType(getType());
        c.setDisplay(getDisplay());
        c.setExpression(super.getExpression());
        c.setPropertyMap(getPropertyMap());
        c.dataSet = dataSet;
        c.inResultSet = inResultSet;
        c.aggregateType = aggregateType;
    }

    @Override
    public String toString() {
        return getName() + ":" + getType();
    }
}
