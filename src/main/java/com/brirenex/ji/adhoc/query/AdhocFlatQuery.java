/*
 * Builds a flat, non-pivot ad hoc query from result fields and grouping fields. Result fields that
 * are not used as groups become the measures, which are computed once and cached in the inherited
 * measures field. getFieldList merges groups, result fields and, when metadata is given, sort
 * fields, then adds the fields that calculated fields depend on. Detail rows stay off unless
 * setShowDetailRows turns them on.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.FlatQuery;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocQueryField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Flat (non-pivot) ad hoc query
 *
 */
public class AdhocFlatQuery extends AbstractQuery implements FlatQuery {

    /**
     * Each entry is wrapped as an AggregatedAdhocQueryField by addResultField.
     */
    private List<AdhocField> resultFields;

    private List<AdhocGroup> groups;

    private boolean showDetailRows = false;

    public AdhocFlatQuery() {
        resultFields = new ArrayList<AdhocField>();
        groups = new ArrayList<AdhocGroup>();
        showDetailRows = false;
    }

    public boolean hasMeasures() {
        return getAllMeasures().size() > 0;
    }

    public List<Field> getResultFieldList() {
        return new ArrayList<Field>(resultFields);
    }

    public List<Field> getGroupList() {
        List<Field> gl = new ArrayList<Field>();
        for (final AdhocGroup g : groups) {
            gl.add(g.getField());
        }
        return gl;

    }

    /**
     * Get all the measures this are all fields which are not used as in group fields
     *
     * @return
     */
    public List<AdhocField> getMeasures() {
        // Built lazily with a double check. Once set, the cached list is returned as it is, so
        // result fields or groups changed afterwards do not alter it.
        if (measures == null) {
            synchronized (this) {
                if (measures == null) {
                    List<AdhocField> list = new ArrayList<AdhocField>();
                    boolean add;
                    for (final AdhocField f : resultFields) {
                        add = true;
                        for (final AdhocGroup g : groups) {
                            // Matching is by name: result fields A, B and C with a group on B give
                            // measures A and C, each wrapped in a new AdhocQueryField.
                            if (g.getField().getName().equals(f.getName())) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            list.add(new AdhocQueryField(f));
                        }
                    }
                    measures = list;
                }
            }
        }
        return measures;
    }

    public List<AdhocGroup> getGroups() {
        return getRowGroups();
    }

    public void setGroups(final List<AdhocGroup> groups) {
        this.groups = groups;
    }

    public List<AdhocGroup> getColumnGroups() {
        return Collections.emptyList();
    }

    public List<AdhocGroup> getRowGroups() {
        // Returns a copy, so callers who edit it leave the query's groups unchanged.
        return new ArrayList<AdhocGroup>(groups);
    }

    public boolean showDetailRows() {
        return showDetailRows;
    }

    public void setShowDetailRows(final boolean showDetailRows) {
        this.showDetailRows = showDetailRows;
    }

    public void addGroup(final Field group) {
        groups.add(new AdhocGroup(new AdhocField(group)));
    }

    public void addResultField(final Field field) {
        // The argument must be an AdhocField, or the cast throws a ClassCastException.
        AdhocField af = new AggregatedAdhocQueryField((AdhocField)field);
        resultFields.add(af);
    }

    public void setResultFields(final List<Field> resultFields) {
        // This replaces rather than appends: the old entries are dropped before each new field is
        // wrapped and added.
        this.resultFields.clear();
        for (final Field field : resultFields) {
            addResultField(field);
        }
    }

    @Override
    public List<Field> getFieldList() {
        // Without metadata, sort fields are skipped and calculated fields are not resolved.
        return getFieldList(null);
    }

    public boolean isFlat() {
        return true;
    }

    /**
     * Get field list based on groups and measures. Run search on adhoc metadata to get the
     * correct AdhocFields from the field lists used.
     *
     * @param adhocMetadata
     * @param includeSortFields
     * @return
     */
    public List<Field> getFieldList(final AdhocMetadata adhocMetadata, boolean includeSortFields) {
        // A copy-on-write set removes duplicates and keeps insertion order. It also lets
        // resolveCalculatedFields add dependencies while iterating over it without a
        // ConcurrentModificationException.
        final Set<Field> fieldList = new CopyOnWriteArraySet<Field>();

        for (final AdhocGroup g : groups) {
            fieldList.add(g.getField());
        }

        for (final AdhocField f : resultFields) {
            fieldList.add(f);
        }

        // Sort fields are added only when they are requested and can be found in the metadata;
        // names not found there are skipped.
        if (includeSortFields && adhocMetadata != null) {
            for (final AdhocTableSortField s : sortFields) {
                Field sfield = adhocMetadata.findField(s.getFieldName());
                if (sfield != null) {
                    fieldList.add(new AdhocField(sfield));
                }
            }
        }

        // Recursively appends the fields that calculated fields depend on, when they are not
        // already present.
        resolveCalculatedFields(fieldList, adhocMetadata);

        // The order is groups, then result fields, then sort fields, then resolved dependencies.
        return new ArrayList<Field>(fieldList);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AdhocFlatQuery{");
        sb.append("resultFields=").append(getResultFieldList());
        sb.append(", showDetailRows=").append(showDetailRows());
        sb.append(", measures=").append(getMeasures());
        sb.append(", groups=").append(getGroups());
        sb.append(", sortFields=").append(getSortFields());
        sb.append(", opFilter=").append(getOptimizedFilter());
        sb.append(", parameters=").append(getParameters());
        sb.append(", offset=").append(getOffset());
        sb.append(", limit=").append(getLimit());
        sb.append(", maxReturnedRows=").append(getMaxReturnedRows());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Leaves the query unchanged, whatever metadata is passed.
     */
    public void normalize(final AdhocMetadata metadata) {
        // do nothing
    }


    @Override
    public AxisName getDateFieldAxis() {
        return null;
    }
}
