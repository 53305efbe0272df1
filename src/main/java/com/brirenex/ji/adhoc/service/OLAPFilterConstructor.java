/*
 * Builds default OLAP filters as an "in" operator that applies a property of a hierarchy or
 * dimension variable to a list from the MDX expression evaluator. Only the dimension-and-child
 * form is supported; the field-name form throws.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.FilterConstructor;
import com.brirenex.ji.adhoc.strategy.MDXDataStrategy;

import java.util.Map;

public class OLAPFilterConstructor implements FilterConstructor {

    public static final String FIELD_PLACEHOLDER = "_field_";

    @SuppressWarnings("unused")
    private int maxStringValues;
    @SuppressWarnings("unused")
    private String filterTemplate;

    /**
     * The strategy must be an MDXDataStrategy. A child ending in a bracketed part is split at its
     * last "[": "Store[Region]" gives hierarchy "Region" (the text between "[" and the final
     * character) and level "Store". When the last "[" is at index 0 or 1, or is absent, the
     * dimension serves as the hierarchy and the whole child as the level.
     */
    public Expression getDefaultFilterExpression(String dimension, String child, AdhocMetadata metadata, AdhocDataStrategy strategy)
            throws Exception {
        MDXDataStrategy mdxStrategy = (MDXDataStrategy) strategy;
        //simple default filter construction
        int hierarchyNameIndex = child.lastIndexOf("[");
        if (hierarchyNameIndex > 1) {
            String hierarchyName = child.substring(hierarchyNameIndex + 1, child.length() - 1);
            String levelName = child.substring(0, hierarchyNameIndex);
            return getDefaultFilter(dimension, hierarchyName, levelName, mdxStrategy.getExpressionEvaluator());
        }
        return getDefaultFilter(dimension, dimension, child, mdxStrategy.getExpressionEvaluator());
    }

    private Expression getDefaultFilter(String dimension, String hierarchy, String child, MDXExpressionEvaluator eval) throws Exception {
        // Measures get no default filter.
        if (dimension.equals("Measures")) {
            return null; // default filter for measure is null, measures don`t
            // have children
        }
        Variable dv = null;
        if (hierarchy != null) {
            dv = eval.getVariable(hierarchy);
        }
        else {
            dv = eval.getVariable(dimension);
        }
        // An unknown hierarchy or dimension also yields no filter instead of an error.
        if (dv == null) {
            return null;
        }
        Variable lhs = (Variable) dv.getProperty(child);

        ExpressionList rhs = eval.getList();

        return eval.getOperator("in", new Expression[]{lhs, rhs});
    }

    /**
     * Always throws, since OLAP filters need dimension and child names.
     */
    public Expression getDefaultFilterExpression(String fieldName, AdhocMetadata metadata, AdhocDataStrategy strategy,
                                                Map<String, Object> queryParams) throws Exception {
        throw new UnsupportedOperationException("OLAP expects dimension and child arguments");
    }
}
