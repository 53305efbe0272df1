/*
 * Defines a grouping calculated field that is evaluated in memory and backed by groups in the base
 * query data set. init expands the field's expression and registers the result as a memory field
 * under the calculation's name. Whether base query groups are created, and which ones, depends on
 * whether the expanded expression is constant, evaluated in memory, or pushed down whole.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

public class GroupCalculation extends HybridCalculation {

  private boolean ascending = true;
  private GroupDefinition.GroupOrientation orientation;
  private String groupByExpression;
  private int maxMembers = Integer.MAX_VALUE;


  public GroupCalculation(CommonDomainDataStrategy dataStrategy,
                          ExpressionEvaluator evaluator,
                          GenericDataSet baseQueryDS,
                          String name,
                          String fieldName,
                          boolean ascending,
                          GroupDefinition.GroupOrientation orientation,
                          String groupByExpression,
                          int maxMembers) {

    // The type comes from the ad hoc data's definition of fieldName, so findField must return a
    // field for that name before the superclass can be built.
    super(dataStrategy, evaluator, baseQueryDS, name, fieldName, dataStrategy.getAdhocData().findField(fieldName).getType());
    this.ascending = ascending;
    this.orientation = orientation;
    this.groupByExpression = groupByExpression;
    this.maxMembers = maxMembers;

  }

  public GroupCalculation(CommonDomainDataStrategy dataStrategy,
                          ExpressionEvaluator evaluator,
                          GenericDataSet baseQueryDS,
                          String name,
                          String fieldName,
                          boolean ascending,
                          int maxMembers) {
    // Convenience form with no orientation (NONE) and no group-by expression.
    this(dataStrategy, evaluator, baseQueryDS, name, fieldName, ascending, GroupDefinition.GroupOrientation.NONE, null, maxMembers);
  }

  public void init() {
    // generateExpression creates base query groups as a side effect, so this is where grouping is
    // set up.
    addMemoryField(getName(), getType(), generateExpression());
  }

  protected Expression generateExpression() {
    Variable fieldVar = getExpressionEvaluator().getVariable(getFieldName());
    // Passing this as the lookup makes the transformer call lookupExpression, replacing
    // calculated-field references with their definitions before the expression is classified.
    Expression expandedExpr = new CalculatedFieldTransformer(getExpressionEvaluator(), this).get(fieldVar);

    // A constant groups nothing, so no base query group is created.
    if (ExpressionEvaluator.isConstantExpression(expandedExpr)) {
      return expandedExpr;
    }

    // An in-memory expression needs every variable it reads grouped in the base query, each with
    // its own Java type; the expression itself is then evaluated in memory over those groups.
    if (ExpressionEvaluator.isInMemory(expandedExpr)) {
      // group on all variables that this expression references
      for (Variable var : ExpressionEvaluator.getVariables(expandedExpr)) {
        createBaseQueryGroup(var, var.getJavaType(), ascending, orientation, groupByExpression);
      }
      return expandedExpr;
    }

    // Otherwise the whole expression becomes one base query group, and the memory field just reads
    // that group's variable.
    String groupFieldName = createBaseQueryGroup(
            expandedExpr, getType(), ascending, orientation, groupByExpression);
    return getExpressionEvaluator().getVariable(groupFieldName);
  }

  protected boolean isAscending() {
    return ascending;
  }
  
  /**
   * Callback used by CalculatedFieldTransformer in generateExpression.
   */
  public Expression lookupExpression(Variable var) {
    return lookupMetadataCalcFieldsAndConstantExpressions(var);
  }

  public int getMaxMembers() {
    return maxMembers;
  }

  public void setMaxMembers(int maxMembers) {
    this.maxMembers = maxMembers;
  }

}
