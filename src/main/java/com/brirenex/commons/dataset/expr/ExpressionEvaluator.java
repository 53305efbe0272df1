/*
 * Parses expression text through ExpressionParser, creates operators, literals and lists tagged
 * with itself, keeps a name-to-variable map, and evaluates trees in memory against a map of row
 * values. A derived evaluator points at a base: variable lookup falls through to the base chain,
 * and the factories, validator, type mapper and escaped characters come from the base unless set
 * locally. Static queries walk trees with ExpressionWalker, and rewrites return copies built by
 * ExpressionTransformerImpl subclasses. evaluate recurses into evaluateOperator, whose helpers
 * equal, compare and arithmetic compare numbers as BigDecimal and dates by their milliseconds.
 */
package com.brirenex.commons.dataset.expr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.types.date.DateRange;
import net.sf.jasperreports.types.date.DateRangeBuilder;
import net.sf.jasperreports.types.date.InvalidDateRangeExpressionException;

/**
 * Parses expression text into trees, builds nodes, keeps the variables an expression may refer
 * to (its own, then those of a base evaluator), and evaluates trees against a row of named
 * values.
 */
public class ExpressionEvaluator implements Serializable, Cloneable {
    /** A plain evaluator for nodes that have none. */
    static final ExpressionEvaluator DEFAULT = new ExpressionEvaluator();

    private ExpressionFactory expressionFactory;
    /**
     * Own variables, keyed by bare name or, for a child variable, by its unquoted full name (see
     * setVariable); insertion order is kept, so listings follow definition order.
     */
    private Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
    /**
     * Fallback for getVariable and the lazy getters; null for a root evaluator.
     */
    private ExpressionEvaluator base;
    private String escapedVariableChars;
    private ObjectTypeMapper objectTypeMapper;
    private ExpressionValidator expressionValidator;
    private ParameterExpressionFactoryImpl parameterExpressionFactory;

    public ExpressionEvaluator() {
    }

    /**
     * A derived evaluator: shares the base's operators and sees its variables.
     */
    public ExpressionEvaluator(ExpressionEvaluator base) {
        setBase(base);
    }

    public ExpressionEvaluator getBase() {
        return base;
    }

    public void setBase(ExpressionEvaluator base) {
        this.base = base;
    }

    public ExpressionEvaluator getDerivedEvaluator() {
        return new ExpressionEvaluator(this);
    }

    public ExpressionFactory getExpressionFactory() {
        // Resolved lazily and then cached, so once read, a factory set on the base later is not
        // picked up here; the validator, type mapper and parameter factory below behave the same
        // way.
        if (expressionFactory == null) {
            expressionFactory = base != null ? base.getExpressionFactory() : new ExpressionFactory();
        }
        return expressionFactory;
    }

    public void setExpressionFactory(ExpressionFactory expressionFactory) {
        this.expressionFactory = expressionFactory;
    }

    public ExpressionValidator getExpressionValidator() {
        if (expressionValidator == null) {
            expressionValidator = base != null ? base.getExpressionValidator() : new ExpressionValidator();
        }
        return expressionValidator;
    }

    public void setExpressionValidator(ExpressionValidator expressionValidator) {
        this.expressionValidator = expressionValidator;
    }

    public ObjectTypeMapper getObjectTypeMapper() {
        if (objectTypeMapper == null) {
            objectTypeMapper = base != null ? base.getObjectTypeMapper() : new ObjectTypeMapper();
        }
        return objectTypeMapper;
    }

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

    public ObjectType getObjectType(String javaType) {
        return getObjectTypeMapper().getObjectType(javaType);
    }

    public ParameterExpressionFactoryImpl getParameterExpressionFactory() {
        if (parameterExpressionFactory == null) {
            parameterExpressionFactory = base != null ? base.getParameterExpressionFactory() : new ParameterExpressionFactoryImpl();
        }
        return parameterExpressionFactory;
    }

    public void setParameterExpressionFactory(ParameterExpressionFactoryImpl parameterExpressionFactory) {
        this.parameterExpressionFactory = parameterExpressionFactory;
    }

    /**
     * Extra characters allowed in unquoted variable names.
     */
    public String getEscapedVariableChars() {
        // An own non-null setting wins; null with a base defers to the base, so a derived
        // evaluator inherits the characters unless it sets its own.
        return escapedVariableChars != null || base == null ? escapedVariableChars : base.getEscapedVariableChars();
    }

    public void setEscapedVariableChars(String escapedVariableChars) {
        this.escapedVariableChars = escapedVariableChars;
    }

    // ---- parsing

    public Expression parseExpression(String text) throws DomELParsingException {
        return parseExpression(text, false);
    }

    /**
     * @param checkUndefined when set, names no evaluator defines and unknown functions are errors
     */
    public Expression parseExpression(String text, boolean checkUndefined) throws DomELParsingException {
        // Null text is reported as a MISSING error instead of failing inside the parser.
        if (text == null) throw new DomELParsingException(DomELParsingException.Type.MISSING, "expression");
        ExpressionParser parser = new ExpressionParser(this, text);
        Expression e = parser.parse();
        // Unknown functions are checked before unknown variables, so text that has both reports
        // only the functions.
        if (checkUndefined) {
            if (!parser.undefinedFunctions.isEmpty()) {
                throw new DomELParsingException(DomELParsingException.Type.UNDEFINED_FUNCTIONS, join(parser.undefinedFunctions)).setExpressionString(text);
            }
            if (!parser.undefinedVariables.isEmpty()) {
                throw new DomELParsingException(DomELParsingException.Type.UNDEFINED_VARS, join(parser.undefinedVariables)).setExpressionString(text);
            }
        }
        return e;
    }

    private static String join(Collection<String> names) {
        return String.join(", ", names);
    }

    /**
     * Names of the variables the text refers to that no evaluator defines.
     */
    public Set<String> getUndefinedReferences(String text) throws DomELParsingException {
        // Parses only to collect the parser's undefined names and drops the tree; a syntax error
        // still throws.
        ExpressionParser parser = new ExpressionParser(this, text);
        parser.parse();
        return parser.undefinedVariables;
    }

    /**
     * Parses join text, "joinType toDataSetId alias on expression" (see JoinInfo).
     */
    public JoinInfo parseJoinString(String text) throws DomELParsingException {
        // The limit of 5 keeps the join condition, which may contain spaces, as one last part:
        // "left orders o on o.id == c.id" splits into left, orders, o, on and "o.id == c.id".
        String[] parts = text.trim().split("\\s+", 5);
        if (parts.length < 5 || !parts[3].equalsIgnoreCase("on")) {
            throw new DomELParsingException(DomELParsingException.Type.MISMATCH, "expected 'joinType dataSet alias on expression'").setExpressionString(text);
        }
        JoinInfo info = new JoinInfo();
        info.setJoinType(parts[0]);
        info.setToDataSetId(parts[1]);
        info.setAlias(parts[2]);
        info.setJoinExpressionString(parts[4]);
        // The condition is parsed without checking for undefined names.
        info.setJoinExpression(parseExpression(parts[4]));
        return info;
    }

    // ---- nodes

    public Operator getOperator(String name, Expression... operands) {
        Operator op = getExpressionFactory().getOperator(name, operands);
        // Tagging the node lets it reach this evaluator's variables and factories instead of the
        // DEFAULT one.
        op.setEvaluator(this);
        return op;
    }

    public Operator and(Expression... operands) {
        return getOperator("and", operands);
    }

    public Operator or(Expression... operands) {
        return getOperator("or", operands);
    }

    /**
     * The operands of a top-level and, or the expression itself.
     */
    public List<Expression> splitAnd(Expression expression) {
        // A negated and is kept whole, because not(a and b) cannot be split into a and b; the
        // operands are copied into a new list, so callers may change it.
        if (expression instanceof LogicalOperator && "and".equals(((Operator) expression).getName()) && !((Operator) expression).isNot()) {
            return new java.util.ArrayList<Expression>(((Operator) expression).getOperands());
        }
        List<Expression> l = new java.util.ArrayList<Expression>();
        // Null gives an empty list, and a == 1 gives a list holding only itself.
        if (expression != null) l.add(expression);
        return l;
    }

    /**
     * A copy of the tree with every variable of that name replaced by the given variable.
     */
    public Expression replaceVariable(Expression expression, final String name, final Variable replacement) {
        return new ExpressionTransformerImpl(this) {
            @Override
            protected Expression getVariable(Variable var) {
                // Matched on the unquoted full name, so a dotted name such as t.col is given
                // without quotes; the same replacement instance goes in at every match.
                return name.equals(var.getFullName(Variable.QuoteType.NONE)) ? replacement : var;
            }
        }.get(expression);
    }

    /**
     * percentRatio(a, b) rewritten as 100 * a / b, so each part can be computed separately.
     */
    public Expression transformRatio(Expression expression) {
        return new RatioAggregateTransformer(this).get(expression);
    }

    /**
     * Splits an aggregate expression: aggregates over plain fields go to the base query, the rest
     * stays on top, computed from the base results.
     */
    public TwoLevelExpression pushdown(Expression expression) {
        final TwoLevelExpression tle = new TwoLevelExpression(expression);
        tle.setTopExpression(new ExpressionTransformerImpl(this) {
            @Override
            protected Expression getFunction(Operator expr) {
                // An aggregate whose first operand holds no aggregate moves to the base query and
                // is replaced by a variable naming it; an aggregate over an aggregate goes to the
                // default handling instead.
                if (expr.getDefinition() != null && expr.getDefinition().isAggregate() && !isAggregate(expr.getOperands().isEmpty() ? null : expr.getOperand(0))) {
                    // Only a one-argument Average is split: Average(x) becomes divide over the
                    // variables for base Sum(x) and base Count(x), under the names
                    // addBaseExpression returns.
                    if ("Average".equals(expr.getDefinition().getName()) && expr.getOperandCount() == 1) {
                        // An average rolls up from its sum and count, which add up across groups.
                        return getOperator("divide", ExpressionEvaluator.this.getVariable(tle.addBaseExpression(getOperator("Sum", expr.getOperand(0))), true),
                                ExpressionEvaluator.this.getVariable(tle.addBaseExpression(getOperator("Count", expr.getOperand(0))), true));
                    }
                    // getVariable(name, true) reuses a variable known by that name or makes a
                    // fresh one.
                    return ExpressionEvaluator.this.getVariable(tle.addBaseExpression(expr), true);
                }
                return super.getFunction(expr);
            }

            @Override
            protected Expression getVariable(Variable var) {
                // Variables reached outside a pushed-down aggregate become grouping expressions of
                // the base; substitutions are left out.
                if (!(var instanceof SubstitutionVariable)) tle.addGroupExpression(var);
                return var;
            }
        }.get(expression));
        return tle;
    }

    /**
     * With create set, a missing name gets a new variable tagged with this evaluator, but it is
     * not added to the map.
     */
    private Variable getVariable(String name, boolean create) {
        Variable v = getVariable(name);
        if (v == null && create) {
            v = new Variable(name);
            v.setEvaluator(this);
        }
        return v;
    }

    /**
     * Names of this evaluator's variables that stand for fields (not parameters or substitutions).
     */
    public Set<String> getExistingFieldVariableNames() {
        // Looks only at this evaluator's own map, not the base's, and keeps every entry that is
        // not a SubstitutionVariable.
        Set<String> names = new LinkedHashSet<String>();
        for (Map.Entry<String, Variable> e : variables.entrySet()) {
            if (!(e.getValue() instanceof SubstitutionVariable)) names.add(e.getKey());
        }
        return names;
    }

    public ExpressionList getList() {
        ExpressionList l = getExpressionFactory().getExpressionList();
        l.setEvaluator(this);
        return l;
    }

    /**
     * A literal of the value; dates and times give the typed literals.
     */
    public Expression getLiteral(Object value) {
        Literal l;
        // Timestamp and Time are tested before Date because both extend java.util.Date; in the
        // other order they would become DateLiterals.
        if (value instanceof Timestamp) l = new TimestampLiteral((Timestamp) value);
        else if (value instanceof Time) l = new TimeLiteral((Time) value);
        else if (value instanceof Date) l = new DateLiteral((Date) value);
        else l = new Literal(value);
        l.setEvaluator(this);
        return l;
    }

    /**
     * A literal of the type from its text.
     */
    public Expression getLiteral(String text, ObjectType type) throws java.text.ParseException {
        // Null text gives a null literal whatever the type.
        if (text == null) return getLiteral((Object) null);
        try {
            // INTEGER is tested first so it yields a Long literal; any other numeric type becomes
            // a BigDecimal literal, so "2.50" keeps scale 2.
            if (ObjectType.INTEGER.equals(type)) return getLiteral(Long.valueOf(text.trim()));
            if (type != null && type.isNumeric()) return getDecimal(new BigDecimal(text.trim()));
            // Boolean.valueOf is true only for "true" in any case, so "yes" gives false.
            if (ObjectType.BOOLEAN.equals(type)) return getLiteral(Boolean.valueOf(text.trim()));
            if (ObjectType.DATE.equals(type)) return getDate(text);
            if (ObjectType.TIME.equals(type)) return getTime(text);
            if (ObjectType.TIMESTAMP.equals(type)) return getTimestamp(text);
        } catch (IllegalArgumentException e) {
            throw new java.text.ParseException(text + ": " + e.getMessage(), 0);
        }
        // Null and any type not tested above fall through to a string literal.
        return getString(text);
    }

    public Expression getString(String value) {
        Literal l = new Literal(value, ObjectType.STRING);
        l.setEvaluator(this);
        return l;
    }

    public Expression getInteger(Integer value) {
        return getLiteral(value);
    }

    public Expression getDecimal(Object value) {
        // String values are parsed into BigDecimal; other values are kept as given and typed
        // DECIMAL.
        Literal l = new Literal(value instanceof String ? new BigDecimal((String) value) : value, ObjectType.DECIMAL);
        l.setEvaluator(this);
        return l;
    }

    public Expression getBoolean(Boolean value) {
        return getLiteral(value);
    }

    public Expression getDate(Object value) {
        // Dispatches on the value's class; anything other than a String or a Joda instant is cast
        // to Date.
        Literal l = value instanceof String ? new DateLiteral((String) value)
                : value instanceof org.joda.time.ReadableInstant ? new DateLiteral((org.joda.time.ReadableInstant) value) : new DateLiteral((Date) value);
        l.setEvaluator(this);
        return l;
    }

    public Expression getTime(Object value) {
        // A Date value becomes a java.sql.Time from all of its milliseconds.
        Literal l = value instanceof String ? new TimeLiteral((String) value) : new TimeLiteral(new Time(((Date) value).getTime()));
        l.setEvaluator(this);
        return l;
    }

    public Expression getTimestamp(Object value) {
        Timestamp ts = value instanceof String ? TimestampLiteral.parse((String) value, null)
                : value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Date) value).getTime());
        // Whole-second timestamps get the plain literal; any sub-second part selects the
        // millisecond literal, as with 12:00:00.250, whose nanos are 250000000.
        Literal l = ts.getNanos() == 0 ? new TimestampLiteral(ts) : new TimestampWithMillisecondLiteral(ts, null);
        l.setEvaluator(this);
        return l;
    }

    // ---- variables

    /**
     * This evaluator's variable of that name, else the base's, else null.
     */
    public Variable getVariable(String name) {
        // The own map comes first, so a derived evaluator's variable hides a base variable of the
        // same name; the lookup walks the whole base chain.
        Variable v = getExistingVariable(name);
        if (v == null && base != null) v = base.getVariable(name);
        return v;
    }

    /**
     * A new variable of this evaluator for a name as written in an expression (quoted or dotted);
     * text that does not parse to a variable is taken as one whole name.
     */
    public Variable getQuotedVariable(String name) {
        Expression e = null;
        try {
            // Parsing lets quoted and dotted names resolve into a Variable; text such as a + b
            // parses to an operator and is then used whole as a single name.
            e = parseExpression(name);
        } catch (DomELParsingException ignored) {
            // not a variable reference; the whole text is the name
        }
        Variable v = e instanceof Variable ? (Variable) e : new Variable(name);
        // A parsed variable may already carry an evaluator; only an untagged one is tagged here.
        if (v.getEvaluator() == null) v.setEvaluator(this);
        return v;
    }

    /**
     * Only this evaluator's own variable of that name.
     */
    public Variable getExistingVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(Variable v) {
        if (v.getEvaluator() == null) v.setEvaluator(this);
        // The key is the bare name for a top-level variable and the unquoted full name for a
        // child; a later variable with the same key replaces the earlier one.
        variables.put(v.getParent() == null ? v.getName() : v.getFullName(Variable.QuoteType.NONE), v);
    }

    /**
     * Defines a variable with that value (an Expression value becomes its value expression).
     */
    public void setVariable(String name, Object value) {
        Variable v = new Variable(name);
        // An Expression value is kept as the value expression, so evaluate computes it for each
        // row; any other value is stored as fixed.
        if (value instanceof Expression) v.setValueExpression((Expression) value); else v.setValue(value);
        setVariable(v);
    }

    public void setVariables(String... names) {
        // Each name is defined with a null value, replacing any own variable of that name.
        for (String n : names) setVariable(n, null);
    }

    public void setVariables(Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) setVariable(e.getKey(), e.getValue());
    }

    /**
     * This evaluator's own variables by name; changes write through.
     */
    public Map<String, Variable> getVariables() {
        // Callers writing into this map skip setVariable's tagging and keying.
        return variables;
    }

    public void clearVariables() {
        variables.clear();
    }

    // ---- parameters

    public boolean supportsParameterValue(Object value) {
        return getParameterExpressionFactory().supportsParameterValue(this, value);
    }

    public Expression getParameterExpression(Object value) {
        return getParameterExpressionFactory().createParameterExpression(this, value);
    }

    public void setParameter(String name, Object value) {
        setParameter(name, value, null);
    }

    public void setParameter(String name, Object value, String type) {
        // The parameter factory turns the value into an expression before it is wrapped; an own
        // variable of the same name is replaced.
        setVariable(new ParameterVariable(name, getParameterExpression(value), type));
    }

    /**
     * A copy of the tree with each parameter variable replaced by its value expression.
     */
    public Expression replaceParameters(Expression expression) {
        return new ExpressionTransformerImpl(this) {
            @Override
            protected Expression getVariable(Variable var) {
                // Only parameters whose value is already an Expression are replaced; the rest get
                // the default handling.
                if (var instanceof ParameterVariable && var.getValue() instanceof Expression) {
                    return (Expression) var.getValue();
                }
                return super.getVariable(var);
            }
        }.get(expression);
    }

    // ---- static tree queries

    /**
     * The variables in the tree, outermost first; for a.b only a.b, not a.
     */
    public static Set<Variable> getVariables(Expression expression) {
        // The LinkedHashSet keeps walk order and drops repeats that are equal as Variables, so a
        // name used twice is listed once.
        final Set<Variable> result = new LinkedHashSet<Variable>();
        new ExpressionWalker() {
            @Override
            protected void variable(Variable v) {
                result.add(v);
            }

            @Override
            protected void substitution(SubstitutionVariable v) {
                result.add(v);
            }
        }.walk(expression);
        return result;
    }

    /**
     * Full names of the variables in the tree.
     */
    public static Set<String> getReferences(Expression expression) {
        Set<String> names = new LinkedHashSet<String>();
        for (Variable v : getVariables(expression)) names.add(v.getFullName());
        return names;
    }

    /**
     * Full names of the variables in the text, parsed by a plain evaluator.
     */
    public static Set<String> getVariableReferences(String text) throws DomELParsingException {
        // Null or blank text gives an empty set without parsing; the plain evaluator defines no
        // variables, so names come back as written.
        if (text == null || text.trim().isEmpty()) return new LinkedHashSet<String>();
        return getReferences(new ExpressionEvaluator().parseExpression(text));
    }

    /**
     * As getVariableReferences(String), each full name quoted the given way; OLAP field names
     * keep their [brackets].
     */
    public static Set<String> getVariableReferences(String text, Variable.QuoteType quoteType) throws DomELParsingException {
        Set<String> names = new LinkedHashSet<String>();
        if (text == null || text.trim().isEmpty()) return names;
        // Same as above, but each name goes through getFullName with the requested quote type.
        for (Variable v : getVariables(new ExpressionEvaluator().parseExpression(text))) names.add(v.getFullName(quoteType));
        return names;
    }

    public Set<String> getVariableNames(Expression expression) {
        return getReferences(expression);
    }

    /**
     * True when the tree has no variables other than substitutions of constants.
     */
    public static boolean isConstantExpression(Expression expression) {
        // no expression: a plain column, not a constant
        if (expression == null) return false;
        for (Variable v : getVariables(expression)) {
            // A variable passes only if it is a substitution whose value is itself a constant
            // expression, checked recursively; 1 + 2 has no variables and is constant, while a + 1
            // is not.
            if (!(v instanceof SubstitutionVariable) || !(v.getValue() instanceof Expression && ((Expression) v.getValue()).isConstantExpression())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the tree calls an aggregate function.
     */
    public static boolean isAggregate(Expression expression) {
        // A one-element array, so the anonymous walker can set the flag; once set, the flag stays
        // true.
        final boolean[] found = {false};
        new ExpressionWalker() {
            @Override
            protected void operator(Operator op) {
                if (op.getDefinition() != null && op.getDefinition().isAggregate()) found[0] = true;
                super.operator(op);
            }
        }.walk(expression);
        return found[0];
    }

    /**
     * True when every variable in the tree is inside an aggregate (constants count as valid).
     */
    public static boolean isValidAggregate(Expression expression) {
        // An aggregate call is valid as a whole, whatever its operands are.
        if (expression instanceof Operator && ((Operator) expression).getDefinition() != null
                && ((Operator) expression).getDefinition().isAggregate()) {
            return true;
        }
        // A bare variable outside any aggregate is invalid unless it is a substitution.
        if (expression instanceof Variable) return expression instanceof SubstitutionVariable;
        if (expression instanceof Operator) {
            for (Expression e : ((Operator) expression).getOperands()) {
                if (e != null && !isValidAggregate(e)) return false;
            }
            // Valid operands are not enough, because the operator must also contain an aggregate:
            // 1 + 2 is false, Sum(x) + 1 is true, and Sum(x) + y is false because y fails.
            return isAggregate(expression);
        }
        return true;
    }

    /**
     * True when every operator in the tree has a definition.
     */
    public static boolean isValidExpression(Expression expression) {
        final boolean[] valid = {true};
        new ExpressionWalker() {
            @Override
            protected void operator(Operator op) {
                // One undefined operator anywhere makes the whole tree invalid.
                if (op.getDefinition() == null) valid[0] = false;
                super.operator(op);
            }
        }.walk(expression);
        return valid[0];
    }

    /**
     * True when the tree uses an operator marked inMemory (one SQL can't compute).
     */
    public static boolean isInMemory(Expression expression) {
        final boolean[] found = {false};
        new ExpressionWalker() {
            @Override
            protected void operator(Operator op) {
                // inMemory is read as a property of the operator's definition.
                if (op.getDefinition() != null && op.getDefinition().testProperty("inMemory")) found[0] = true;
                super.operator(op);
            }
        }.walk(expression);
        return found[0];
    }

    // ---- evaluation

    /**
     * The value of the tree for a row of named values (null: no row). A variable takes the row
     * value under its full name (or bare name), else its value expression, else its stored value.
     */
    public Object evaluate(Expression e, Map<String, ?> row) {
        if (e == null) return null;
        if (e instanceof Variable) {
            Variable v = (Variable) e;
            Object value;
            String full = v.getFullName(Variable.QuoteType.NONE);
            // containsKey is tested, not the value, so a row entry wins even when it holds null:
            // with row {a=null}, a evaluates to null even if it has a stored value.
            if (row != null && row.containsKey(full)) value = row.get(full);
            else if (row != null && v.getParent() == null && row.containsKey(v.getName())) value = row.get(v.getName());
            else if (v.getValueExpression() != null) value = evaluate(v.getValueExpression(), row);
            else value = v.getValue();
            // A row or stored value that is itself an Expression is evaluated in turn against the
            // same row.
            if (value instanceof Expression) value = evaluate((Expression) value, row);
            // Negation gives the boolean opposite, with anything other than Boolean.TRUE counting
            // as false, so not on a null value gives true.
            return v.isNot() ? !truth(value) : value;
        }
        if (e instanceof Operator) {
            Operator op = (Operator) e;
            Object result = evaluateOperator(op, row);
            // A negated operator is inverted the same way, so a negated comparison on a null side
            // yields true.
            return op.isNot() ? (Object) !truth(result) : result;
        }
        if (e instanceof ExpressionList) {
            List<Object> values = new java.util.ArrayList<Object>();
            // Each member is evaluated into a plain Java list.
            for (Expression m : ((ExpressionList) e).getMembers()) values.add(evaluate(m, row));
            return values;
        }
        if (e instanceof Range) {
            Range r = (Range) e;
            // A range on its own evaluates to the two-element list [start, end]; the in operator
            // reads Range nodes directly instead.
            return java.util.Arrays.asList(evaluate(r.getStart(), row), evaluate(r.getEnd(), row));
        }
        // Literals and other nodes give their own getValue.
        return e.getValue();
    }

    private static boolean truth(Object value) {
        // Only Boolean.TRUE counts as true; null, strings and numbers are false.
        return Boolean.TRUE.equals(value);
    }

    /**
     * The variable's row value, value expression or stored value, without evaluating it.
     */
    private Object rawValue(Variable v, Map<String, ?> row) {
        // Uses the same lookup order as evaluate but stops before evaluating, so in can tell
        // whether the right side is a Range or list node; a value expression that is a variable is
        // followed down to its source.
        String full = v.getFullName(Variable.QuoteType.NONE);
        if (row != null && row.containsKey(full)) return row.get(full);
        if (row != null && v.getParent() == null && row.containsKey(v.getName())) return row.get(v.getName());
        Expression ve = v.getValueExpression();
        if (ve != null) return ve instanceof Variable ? rawValue((Variable) ve, row) : ve;
        return v.getValue();
    }

    protected Object evaluateOperator(Operator op, Map<String, ?> row) {
        // Dispatches on the definition's name when there is one, else on the node's own name.
        String name = op.getDefinition() != null ? op.getDefinition().getName() : op.getName();
        List<Expression> args = op.getOperands();
        // Short-circuits: and returns false at the first operand that is not true, and or returns
        // true at the first true one, so or(false, null, true) stops at the third operand and
        // and(true, null) is false.
        if (name.equals("and") || name.equals("or")) {
            boolean and = name.equals("and");
            for (Expression a : args) {
                if (truth(evaluate(a, row)) != and) return !and;
            }
            return and;
        }
        if (name.equals("in")) {
            // Only the left side is evaluated up front; the right side may be a variable, a range
            // or a list.
            Object value = evaluate(args.get(0), row);
            Expression rhs = args.get(1);
            if (rhs instanceof Variable) {
                Object v = rawValue((Variable) rhs, row);
                // A variable holding a Range or list node is replaced by that node; otherwise its
                // evaluated value is matched directly, by equality or by membership when it is a
                // Collection.
                rhs = v instanceof Range || v instanceof ExpressionList ? (Expression) v : null;
                if (rhs == null) {
                    if (v instanceof Expression) v = evaluate((Expression) v, row);
                    if (!(v instanceof Collection)) return equal(value, v);
                    for (Object o : (Collection<?>) v) if (equal(value, o)) return true;
                    return false;
                }
            }
            if (rhs instanceof Range) {
                Range r = (Range) rhs;
                Object start = evaluate(r.getStart(), row), end = evaluate(r.getEnd(), row);
                // Bounds are inclusive, a null bound is open, and a null value never matches: 5 in
                // a range from 1 to null is true, and 0 is false.
                return value != null && (start == null || compare(value, start) >= 0) && (end == null || compare(value, end) <= 0);
            }
            // Any other right side is taken as a list; members are evaluated in turn, and the
            // first equal one ends the loop.
            for (Expression m : ((ExpressionList) rhs).getMembers()) {
                if (equal(value, evaluate(m, row))) return true;
            }
            return false;
        }
        Object[] v = new Object[args.size()];
        // Every other operator has all its operands evaluated first, left to right, with no
        // short-circuit.
        for (int i = 0; i < v.length; i++) v[i] = evaluate(args.get(i), row);
        switch (name) {
            // Uses equal, so null equals only null and 1 equals 1.0.
            case "equals": return equal(v[0], v[1]);
            case "notEqual": return !equal(v[0], v[1]);
            // An ordered comparison with a null side is false instead of throwing, so less(null,
            // 1) and greaterOrEqual(null, 1) are both false.
            case "less": return v[0] != null && v[1] != null && compare(v[0], v[1]) < 0;
            case "lessOrEqual": return v[0] != null && v[1] != null && compare(v[0], v[1]) <= 0;
            case "greater": return v[0] != null && v[1] != null && compare(v[0], v[1]) > 0;
            case "greaterOrEqual": return v[0] != null && v[1] != null && compare(v[0], v[1]) >= 0;
            case "add":
                // If either side is a String, add concatenates, and a null side gives null: "a" +
                // 1 gives "a1", while "a" + null gives null.
                if (v[0] instanceof String || v[1] instanceof String) return v[0] == null || v[1] == null ? null : "" + v[0] + v[1];
                return arithmetic(name, v[0], v[1]);
            case "subtract": case "multiply": case "divide": case "percentRatio":
                return arithmetic(name, v[0], v[1]);
            // The string tests work on toString of both operands and are false if either is null.
            case "startsWith": return v[0] != null && v[1] != null && v[0].toString().startsWith(v[1].toString());
            case "endsWith": return v[0] != null && v[1] != null && v[0].toString().endsWith(v[1].toString());
            case "contains": return v[0] != null && v[1] != null && v[0].toString().contains(v[1].toString());
            // Matches every row, whatever the operands.
            case "isAnyValue": return true;
            case "concat": {
                StringBuilder sb = new StringBuilder();
                // concat skips null operands, so concat("a", null, "b") gives "ab", and with no
                // operands the result is an empty string.
                for (Object o : v) if (o != null) sb.append(o);
                return sb.toString();
            }
            // Length of the operand's text, so 123 gives 3.
            case "length": return v[0] == null ? null : v[0].toString().length();
            case "abs": return v[0] == null ? null : toDecimal(v[0]).abs();
            // round defaults to 0 places, and a given scale must be a Number; HALF_UP rounds away
            // from zero on ties, so round(2.345, 2) gives 2.35 and round(-2.5) gives -3.
            case "round": return v[0] == null ? null : toDecimal(v[0]).setScale(v.length > 1 && v[1] != null ? ((Number) v[1]).intValue() : 0, RoundingMode.HALF_UP);
            // IF picks the second or third operand; both were already evaluated above.
            case "IF": return truth(v[0]) ? v[1] : v[2];
            default:
                // Names RelativeDateMatchOperator accepts are handed to dateMatch; any other name
                // throws.
                if (RelativeDateMatchOperator.isValidOperatorName(name)) return dateMatch(name, v);
                throw new UnsupportedOperationException("can't evaluate " + op.getName() + " on a row");
        }
    }

    private static boolean dateMatch(String name, Object[] v) {
        // A null date never matches.
        if (v[0] == null) return false;
        long value = ((Date) v[0]).getTime();
        Date start = rangeDate(v[1], true);
        // betweenDates takes its end from the third operand; the other names use the start and end
        // of the second operand, and a plain Date gives the same instant for both.
        Date end = name.equals("betweenDates") ? rangeDate(v[2], false) : rangeDate(v[1], false);
        switch (name) {
            case "isAfterDate": return value > end.getTime();
            case "isBeforeDate": return value < start.getTime();
            case "isOnOrAfterDate": return value >= start.getTime();
            case "isOnOrBeforeDate": return value <= end.getTime();
            // The default covers betweenDates and any other name passed in, as an inclusive start
            // ≤ value ≤ end test.
            default: return value >= start.getTime() && value <= end.getTime();
        }
    }

    /**
     * A date, or the start or end of a relative date expression such as DAY-1.
     */
    private static Date rangeDate(Object value, boolean start) {
        // A Date is both its own start and its own end.
        if (value instanceof Date) return (Date) value;
        DateRange range;
        try {
            // Any other value is turned into text and parsed by DateRangeBuilder; a parse failure
            // is rethrown unchecked.
            range = value instanceof DateRange ? (DateRange) value : new DateRangeBuilder(String.valueOf(value)).toDateRange();
        } catch (InvalidDateRangeExpressionException e) {
            throw new IllegalArgumentException(e);
        }
        return start ? range.getStart() : range.getEnd();
    }

    static boolean equal(Object a, Object b) {
        // Null equals only null.
        if (a == null || b == null) return a == b;
        // Numbers compare by BigDecimal value, so 1 equals 1.0; dates compare by milliseconds, so
        // a Timestamp and a Date of the same instant are equal.
        if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date) return compare(a, b) == 0;
        // Otherwise the values fall back to their text, so Boolean.TRUE equals the string "true".
        return a.equals(b) || a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        // Values that are not both numbers, both dates or of a shared Comparable class compare by
        // text, so the string "10" sorts before the number 9.
        if (a instanceof Number && b instanceof Number) return toDecimal(a).compareTo(toDecimal(b));
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    static BigDecimal toDecimal(Object n) {
        // Other numbers go through their text, so the Double 0.1 becomes exactly 0.1 and not its
        // binary expansion.
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    /**
     * Integer operands keep integer results for add, subtract and multiply; divide and
     * percentRatio give decimals (null for division by zero).
     */
    static Object arithmetic(String name, Object a, Object b) {
        if (a == null || b == null) return null;
        BigDecimal x = toDecimal(a), y = toDecimal(b);
        boolean integral = isIntegral(a) && isIntegral(b);
        BigDecimal r;
        switch (name) {
            case "add": r = x.add(y); break;
            case "subtract": r = x.subtract(y); break;
            case "multiply": r = x.multiply(y); break;
            default:
                // Division by zero gives null instead of throwing.
                if (y.signum() == 0) return null;
                // percentRatio multiplies the numerator by 100 before dividing, so percentRatio(1,
                // 4) gives 25.
                if (name.equals("percentRatio")) x = x.multiply(BigDecimal.valueOf(100));
                // Division rounds to 16 significant digits (DECIMAL64), so 1/3 gives
                // 0.3333333333333333; the result stays a BigDecimal even for integer operands, so
                // 4/2 gives BigDecimal 2.
                return x.divide(y, java.math.MathContext.DECIMAL64);
        }
        if (integral) {
            long l = r.longValue();
            // The result is a Long if either operand is a Long or the value does not fit in an
            // int, else an Integer: Integer 2000000000 + Integer 2000000000 gives Long 4000000000.
            // Beyond the long range, longValue keeps only the low 64 bits.
            return (a instanceof Long || b instanceof Long || l != (int) l) ? (Object) l : (Object) (int) l;
        }
        // Mixed or decimal operands return the exact BigDecimal, so 1 + 0.5 gives 1.5.
        return r;
    }

    private static boolean isIntegral(Object n) {
        // Only these four boxed types count, so whole BigInteger or BigDecimal operands give
        // BigDecimal results.
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    @Override
    public Object clone() {
        try {
            ExpressionEvaluator e = (ExpressionEvaluator) super.clone();
            // The variable map is copied, so defining variables on the clone leaves the original
            // alone; the Variable objects, the base and the factories are shared.
            e.variables = new LinkedHashMap<String, Variable>(variables);
            return e;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
