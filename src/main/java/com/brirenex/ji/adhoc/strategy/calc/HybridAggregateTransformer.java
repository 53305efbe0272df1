/*
 * Builds the aggregate expression for an ad hoc measure, splitting the work between base query
 * fields and in-memory re-aggregation. The constructor turns off aggregation for the Custom and
 * None functions. init then adds an optional detail memory field and stores the aggregate
 * expression built by generateAggregateExpression. That method expands calculated fields and
 * passes the result to an AggregateExpressionTransformer that holds this object as its
 * AggregateCreator. createAggregate and createConstantAggregate push aggregates into the base
 * query and return operators over the resulting fields. The applyAggregate flag is shared state:
 * generateAggregateExpression can clear it, which changes how createAggregate behaves afterwards.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.datarator.AggregateFactory;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.AggregateExpressionTransformer;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.AggregateConfig;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

import java.util.ArrayList;
import java.util.List;

public class HybridAggregateTransformer extends HybridCalculation
        implements AggregateCreator {
    protected AggregateExpressionTransformer aggTransformer;
    protected String fieldAggregateExpression;
    private boolean applyAggregate = true;

    public HybridAggregateTransformer(CommonDomainDataStrategy dataStrategy,
                                      GenericDataSet baseQueryDS,
                                      AggregateInfo aggInfo, CompiledDomainQuery cq) {
        super(dataStrategy, baseQueryDS.getExpressionEvaluator(), baseQueryDS,
                aggInfo.getName(), aggInfo.getFieldName(), aggInfo.getFieldType(), cq);
        this.aggTransformer = new AggregateExpressionTransformer(
                baseQueryDS.getExpressionEvaluator(), aggInfo.getAggregateFunction(), this);
        this.fieldAggregateExpression = aggInfo.getAggregateExpression();

        // Function.valueOf is only reached for functions AggregateFactory supports; any other
        // function leaves applyAggregate true.
        if (AggregateFactory.supportsFunction(aggInfo.getAggregateFunction())) {
            switch (Function.valueOf(aggInfo.getAggregateFunction())) {
                case Custom:
                case None:
                    applyAggregate = false;
                    break;
                default:
            }
        }
    }

    public void init() {
        Expression detailExpression = generateExpression();
        if (detailExpression != null) {
            addMemoryField(getName(), getType(), detailExpression);
        }
        // Runs after the detail field is added, so the aggregate expression can refer to it.
        setAggregateExpression(generateAggregateExpression());
    }

    public String getAggregateFunction() {
        return aggTransformer.getAggregateFunction();
    }

    public boolean applyAggregate() {
        return applyAggregate;
    }


    /*
     * Detail expression added as an in-memory field before aggregation;
     * none by default.
     */
    protected Expression generateExpression() {
        return null;
    }

    protected Expression generateAggregateExpression() {
        Expression baseExpression = null;
        // For the listed standard functions, the aggregate applies directly to the field's own
        // variable.
        if (AggregateFactory.supportsFunction(getAggregateFunction())) {
            switch (Function.valueOf(getAggregateFunction())) {
                case Average:
                case DistinctCount:
                case CountDistinct:
                case Count:
                case CountAll:
                case Sum:
                case Highest:
                case Lowest:
                    baseExpression =
                            getExpressionEvaluator().getVariable(getFieldName());
                    break;
                default:
            }
        }

        // Any other function relies on the user's aggregate expression, which does its own
        // aggregation, so the function is not applied on top of it.
        if (baseExpression == null) {
            try {
                baseExpression =
                        getExpressionEvaluator().parseExpression(fieldAggregateExpression);
            } catch (Exception e) {
                throw new IllegalArgumentException("Problem parsing aggregate expression '" +
                        fieldAggregateExpression + "'");
            }
            applyAggregate = false;
        }


        // One of the two must be a valid aggregate: either the function itself, tested as an
        // operator with no operands, or the parsed expression.
        if (!ExpressionEvaluator.isValidAggregate(getExpressionEvaluator().getOperator(getAggregateFunction(), new Expression[0])) &&
                !ExpressionEvaluator.isValidAggregate(baseExpression)) {
            throw new IllegalArgumentException("Neither aggregateFunction '" + getAggregateFunction() +
                    "' nor aggregate expression '" + fieldAggregateExpression + "' are aggregate");
        }

        // Calculated fields are expanded first so the transformer sees the underlying expressions.
        Expression expandedExpr = new CalculatedFieldTransformer(getExpressionEvaluator(), this).get(baseExpression);
        return aggTransformer.get(expandedExpr);
    }


    public Expression createAggregate(Expression expr) {
        // A plain expression is aggregated in the base query and re-aggregated in memory; for Sum
        // of x, base field F = sum(x) per base row group, and the result is Sum(F).
        if (!ExpressionEvaluator.isAggregate(expr) && applyAggregate()) {
            String aggField = createBaseQueryAggregateField(expr, getAggregateFunction());
            Variable aggVar = getExpressionEvaluator().getVariable(aggField);
            return getExpressionEvaluator().getOperator(getAggregateFunction(), new Expression[]{aggVar});
        }

        Operator aggOperator = (Operator) expr;

        // copy the operator; the arguments of an aggregate function are pushed down into the base query
        List<Expression> newArgs = new ArrayList<Expression>();
        List<ObjectType> argTypes = aggOperator.getDefinition().getArgumentTypes();

        // The operator definition can name the function used to pre-aggregate its arguments; when
        // it names none, the current function is used, but only while applyAggregate is true.
        String argumentAggregateFunction = aggOperator.getDefinition().getProperty("argumentAggregateFunction");
        if (argumentAggregateFunction == null && applyAggregate()) {
            argumentAggregateFunction = getAggregateFunction();
        }

        // Operands beyond the number of declared argument types are not copied.
        for (int i = 0; i < argTypes.size() && aggOperator.getOperands().size() > i; i++) {
            Expression oldArg = aggOperator.getOperand(i);
            // The arguments of an aggregate operator become pre-aggregated base query fields;
            // arguments of a non-aggregate operator, or arguments with no function to apply, are
            // kept as they are.
            if (aggOperator.getDefinition().isAggregate() && argumentAggregateFunction != null) {
                String aggField = createBaseQueryAggregateField(oldArg, argumentAggregateFunction);
                Variable aggVar = getExpressionEvaluator().getVariable(aggField);
                newArgs.add(aggVar);
            } else {
                newArgs.add(oldArg);
            }
        }
        return getExpressionEvaluator().getOperator(aggOperator.getName(), newArgs.toArray(new Expression[]{}));
    }

    /*
     * Convert a constant expression into an aggregate expression by pushing the
     * equivalent aggregate into the base query and summing the resulting field.
     * A constant that is its own aggregate (Average, Highest, Lowest) is kept as it is.
     */
    public Expression createConstantAggregate(Expression expr) {
        Expression aggExpression = getAggregateExpressionForConstant(expr);
        if (aggExpression instanceof Literal || aggExpression == expr) {
            // a literal, or the constant itself, needs no base query field
            return aggExpression;
        }
        // Summing the per-row-group values gives the total; Sum of constant 5 over groups of 3 and
        // 4 rows gives 5*3 + 5*4 = 35.
        String aggField =
                createBaseQueryField(aggExpression, aggExpression.getJavaType());
        return getExpressionEvaluator().getOperator(Function.Sum.toString(), new Expression[]{getExpressionEvaluator().getVariable(aggField)});
    }

    /*
     * Base query expression that aggregates a constant with the current aggregate function,
     * e.g. Sum becomes constant * count(*).
     */
    protected Expression getAggregateExpressionForConstant(Expression expr) {
        Expression aggExpression = null;
        if (AggregateFactory.supportsFunction(getAggregateFunction())) {
            switch (Function.valueOf(getAggregateFunction())) {
                case Custom:
                case None:
                case Average:
                case Highest:
                case Lowest:
                    aggExpression = expr;
                    break;
                case DistinctCount:
                case CountDistinct:
                    // The distinct count of a constant is 1, returned as a literal with no base
                    // query field.
                    aggExpression = getExpressionEvaluator().getLiteral(1);
                    break;
                case Count:
                case CountAll:
                    // Counting a constant counts rows, and summing the per-group counts gives the
                    // total row count.
                    aggExpression = countStar();
                    break;
                case Sum:
                    aggExpression = getExpressionEvaluator().getOperator(
                            "multiply", new Expression[]{expr, countStar()});
                    break;
                default:
            }
        }

        if (aggExpression == null) {
            // Supported functions not listed above, and unsupported ones, apply the mapped
            // function directly to the constant.
            aggExpression = getExpressionEvaluator().getOperator(
                    mapAggregateFunction(getAggregateFunction()), new Expression[]{expr});
        }
        return aggExpression;
    }


    private Operator countStar() {
        // The configured Count function with no operands, which is count(*).
        return getExpressionEvaluator().getOperator(
                mapAggregateFunction(Function.Count.toString()), new Expression[0]);
    }

    protected String createBaseQueryAggregateField(Expression expr, String aggFunction) {
        // Maps the expression onto base query domain fields before building the aggregate.
        expr = getDataStrategy().new DomainFieldMapper(getBaseQueryDataSet(), getCompiledQuery()).get(expr);
        String mappedFunction = mapAggregateFunction(aggFunction);
        Operator aggOperator =
                getExpressionEvaluator().getOperator(mappedFunction, new Expression[0]);
        // A null expression leaves the operator with no operands, as in count(*).
        if (expr != null) {
            aggOperator.addOperand(expr);
        }

        Expression newExpr = aggOperator;
        String baseFieldName = createBaseQueryField(newExpr, aggOperator.getJavaType());
        // The legacy name is built from the unmapped function name, so a field "sales" aggregated
        // with Sum also gets the memory field "sales_Sum", pointing at the new base query field.
        createLegacyAggregateField(aggFunction, aggOperator.getJavaType(), baseFieldName);

        return baseFieldName;
    }

    private void createLegacyAggregateField(String aggFunction, String type, String newFieldName) {
        String oldStyleName = getFieldName() + "_" + aggFunction;
        addMemoryField(oldStyleName, type, getExpressionEvaluator().getVariable(newFieldName));
    }

    // maps the user's function to the configured base query aggregate function
    private String mapAggregateFunction(String aggFunction) {
        AggregateConfig config = getDataStrategy().getAggregateConfig(aggFunction);
        // A function with no aggregate config passes through unchanged.
        return (config == null) ? aggFunction : config.getFunctionName();
    }
}
