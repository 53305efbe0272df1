/*
 * Walks an expression tree depth-first: visit(Expression) dispatches on the reported expression
 * type, operator kinds pass through a second switch in visit(Operator), and each composite
 * overload visits its children and returns absent. Literals and variables do nothing by default,
 * so a subclass overrides just the overloads it cares about and inherits the traversal for the
 * rest. Every default overload discards the results of its child visits, so a subclass that must
 * combine values also has to override the composite overloads.
 */
package com.brirenex.ji.adhoc_engine.appquery;

import com.google.common.base.Optional;
import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.Variable;

import java.util.List;

public abstract class DomELExpressionVisitor<T> {
    private ExpressionEvaluator evaluator;


    public Optional<T> visit(Expression expr) {
        // The casts rely on getExpressionType matching the runtime class; a mismatch surfaces as a
        // ClassCastException, and a type outside the listed cases throws IllegalArgumentException.
        switch (expr.getExpressionType()) {
            case LITERAL:
                return visit((Literal) expr);
            case VARIABLE:
                return visit((Variable) expr);
            case RANGE:
                return visit((Range) expr);
            case LIST:
                return visit((ExpressionList) expr);
            case COMPARISON:
            case ARITHMETIC:
            case LOGICAL:
            case IN:
            case FUNCTION:
                // All five operator kinds are routed through visit(Operator), so a subclass can
                // intercept every operator in one place before the per-kind dispatch.
                return visit((Operator)expr);
            default: {
                throw new IllegalArgumentException("Unsupported expression type " + expr.getExpressionType());
            }
        }
    }

    protected Optional<T> visit(Operator expr) {
        switch (expr.getExpressionType()) {
            case COMPARISON:
                return visit((ComparisonOperator)expr);
            case ARITHMETIC:
                return visit((ArithmeticOperator)expr);
            case LOGICAL:
                return visit((LogicalOperator)expr);
            case IN:
                return visit((In)expr);
            case FUNCTION:
                return visit((GenericFunction)expr);
            default: {
                throw new IllegalArgumentException("Unsupported expression type " + expr.getExpressionType());
            }
        }
    }

    /**
     * Each element goes through visit(Expression), so it is dispatched on its runtime type; an
     * empty list visits nothing and still returns absent.
     */
    protected Optional<T> visit(List<Expression> expressions) {
        for (Expression op : expressions) {
            visit(op);
        }

        return Optional.absent();
    }

    public Optional<T> visit(GenericFunction expr) {
        visit(expr.getOperands());
        return Optional.absent();
    }

    public Optional<T> visit(ArithmeticOperator expr) {
        // Both operands are typed Expression, so visit(Expression) dispatches them on their runtime type
        // rather than binding them to a narrower overload.
        visit(expr.getLHS());
        visit(expr.getRHS());
        return Optional.absent();
    }

    public Optional<T> visit(In expr) {
        visit(expr.getOperands());
        return Optional.absent();
    }

    public Optional<T> visit(LogicalOperator expr) {
        visit(expr.getOperands());
        return Optional.absent();
    }

    public Optional<T> visit(ComparisonOperator expr) {
        visit(expr.getOperands());
        return Optional.absent();
    }

    public Optional<T> visit(ExpressionList expr) {
        visit(expr.getMembers());
        return Optional.absent();
    }

    public Optional<T> visit(Range range) {
        // Both range bounds go through visit(Expression), so each is dispatched on its runtime type.
        visit(range.getStart());
        visit(range.getEnd());
        return Optional.absent();
    }

    /**
     * Variables and literals have no children, so the default ends the recursion here.
     */
    protected Optional<T> visit(Variable variable) {
        return Optional.absent();
    }

    protected Optional<T> visit(Literal literal) {
        return Optional.absent();
    }
}
