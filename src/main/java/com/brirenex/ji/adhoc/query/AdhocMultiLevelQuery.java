/*
 * Models an ad hoc query as an ordered list of levels: all, groups and details levels. Callers
 * read measures, groups and fields out of that list. Most getters scan the levels in order and
 * build a new list on each call. The exception is getMeasures, which builds its result once, under
 * a lock, and caches it, so changes to the levels made after the first call are not reflected
 * there. The field list gathers group, measure and sort fields into an insertion-ordered set,
 * which drops duplicate fields.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocQueryField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdhocMultiLevelQuery extends AbstractQuery implements MultiLevelQuery {

    /**
     * The logger is static and shared by all instances of this class.
     */
    private static Logger log = LogManager.getLogger(AdhocMultiLevelQuery.class);

    @Override
    public List<? extends MultiLevelLevel> getLevels() {
        return levels;
    }

    /**
     * The list is kept in order; the getters below rely on that order to decide which level of a
     * given type wins.
     */
    private List<MultiLevelLevel> levels = new ArrayList<MultiLevelLevel>();

    @Override
    public List<AdhocField> getMeasures() {
        // Double-checked locking. The unsynchronized null test avoids the lock once the cache is
        // built, and the second test inside the lock stops two threads from both building it.
        if (measures == null) {
            synchronized (this) {
                if (measures == null) {
                    List<AdhocField> list = new ArrayList<AdhocField>();
                    for (MultiLevelLevel l : levels) {
                        if (l instanceof AllLevel) {
                            AllLevel allLevel = (AllLevel) l;
                            // An empty all or groups level is skipped, so the search moves on to
                            // the next level.
                            if(allLevel.getFieldsOnLevel().isEmpty()) continue;
                            for (Field f : allLevel.getFieldsOnLevel()) {
                                list.add(new AggregatedAdhocQueryField((AdhocField) f));
                            }
                            // The first all or groups level that has fields ends the scan. Details
                            // levels that come earlier have already been added, but later details
                            // levels are not reached.
                            break;
                        } else if (l instanceof GroupsLevel) {
                            GroupsLevel groupsLevel = (GroupsLevel) l;
                            if(groupsLevel.getFieldsOnLevel().isEmpty()) continue;
                            for (Field f : groupsLevel.getFieldsOnLevel()) {
                                list.add(new AggregatedAdhocQueryField((AdhocField) f));
                            }
                            break;
                        } else if (l instanceof DetailsLevel) {
                            DetailsLevel detailsLevel = (DetailsLevel) l;
                            for (Field f : detailsLevel.getFieldsOnLevel()) {
                                // Details fields are copied into new AdhocQueryField objects that
                                // keep the id and expression. All and groups fields are wrapped as
                                // aggregated fields.
                                AdhocQueryField af = new AdhocQueryField(f.getName(), f.getType());
                                af.setId(f.getId());
                                af.setExpression(f.getExpression());
                                list.add(af);
                            }
                        }
                    }
                    // Setting the field only after the list is complete means no reader sees a
                    // partly built list through this code.
                    measures = list;
                }
            }
        }
        return measures;
    }

    @Override
    public List<AdhocField> getDetailMeasures() {
        return getLevelMeasures(MultiLevelLevel.MultiLevelType.DetailsLevel);
    }

    @Override
    public List<AdhocField> getAggregateMeasures() {
        // Falls back to the first groups level only when the first all level is absent or has no
        // fields.
        List<AdhocField> result = getLevelMeasures(MultiLevelLevel.MultiLevelType.AllLevel);
        if (result.isEmpty()) {
            result = getLevelMeasures(MultiLevelLevel.MultiLevelType.GroupLevel);
        }
        return result;
    }

    @Override
    public List<AdhocField> getAllMeasures() {
        // Returns a modifiable list.

        List<AdhocField> measures = getDetailMeasures();
        // This works because getDetailMeasures builds a new list on each call, so adding to it
        // leaves the levels' own field lists untouched.
        measures.addAll(getAggregateMeasures());
        return measures;
    }

    /**
     * Only the first level of the requested type is used. Even if that level is empty, the loop
     * stops there and later levels of the same type are never read.
     */
    private List<AdhocField> getLevelMeasures(MultiLevelLevel.MultiLevelType levelType) {
        List<AdhocField> measuresAtLevel = new ArrayList<AdhocField>();
        for (MultiLevelLevel l : levels) {
            if(!l.getType().equals(levelType)) continue;
            for (Field f : l.getFieldsOnLevel()) {
                measuresAtLevel.add((AdhocField) f);
            }
            break;
        }
        return measuresAtLevel;
    }

    @Override
    public List<AdhocGroup> getGroups() {
        return getRowGroups();
    }

    /**
     * This query keeps its groups only on the row side, which is why getGroups returns the row
     * groups.
     */
    @Override
    public List<AdhocGroup> getColumnGroups() {
        return Collections.emptyList();
    }

    @Override
    public List<AdhocGroup> getRowGroups() {
        // All groups levels are merged here in level order, unlike the measure getters, which stop
        // at the first matching level.
        List<AdhocGroup> gl = new ArrayList<AdhocGroup>();
        for (MultiLevelLevel l : levels) {
            if (l instanceof GroupsLevel) {
                GroupsLevel glvl = (GroupsLevel) l;
                gl.addAll(glvl.getGroupByList());
            }
        }
        return gl;
    }

    @Override
    public boolean showDetailRows() {
        for (MultiLevelLevel l : levels) {
            // A details level only counts when it actually has fields; an empty one does not
            // switch detail rows on.
            if (l instanceof DetailsLevel && l.getFieldsOnLevel().size()>0 ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Field> getFieldList(AdhocMetadata adhocMetadata, boolean includeSortFields) {
        // CopyOnWriteArraySet keeps fields in insertion order and drops any field that equals one
        // already added, so a field that is both grouped and shown appears once.
        Set<Field> fieldList = new CopyOnWriteArraySet<Field>();
        for (MultiLevelLevel l : levels) {
            if(l instanceof GroupsLevel) {
                GroupsLevel gl = (GroupsLevel) l;
                fieldList.addAll(gl.getGroupFields());
                fieldList.addAll(l.getFieldsOnLevel());
            } else if (l instanceof DetailsLevel) {
                fieldList.addAll(l.getFieldsOnLevel());
            } else if (l instanceof AllLevel) {
                fieldList.addAll(l.getFieldsOnLevel());
            }
        }
        // Sort fields are added only when they are asked for and metadata is given, because they
        // are looked up by name in that metadata.
        if(includeSortFields && adhocMetadata!=null) {
            fieldList = addSortFieldList(adhocMetadata, fieldList);
        }
        resolveCalculatedFields(fieldList, adhocMetadata);
        return new ArrayList<Field>(fieldList);
    }

    /**
     * Each sort field is looked up in the metadata. A name that is not found is skipped. A plain
     * AdhocField with a sort expression becomes an AdhocQueryField named after the sort entry,
     * with that expression also used as its aggregate expression. Any other field found is added
     * as a new AdhocField copy.
     */
    protected Set<Field> addSortFieldList(AdhocMetadata adhocMetadata, Set<Field> fieldList) {
        for (AdhocTableSortField s : sortFields) {
            Field sfield = adhocMetadata.findField(s.getFieldName());
            // Sort fields with an expression on simple fields are replaced by AdhocQueryFields.
            if (sfield instanceof AdhocField && !(sfield instanceof  AdhocQueryField) && s.getExpression()!=null) {
                AdhocQueryField f = new AdhocQueryField((AdhocField) sfield);
                f.setName(s.getName());
                f.setExpression(s.getExpression());
                f.setAggregateExpression(f.getExpression());
                fieldList.add(f);
            } else if (sfield != null) {
                // create copy
                fieldList.add(new AdhocField(sfield));
            }
        }
        return fieldList;
    }

    @Override
    public List<Field> getFieldList() {
        return getFieldList(null);
    }

    @Override
    public AxisName getDateFieldAxis() {
        return null;
    }

    @Override
    public void normalize(AdhocMetadata metadata) {
    }

    @Override
    public boolean hasMeasures() {
        // Counts both detail and aggregate measures, so a query with only details fields still has
        // measures.
        return getAllMeasures().size() > 0;
    }

    /**
     * The list is stored as given and not copied. If getMeasures has already run, its cached
     * result still reflects the old levels.
     */
    public void setLevels(List<MultiLevelLevel> levels) {
        this.levels = levels;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AdhocMultiLevelQuery{");
        sb.append("levels=").append(getLevels());
        // Calling getMeasures here builds and caches the measures if they were not built yet.
        sb.append(", measures=").append(getMeasures());
        sb.append(", sortFields=").append(getSortFields());
        sb.append(", opFilter=").append(getOptimizedFilter());
        sb.append(", parameters=").append(getParameters());
        sb.append(", offset=").append(getOffset());
        sb.append(", limit=").append(getLimit());
        sb.append(", maxReturnedRows=").append(getMaxReturnedRows());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean hasEmptyAllLevel() {
        // True when there is no all level, or when the first all level has no fields.
        return getLevelMeasures(MultiLevelLevel.MultiLevelType.AllLevel).size() ==0;
    }

}
