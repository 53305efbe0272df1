/*
 * Query grouped along named axes, checked by the class-level constraint annotations for structure,
 * references, IDs, parameters, level expansions and level hierarchy. It keeps a lookup from each
 * query level to the name of the axis that contains it. This lookup is rebuilt by setGroupBy and
 * by the copy constructor, and findAxisByLevel uses it to find a level's axis. It also carries a
 * hide-empty-rows flag that is copied along with the query.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryID;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryLevelExpansions;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryLevelHierarchy;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryParameters;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryReferenceIntegrity;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryStructure;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.MultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;
import com.brirenex.ji.adhoc_engine.query.group.constraints.CheckMultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.sorting.AxisTransformationOrder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

@CheckQueryStructure
@CheckQueryReferenceIntegrity
@CheckQueryID
@CheckQueryParameters
@CheckQueryLevelExpansions
@CheckQueryLevelHierarchy
public class AppMultiAxisQuery extends BaseQuery implements Serializable {

    private boolean hideEmptyRows = false;


    /**
     * Stays null after the no-argument constructor until setGroupBy runs. Because it is a
     * snapshot, levels added to or moved between axes afterwards are not reflected until
     * setGroupBy is called again.
     */
    private Map<QueryLevel, GroupAxisName> levelsToAxisNameMap;

    public AppMultiAxisQuery() {
        super();
    }

    /**
     * The lookup is rebuilt from the group-by that the BaseQuery copy constructor just set, so the
     * call must follow super(query).
     */
    public AppMultiAxisQuery(AppMultiAxisQuery query) {
        super(query);
        hideEmptyRows = query.hideEmptyRows;
        setLevelsToAxisNameMap(getGroupBy());
    }

    /**
     * Narrows the base class's order list to axis orders with an unchecked cast.
     */
    @Valid
    public List<AxisTransformationOrder> getOrder() {
        return (List<AxisTransformationOrder>) super.getOrder();
    }


    @Override
    public QueryType getType() {
        return QueryType.MULTI_AXIS_QUERY;
    }


    @CheckMultiAxisGroupBy
    public MultiAxisGroupBy getGroupBy() {
        return (MultiAxisGroupBy) super.getGroupBy();
    }

    public void setGroupBy(MultiAxisGroupBy groupBy) {
        super.setGroupBy(groupBy);
        setLevelsToAxisNameMap(groupBy);
    }

    /**
     * A null group-by leaves an empty map. If a level appears in two axes, the later axis wins,
     * because put overwrites the earlier entry.
     */
    private void setLevelsToAxisNameMap(MultiAxisGroupBy groupBy) {
        levelsToAxisNameMap = new HashMap<QueryLevel, GroupAxisName>();
        if (groupBy == null) return;

        List<LevelAxis> axes = groupBy.getAxes();
        for (LevelAxis axis : axes) {
            for (QueryLevel field : axis.getItems()) {
                levelsToAxisNameMap.put(field, axis.getAxisName());
            }
        }
    }

    /**
     * Returns null for a level that is on no axis; otherwise the stored name is resolved to the
     * current axis object through the group-by.
     */
    public LevelAxis findAxisByLevel(QueryLevel level) {

        GroupAxisName groupAxisName = levelsToAxisNameMap.get(level);
        if (groupAxisName == null) {
            return null;
        }

        return getGroupBy().getAxis(groupAxisName);

    }

    /**
     * Looks up the field named "Measures" and casts it to QueryLevel, so that field must be a
     * QueryLevel.
     */
    public QueryLevel getAggregationsLevel() {
        AppField field = findField("Measures");
        return (QueryLevel) field;
    }

    public boolean getHideEmptyRows() {
        return hideEmptyRows;
    }

    public void setHideEmptyRows(boolean b) {
        hideEmptyRows = b;
    }

    /**
     * Each part is followed by a CRLF line break.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppMultiAxisQuery{");
        sb.append("from=").append(getFrom()).append("\r\n");
        sb.append(", select=").append(getSelect()).append("\r\n");
        sb.append(", groupBy=").append(getGroupBy()).append("\r\n");
        sb.append(", where=").append(getWhere()).append("\r\n");
        sb.append(", order=").append(getOrder()).append("\r\n");
        sb.append(", offset=").append(getOffset()).append("\r\n");
        sb.append(", limit=").append(getLimit()).append("\r\n");
        sb.append("hideEmptyRows=").append(hideEmptyRows).append("\r\n");
        sb.append(", levelsToAxisNameMap=").append(levelsToAxisNameMap).append("\r\n");
        sb.append('}').append("\r\n");
        return sb.toString();
    }

}
