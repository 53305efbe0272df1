/*
 * Groups a multi-axis query by levels held on axes keyed by index, in insertion order. addAxis
 * stores each axis and hands it this group-by's query. getGroupItems flattens every axis's levels
 * in map order, and accept forwards the visitor to each axis in turn. The constructor sets the
 * query before building the map, so every axis added later receives it.
 */
package com.brirenex.ji.adhoc_engine.query.group;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.BaseAxis;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class MultiAxisGroupBy implements GroupBy<QueryLevel> {

    private AppMultiAxisQuery query;

    /**
     * initAxes gives a LinkedHashMap, so iteration follows insertion order, and re-putting an
     * existing index replaces the axis but keeps its original position.
     */
    protected Map<Integer, LevelAxis> axes;

    public MultiAxisGroupBy(AppMultiAxisQuery query) {
        setQuery(query);
        this.axes = initAxes();
    }

    protected Map<Integer, LevelAxis> initAxes() {
        return new LinkedHashMap<Integer, LevelAxis>();
    }

    private void putAxis(Integer index, LevelAxis axis) {
        // A null index is rejected with a NullPointerException before anything is stored.
        Preconditions.checkNotNull(index);
        axes.put(index, axis);
        AppQueryAware.AppQueryAwareHelper.setQuery(axis, query);
    }

    public LevelAxis getAxis(GroupAxisName name) {
        return axes.get(name.getIndex());
    }

    public LevelAxis getAxis(int index) {
        return axes.get(index);
    }

    public void addAxis(GroupAxisName name, LevelAxis axis) {
        this.putAxis(name.getIndex(), axis);
    }

    public List<LevelAxis> getAxes() {
        return new ArrayList<LevelAxis>(axes.values());
    }

    public List<GroupAxisName> getAxesNames() {
        // Lists.transform returns a lazy view over a snapshot of the values, so each name is read
        // on access and axes added later do not appear.
        return Lists.transform(Lists.newArrayList(axes.values()),BaseAxis::getAxisName);
    }

    public boolean hasAxes() {
        // Gives true as soon as any axis has been put, even one holding no levels.
        return MapUtils.isNotEmpty(axes) && CollectionUtils.isNotEmpty(getAxes());
    }

    public boolean hasItemsInAxes() {
        // Null axes are skipped. A BaseAxis never has a null items list, because setItems turns
        // null into an empty list.
        boolean hasItems = getAxes().stream().anyMatch(axis -> axis!=null && !axis.getItems().isEmpty() );
        return hasAxes() && hasItems;
    }

    @Override
    public List<QueryLevel> getGroupItems() {
        // Concatenates levels in axis order; for example, axis 0 with [a, b] and axis 1 with [c]
        // give [a, b, c].
        return getAxes().stream()
                        .map(BaseAxis::getItems)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
    }

    @Override
    public boolean hasGroupItems() {
        return hasItemsInAxes();
    }

    @Override
    public void accept(QueryVisitor visitor) {
        if (hasAxes()) {
            // Each axis sends its own levels, expansions and dimensions to the visitor, one axis
            // after another.
            for(LevelAxis axis : getAxes()){
                axis.accept(visitor);
            }
        }
    }

    @Override
    public AppMultiAxisQuery getQuery() {
        return this.query;
    }

    @Override
    public void setQuery(AppQuery query) {
        // The cast throws ClassCastException for any query that is not an AppMultiAxisQuery, and
        // the constructor goes through this method as well.
        this.query = (AppMultiAxisQuery)query;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MultiAxisGroupBy{");
        sb.append("axes=").append(axes.values());
        sb.append('}');
        return sb.toString();
    }
}
