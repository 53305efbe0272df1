/*
 * Fluent builder that collects fields, aggregates, column and row groupings, expansions, ordering
 * and an optional OLAP cube name, then assembles an AppMultiAxisQuery in build(). Groupings and
 * expansions that were never set read as empty lists, and setters keep the caller's collection
 * reference instead of copying it. build() attaches select, from, group-by, where, order and limit
 * to one query instance and then validates it. findAxisByLevel runs a full build to answer its
 * lookup.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.MultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.sorting.AxisTransformationOrder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AppMultiAxisQueryBuilder extends AppQueryBuilder<QueryField, QueryAggregatedField, AppMultiAxisQueryBuilder> {


    /**
     * Levels for the column axis; null means none were set, and the getter then reports an empty
     * list.
     */
    private  Collection<QueryLevel> columnGroups;
    private Collection<QueryLevel> rowGroups;
    private List<Expandable> columnExpansions;
    private List<Expandable> rowExpansions;

    /**
     * When non-null, build() reads from an OLAP source with this cube name instead of a plain
     * source.
     */
    private String olapCubeName;

    public static AppMultiAxisQueryBuilder select(List<QueryField> fields) {
        AppMultiAxisQueryBuilder qb =  new AppMultiAxisQueryBuilder();
        qb.setFields(fields);
        return qb;
    }

    /**
     * A null array becomes an empty field list instead of being passed on.
     */
    public static AppMultiAxisQueryBuilder select(QueryField... fields) {
        return select(fields != null ? Arrays.asList(fields) : Collections.<QueryField>emptyList());
    }

    /**
     * A null list is replaced with an empty one before being handed to aggregate.
     */
    public static AppMultiAxisQueryBuilder selectAggregate(List<QueryAggregatedField> aggregates) {
        AppMultiAxisQueryBuilder qb =  new AppMultiAxisQueryBuilder();
        return qb.aggregate(aggregates != null ? aggregates : Collections.<QueryAggregatedField>emptyList());
    }

    public static AppMultiAxisQueryBuilder selectAggregate(QueryAggregatedField... fields) {
        return selectAggregate(Arrays.asList(fields));
    }

    public AppMultiAxisQueryBuilder groupByColumns(Collection<QueryLevel> levels) {
        setColumnGroups(levels);
        return this;
    }

    /**
     * A null array leaves any previously set column groups untouched; the varargs overloads below
     * for rows and expansions work the same way.
     */
    public AppMultiAxisQueryBuilder groupByColumns(QueryLevel... levels) {
        if (levels != null) {
            groupByColumns(Arrays.asList(levels));
        }
        return this;
    }

    public AppMultiAxisQueryBuilder groupByRows(Collection<QueryLevel> levels) {
        setRowGroups(levels);
        return this;
    }

    public AppMultiAxisQueryBuilder groupByRows(QueryLevel... levels) {
        if (levels != null) {
            groupByRows(Arrays.asList(levels));
        }
        return this;
    }

    public AppMultiAxisQueryBuilder expandColumns(List<Expandable> expansions) {
        setColumnExpansions(expansions);
        return this;
    }

    public AppMultiAxisQueryBuilder expandColumns(Expandable... expansions) {
        if (expansions != null) {
            expandColumns(Arrays.asList(expansions));
        }
        return this;
    }

    public AppMultiAxisQueryBuilder expandRows(List<Expandable> expansions) {
        setRowExpansions(expansions);
        return this;
    }

    public AppMultiAxisQueryBuilder expandRows(Expandable... expansions) {
        if (expansions != null) {
            expandRows(Arrays.asList(expansions));
        }
        return this;
    }

    /**
     * Each passed order object is changed in place to target the column axis; passing the same
     * object to orderByRows later switches it to rows.
     */
    public AppMultiAxisQueryBuilder orderByColumns(AxisTransformationOrder... order) {
        for (AxisTransformationOrder o : order) {
            o.setAxisName(GroupAxisName.COLUMNS);
        }

        return orderBy(order);
    }

    public AppMultiAxisQueryBuilder orderByRows(AxisTransformationOrder... order) {
        for (AxisTransformationOrder o : order) {
            o.setAxisName(GroupAxisName.ROWS);
        }

        return orderBy(order);
    }

    /**
     * A null cube name makes build() use a plain FromSource.
     */
    public AppMultiAxisQueryBuilder from(String uri, String cubName) {
        setDataSourceUri(uri);
        setOlapCubeName(cubName);

        return this;
    }

    /**
     * One query instance is created first and passed to every part so that each part refers to its
     * owning query. setGroupBy also rebuilds the query's level-to-axis lookup. Validation runs
     * last, once all parts are attached.
     */
    public AppQuery build() {
        AppMultiAxisQuery query = new AppMultiAxisQuery();

        // select
        query.setSelect(new FlatSelect(getFields(), getAggregates(), query));

        // from
        FromSource from;
        // For example, from(uri, "Sales") yields a FromOlapSource for cube "Sales", while
        // from(uri, null) yields a FromSource; both receive the calculated fields.
        if (olapCubeName != null) {
            from = new FromOlapSource(getDataSourceUri(), getOlapCubeName(), getCalculatedFields(), query);
        } else {
            from = new FromSource(getDataSourceUri(), getCalculatedFields(), query);
        }
        query.setFrom(from);

        // group by
        MultiAxisGroupBy groupBy = new MultiAxisGroupBy(query);
        // Both axes are always added, even when their levels and expansions are empty, each
        // configured by chained setters on a new LevelAxis.
        groupBy.addAxis(GroupAxisName.COLUMNS, new LevelAxis(query).setAxisName(GroupAxisName.COLUMNS).setExpansions(getColumnExpansions()).setItems(getColumnGroups()));
        groupBy.addAxis(GroupAxisName.ROWS, new LevelAxis(query).setAxisName(GroupAxisName.ROWS).setExpansions(getRowExpansions()).setItems(getRowGroups()));
        query.setGroupBy(groupBy);

        // where
        query.setWhere(new Where(getFilters(), getParameters(), query));


        // order
        query.setOrder(getLinkedOrder(query));

        //limit
        query.setLimit(getLimit());

        // validate
        validate(query);

        return query;
    }

    /**
     * Only COLUMNS and ROWS are accepted; any other axis name throws IllegalArgumentException.
     */
    public AppMultiAxisQueryBuilder setGroups(GroupAxisName axisName, Collection<QueryLevel> groups) {
        if (GroupAxisName.COLUMNS.equals(axisName)) {
            setColumnGroups(groups);
        } else if (GroupAxisName.ROWS.equals(axisName)){
            setRowGroups(groups);
        } else {
            throw new IllegalArgumentException("Unsupported axis " + axisName);
        }
        return this;
    }

    public AppMultiAxisQueryBuilder setColumnGroups(Collection<QueryLevel> columnGroups) {
        this.columnGroups = columnGroups;
        return this;
    }

    /**
     * When set, this returns the stored collection itself, not a copy.
     */
    public Collection<QueryLevel> getColumnGroups() {
        return columnGroups == null ? Collections.<QueryLevel>emptyList() : columnGroups;
    }

    public AppMultiAxisQueryBuilder setRowGroups(Collection<QueryLevel> rowGroups) {
        this.rowGroups = rowGroups;
        return this;
    }

    public Collection<QueryLevel> getRowGroups() {
        return rowGroups == null ? Collections.<QueryLevel>emptyList() : rowGroups;
    }

    /**
     * Same dispatch as setGroups, applied to expansions; any axis name other than COLUMNS or ROWS
     * is rejected.
     */
    public AppMultiAxisQueryBuilder setExpansions(GroupAxisName axisName, List<Expandable> expansions) {
        if (GroupAxisName.COLUMNS.equals(axisName)) {
            setColumnExpansions(expansions);
        } else if (GroupAxisName.ROWS.equals(axisName)){
            setRowExpansions(expansions);
        } else {
            throw new IllegalArgumentException("Unsupported axis " + axisName);
        }
        return this;
    }

    public List<Expandable> getColumnExpansions() {
        return columnExpansions == null ? Collections.<Expandable>emptyList() : columnExpansions;
    }

    public AppMultiAxisQueryBuilder setColumnExpansions(List<Expandable> columnExpansions) {
        this.columnExpansions = columnExpansions;
        return this;
    }

    public List<Expandable> getRowExpansions() {
        return rowExpansions == null ? Collections.<Expandable>emptyList() : rowExpansions;
    }

    public AppMultiAxisQueryBuilder setRowExpansions(List<Expandable> rowExpansions) {
        this.rowExpansions = rowExpansions;
        return this;
    }

    public String getOlapCubeName() {
        return olapCubeName;
    }

    public AppMultiAxisQueryBuilder setOlapCubeName(String olapCubeName) {
        this.olapCubeName = olapCubeName;
        return this;
    }

    /**
     * Builds and validates a whole query from the current builder state on every call, then
     * returns null when the level is on neither axis.
     */
    public LevelAxis findAxisByLevel(QueryLevel queryLevel) {

        AppMultiAxisQuery query = (AppMultiAxisQuery) build();

        return query.findAxisByLevel(queryLevel);
    }
}
