/*
 * Builds and, or and not nodes; the binary factories keep both sides in lhs and rhs as well as in
 * the operand list, while not stores its single operand in both fields. toString wraps each
 * operand in parentheses, so and(a == 1, b > 2) prints (a == 1) and (b > 2), and not(x) prints not
 * (x).
 */
package com.brirenex.ji.adhoc_engine.query.el.operator;

import com.google.common.base.Optional;
import com.brirenex.ji.adhoc_engine.query.el.AppExpression;
import com.brirenex.ji.adhoc_engine.query.el.Expressions;
import com.brirenex.ji.adhoc_engine.query.el.List;
import com.brirenex.ji.adhoc_engine.query.el.Operator;

/**
 * This class defines the logical operator expression for filter expressions.
 */
public class Logical extends Operator {

    private Operation type;
    private AppExpression lhs;
    private AppExpression rhs;

    /**
     * Sets only the name and operands; the other constructors call it first and then fill type,
     * lhs and rhs.
     */
    private Logical(String name, List operands) {
        super(name,operands);
    }

    /**
     * For not, getLhs and getRhs return the same expression.
     */
    private Logical(Operation type, AppExpression expression) {
        this(type.getName(), Expressions.list(expression));
        this.type = type;
        this.lhs = expression;
        this.rhs = expression;
    }

    private Logical(Operation type, AppExpression lhs, AppExpression rhs) {
        this(type.getName(), Expressions.list(lhs, rhs));
        this.type = type;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public static Logical and(AppExpression lhs, AppExpression rhs) {
        return new Logical(Operation.AND, lhs, rhs);
    }

    public static Logical or(AppExpression lhs, AppExpression rhs) {
        return new Logical(Operation.OR, lhs, rhs);
    }

    public static Logical not(AppExpression expression) {
        return new Logical(Operation.NOT, expression);
    }

    public Operation getType() {
        return type;
    }

    public AppExpression getLhs() {
        return lhs;
    }

    public AppExpression getRhs() {
        return rhs;
    }

    @Override
    public String toString() {
        // Dispatch uses the stored name rather than the type field and reads operands by position:
        // two for and or or, one for not.
        Optional<Operation> or = Operation.fromString(getName());
        Operation operation = or.get();
        switch (operation) {
            case AND:
            case OR:
                return "(" + operands.get(0).toString() + ") " + name + " (" + operands.get(1).toString() + ")";
            case NOT:
                return name + " (" + operands.get(0).toString() + ")";
            default:
                throw new IllegalArgumentException("incorrect type " + name);
        }
    }

    public static enum Operation {
        AND("and"),
        OR("or"),
        NOT("not");

        private String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Names are lowercase and matched exactly, so "AND" is not recognized.
         */
        public static Optional<Operation> fromString(String text) {
            for (Operation o : Operation.values()) {
                if (o.getName().equals(text)) {
                    return Optional.of(o);
                }
            }
            return Optional.absent();
        }

        public static boolean isSupported(String text) {
            Optional<Operation> o = Operation.fromString(text);
            return o.isPresent();
        }
    }
}
