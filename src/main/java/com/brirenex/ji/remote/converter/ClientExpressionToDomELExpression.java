/*
 * Translates a tree of client query expression objects into the engine's domEL expressions by
 * recursive descent. The public convert(ClientExpression) picks a typed overload by runtime type.
 * Each overload sends its children back through that same entry point, then asks the
 * AppExpressionEvaluator for the matching operator, function, literal, range or list. Operators
 * also take the client node's parenthesis flag through resolveParentisies. The evaluator is the
 * state every conversion depends on, so it must be set before the first call.
 */
package com.brirenex.ji.remote.converter;

import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.TimeLiteral;
import com.brirenex.commons.dataset.expr.TimeWithMillisecondLiteral;
import com.brirenex.commons.dataset.expr.TimestampLiteral;
import com.brirenex.commons.dataset.expr.TimestampWithMillisecondLiteral;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientList;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientVariable;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientDate;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientNumber;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientTime;
import com.brirenex.jasperserver.dto.adhoc.query.el.literal.ClientTimestamp;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientComparison;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientFunction;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientLogical;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientAdd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientDivide;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientMultiply;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientPercentRatio;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientSubtract;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientNot;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.membership.ClientIn;
import com.brirenex.jasperserver.dto.adhoc.query.el.range.ClientRange;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.convert.converter.Converter;

public class ClientExpressionToDomELExpression implements Converter<ClientExpression, Expression> {

    /**
     * The separator that incoming number strings are taken to use; geti18nDecimalForm swaps it for
     * the current locale's own separator.
     */
    private static final String DECIMAL_SEPARATOR = ".";
    /**
     * Supplies variables, operators, functions and literals for every conversion; the no-argument
     * constructor leaves it null, so setEvaluator must be called before any convert.
     */
    private AppExpressionEvaluator evaluator;
    /**
     * Read from TimeZoneContextHolder once, when the converter is constructed.
     */
    private TimeZone tz;

    public ClientExpressionToDomELExpression() {
        tz = TimeZoneContextHolder.getTimeZone();
    }

    public ClientExpressionToDomELExpression(AppExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
        tz = TimeZoneContextHolder.getTimeZone();
    }

    public void setEvaluator(AppExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Recursively converts ClientExpression into application domEL expression
     *
     * @throws DomELParsingException
     */
    @Override
    public Expression convert(ClientExpression expression) throws DomELParsingException {
        // The else-if chain stops at the first type that matches, so a node that is an instance of
        // several listed classes takes the earliest branch. A null expression or an unlisted type
        // matches nothing and ends in the RuntimeException below.
        Object result = null;
        if (expression instanceof ClientVariable)
            result = convert((ClientVariable) expression);
        else if (expression instanceof ClientLiteral) {
            result = convert((ClientLiteral) expression);
        } else if (expression instanceof ClientComparison) {
            result = convert((ClientComparison) expression);
        } else if (expression instanceof ClientFunction) {
            result = convert((ClientFunction) expression);
        } else if (expression instanceof ClientIn) {
            result = convert((ClientIn) expression);
        } else if (expression instanceof ClientRange) {
            result = convert((ClientRange) expression);
        } else if (expression instanceof ClientLogical) {
            result = convert((ClientLogical) expression);
        } else if (expression instanceof ClientNot) {
            result = convert((ClientNot) expression);
        } else if (expression instanceof ClientMultiply) {
            result = convert((ClientMultiply) expression);
        } else if (expression instanceof ClientDivide) {
            result = convert((ClientDivide) expression);
        } else if (expression instanceof ClientAdd) {
            result = convert((ClientAdd) expression);
        } else if (expression instanceof ClientSubtract) {
            result = convert((ClientSubtract) expression);
        } else if (expression instanceof ClientPercentRatio) {
            result = convert((ClientPercentRatio) expression);
        } else if (expression instanceof ClientList) {
            result = convert((ClientList) expression);
        } else {
            throw new RuntimeException(String.format("Failed to convert ClientExpression into application EL. %s is not supported.", expression));
        }
        return (Expression) result;
    }

    /**
     * Converts the single operand. If the result is an Operator, it is flagged as negated in place
     * and takes this node's parenthesis flag; a result that is not an Operator comes back
     * unchanged, with no negation applied.
     */
    public Expression convert(ClientNot clientExpr) {
        Expression domElExecution = convert((ClientExpression) clientExpr.getOperand());
        if (domElExecution instanceof Operator) {
            ((Operator) domElExecution).setNot(true);
            resolveParentisies((Operator) domElExecution, clientExpr);
        }
        return domElExecution;
    }

    /**
     * The name is first looked up as a known variable. Only on a miss is it parsed as a domEL
     * expression, and a parse that yields something other than a Variable fails the cast.
     */
    public Variable convert(ClientVariable variable) throws DomELParsingException {
        String name = variable.getName();
        Variable var = evaluator.getVariable(name);
        if (var == null)
            var = (Variable) evaluator.parseExpression(name);
        return var;
    }

    public ComparisonOperator convert(ClientComparison comparison) throws DomELParsingException {
        // The operator is obtained with no operands and filled in afterwards, so converted
        // operands keep the client order: operands [a, b] become the first and second operand.
        ComparisonOperator domELOperator = (ComparisonOperator) evaluator.getOperator(comparison.getOperator().getDomelOperator(), new Expression[0]);
        for (int i = 0; i < comparison.getOperands().size(); i++) {
            domELOperator.addOperand(convert((ClientExpression) comparison.getOperands().get(i)));
        }
        resolveParentisies(domELOperator, comparison);
        return domELOperator;
    }

    public GenericFunction convert(ClientFunction function) throws DomELParsingException {
        // Built the same way as comparisons: the evaluator resolves the function by name, then
        // each converted argument is appended in order.
        GenericFunction domELFunction = (GenericFunction) evaluator.getOperator(function.getFunctionName(), new Expression[0]);
        for (int i = 0; i < function.getOperands().size(); i++) {
            domELFunction.addOperand(convert((ClientExpression) function.getOperands().get(i)));
        }
        resolveParentisies(domELFunction, function);
        return domELFunction;
    }

    public Operator convert(ClientIn in) throws DomELParsingException {
        // Both sides go through the dispatcher, so the right side may be any supported node,
        // including a list or a range.
        Expression lhDomExecution = convert((ClientExpression) in.getLhs());
        Expression rhExpression = convert((ClientExpression) in.getRhs());
        Operator result = evaluator.getOperator("in", lhDomExecution, rhExpression);
        return resolveParentisies(result, in);
    }

    protected Operator resolveParentisies(Operator result, ClientOperator operator) {
        // Copies the client node's parenthesis flag onto the domEL operator and returns that same
        // operator, so callers can return the call's result directly.
        result.setParen(operator.hasParen());
        return result;
    }

    public Operator convert(ClientMultiply multiplication) throws DomELParsingException {
        // The arithmetic overloads differ only in the operator name they hand to the shared
        // two-operand helper below.
        return convert("multiply", multiplication);
    }

    public Operator convert(ClientDivide division) throws DomELParsingException {
        return convert("divide", division);
    }

    public Operator convert(ClientSubtract difference) throws DomELParsingException {
        return convert("subtract", difference);
    }

    public Operator convert(ClientAdd addition) throws DomELParsingException {
        return convert("add", addition);
    }

    public Operator convert(ClientPercentRatio percent) throws DomELParsingException {
        return convert("percentRatio", percent);
    }

    public Operator convert(String operation, ClientOperator operator) throws DomELParsingException {
        // Only operands 0 and 1 are read, so any further operands are ignored, and with fewer than
        // two the get call fails. For example, an add over [x, 2] becomes getOperator("add", X,
        // 2), with the parenthesis flag copied over.
        Expression lhDomExecution = convert((ClientExpression) operator.getOperands().get(0));
        Expression rhDomExecution = convert((ClientExpression) operator.getOperands().get(1));
        Operator result = evaluator.getOperator(operation, lhDomExecution, rhDomExecution);
        return resolveParentisies(result, operator);
    }

    public Range convert(ClientRange clientRange) throws DomELParsingException {
        // A missing start or end is not converted. A range open at one end therefore reaches the
        // factory with null as that bound.
        Expression startDomExecution = clientRange.getStart() == null ? null : convert((ClientExpression) clientRange.getStart().getBoundary());
        Expression endDomExecution = clientRange.getEnd() == null ? null : convert((ClientExpression) clientRange.getEnd().getBoundary());
        return evaluator.getExpressionFactory().getRange(startDomExecution, endDomExecution);
    }

    public ExpressionList convert(ClientList clientList) throws DomELParsingException {
        // Items are converted and added in client order. An empty item list yields the factory's
        // list with no members added.
        ExpressionList expressionList = evaluator.getExpressionFactory().getExpressionList();
        for (ClientExpression expression : clientList.getItems()) {
            expressionList.addMember(convert(expression));
        }
        return expressionList;
    }

    public Literal convert(ClientLiteral literal) throws DomELParsingException {
        // Dates, times, timestamps and numbers go to their own evaluator factories and become
        // typed domEL literals. Any other literal kind passes its raw value to getLiteral. The
        // first matching instanceof decides the branch.
        if (literal instanceof ClientDate) {
            return (Literal) evaluator.getDate(((ClientDate) literal).getValue());
        } else if (literal instanceof ClientTime) {
            return (Literal) evaluator.getTime(((ClientTime) literal).getValue());
        } else if (literal instanceof ClientTimestamp) {
            return (Literal) evaluator.getTimestamp(((ClientTimestamp) literal).getValue());
        } else if (literal instanceof ClientNumber) {
            return (Literal) evaluator.getDecimal(((ClientNumber) literal).getValue());
        } else {
            return (Literal) evaluator.getLiteral(literal.getValue());

        }

    }

    public Operator convert(ClientLogical operator) throws DomELParsingException {
        // Missing operands stay null: a null or empty list leaves both sides null, and a single
        // operand fills only lhs.
        List<ClientExpression> operands = operator.getOperands();
        ClientExpression lhs = null;
        ClientExpression rhs = null;
        if (operands != null && !operands.isEmpty()) {
            lhs = operands.get(0);
            if (operands.size() > 1)
                rhs = operands.get(1);
        }
        Operator domElExecution;
        // NOT takes the node built from the second operand and marks it negated in place rather
        // than wrapping it. AND and OR build a binary operator from both converted sides.
        if (operator.getOperator() == ClientOperation.NOT) {
            domElExecution = (Operator) convert(rhs);
            domElExecution.setNot(true);
        } else if (operator.getOperator() == ClientOperation.AND) {
            domElExecution = evaluator.getOperator("and", convert(lhs), convert(rhs));
        } else if (operator.getOperator() == ClientOperation.OR) {
            domElExecution = evaluator.getOperator("or", convert(lhs), convert(rhs));
        } else {
            throw new RuntimeException("Unknown logical operation!");
        }
        return resolveParentisies(domElExecution, operator);
    }

    protected String getCorrectDateFormat(String oldDate) {
        // The "ts" test must come before the "t" test, because every "ts" string also starts with
        // "t". A "ts" string loses its first three characters and its last one. A "d" string keeps
        // characters 2 to 11 (ten), and a "t" string keeps characters 2 to 9 (eight). A string
        // that contains "T" keeps its first ten characters. A prefixed string too short for these
        // fixed bounds makes substring throw StringIndexOutOfBoundsException.
        if (oldDate.startsWith("ts")) {
            return oldDate.substring(3, oldDate.length() - 1);
        } else if (oldDate.startsWith("d")) {
            return oldDate.substring(2, 12);
        } else if (oldDate.startsWith("t")) {
            return oldDate.substring(2, 10);
        } else if (oldDate.contains("T")) {
            return oldDate.substring(0, 10);
        } else {
            return oldDate;
        }
    }

    private String formatTime(Object value, TimeZone tz) throws Exception {
        if (value instanceof Timestamp) {
            // Zero nanoseconds means there is no fractional second, so the plain timestamp format
            // is enough; any fraction switches to the millisecond format.
            if (((Timestamp) value).getNanos() == 0) {
                return formatTimestamp((Timestamp) value, tz);
            } else {
                return formatTimestampWithMillisecond((Timestamp) value, tz);
            }
        } else if (value instanceof Time) {
            // A Time holds epoch milliseconds, so a nonzero remainder modulo 1000 means a
            // fractional second. For example, 1500 ms leaves 500 and takes the millisecond format,
            // while 2000 ms leaves 0 and takes the whole-second format.
            if (((Time) value).getTime() % 1000 == 0) {
                return formatTime((Time) value, tz);
            } else {
                return formatTimeWithMillisecond((Time) value, tz);
            }
        } else {
            // Any other value is formatted through its toString and then trimmed by
            // getCorrectDateFormat.
            return getCorrectDateFormat(value.toString());
        }
    }

    private String formatTimestamp(Timestamp value, TimeZone tz) throws Exception {
        // Each formatter is fetched per call from the matching literal class for the given zone.
        return TimestampLiteral.getFormat(tz).format(value);
    }

    private String formatTimestampWithMillisecond(Timestamp value, TimeZone tz) throws Exception {
        return TimestampWithMillisecondLiteral.getFormat(tz).format(value);
    }

    private String formatTime(Time value, TimeZone tz) throws Exception {
        return TimeLiteral.getFormat(tz).format(value);
    }

    private String formatTimeWithMillisecond(Time value, TimeZone tz) throws Exception {
        return TimeWithMillisecondLiteral.getFormat(tz).format(value);
    }

    protected String geti18nDecimalForm(String value) {
        // Uses the locale held by Spring's LocaleContextHolder, and replace swaps every
        // occurrence. For example, "1.5" becomes "1,5" under a locale whose decimal separator is a
        // comma, and stays as it is where the separator is a point.
        Locale locale = LocaleContextHolder.getLocale();
        DecimalFormatSymbols dfss = new DecimalFormatSymbols(locale);
        String decimalSeperator = Character.toString(dfss.getDecimalSeparator());
        return value.replace(DECIMAL_SEPARATOR, decimalSeperator);
    }

    public AppExpressionEvaluator getEvaluator() {
        return evaluator;
    }
}
