/*
 * Presents a working data set's grouped rows as flat columns by building column metadata from a
 * query's levels. The static create method picks a constructor by the query's runtime type. The
 * constructors that take a wds store it, set paging to its full row count and then build the
 * columns; the others build columns only. Columns are added in a fixed order: group columns for
 * each level, then one column per level and measure pair, then, for multi-level queries only, any
 * group columns matched by a DISTINCT select. The levels list and fieldTypeValues are handed to
 * WorkingDataSetFlatIterator, which walks the rows, and getPage rebuilds an instance over the same
 * wds with new paging.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.PagedDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.query.AdhocFlatQuery;
import com.brirenex.ji.adhoc.query.AllLevel;
import com.brirenex.ji.adhoc.query.DetailsLevel;
import com.brirenex.ji.adhoc.query.GroupsLevel;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.select.Select;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data set that provides values from a WorkingDataSet
 * in a flat format.  A non-flat WDS will have fewer columns
 * and more rows, using group by levels in the rows.  This
 * will comprises the row data for all Level aspects
 * to make each row contain information for a flat query.
 */
public class FlattenedWorkingDataSet extends AbstractDataSet
        implements PagedDataSet {
    protected static Logger log = LogManager.getLogger(FlattenedWorkingDataSet.class);

    /**
     * Property keys set on each ColumnInfo: the field type holds a FieldType name, the level holds
     * a level name, and the measure holds a measure id.
     */
    public static final String PROP_FIELD_TYPE = "fieldType";
    public static final String PROP_MEASURE = "measure";
    public static final String PROP_LEVEL = "level";

    /**
     * Within this class only LEVEL, for group columns, and LEVEL_MEASURE, for measure columns, are
     * ever assigned.
     */
    public enum FieldType {
        LEVEL,
        MEASURE,
        LEVEL_MEASURE
    }

    // static set of field types used for creating distinct metadata value for PROP_FIELD_TYPE
    private static Set<String> fieldTypeValues = new LinkedHashSet<String>();

    static { // initialize the set of field type names
        // values() returns the constants in declaration order, and the LinkedHashSet keeps that
        // order.
        for (FieldType t : FieldType.values()) {
            fieldTypeValues.add(t.name());
        }
    }

    /**
     * Holds either a MultiLevelQuery or an AdhocFlatQuery, and getPage casts it back according to
     * which one it is.
     */
    private Query query;
    /**
     * Null for flat queries, and also when create received an appQuery that is not an
     * AppMultiLevelQuery.
     */
    private AppMultiLevelQuery appQuery;
    private int offset;
    private int pageSize;

    /**
     * Null on metadata-only instances, which getIterator rejects, and which getRowCount and
     * hasRows cannot use.
     */
    private WorkingDataSet wds;

    /**
     * For flat queries this list is built here rather than taken from the query.
     */
    private List<MultiLevelLevel> levels;

    /**
     * When true, measure column names get the level name as a prefix, so level "Region" with
     * measure id "Sales" gives the column "Region_Sales".
     */
    private boolean addLevelToMeasureName;

    public static FlattenedWorkingDataSet create(Query query, WorkingDataSet wds) {
        return create(query, null, wds, true);
    }

    public static FlattenedWorkingDataSet create(Query query, AppQuery appQuery, WorkingDataSet wds) {
        return create(query, appQuery, wds, true);
    }

    /**
     * A MultiLevelQuery keeps appQuery only when it is an AppMultiLevelQuery, and any other
     * appQuery, null included, is dropped. Any other query type throws IllegalArgumentException.
     */
    public static FlattenedWorkingDataSet create(Query query, AppQuery appQuery, WorkingDataSet wds, boolean addLevelToMeasureName) {
        if (query instanceof MultiLevelQuery) {
            if (appQuery instanceof AppMultiLevelQuery) {
                return new FlattenedWorkingDataSet((MultiLevelQuery) query, (AppMultiLevelQuery) appQuery, wds, addLevelToMeasureName);
            } else {
                return new FlattenedWorkingDataSet((MultiLevelQuery) query, null, wds, addLevelToMeasureName);
            }
        } else if (query instanceof AdhocFlatQuery) {
            return new FlattenedWorkingDataSet((AdhocFlatQuery) query, wds, addLevelToMeasureName);
        } else
            throw new IllegalArgumentException("FlattenedWorkingDataSet does not support this type of query: " + query.getClass().getName());
    }

    /**
     * Creates a data set with the given query to
     * iterate over the given working data set.
     *
     * @param query
     * @param wds
     */
    public FlattenedWorkingDataSet(MultiLevelQuery query, AppMultiLevelQuery appQuery, WorkingDataSet wds, boolean addLevelToMeasureName) {
        this.wds = wds;
        this.query = query;
        this.appQuery = appQuery;
        this.addLevelToMeasureName = addLevelToMeasureName;

        // This must run after wds is assigned, because getRowCount reads it; the default page
        // covers every row starting at offset 0.
        setPagingParams(0, getRowCount());
        initFlattenedFieldList(query, appQuery, addLevelToMeasureName);
    }

    public FlattenedWorkingDataSet(AdhocFlatQuery query, WorkingDataSet wds, boolean addLevelToMeasureName) {
        this.query = query;
        this.wds = wds;
        this.addLevelToMeasureName = addLevelToMeasureName;
        setPagingParams(0, getRowCount());
        initFlattenedFieldList(query, addLevelToMeasureName);
    }

    /**
     * Creates an empty wds with the given query that
     * can return column metadata information.
     *
     * @param query
     */
    public FlattenedWorkingDataSet(MultiLevelQuery query) {
        // No wds or paging is set here, so offset and pageSize stay 0.
        this.query = query;
        initFlattenedFieldList(query, null, true);
    }

    public FlattenedWorkingDataSet(AdhocFlatQuery query) {
        this(query, true);
    }

    public FlattenedWorkingDataSet(AdhocFlatQuery query, boolean addLevelToMeasureName) {
        this.query = query;
        this.addLevelToMeasureName = addLevelToMeasureName;
        initFlattenedFieldList(query, addLevelToMeasureName);
    }

    private void initFlattenedFieldList(MultiLevelQuery multiLevelQuery, AppMultiLevelQuery appQuery, boolean addLevelToMeasureName) {
        // export levels list to local variable and fill with initial values

        levels = new ArrayList<MultiLevelLevel>(multiLevelQuery.getLevels());

        //Enter the distinct fields at last
        List<ColumnInfo> distinctFields = new ArrayList<ColumnInfo>();

        // First pass: one LEVEL column for each group of each GroupsLevel, in level order.
        for (MultiLevelLevel level : multiLevelQuery.getLevels()) {
            if (level instanceof GroupsLevel) {
                GroupsLevel glevel = (GroupsLevel) level;
                for (AdhocGroup group : glevel.getGroupByList()) {
                    ColumnInfo ci = new ColumnInfo(group.getName(),
                            group.getType());
                    ci.setProperty(PROP_FIELD_TYPE, FieldType.LEVEL.name());
                    ci.setProperty(PROP_LEVEL, level.getName());

                    // Distinct-selected groups are held back so that they land after every measure
                    // column.
                    if (isDistinctField(ci, appQuery)) {
                        distinctFields.add(ci);
                        continue;
                    }
                    addColumnInfo(ci);
                    log.debug("ADD COLUMN GROUP = [" + ci.getName() + "]");
                }
            }
        }
        // now make columns for each level/measure
        for (MultiLevelLevel level : multiLevelQuery.getLevels()) {
            for (Field measure : level.getFieldsOnLevel()) {
                String measureName = addLevelToMeasureName ? level.getName() + "_" + measure.getId() : measure.getId();
                // Only DetailsLevel uses the measure's plain type. Every other level casts the
                // measure to AdhocField and uses its aggregate type, so those measures must be
                // AdhocFields.
                String measureType = (level instanceof DetailsLevel) ? measure.getType() : ((AdhocField) measure).getAggregateType();
                ColumnInfo levelMeasure = new ColumnInfo(measureName, measureType);
                levelMeasure.setProperty(PROP_FIELD_TYPE, FieldType.LEVEL_MEASURE.name());
                levelMeasure.setProperty(PROP_LEVEL, level.getName());
                levelMeasure.setProperty(PROP_MEASURE, measure.getId());
                addColumnInfo(levelMeasure);
                log.debug("ADD COLUMN MEASURE = [" + levelMeasure.getName() + "]");
            }
        }

        // now finally add the distinct fields
        for (ColumnInfo columnInfo : distinctFields) {
            // Appended last, after all the level/measure columns.
            addColumnInfo(columnInfo);
            log.debug("ADD COLUMN DISTINCT = [" + columnInfo.getName() + "]");
        }

    }

    /**
     * field name/runtime field/runtime group by all are represented by ColumnInfo.getName()
     *
     * @param columnInfo
     * @param appQuery
     * @return
     */
    boolean isDistinctField(ColumnInfo columnInfo, AppMultiLevelQuery appQuery) {
        // Returns true only when the select type is DISTINCT and the column name equals the
        // field's id, or its field name when the id is null, either bare or with one of the two
        // runtime prefixes. For example, id "city" matches "city", "GROUPBY_RUNTIME_EXP_city" and
        // "FIELD_RUNTIME_EXP_city".
        if (appQuery != null && appQuery.getSelect() != null) {
            if (appQuery.getSelect().getType() == Select.SelectType.DISTINCT) {
                for (QueryField queryField : appQuery.getSelect().getFields()) {
                    String fieldName = queryField.getId() != null ? queryField.getId() : queryField.getFieldName();
                    if (columnInfo.getName().equals(fieldName) || columnInfo.getName().equals("GROUPBY_RUNTIME_EXP_" + fieldName) || columnInfo.getName().equals("FIELD_RUNTIME_EXP_" + fieldName)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Creates a level/measure field map using a AdhocFlatQuery.
     *
     * @param adhocFlatQuery
     */
    private void initFlattenedFieldList(AdhocFlatQuery adhocFlatQuery, boolean addLevelToMeasureName) {
        levels = new ArrayList<MultiLevelLevel>();

        // With no groups, a single AllLevel still gives the measures one set of columns; otherwise
        // each group gets its own GroupsLevel.
        if (adhocFlatQuery.getGroups().isEmpty()) {
            levels.add(new AllLevel());
        } else {
            for (AdhocGroup group : adhocFlatQuery.getGroups()) {
                levels.add(new GroupsLevel(group));
            }
        }

        for (MultiLevelLevel level : levels) {
            if (level instanceof GroupsLevel) {
                GroupsLevel glevel = (GroupsLevel) level;
                for (AdhocGroup group : glevel.getGroupByList()) {
                    ColumnInfo ci = new ColumnInfo(group.getName(),
                            group.getType());
                    ci.setProperty(PROP_FIELD_TYPE, FieldType.LEVEL.name());
                    ci.setProperty(PROP_LEVEL, level.getName());
                    addColumnInfo(ci);
                }
            }
        }

        // now make columns for each level/measure
        for (MultiLevelLevel level : levels) {
            // Every measure is repeated on every level, so 2 groups and 3 measures give 6 measure
            // columns. Unlike the multi-level path, no distinct-field reordering is done here.
            for (Field measure : adhocFlatQuery.getMeasures()) {
                String measureName = addLevelToMeasureName ? level.getName() + "_" + measure.getId() : measure.getId();
                // An aggregate AdhocField takes its aggregate type, and anything else keeps its
                // plain type.
                String measureType = (measure instanceof AdhocField && ((AdhocField) measure).isAggregate()) ? ((AdhocField) measure).getAggregateType() : measure.getType();
                ColumnInfo levelMeasure = new ColumnInfo(measureName, measureType);
                levelMeasure.setProperty(PROP_FIELD_TYPE, FieldType.LEVEL_MEASURE.name());
                levelMeasure.setProperty(PROP_LEVEL, level.getName());
                levelMeasure.setProperty(PROP_MEASURE, measure.getId());
                addColumnInfo(levelMeasure);
            }
        }
    }

    @Override
    public DataSetIterator getIterator() {
        if (wds == null)
            throw new IllegalArgumentException("calling getIterator() with null wds");
        // The iterator receives this data set, the levels and the shared set of field type names.
        return new WorkingDataSetFlatIterator(this, levels, fieldTypeValues);
    }

    /**
     * @see com.brirenex.commons.dataset.DataSet#isEmpty()
     */
    public boolean hasRows() {
        return wds.getRowCount() > 0;
    }

    /**
     * Builds a new instance over the same wds. Pages prefix measure names as the flag that built
     * this instance says.
     */
    public FlattenedWorkingDataSet getPage(int offset, int pageSize) {
        FlattenedWorkingDataSet fwds;
        if (query instanceof MultiLevelQuery) {
            fwds = new FlattenedWorkingDataSet((MultiLevelQuery) query,
                    appQuery, wds, addLevelToMeasureName);
        } else {
            fwds = new FlattenedWorkingDataSet((AdhocFlatQuery) query,
                    wds, addLevelToMeasureName);
        }
        fwds.setPagingParams(offset, pageSize);
        return fwds;
    }

    private void setPagingParams(int offset, int pageSize) {
        this.offset = offset;
        this.pageSize = pageSize;
    }

    public int getRowCount() {
        return wds.getRowCount();
    }

    public WorkingDataSet getWorkingDataSet() {
        return wds;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * A single entry, the current page size.
     */
    public int[] getPageSizes() {
        return new int[]{pageSize};
    }

}
