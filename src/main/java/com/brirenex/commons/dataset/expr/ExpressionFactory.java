package com.brirenex.commons.dataset.expr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the operator definitions and builds operator, list and range nodes. Starts with the
 * built-in operators and functions; more may be set (e.g. from Spring) or added.
 */
public class ExpressionFactory implements Serializable {
    private final Map<String, OperatorDefinition> definitions = new LinkedHashMap<String, OperatorDefinition>();

    public ExpressionFactory() {
        ObjectType B = ObjectType.BOOLEAN, A = ObjectType.ANY, S = ObjectType.STRING, N = ObjectType.NUMERIC,
                I = ObjectType.INTEGER, D = ObjectType.DECIMAL;
        String[][] comparisons = {{"equals", "=="}, {"notEqual", "!="}, {"less", "<"}, {"lessOrEqual", "<="},
                {"greater", ">"}, {"greaterOrEqual", ">="}};
        for (String[] c : comparisons) {
            infix(c[0], c[1], ExpressionParser.COMPARISON_PRECEDENCE, ComparisonOperator.class, B, A, A);
        }
        infix("or", "or", 1, LogicalOperator.class, B, (ObjectType[]) null);
        infix("and", "and", 2, LogicalOperator.class, B, (ObjectType[]) null);
        infix("add", "+", 5, ArithmeticOperator.class, A, A, A);
        infix("subtract", "-", 5, ArithmeticOperator.class, A, A, A);
        infix("multiply", "*", 6, ArithmeticOperator.class, A, N, N);
        infix("divide", "/", 6, ArithmeticOperator.class, D, N, N);
        infix("percentRatio", "%", 6, ArithmeticOperator.class, D, N, N);
        add(new OperatorDefinition("in", In.class, B, A, A));
        for (String f : new String[]{"startsWith", "endsWith", "contains"}) {
            add(new OperatorDefinition(f, StringMatchOperator.class, B, S, S));
        }
        for (String f : RelativeDateMatchOperator.OPERATOR_NAMES) {
            add(new OperatorDefinition(f, RelativeDateMatchOperator.class, B, A, A, f.equals("betweenDates") ? A : A.getOptional()));
        }
        add(new OperatorDefinition("isAnyValue", GenericFunction.class, B, A));
        add(new OperatorDefinition("concat", GenericFunction.class, S, (ObjectType[]) null));
        add(new OperatorDefinition("length", GenericFunction.class, I, S));
        add(new OperatorDefinition("abs", GenericFunction.class, A, N));
        add(new OperatorDefinition("round", GenericFunction.class, A, N, I.getOptional()));
        add(new OperatorDefinition("IF", GenericFunction.class, A, B, A, A));
        // a union query's null in place of a group it leaves out; the operand names the field's type
        add(new OperatorDefinition("addNULLPlaceHolder", GenericFunction.class, A, S));
        aggregate("Sum", A, N);
        aggregate("Average", D, N);
        aggregate("Count", I, A);
        aggregate("CountAll", I, A.getOptional());
        aggregate("CountDistinct", I, A).getAliases().add("DistinctCount");
        aggregate("Highest", A, A).getAliases().add("Max");
        aggregate("Lowest", A, A).getAliases().add("Min");
        aggregate("PercentOf", D, N, A.getOptional());
        aggregate("TimeBalanceFirst", A, N);
        aggregate("TimeBalanceLast", A, N);
        add(new OperatorDefinition("filter", functionClass(APP_FILTER_CLASS), B, (ObjectType[]) null));
        // a count of distinct values is a Long, as the database counts them and the designer's default filter reads it
        getOperatorDefinition("CountDistinct").setJavaType(Long.class.getName());
    }

    /**
     * The query engine's filter function node, where that part is present.
     */
    static final String APP_FILTER_CLASS = "com.brirenex.ji.adhoc_engine.query.AppFilter";

    @SuppressWarnings("unchecked")
    private static Class<? extends Operator> functionClass(String name) {
        try {
            return (Class<? extends Operator>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return GenericFunction.class;
        }
    }

    private void infix(String name, String symbol, int precedence, Class<? extends Operator> c, ObjectType result, ObjectType... args) {
        OperatorDefinition d = new OperatorDefinition(name, c, result, args);
        d.setSymbol(symbol);
        d.setPrecedence(precedence);
        add(d);
    }

    private OperatorDefinition aggregate(String name, ObjectType result, ObjectType... args) {
        OperatorDefinition d = new OperatorDefinition(name, GenericFunction.class, result, args);
        d.setAggregate(true);
        add(d);
        return d;
    }

    /**
     * Adds or replaces the definition of that name.
     */
    public void add(OperatorDefinition definition) {
        definitions.put(definition.getName(), definition);
    }

    public List<OperatorDefinition> getOperatorDefinitionList() {
        return new ArrayList<OperatorDefinition>(definitions.values());
    }

    public void setOperatorDefinitionList(List<OperatorDefinition> list) {
        for (OperatorDefinition d : list) add(d);
    }

    /**
     * By name or alias, then by name in any letter case; null when unknown.
     */
    public OperatorDefinition getOperatorDefinition(String name) {
        OperatorDefinition d = definitions.get(name);
        if (d != null) return d;
        for (OperatorDefinition od : definitions.values()) {
            if (od.matches(name)) return od;
        }
        for (OperatorDefinition od : definitions.values()) {
            if (od.getName().equalsIgnoreCase(name)) return od;
        }
        return null;
    }

    /**
     * An operator node of that name with the operands. A name with no definition gives a
     * generic function of that name, to be reported by validation.
     */
    public Operator getOperator(String name, Expression... operands) {
        OperatorDefinition d = getOperatorDefinition(name);
        Operator op;
        if (d != null) {
            op = d.newOperator();
        } else {
            op = new GenericFunction();
            op.setName(name);
        }
        if (operands != null) {
            for (Expression e : operands) op.addOperand(e);
        }
        return op;
    }

    public Operator getFunction(String name) {
        return getOperator(name);
    }

    public Literal getLiteral(Object value, ObjectType type) {
        return new Literal(value, type);
    }

    public In getInOperator() {
        return (In) getOperator("in");
    }

    public ExpressionList getExpressionList() {
        return new ExpressionList();
    }

    public Range getRange() {
        return new Range();
    }

    public Range getRange(Expression start, Expression end) {
        return new Range(start, end);
    }
}
