/*
 * Builds expression trees for ad hoc queries through a fluent builder that holds one current
 * Expression and asks an AppExpressionEvaluator for most nodes: literals, variables, operators,
 * filters and ranges. Starting calls such as variable, literal or newLiteral return a fresh
 * builder that holds the new node. Operator calls such as eq, in, startsWith, and or not replace
 * the current expression with a node that takes the old one as its left operand, and they return
 * the same builder. A chain must therefore set an operand before any comparison, and build() reads
 * out the result. Static helpers create standalone Function, Comparison, Literal and List nodes
 * that use no evaluator.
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
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.filter.Hint;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public class ExpressionLanguage {

  /**
   * Every builder derived from this one shares this evaluator, because newLiteral and variable
   * pass it on to the new instance.
   */
  private AppExpressionEvaluator evaluator;

  /**
   * This is the node built so far. It stays null until a starting call or field sets it, so
   * calling eq on a fresh builder passes null as the left operand.
   */
  private Expression expression;

  private ExpressionLanguage(AppExpressionEvaluator evaluator) {
    this.evaluator = evaluator;
  }

  private ExpressionLanguage(AppExpressionEvaluator evaluator, Expression expression) {
    this.evaluator = evaluator;
    this.expression = expression;
  }

  public static ExpressionLanguage create(AppExpressionEvaluator evaluator) {
    return new ExpressionLanguage(evaluator);
  }

  public Expression build() {
    return expression;
  }

  /**
   * This static helper uses no builder state. List here is not java.util.List, which this file
   * always writes fully qualified.
   */
  public static Function function(String name, List params) {
    return new Function(name, params);
  }

  public Expression buildLiteral(Object value) {
    return evaluator.getLiteral(value);
  }

  /**
   * This returns a new builder rather than changing this one, so b.literal(1) leaves b's
   * expression as it was and the caller must continue on the returned instance.
   */
  public ExpressionLanguage newLiteral(Object value) {
    return new ExpressionLanguage(evaluator, buildLiteral(value));
  }

  /**
   * Each overload boxes or passes its value to newLiteral, so getLiteral receives the runtime
   * class. For example, literal(5) passes an Integer and literal(5L) passes a Long.
   */
  public ExpressionLanguage literal(String value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(char value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(boolean value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(int value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(long value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(double value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(BigDecimal value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(Date value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(Time value) {
    return newLiteral(value);
  }

  public ExpressionLanguage literal(Timestamp value) {
    return newLiteral(value);
  }

  /**
   * Like newLiteral, both variable overloads return a fresh builder and leave this one unchanged.
   */
  public ExpressionLanguage variable(String name) {
    return new ExpressionLanguage(evaluator, buildVariable(name));
  }

  public ExpressionLanguage variable(String name, String type) {
    return new ExpressionLanguage(evaluator, buildVariable(name, type));
  }

  /**
   * Only field.getId() is used, so a null field throws NullPointerException.
   */
  public ExpressionLanguage variable(QueryField field) {
    return variable(field.getId());
  }

  public com.brirenex.commons.dataset.expr.Variable buildVariable(String name) {
    return evaluator.getVariable(name);
  }

  /**
   * Unlike the one-argument form, this creates the Variable itself and registers it with
   * setVariable before returning it.
   */
  public com.brirenex.commons.dataset.expr.Variable buildVariable(String name, String type) {
    com.brirenex.commons.dataset.expr.Variable variable = new com.brirenex.commons.dataset.expr.Variable(name, type);
    evaluator.setVariable(variable);
    return variable;
  }

  /**
   * This creates a ParameterVariable with a null second argument directly. It uses no evaluator
   * and leaves the current expression unchanged.
   */
  public com.brirenex.commons.dataset.expr.Variable param(String name) {
    return new ParameterVariable(name, null);
  }

  /**
   * Unlike variable, this changes this builder and returns it, and it discards any expression
   * built so far.
   */
  public ExpressionLanguage field(String id) {
    expression = buildVariable(id);
    return this;
  }

  /**
   * The parameter shadows the field, hence this.expression. The resulting AppFilter replaces the
   * current expression, and only the passed expression reaches the evaluator.
   */
  public ExpressionLanguage filter(String string, Expression expression) {
    this.expression = buildFilter(string, expression);
    return this;
  }

  public ExpressionLanguage filter(String string, Hint hint, Expression expression) {
    this.expression = buildFilter(string, hint, expression);
    return this;
  }

  /**
   * Two-argument filters come from getDynamicFilter, while the Hint overload uses getFilter.
   */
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
   * This replaces the current expression with a range node from the evaluator's expression
   * factory. The typed overloads below turn both ends into literals through buildLiteral, so
   * range(1, 10) passes two Integer literals.
   */
  public ExpressionLanguage range(Expression start, Expression end) {
    expression = evaluator.getExpressionFactory().getRange(start, end);
    return this;
  }

  public ExpressionLanguage range(String start, String end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public ExpressionLanguage range(Integer start, Integer end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public ExpressionLanguage range(Long start, Long end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public ExpressionLanguage range(Double start, Double end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  public ExpressionLanguage range(BigDecimal start, BigDecimal end) {
    return range(buildLiteral(start), buildLiteral(end));
  }

  /**
   * This fetches the operator by name and appends lhs before rhs, so field("age").gt(x) yields
   * greater(age, x).
   */
  private com.brirenex.commons.dataset.expr.Operator comparison(Expression lhs, String op, Expression rhs) {
    com.brirenex.commons.dataset.expr.Operator newExpression = evaluator.getOperator(op);
    newExpression.addOperand(lhs);
    newExpression.addOperand(rhs);
    return newExpression;
  }

  public ExpressionLanguage eq(Expression rhs) {
    expression = comparison(expression, "equals", rhs);
    return this;
  }

  /**
   * String, Integer and Boolean right sides are converted with getString, getInteger and
   * getBoolean rather than getLiteral.
   */
  public ExpressionLanguage eq(String rhs) {
    return eq(evaluator.getString(rhs));
  }

  public ExpressionLanguage eq(Integer rhs) {
    return eq(evaluator.getInteger(rhs));
  }

  public ExpressionLanguage eq(Boolean rhs) {
    return eq(evaluator.getBoolean(rhs));
  }

  public ExpressionLanguage notEq(Expression rhs) {
    expression = comparison(expression, "notEqual", rhs);
    return this;
  }

  public ExpressionLanguage gtOrEq(Expression rhs) {
    expression = comparison(expression, "greaterOrEqual", rhs);
    return this;
  }

  public ExpressionLanguage ltOrEq(Expression rhs) {
    expression = comparison(expression, "lessOrEqual", rhs);
    return this;
  }

  public ExpressionLanguage gt(Expression rhs) {
    expression = comparison(expression, "greater", rhs);
    return this;
  }

  public ExpressionLanguage lt(Expression rhs) {
    expression = comparison(expression, "less", rhs);
    return this;
  }

  /**
   * The operator is cast to GenericFunction, so a name that yields another Operator type throws
   * ClassCastException. The current expression becomes the first operand and the pattern string
   * the second.
   */
  private Expression stringMatch(String op, String value) {
    GenericFunction fun = (GenericFunction) evaluator.getOperator(op);
    fun.addOperand(expression);
    fun.addOperand(evaluator.getString(value));
    return fun;
  }

  public ExpressionLanguage startsWith(String value) {
    expression = stringMatch("startsWith", value);
    return this;
  }

  public ExpressionLanguage endsWith(String value) {
    expression = stringMatch("endsWith", value);
    return this;
  }

  public ExpressionLanguage contains(String value) {
    expression = stringMatch("contains", value);
    return this;
  }

  /**
   * A single argument of static type Expression resolves to in(Expression) in Java's non-varargs
   * phase, so it is not wrapped in a list. Here the array is viewed as a list and copied into an
   * ExpressionList.
   */
  public ExpressionLanguage in(Expression... rhs) {
    return in(Arrays.asList(rhs));
  }

  public ExpressionLanguage in(String... rhs) {
    return inStrings(Arrays.asList(rhs));
  }

  /**
   * Members are added in the given order, and an empty list still yields an in operator over an
   * empty ExpressionList.
   */
  public ExpressionLanguage in(java.util.List<Expression> rhs) {
    ExpressionList someList = evaluator.getExpressionFactory().getExpressionList();
    for (Expression rh : rhs) {
      someList.addMember(rh);
    }
    return in(someList);
  }

  /**
   * Each string becomes a node through getString, so in("a", "b") builds a list with two members.
   */
  public ExpressionLanguage inStrings(java.util.List<String> rhs) {
    ExpressionList someList = evaluator.getExpressionFactory().getExpressionList();
    for (String rh : rhs) {
      someList.addMember(evaluator.getString(rh));
    }
    return in(someList);
  }

  public ExpressionLanguage in(ExpressionList someList) {
    expression = evaluator.getOperator("in", expression, someList);
    return this;
  }

  /**
   * The right side is passed as given, with no ExpressionList wrapper. The parameter shadows the
   * field, so this.expression is the left operand.
   */
  public ExpressionLanguage in(Expression expression) {
    this.expression = evaluator.getOperator("in", this.expression, expression);
    return this;
  }

  /**
   * The operator name goes straight to getOperator with both operands. The and, or and arithmetic
   * helpers below all route through here, with the current expression as lhs.
   */
  public ExpressionLanguage logical(String logicalOperator, Expression lhs, Expression rhs) {
    expression = evaluator.getOperator(logicalOperator, lhs, rhs);
    return this;
  }

  public ExpressionLanguage and(Expression rhs) {
    return logical("and", expression, rhs);
  }

  /**
   * This reads rhs's node once through build(). Later operator calls on rhs give rhs a new node
   * and leave the one combined here alone.
   */
  public ExpressionLanguage and(ExpressionLanguage rhs) {
    return and(rhs.build());
  }

  public ExpressionLanguage or(Expression rhs) {
    return logical("or", expression, rhs);
  }

  public ExpressionLanguage or(ExpressionLanguage rhs) {
    return or(rhs.build());
  }

  public ExpressionLanguage not() {
    expression = buildNot(expression);
    return this;
  }

  public ExpressionLanguage not(ExpressionLanguage expressions) {
    expression = buildNot(expressions.build());
    return this;
  }

  /**
   * Only Operator nodes are negated, by setting their not flag in place. Any other expression,
   * such as a plain variable, comes back unchanged, so not() has no effect on it. Because the node
   * is changed in place, not(other) also changes the node that the other builder holds.
   */
  public Expression buildNot(Expression expression) {
    if (expression instanceof com.brirenex.commons.dataset.expr.Operator) {
      ((com.brirenex.commons.dataset.expr.Operator)expression).setNot(true);
    }
    return expression;
  }

  /**
   * The name goes straight to getOperator, as in logical.
   */
  public ExpressionLanguage arithmetic(String arithmeticOperator, Expression lhs, Expression rhs) {
    expression = evaluator.getOperator(arithmeticOperator, lhs, rhs);
    return this;
  }

  /**
   * This passes the name "add" to logical, and that name string alone picks the operator: x.add(y)
   * yields getOperator("add", x, y). The helpers after it follow the same pattern with their own
   * names.
   */
  public ExpressionLanguage add(Expression rhs) {
    return logical("add", expression, rhs);
  }

  public ExpressionLanguage add(ExpressionLanguage rhs) {
    return add(rhs.build());
  }

  public ExpressionLanguage subtract(Expression rhs) {
    return logical("subtract", expression, rhs);
  }

  public ExpressionLanguage subtract(ExpressionLanguage rhs) {
    return subtract(rhs.build());
  }

  public ExpressionLanguage multiply(Expression rhs) {
    return logical("multiply", expression, rhs);
  }

  public ExpressionLanguage multiply(ExpressionLanguage rhs) {
    return multiply(rhs.build());
  }

  public ExpressionLanguage divide(Expression rhs) {
    return logical("divide", expression, rhs);
  }

  public ExpressionLanguage divide(ExpressionLanguage rhs) {
    return divide(rhs.build());
  }

  public ExpressionLanguage percentRatio(Expression rhs) {
    return logical("percentRatio", expression, rhs);
  }

  public ExpressionLanguage percentRatio(ExpressionLanguage rhs) {
    return percentRatio(rhs.build());
  }
}
