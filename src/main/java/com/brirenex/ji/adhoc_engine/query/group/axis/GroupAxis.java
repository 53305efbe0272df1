/*
 * Axis of group fields whose reported name is always GROUPS, whatever setAxisName stored; accept
 * sends each field to the visitor under that name.
 */
package com.brirenex.ji.adhoc_engine.query.group.axis;

import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;

import java.util.Collection;
import java.util.List;

public class GroupAxis extends BaseAxis<QueryGroupField> {

    public GroupAxis(AppQuery query) {
        super(query);
    }

    /**
     * This override ignores the stored name, so setAxisName has no effect on what getAxisName or
     * accept report.
     */
    public GroupAxisName getAxisName() {
        return GroupAxisName.GROUPS;
    }

    @Override
    public GroupAxis setItems(Collection<QueryGroupField> items) {
        // These covariant overrides keep chained calls typed as GroupAxis, and the cast holds
        // because the base method returns this.
        return (GroupAxis) super.setItems(items);
    }

    @Override
    public GroupAxis setAxisName(GroupAxisName axisEnum) {
        return (GroupAxis) super.setAxisName(axisEnum);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        List<QueryGroupField> items = getItems();
        if (items != null && !items.isEmpty()) {
            for (QueryGroupField g : items) {
                visitor.visit(this.getAxisName(), g);
            }
        }
    }
}
