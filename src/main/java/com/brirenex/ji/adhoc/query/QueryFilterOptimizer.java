/*
 * Wraps one OptimizedQueryFilterImpl built eagerly in the constructor, so parse errors in the
 * complex expression surface when the optimizer is created.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.Collections;
import java.util.List;

public class QueryFilterOptimizer {

    private OptimizedQueryFilter opFilter;

    public QueryFilterOptimizer(AdhocMetadata metadata, List<SubFilter> subFilters, String complexExpression ) throws Exception{

        // Going through metadata uses its field expression evaluator.
        opFilter = new OptimizedQueryFilterImpl(metadata, subFilters, complexExpression);
    }

    public QueryFilterOptimizer(AdhocMetadata metadata,  String complexExpression ) throws Exception{
        // With no sub-filters and no complex expression, both filter lists later come out empty.
        this(metadata, Collections.EMPTY_LIST, complexExpression);
    }

    public QueryFilterOptimizer(ExpressionEvaluator eval, List<SubFilter> subFilters, String complexExpression ) throws Exception{

        opFilter = new OptimizedQueryFilterImpl(eval, subFilters, complexExpression);
    }

    public QueryFilterOptimizer(ExpressionEvaluator eval,  String complexExpression ) throws Exception{
        this(eval, Collections.EMPTY_LIST, complexExpression);
    }


    public OptimizedQueryFilter getOptimizedQueryFilter() {
        return opFilter;
    }
}
