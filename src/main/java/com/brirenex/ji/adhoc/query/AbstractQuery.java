package com.brirenex.ji.adhoc.query;

import com.google.common.base.Strings;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocQueryField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for ad hoc queries. It holds the row cap, paging, sorting, optimized filter and parameters,
 * while subclasses supply measures, groups and the field list.
 */
public abstract class AbstractQuery implements Query, Serializable {

    private static Logger log = LogManager.getLogger(AbstractQuery.class);

    /**
     * Maximum number of rows returned by the query
     */
    protected int maxReturnedRows;

    /**
     * List of fields used for sorting
     */
    protected List<AdhocTableSortField> sortFields;

    /**
     * List of measures
     */
    protected List<AdhocField> measures;

    /**
     * Optimized filters
     */
    protected OptimizedQueryFilter opFilter;

    protected Map<String, Object> parameters;

    private int offset;

    /**
     * Defaults to Integer.MAX_VALUE so that an unset limit never cuts rows; offset defaults to 0.
     */
    private int limit = Integer.MAX_VALUE;

    private boolean skipExpressionArgValidation = false;
    
    /**
     * Null means not computed yet. After the first call to containsDateTimeAggregate it holds the
     * cached answer.
     */
    private Boolean containsDateTimeAggregate = null;

    /**
     * Checks AdhocMetadata for fields with the same name as field and if present returns that field.
     * Otherwise, it returns the field passed in.
     *
     * @param f field to find matching metadata field
     * @return metadata field if present, else passed in field
     */
    protected AdhocField getMetaDataField(final AdhocField f, final AdhocMetadata adhocMetadata) {
        AdhocField source = null;
        if (adhocMetadata != null) {
            source = (AdhocField) adhocMetadata.findField(f.getName());
            if (source != null) {
                return source;
            }
        }
        return f;
    }

    /**
     * Combines the names used by the field's own expression with those used by its aggregate
     * expression. When the first set is empty the aggregate set is returned as it is; otherwise
     * the aggregate names are added into the set that af.getFieldNamesUsed() returned.
     */
    private Set<String> getFieldNamesUsed(AdhocField af) {
        Set<String> fields = null;
        fields = af.getFieldNamesUsed();
        if (af.getAggregateExpression() != null) {
            Set<String> aggFields = AdhocField.getFieldNamesUsed(af.getAggregateExpression());
            if (fields.isEmpty()) {
                fields = aggFields;
            } else {
                fields.addAll(aggFields);
            }
        }
        return fields;
    }

    /**
     * Resolve any calculated fields in list with their dependencies and add to the list.
     *
     * @param fields list of fields
     */
    protected void resolveCalculatedFields(final Set<Field> fields, final AdhocMetadata adhocMetadata) {
        // With null metadata nothing is resolved and the set is left unchanged. The loop adds to
        // the set it iterates, so callers need a set that allows this, such as
        // CopyOnWriteArraySet. A HashSet would throw ConcurrentModificationException.
        if (adhocMetadata != null) {
            final Iterator<Field> it = fields.iterator();
            while (it.hasNext()) {
                final AdhocField af = (AdhocField) it.next();
                resolveCalculatedField(getFieldNamesUsed(af), fields, adhocMetadata);
            }
        }
    }

    /**
     * Check fields used in calculated field has them in field list. If not add to list.
     *
     * @param unresolvedFieldNameList
     * @param lst
     * @param adhocMetadata
     */
    protected void resolveCalculatedField(final Set<String> unresolvedFieldNameList, final Set<Field> lst, final AdhocMetadata adhocMetadata) {
        boolean isResolved;
        // Each name missing from lst is looked up in metadata and added; names not found there are
        // skipped without error. A calculated field recurses into its own dependencies, so the
        // whole chain ends up in lst.
        for (String unresolvedFieldName : unresolvedFieldNameList) {
            isResolved = checkIsResolved(lst, unresolvedFieldName);

            if (!isResolved) {
                AdhocField adhocField = (AdhocField) adhocMetadata.findField(unresolvedFieldName);
                if (adhocField != null) {
                    lst.add(adhocField);
                }
                if (adhocField != null && adhocField.isCalculated()) {
                    resolveCalculatedField(getFieldNamesUsed(adhocField), lst, adhocMetadata);
                }

            }
        }
    }

    /**
     * Aggregated query fields match on id and all other fields match on name. A null or empty name
     * always counts as unresolved.
     */
    private boolean checkIsResolved(Set<Field> lst, String unresolvedFieldName) {
        if (Strings.isNullOrEmpty(unresolvedFieldName))
            return false;

        boolean isResolved = false;
        for (Field field :
                lst) {
            if (field instanceof AggregatedAdhocQueryField) {
                isResolved = field.getId().equals(unresolvedFieldName);
            } else {
                isResolved = field.getName().equals(unresolvedFieldName);
            }

            if (isResolved) {
                break;
            }
        }
        return isResolved;
    }


    /**
     * Row cap starts at Integer.MAX_VALUE and sort fields start as an empty list, so addSortField
     * and getKey work without any setup.
     */
    public AbstractQuery() {
        setMaxReturnedRows(Integer.MAX_VALUE);
        sortFields = new ArrayList<AdhocTableSortField>();
    }

    /**
     * Adds an adhoc sort field to the query.
     *
     * @param f sort field to add
     */
    public boolean addSortField(final AdhocTableSortField f) {
        // setSortFields may have stored null.
        if (sortFields == null) {
            sortFields = new ArrayList<AdhocTableSortField>();
        }
        return sortFields.add(f);
    }

    /**
     * Returns the maximum allowed number of rows to return from the query.
     * @return int max rows
     */
    public int getMaxReturnedRows() {
        return maxReturnedRows;
    }

    /**
     * Sets the max number of rows to be returned by this query.
     * @param maxReturnedRows
     */
    public void setMaxReturnedRows(final int maxReturnedRows) {
        this.maxReturnedRows = maxReturnedRows;
    }

    /**
     * Get list of aggregate measures
     *
     * @return
     */
    public List<AdhocField> getAggregateMeasures() {
        // In this class the aggregate, detail and all-measure getters all return the same
        // getMeasures() list.
        return getMeasures();
    }

    /**
     * Get list of detail measures
     *
     * @return
     */
    public List<AdhocField> getDetailMeasures() {
        return getMeasures();
    }

    /**
     * Get list of all measures
     *
     * @return
     */
    public List<AdhocField> getAllMeasures() {
        return getMeasures();
    }

    /**
     * Gets the measures
     *
     * @return list of measures
     */
    public abstract List<AdhocField> getMeasures();

    /**
     * Returns the list of groups used in this query.
     *
     * @return list of groups
     */
    public abstract List<AdhocGroup> getGroups();

    /**
     * For Pivot table only: returns the list of column groups used.  For flat you just want groups
     *
     * @return
     */
    public abstract List<AdhocGroup> getColumnGroups();

    /**
     * For Pivot table only: returns the list of row groups used. For flat tables you just want groups
     *
     * @return
     */
    public abstract List<AdhocGroup> getRowGroups();

    /**
     * @return sort fields
     */
    public List<AdhocTableSortField> getSortFields() {
        return sortFields;
    }

    /**
     * Sets sort fields.
     *
     * @param sortFields
     */
    public void setSortFields(final List<AdhocTableSortField> sortFields) {
        this.sortFields = sortFields;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }


    /**
     * Returns TRUE iff the query is supposed to return details from the data source.
     *
     * @return true if detail rows are to be shown, false otherwise
     */
    public abstract boolean showDetailRows();

    /**
     * Final, so subclasses change the result only through showDetailRows.
     */
    public final boolean isDetailsIncluded() {
        return showDetailRows();
    }

    /**
     * Set Optimized Filter
     *
     * @param opFilter
     */
    public void setOptimizedFilter(final OptimizedQueryFilter opFilter) {
        this.opFilter = opFilter;
    }

    /**
     * Returns the optimized filter for query
     *
     * @return OptimizedQueryFilter
     */
    public OptimizedQueryFilter getOptimizedFilter() {
        return opFilter;
    }

    public List<Field> getFieldList(final AdhocMetadata adhocMetadata) {
        return getFieldList(adhocMetadata, true);
    }

    /**
     * Computed once and cached, so measures changed later are not seen. True when a measure with
     * an aggregate function has a first-level function containing "TimeBalance" other than exactly
     * "TimeBalanceDefault". For example, "TimeBalanceDefault" alone gives false.
     */
    public boolean containsDateTimeAggregate() {
        // lazy initialization of containsDateTimeAggregate
        if (containsDateTimeAggregate == null) {
            synchronized (this) {
                if (containsDateTimeAggregate == null) {
                    for (final AdhocField f : getMeasures()) {
                        if (f.getAggregateFunction() != null && f.getAggregateFirstLevelFunction() != null) {
                            if (!f.getAggregateFirstLevelFunction().equals("TimeBalanceDefault") &&
                                    f.getAggregateFirstLevelFunction().contains("TimeBalance")) {
                                containsDateTimeAggregate = true;
                                return true;
                            }
                        }
                    }
                    containsDateTimeAggregate = false;
                }
            }
        }
        return containsDateTimeAggregate;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void addParameters(Map<String, Object> parameters) {
        // Null or empty input leaves parameters untouched, even when it is still null. Otherwise
        // entries are merged in, and keys already present are overwritten.
        if (!MapUtils.isEmpty(parameters)) {
            if (this.parameters == null) {
                this.parameters = new HashMap<String, Object>();
            }
            this.parameters.putAll(parameters);
        }
    }

    /**
     * Returns the field object of this query for the given name.
     * It does not perform any recursion to calculated fields to find the correct data type
     *
     * @param name the unique field name
     * @return the field object for the given name, or null
     */
    public Field getField(String name) {
        // Matches on name only and returns the first hit, or null when nothing matches.
        for (Field f : getFieldList()) {
            if (f.getName().equals(name))
                return f;
        }
        return null;
    }

    public boolean hasEmptyAllLevel() {
        return false;
    }

    public boolean isFlat() {
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Optimized filters are compared by their toString text. Parameters and groups take no
        // part in equality.
        if (!(o instanceof AbstractQuery)) return false;

        AbstractQuery that = (AbstractQuery) o;

        if (getMaxReturnedRows() != that.getMaxReturnedRows()) return false;
        if (getOffset() != that.getOffset()) return false;
        if (getLimit() != that.getLimit()) return false;
        if (getOptimizedFilter() != null ? that.getOptimizedFilter() == null || !getOptimizedFilter().toString().equals(that.getOptimizedFilter().toString()): that.getOptimizedFilter() != null)
            return false;
        if (getSortFields() != null ? !getSortFields().equals(that.getSortFields()) : that.getSortFields() != null)
            return false;
        return getMeasures() != null ? getMeasures().equals(that.getMeasures()) : that.getMeasures() == null;

    }

    /**
     * Key parts come in the order measures, fields, sort fields, filter. For measures a and b,
     * fields a, b, c and an ascending sort on a, the key begins "Measures:  a b\nFields:  a b
     * c\nSortFields:  a asc true\n".
     */
    public String getKey() {
        StringBuilder builder = new StringBuilder();
        getMeasuresString(getMeasures(), builder);
        getFieldsString(getFieldList(), builder);
        getSortString(getSortFields(), builder);
        getFilterString(builder);
        return builder.toString();
    }

    private void getMeasuresString(List<AdhocField> fields, StringBuilder b) {
        b.append("Measures: ");
        for (AdhocField f : fields) {
            b.append(" " + f.getName());
        }
    }

    private void getFieldsString(List<Field> fields, StringBuilder b) {
        b.append("\n");
        b.append("Fields: ");
        for (Field f : fields) {
            b.append(" " + f.getName());
        }
    }

    private void getSortString(List<AdhocTableSortField> fields, StringBuilder b) {
        b.append("\n");
        b.append("SortFields: ");
        if (fields != null) {
            for (AdhocTableSortField f : fields) {
                b.append(" " + f.getName() + " asc " + f.isAscending());
            }
        }
    }

    private void getFilterString(StringBuilder b) {
        b.append("\n");
        b.append("Filter Expression: ");
        if (getOptimizedFilter() != null){
            try {
                b.append(getOptimizedFilter().getAllFiltersExpression().toString());
            }catch (Exception e){
                log.error("Error getting filter expression from optimized filter:"+e.getMessage());
            }
        }
    }

    @Override
    public int hashCode() {
        int result = getOptimizedFilter() != null ? getOptimizedFilter().hashCode() : 0;
        result = 31 * result + getMaxReturnedRows();
        result = 31 * result + (getSortFields() != null ? getSortFields().hashCode() : 0);
        result = 31 * result + (getMeasures() != null ? getMeasures().hashCode() : 0);
        // A failure to get the filter expression is logged and that term is left out of the hash.
        try {
            result = 31 * result + (getOptimizedFilter() != null ? getOptimizedFilter().getAllFiltersExpression().toString().hashCode() : 0);
        }catch (Exception e){
            log.error("Error getting filter expression from optimized filter:"+e.getMessage());
        }
        result = 31 * result + getOffset();
        result = 31 * result + getLimit();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AbstractQuery{");
        sb.append("sortFields=").append(getSortFields());
        sb.append(", opFilter=").append(getOptimizedFilter());
        sb.append(", parameters=").append(getParameters());
        sb.append(", measures=").append(getMeasures());
        sb.append(", offset=").append(getOffset());
        sb.append(", limit=").append(getLimit());
        sb.append(", maxReturnedRows=").append(getMaxReturnedRows());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Check to see if the query has any measures defined?
     *
     * @return
     */
    public boolean hasMeasures() {
        // Base default. AdhocFlatQuery answers this from its measures.
        return false;
    }

    /**
     * Returns the name of the last date or timestamp field in getFieldList order, or null if there
     * is none. Every field must be an AdhocField, or the cast throws ClassCastException.
     */
    public String findDateField() throws Exception {
        int count = 0;
        String dateFieldName = null;

        if (this != null) {
            for (final Field ci : this.getFieldList()) {
                if (TypeUtil.isTimestampType(((AdhocField) ci).getType()) || TypeUtil.isDateType(((AdhocField) ci).getType())) {
                    count++;
                    dateFieldName = ((AdhocField) ci).getName();
                }
            }
        }
        return dateFieldName;
    }

    public AxisName getDateFieldAxis() {
        return null;
    }

    public boolean isSkipExpressionArgValidation() {
        return skipExpressionArgValidation;
    }

    public void setSkipExpressionArgValidation(boolean skipExpressionArgValidation) {
        this.skipExpressionArgValidation = skipExpressionArgValidation;
    }
}
