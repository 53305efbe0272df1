/*
 * Axis of query levels that also carries expansions and builds dimensions grouping its levels.
 * Under the axis name, accept visits first each level, then each expansion, and then each
 * dimension, but only when the visitor's context has an id strategy. Dimensions are computed once
 * and cached, so later changes to the items, or a different strategy, do not rebuild them.
 */
package com.brirenex.ji.adhoc_engine.query.group.axis;

import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitorContext;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.field.QueryDimension;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.util.DimensionIdGenerationStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LevelAxis extends BaseAxis<QueryLevel> {

    /**
     * Kept as the given list rather than a copy, and null until set.
     */
    private List<Expandable> expansions;

    /**
     * Cache filled by the first getQueryDimensions call; null means the dimensions are not yet
     * built.
     */
    private List<QueryDimension> queryDimensions;

    public LevelAxis(AppQuery query) {
        super(query);
    }

    public List<Expandable> getExpansions() {
        return expansions;
    }

    public LevelAxis setExpansions(List<Expandable> expansions) {
        this.expansions = expansions;
        // Each expansion receives the axis's query as it stands at the moment of the call.
        AppQueryAware.AppQueryAwareHelper.setQuery(expansions, this.getQuery());
        return this;
    }

    @Override
    public LevelAxis setItems(Collection<QueryLevel> items) {
        return (LevelAxis) super.setItems(items);
    }

    @Override
    public LevelAxis setAxisName(GroupAxisName axisEnum) {
        return (LevelAxis) super.setAxisName(axisEnum);
    }

    public List<QueryDimension> getQueryDimensions(DimensionIdGenerationStrategy dimensionNameStrategy) {
        if (queryDimensions == null) {
            //Many levels can have same dimension it comes from and hence their own dimension.
            //We need to generate them in proper order. Preserve order of levels from user array.
            // We grouping them together by dimension using LinkedHashMap.

            LinkedHashMap<String, List<QueryLevel>> dimensionsMap = new LinkedHashMap<String, List<QueryLevel>>();
            String dimensionName;

            for (QueryLevel level : getItems()) {
                // An aggregations-ref level gets a dimension of its own, keyed by its name. A
                // repeated key replaces the earlier entry but keeps that key's position.
                if (level instanceof QueryLevel.LevelAggregationsRef) {
                    dimensionsMap.put(level.getName(), Collections.singletonList(level));
                    continue;
                }
                // Other levels are grouped by their strategy-derived id; for example, a1 (dim A),
                // b1 (dim B) and a2 (dim A) give A: [a1, a2] and B: [b1], with dimensions in
                // first-seen order.
                dimensionName = dimensionNameStrategy.getDimensionId(level);
                if (!dimensionsMap.containsKey(dimensionName)) {
                    dimensionsMap.put(dimensionName, new ArrayList<QueryLevel>());
                }
                dimensionsMap.get(dimensionName).add(level);
            }

            queryDimensions = new ArrayList<QueryDimension>(dimensionsMap.size());
            for (Map.Entry<String, List<QueryLevel>> dimEntry : dimensionsMap.entrySet()) {
                // Each dimension gets its id, its levels list and the axis's query.
                QueryDimension dim = new QueryDimension();
                dim.setId(dimEntry.getKey());
                dim.setLevels(dimEntry.getValue());
                dim.setQuery(getQuery());
                queryDimensions.add(dim);
            }
        }

        return queryDimensions;
    }

    /**
     * Check if axis contains Level, and return index of it, Return null if it not found.
     */
    public Integer getItemPosition(QueryLevel level) {
        if (level == null) {
            return null;
        }
        // Matches with equals and returns the first matching index; for example, items [x, y, z]
        // and level y give 1.
        Integer pos = 0;
        for (QueryLevel queryLevel : getItems()) {
            if (level.equals(queryLevel))
                return pos;
            pos++;
        }
        return null;
    }

    @Override
    public void accept(QueryVisitor visitor) {
        if (getItems() != null && !getItems().isEmpty()) {
            for (QueryLevel g : getItems()) {
                visitor.visit(this.getAxisName(), g);
            }
        }
        if (expansions != null && !expansions.isEmpty()) {
            for (Expandable e : expansions) {
                visitor.visit(this.getAxisName(), e);
            }
        }
        QueryVisitorContext context = visitor.getContext();
        // Without an id strategy, dimensions are neither built nor visited, and the cache stays
        // untouched.
        if(context.getIdGenerationStrategy() != null) {
            List<QueryDimension> dimensions = getQueryDimensions(context.getIdGenerationStrategy());
            if (dimensions != null && !dimensions.isEmpty()) {
                for (QueryDimension d : dimensions) {
                    visitor.visit(this.getAxisName(), d);
                }
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LevelAxis{");
        // Goes through getAxisName rather than the field, so the name shown is the one getAxisName
        // reports.
        sb.append("groupAxisName=").append(getAxisName()).append("\r\n");
        sb.append(", items=").append(getItems()).append("\r\n");
        sb.append("expansions=").append(expansions).append("\r\n");
        sb.append('}');
        return sb.toString();
    }
}
