/*
 * Builds query expressions through a fluent builder that changes itself in place: it keeps one
 * current Expression and gets most nodes from an AppExpressionEvaluator. Instance methods such as
 * variable, field, string, literal(String), eq, in, and and or replace the current expression and
 * return the same builder. Comparison, in and string-match calls feed the old expression in as the
 * left operand, so create(ev).field(id).eq(5) ends with build() returning an equals node over the
 * field and a getInteger node. Most literal overloads and their typed aliases are static and
 * construct Literal objects directly, with no evaluator or builder state.
 */
package com.brirenex.ji.adhoc_engine.query.el;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppFilter;
import com.brirenex.ji.adhoc_engine.query.el.operator.Comparison;
import com.brirenex.ji.adhoc_engine.query.el.operator.Function;
import com.brirenex.ji.adhoc_engine.query.filter.Hint;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public class Expressions {

  /**
   * This is set once in the constructor, and every node built by the evaluator comes from it.
   */
  private AppExpressionEvaluator evaluator;

  /**
   * This starts null, so a comparison made before any operand is set passes null as the left
   * operand.
   */
  private Expression expression;

  private Expressions(AppExpressionEvaluator evaluator) {
    this.evaluator = evaluator;
  }

  public static Expressions create(AppExpressionEvaluator evaluator) {
    return new Expressions(evaluator);
  }

  public Expression build() {
    return expression;
  }

  public static Function function(String name, List params) {
    return new Function(name, params);
  }

  /**
   * This is the only instance overload of literal. It goes through getLiteral and replaces the
   * current expression, while the typed overloads below return standalone Literal objects.
   */
  public Expressions literal(String value) {
    expression = buildLiteral(value);
    return this;
  }

  public Expression buildLiteral(Object value) {
    return evaluator.getLiteral(value);
  }

  /**
   * This builds a Literal directly, without the evaluator, and touches no builder.
   */
  public static Literal literal(char value) {
    return new Literal(value);
  }

  public static Literal literal(Integer value) {
    return new Literal(value);
  }

  public static Literal literal(Long value) {
    return new Literal(value);
  }

  public static Literal literal(Double value) {
    return new Literal(value);
  }

  public static Literal literal(BigDecimal value) {
    return new Literal(value);
  }

  public static Literal literal(Date value) {
    return new Literal(value);
  }

  public static Literal literal(Time value) {
    return new Literal(value);
  }

  public static Literal literal(Timestamp date) {
    return new Literal(date);
  }

  public static Literal literal(boolean value) {
    return new Literal(value);
  }

  /**
   * This uses getString rather than the getLiteral call made by literal(String).
   */
  public Expressions string(String value) {
    expression = evaluator.getString(value);
    return this;
  }

  /**
   * The named aliases forward to the matching static literal overload. For example, decimal(2.5)
   * boxes to Double and reaches literal(Double).
   */
  public static Literal integer(Integer value) {
    return literal(value);
  }

  public static Literal decimal(Double value) {
    return literal(value);
  }

  public static Literal decimal(BigDecimal value) {
    return literal(value);
  }

  public static Literal date(Date value) {
    return literal(value);
  }

  public static Literal time(Time value) {
    return literal(value);
  }

  public static Literal timestamp(Timestamp value) {
    return literal(value);
  }

  public static Literal bool(boolean value) {
    return literal(value);
  }

  public static Literal character(char value) {
    return literal(value);
  }

  /**
   * This boxes the primitive explicitly so the call reaches literal(Long).
   */
  public static Literal longInt(long value) {
    return literal(Long.valueOf(value));
  }

  /**
   * This replaces the current expression with the evaluator's variable for the name, and field
   * does the same for an id.
   */
  public Expressions variable(String name) {
    expression = buildVariable(name);
    return this;
  }

  public com.brirenex.commons.dataset.expr.Variable buildVariable(String name) {
    return evaluator.getVariable(name);
  }

  /**
   * This is created directly with a null second argument. It uses no evaluator and leaves the
   * current expression unchanged.
   */
  public com.brirenex.commons.dataset.expr.Variable param(String name) {
    return new ParameterVariable(name, null);
  }

  public Expressions field(String id) {
    expression = buildVariable(id);
    return this;
  }

  /**
   * The parameter shadows the field. The filter from getDynamicFilter replaces the current
   * expression and discards what was built, while the Hint overload uses getFilter.
   */
  public Expressions filter(String string, Expression expression) {
    this.expression = buildFilter(string, expression);
    return this;
  }

  public Expressions filter(String string, Hint hint, Expression expression) {
    this.expression = buildFilter(string, hint, expression);
    return this;
  }

  public AppFilter buildFilter(String string, Expression expression) {
    return evaluator.getDynamicFilter(string, expression);
  }

  public AppFilter buildFilter(String string, Hint hint, Expression expression) {
    return evaluator.getFilter(string, hint, expression);
  }

  public static Comparison comparison(String operation, List operands) {
    return Comparison.createComparison(operation, operands);
  }

  public static Literal literal(String type, Object value) {
    return Literal.createLiteral(type, value);
  }

  public static List list(AppExpression... operands) {
    return new List(operands);
  }

  public static List list(java.util.List<AppExpression> operands) {
    return new List(operands);
  }

  /**
   * The typed overloads turn both ends into literals through getLiteral before asking the
   * expression factory for the range, so range(1L, 9L) passes two Long values.
   */
  public Expressions range(Expression start, Expression end) {
    expression = evaluator.getExpressionFactory().getRange(start, end);
    return this;
  }

  public Expressions range(String start, String end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public Expressions range(Integer start, Integer end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public Expressions range(Long start, Long end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public Expressions range(Double start, Double end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public Expressions range(BigDecimal start, BigDecimal end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  /**
   * lhs is appended before rhs, so field("a").lt(x) yields less(a, x).
   */
  private com.brirenex.commons.dataset.expr.Operator comparison(Expression lhs, String op, Expression rhs) {
    com.brirenex.commons.dataset.expr.Operator newExpression = evaluator.getOperator(op);
    newExpression.addOperand(lhs);
    newExpression.addOperand(rhs);
    return newExpression;
  }

  public Expressions eq(Expression rhs) {
    expression = comparison(expression, "equals", rhs);
    return this;
  }

  /**
   * These overloads convert the right side with getString, getInteger or getBoolean.
   */
  public Expressions eq(String rhs) {
    return eq(evaluator.getString(rhs));
  }

  public Expressions eq(Integer rhs) {
    return eq(evaluator.getInteger(rhs));
  }

  public Expressions eq(Boolean rhs) {
    return eq(evaluator.getBoolean(rhs));
  }

  public Expressions notEq(Expression rhs) {
    expression = comparison(expression, "notEqual", rhs);
    return this;
  }

  public Expressions gtOrEq(Expression rhs) {
    expression = comparison(expression, "greaterOrEqual", rhs);
    return this;
  }

  public Expressions ltOrEq(Expression rhs) {
    expression = comparison(expression, "lessOrEqual", rhs);
    return this;
  }

  public Expressions gt(Expression rhs) {
    expression = comparison(expression, "greater", rhs);
    return this;
  }

  public Expressions lt(Expression rhs) {
    expression = comparison(expression, "less", rhs);
    return this;
  }

  /**
   * The cast requires the evaluator to return a GenericFunction for these names, or else it throws
   * ClassCastException. The current expression comes first, then the string.
   */
  private Expression stringMatch(String op, String value) {
    GenericFunction fun = (GenericFunction) evaluator.getOperator(op);
    fun.addOperand(expression);
    fun.addOperand(evaluator.getString(value));
    return fun;
  }

  public Expressions startsWith(String value) {
    expression = stringMatch("startsWith", value);
    return this;
  }

  public Expressions endsWith(String value) {
    expression = stringMatch("endsWith", value);
    return this;
  }

  public Expressions contains(String value) {
    expression = stringMatch("contains", value);
    return this;
  }

  /**
   * A lone Expression argument binds to in(Expression) without wrapping, while arrays here are
   * viewed as lists and copied into an ExpressionList in order.
   */
  public Expressions in(Expression... rhs) {
    return in(Arrays.asList(rhs));
  }

  public Expressions in(String... rhs) {
    return inStrings(Arrays.asList(rhs));
  }

  public Expressions in(java.util.List<Expression> rhs) {
    ExpressionList someList = evaluator.getExpressionFactory().getExpressionList();
    for (Expression rh : rhs) {
      someList.addMember(rh);
    }
    return in(someList);
  }

  /**
   * For example, in("x", "y") adds two getString nodes to the list.
   */
  public Expressions inStrings(java.util.List<String> rhs) {
    ExpressionList someList = evaluator.getExpressionFactory().getExpressionList();
    for (String rh : rhs) {
      someList.addMember(evaluator.getString(rh));
    }
    return in(someList);
  }

  public Expressions in(ExpressionList someList) {
    expression = evaluator.getOperator("in", expression, someList);
    return this;
  }

  /**
   * There is no list wrapper here: the right side goes to the in operator as given, and
   * this.expression is the left operand.
   */
  public Expressions in(Expression expression) {
    this.expression = evaluator.getOperator("in", this.expression, expression);
    return this;
  }

  /**
   * and and or pass their names straight to getOperator, with the current expression as lhs.
   */
  public Expressions logical(String logicalOperator, Expression lhs, Expression rhs) {
    expression = evaluator.getOperator(logicalOperator, lhs, rhs);
    return this;
  }

  public Expressions and(Expression rhs) {
    return logical("and", expression, rhs);
  }

  public Expressions or(Expression rhs) {
    return logical("or", expression, rhs);
  }

  public Expressions not() {
    expression = buildNot(expression);
    return this;
  }

  public Expressions not(Expressions expressions) {
    expression = buildNot(expressions.build());
    return this;
  }

  /**
   * Only Operator nodes are negated, by setting their not flag in place, and other expressions
   * come back unchanged. Because the change is made in place, not(other) also changes the node
   * that other holds.
   */
  public Expression buildNot(Expression expression) {
    if (expression instanceof com.brirenex.commons.dataset.expr.Operator) {
      ((com.brirenex.commons.dataset.expr.Operator)expression).setNot(true);
    }
    return expression;
  }
}
