/*
 * Groups a multi-level query by a flat list of group fields, sending each one to the visitor under
 * the GROUPS axis name, in list order.
 */
package com.brirenex.ji.adhoc_engine.query.group;

import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;

import java.util.Collection;

public class MultiLevelGroupBy extends BaseGroupBy<QueryGroupField> {

    public MultiLevelGroupBy(Collection<QueryGroupField> multiGroups, AppMultiLevelQuery query) {
        super(multiGroups, query);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        // An empty list visits nothing, so the visitor sees no GROUPS entries at all.
        if (hasGroupItems()) {
            for (QueryGroupField group : getGroupItems()) {
                visitor.visit(GroupAxisName.GROUPS, group);
            }
        }
    }

}
