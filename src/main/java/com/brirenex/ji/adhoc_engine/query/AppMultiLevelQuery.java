/*
 * Query whose group-by is a MultiLevelGroupBy, checked by the class-level structure, reference, ID
 * and parameter constraints. It adds no state of its own; it only narrows the group-by type and
 * reports MULTI_LEVEL_QUERY.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryID;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryParameters;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryReferenceIntegrity;
import com.brirenex.ji.adhoc_engine.query.constraints.CheckQueryStructure;
import com.brirenex.ji.adhoc_engine.query.group.MultiLevelGroupBy;

import java.io.Serializable;

@CheckQueryStructure
@CheckQueryReferenceIntegrity
@CheckQueryID
@CheckQueryParameters
public class AppMultiLevelQuery extends BaseQuery implements Serializable {

    public AppMultiLevelQuery() {
        super();
    }

    public AppMultiLevelQuery(AppMultiLevelQuery query) {
        super(query);
    }

    /**
     * The cast holds for group-bys stored through setGroupBy here; any other group-by type held by
     * the base query would raise ClassCastException.
     */
    public MultiLevelGroupBy getGroupBy() {
        return (MultiLevelGroupBy) super.getGroupBy();
    }

    @Override
    public QueryType getType() {
        return QueryType.MULTI_LEVEL_QUERY;
    }


    public void setGroupBy(MultiLevelGroupBy groupBy) {
        super.setGroupBy(groupBy);
    }

}
