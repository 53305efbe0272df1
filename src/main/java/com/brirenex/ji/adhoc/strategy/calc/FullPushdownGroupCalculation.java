/*
 * Decides how one grouping level is computed. When the execution query is a multi-axis query and
 * the group's categorizer buckets date-time values, the field and its bucketing both go to the
 * base query. Otherwise it uses the inherited group handling. On the pushed path, the field is
 * first exposed in memory as the base-query column holding Min(field). The categorizer's group-by
 * expression is then parsed and added as a base-query group with this calculation's orientation.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.AbstractDateTimeCategorizer;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FullPushdownGroupCalculation extends GroupCalculation
{
    /**
     * Supplies the name, field, sort flag, type and categorizer name, and is kept after
     * construction for the categorizer lookup.
     */
    private AdhocGroup group;
    /**
     * Taken from the adhoc engine at construction; resolves categorizers by group type and name.
     */
    private CategorizerFactory catFactory;
    public static final Logger log = LogManager.getLogger(CommonDomainDataStrategy.class);
    /**
     * Operator name given to the field evaluator to build the Min(field) base expression.
     */
    public static final String  MIN = "Min";    

    public FullPushdownGroupCalculation(
            CommonDomainDataStrategy dataStrategy, 
            ExpressionEvaluator evaluator,
            GenericDataSet baseQueryDS,
            AdhocGroup group,
            GroupDefinition.GroupOrientation orientation,
            CompiledDomainQuery cq)
    {
        super(dataStrategy, evaluator, baseQueryDS, group.getName(), group.getFieldName(), group.isAscending(), orientation, cq);
        this.group = group;
        this.catFactory = dataStrategy.getAdhocEngine().getCategorizerFactory();
    }

    @Override
    public void init()
    {
        Query q = getCompiledQuery().getExecutionQuery();
        Categorizer cat = getCategorizer();

        // The pushdown path needs both a multi-axis execution query and a date-time bucketing
        // categorizer. A null categorizer, which only a group named Measures can produce, takes
        // the inherited path.
        if(q != null && q instanceof MultiAxisQuery && cat != null && cat.isDateTimeBucketCategorizer())
        {
            //objects to push as expressions
            ExpressionEvaluator eval = getDataStrategy().getAdhocData().getFieldExpressionEvaluator();
            Variable fieldVar = eval.getVariable(getFieldName());

            //define a base expr to push down the info as a Min() expr
            Operator minExpr = eval.getOperator(MIN, new Expression[]{fieldVar});
            String minField = createBaseQueryField(minExpr, minExpr.getJavaType());
            Variable minFieldVar = getExpressionEvaluator().getVariable(minField);
            // Registers the field name as a memory field backed by the pushed Min column, so later
            // lookups of the field name resolve to that column.
            addMemoryField(getFieldName(), minExpr.getJavaType(), minFieldVar);
            
            //generate categorizer as reference to minField
            String catExprString = ((AbstractDateTimeCategorizer)cat).getGroupByExpression(getExpressionEvaluator().getExpressionFactory(), getFieldName());            
            Expression catExpr = eval.parseExpression(catExprString);
            // Pushed ascending whatever the group's own sort flag says.
            String catField = createBaseQueryGroup(catExpr, catExpr.getJavaType(), true, orientation);
            log.debug("full pushdown of categorizer {}, mapping group {} to field {} with expression {}",
                    cat.getName(), getFieldName(), minField, minExpr);
            log.debug("grouping by {} with expr {}", catField, catExpr);            
        }
        else 
        {
            super.init();
        }
    }

    /**
     * Uses the named categorizer when it exists for the group type, else the type's default,
     * except that a group named Measures (in any case) with no named match gets null.
     */
    private Categorizer getCategorizer()
    {
        String catName = group.getCategorizerName();
        Categorizer cat = null;

        if (catName != null)
        {
            cat = catFactory.getCategorizer(group.getType(), catName);
        }

        if (cat == null)
        {
            if (group.getName().equalsIgnoreCase("Measures"))
            {
                return null;
            }

            cat = catFactory.getDefaultCategorizer(group.getType());
        }

        return cat;
    }
}
