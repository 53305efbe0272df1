/*
 * Builds binary comparison nodes whose name is one of the Operation names and whose operands are a
 * two-element List of left and right sides. Static factories fix the operation, and
 * createComparison maps a textual name back to an operation for callers that work from names.
 * toString recovers the Operation from the stored name and places a symbol between the sides, so
 * eq(new Variable("a"), new Literal(3)) prints a == 3.
 */
package com.brirenex.ji.adhoc_engine.query.el.operator;

import com.google.common.base.Optional;
import com.brirenex.ji.adhoc_engine.query.el.AppExpression;
import com.brirenex.ji.adhoc_engine.query.el.List;
import com.brirenex.ji.adhoc_engine.query.el.Operator;

/**
 * This class defines the comparison operator expression for filter expressions.
 */
public class Comparison extends Operator {

    public Comparison() {
    }

    private Comparison(Operation operation, List operands) {
        super(operation.getName(), operands);
    }

    public static Comparison eq(AppExpression lhs, AppExpression rhs) {
        return new Comparison(Operation.EQUALS, new List(lhs, rhs));
    }

    public static Comparison gtOrEq(AppExpression lhs, AppExpression rhs) {
        return new Comparison(Operation.GREATER_OR_EQUAL, new List(lhs, rhs));
    }

    public static Comparison ltOrEq(AppExpression lhs, AppExpression rhs) {
        return new Comparison(Operation.LESS_OR_EQUAL, new List(lhs, rhs));
    }

    public static Comparison gt(AppExpression lhs, AppExpression rhs) {
        return new Comparison(Operation.GREATER, new List(lhs, rhs));
    }

    public static Comparison lt(AppExpression lhs, AppExpression rhs) {
        return new Comparison(Operation.LESS, new List(lhs, rhs));
    }

    public static Comparison notEq(AppExpression lhs, AppExpression rhs) {
        return new Comparison(Operation.NOT_EQUAL, new List(lhs, rhs));
    }


    /**
     * Names are case-sensitive camel case such as "greaterOrEqual"; an unknown name returns null
     * rather than throwing. The operand list is used as given, with no check on its size.
     */
    public static Comparison createComparison(String name, List operands) {
        Optional<Operation> operation = Operation.fromString(name);
        if (operation.isPresent()) {
            return new Comparison(operation.get(), operands);
        } else {
            return null;
        }
    }


    public static boolean isSupported(String text) {
        return Operation.isSupported(text);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Requires at least two operands and a stored name that matches an Operation, otherwise
        // the get below throws; the left side is appended first.
        sb.append(getOperands().get(0));
        Optional<Operation> or = Operation.fromString(getName());
        Operation op = or.get();
        switch (op) {
            case EQUALS:
                sb.append(" == ");
                break;
            case GREATER:
                sb.append(" > ");
                break;
            case GREATER_OR_EQUAL:
                sb.append(" >= ");
                break;
            case LESS:
                sb.append(" < ");
                break;
            case LESS_OR_EQUAL:
                sb.append(" <= ");
                break;
            case NOT_EQUAL:
                sb.append(" != ");
                break;
            default:
                throw new IllegalArgumentException("unsupported operation type");
        }
        sb.append(getOperands().get(1));

        return sb.toString();
    }

    /**
     * Defines supported operation types for comparison operator
     */
    public static enum Operation {
        /**
         * The string is the name stored on the node, and createComparison and toString both match
         * against it.
         */
        EQUALS("equals"),
        NOT_EQUAL("notEqual"),
        GREATER_OR_EQUAL("greaterOrEqual"),
        LESS_OR_EQUAL("lessOrEqual"),
        GREATER("greater"),
        LESS("less");

        private String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Exact string match over the constants; null or unknown text gives absent.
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
