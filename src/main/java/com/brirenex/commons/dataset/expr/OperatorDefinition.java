/*
 * Metadata for one operator or function, used to build nodes and to check their operands.
 * newOperator creates a node of the configured class and links it back to this definition.
 * validate compares a node's operands with argumentTypes, and matches resolves a name against the
 * name and aliases. Extra behaviour flags live in the string properties map and are read through
 * testProperty.
 */
package com.brirenex.commons.dataset.expr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes an operator or function: its name and aliases, the class of its nodes, an infix
 * symbol and precedence (none for functions), result and argument types, whether it aggregates,
 * and free-form properties (e.g. alwaysInSQL, argumentAggregateFunction).
 */
public class OperatorDefinition implements Serializable {
    private String name;
    private List<String> aliases = new ArrayList<String>();
    /**
     * Nodes default to GenericFunction, i.e. name(args) form.
     */
    private Class<? extends Operator> operatorClass = GenericFunction.class;
    private String symbol;
    /**
     * Only used when a symbol is set; Operator.getPrecedence returns 0 otherwise.
     */
    private int precedence;
    /**
     * ANY makes Operator.getObjectType infer the result from its operands.
     */
    private ObjectType objectType = ObjectType.ANY;
    /**
     * Null skips every validation check.
     */
    private List<ObjectType> argumentTypes;
    private boolean aggregate;
    private String javaType;
    private Map<String, String> properties = new HashMap<String, String>();

    public OperatorDefinition() {
    }

    /**
     * @param argumentTypes null for any number of any type; a trailing "..." type name repeats
     */
    public OperatorDefinition(String name, Class<? extends Operator> operatorClass, ObjectType objectType, ObjectType... argumentTypes) {
        this.name = name;
        this.operatorClass = operatorClass;
        this.objectType = objectType;
        // Calling with no type arguments gives an empty list, which allows zero operands, not any
        // number.
        this.argumentTypes = argumentTypes == null ? null : new ArrayList<ObjectType>(Arrays.asList(argumentTypes));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public Class<? extends Operator> getOperatorClass() {
        return operatorClass;
    }

    public void setOperatorClass(Class<? extends Operator> operatorClass) {
        this.operatorClass = operatorClass;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    /**
     * The Java class of the result: the one set, else the default of the result type.
     */
    public String getJavaType() {
        // E.g. objectType DECIMAL with no javaType set gives "java.math.BigDecimal"; types such as
        // NULL have no default and give null.
        return javaType != null ? javaType : objectType == null ? null : objectType.getDefaultJavaType();
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public List<ObjectType> getArgumentTypes() {
        return argumentTypes;
    }

    public void setArgumentTypes(List<ObjectType> argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public OperatorDefinition setProperty(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public boolean testProperty(String key) {
        // Only "true", in any letter case, counts; a missing key reads as false.
        return Boolean.parseBoolean(properties.get(key));
    }

    public boolean matches(String name) {
        // Comparison is exact and case-sensitive.
        return this.name.equals(name) || aliases.contains(name);
    }

    /**
     * Checks the operand count and types against the argument types. Optional types may be left
     * out at the end; with no argument types, anything goes.
     */
    public void validate(ExpressionEvaluator evaluator, Operator operator) throws FieldException {
        if (argumentTypes == null) return;
        int required = 0;
        // Counts non-optional entries wherever they sit in the list.
        for (ObjectType t : argumentTypes) if (!t.isOptional()) required++;
        int count = operator.getOperandCount();
        // E.g. types [String, Integer, Integer?] need 2 to 3 operands: 1 operand fails here, 4
        // fails the next check.
        if (count < required) {
            throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT_MINIMUM, name, required, operator, count);
        }
        if (count > argumentTypes.size()) {
            throw new FieldException(FieldException.Type.INCORRECT_ARG_COUNT, name, argumentTypes.size(), operator, count);
        }
        for (int i = 0; i < count; i++) {
            Expression arg = operator.getOperand(i);
            ObjectType expected = argumentTypes.get(i);
            // A missing operand is typed NULL, which every expected type accepts.
            ObjectType actual = arg == null ? ObjectType.NULL : arg.getObjectType();
            // An operand whose own definition result is ANY passes whatever type it derives, and a
            // null type is not checked.
            if (actual != null && !expected.isAssignableFrom(actual) && !(arg instanceof Operator && ((Operator) arg).getDefinition() != null
                    && ObjectType.ANY.equals(((Operator) arg).getDefinition().getObjectType()))) {
                throw new FieldException(FieldException.Type.INCORRECT_ARG_TYPE, name, actual, i, expected);
            }
        }
    }

    /**
     * A new node of this definition's class, named after it.
     */
    public Operator newOperator() {
        try {
            // The class needs an accessible no-argument constructor; any reflective failure
            // becomes IllegalStateException.
            Operator op = operatorClass.getDeclaredConstructor().newInstance();
            // The name is set first because setDefinition only fills the name when it is still
            // null.
            op.setName(name);
            op.setDefinition(this);
            return op;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create operator " + name, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
