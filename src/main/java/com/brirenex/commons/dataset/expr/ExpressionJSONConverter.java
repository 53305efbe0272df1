/*
 * Converts filter expression trees to JSON objects and back, recursing through operands, list
 * members and range ends in both directions. Writing dispatches on the node's class and formats
 * values in a time zone, either passed in or taken from the one the constructor stored. Reading
 * dispatches on the "type" string and rebuilds nodes through the evaluator and its expression
 * factory, so those lookups decide which operator classes come back. The message source and
 * calendar format provider are only held and handed out by getters.
 */
package com.brirenex.commons.dataset.expr;

import com.brirenex.jasperserver.api.common.util.TimeZoneProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CalendarFormatProvider;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.MessageSource;

/**
 * Converts filter expressions to the JSON the filter editors use and back. Each node is an
 * object with "type" (operator, function, variable, literal, list or range) and "name"; operators
 * and functions have "operands" and, when negated, a name starting with "not"; variables and
 * literals have "dataType" (the object type name), literals "value", lists "value" (the JSON text
 * of an array of literal objects), ranges "start" and "end". Dates are written in the given
 * time zone.
 */
public class ExpressionJSONConverter {
    /**
     * Parses variable names and builds the literals, lists and operators that reading returns.
     */
    private final ExpressionEvaluator evaluator;
    private MessageSource messages;
    private CalendarFormatProvider calendarFormatProvider;
    /**
     * The fallback zone for the overloads without one; null unless the three-argument constructor
     * set it.
     */
    private TimeZone timeZone;

    public ExpressionJSONConverter(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public ExpressionJSONConverter(ExpressionEvaluator evaluator, MessageSource messages) {
        this(evaluator);
        this.messages = messages;
    }

    public ExpressionJSONConverter(ExpressionEvaluator evaluator, CalendarFormatProvider calendarFormatProvider, TimeZone timeZone) {
        this(evaluator);
        this.calendarFormatProvider = calendarFormatProvider;
        this.timeZone = timeZone;
    }

    public JSONObject createJSONObject(Expression expression) throws JSONException {
        return createJSONObject(expression, timeZone);
    }

    public JSONObject createJSONObject(Expression expression, TimeZoneProvider timeZoneProvider) throws JSONException {
        // A null provider falls back to the stored zone rather than failing.
        return createJSONObject(expression, timeZoneProvider == null ? timeZone : timeZoneProvider.getTimeZone());
    }

    public JSONObject createJSONObject(Expression e, TimeZone tz) throws JSONException {
        JSONObject json = new JSONObject();
        // Classes are tested in this order, and a node that matches none of them yields an object
        // with no keys.
        if (e instanceof Variable) {
            Variable v = (Variable) e;
            json.put("type", "variable").put("name", v.getFullName());
            ObjectType t = v.getObjectType();
            json.put("dataType", t == null ? null : t.getName());
        } else if (e instanceof Literal) {
            ObjectType t = e.getObjectType();
            json.put("type", "literal").put("dataType", t == null ? null : t.getName()).put("value", format(e.getValue(), tz));
        } else if (e instanceof ExpressionList) {
            JSONArray values = new JSONArray();
            for (Expression m : ((ExpressionList) e).getMembers()) values.put(createJSONObject(m, tz));
            ObjectType t = e.getObjectType();
            // The members are stored as the text of a JSON array, not as a nested array; reading
            // parses that text back with new JSONArray.
            json.put("type", "list").put("name", "list").put("dataType", t == null ? null : t.getName()).put("value", values.toString());
        } else if (e instanceof Range) {
            Range r = (Range) e;
            ObjectType t = r.getObjectType();
            json.put("type", "range").put("name", "range").put("dataType", t == null ? null : t.getName())
                    .put("start", r.getStart() == null ? null : format(r.getStart().getValue(), tz))
                    .put("end", r.getEnd() == null ? null : format(r.getEnd().getValue(), tz));
        } else if (e instanceof Operator) {
            Operator op = (Operator) e;
            JSONArray operands = new JSONArray();
            for (Expression o : op.getOperands()) operands.put(createJSONObject(o, tz));
            // Negation is folded into the name, so a negated "in" is written as "notin" and
            // reading splits it apart again.
            json.put("type", op instanceof GenericFunction ? "function" : "operator")
                    .put("name", (op.isNot() ? "not" : "") + op.getName()).put("operands", operands);
        }
        return json;
    }

    private String format(Object value, TimeZone tz) {
        if (value == null) return null;
        DateFormat f = null;
        // Timestamp and Time both extend java.util.Date, so they must be tested before Date or
        // they would lose their time parts.
        if (value instanceof java.sql.Timestamp) f = TimestampLiteral.getFormat(tz);
        else if (value instanceof java.sql.Time) f = TimeLiteral.getFormat(tz);
        else if (value instanceof Date) f = DateLiteral.getFormat();
        // Values of other types, such as numbers and strings, are written with toString.
        return f != null ? f.format(value) : value.toString();
    }

    /**
     * The expression a JSON node stands for, values read in the given time zone.
     */
    public Expression createExpressionObject(JSONObject json, Object context, TimeZone tz) throws JSONException, DomELParsingException {
        String type = json.getString("type");
        // A missing or JSON-null dataType stays null, which literal reads as STRING.
        String dataType = json.has("dataType") && !json.isNull("dataType") ? json.getString("dataType") : null;
        if (type.equals("variable")) {
            // A variable is rebuilt by parsing its name, and its dataType is not used.
            return evaluator.parseExpression(json.getString("name"));
        }
        if (type.equals("literal")) {
            // A JSON null value gives a literal of null with no type.
            return literal(json.isNull("value") ? null : json.getString("value"), dataType, tz);
        }
        if (type.equals("list")) {
            ExpressionList list = evaluator.getList();
            JSONArray values = new JSONArray(json.getString("value"));
            for (int i = 0; i < values.length(); i++) {
                Object v = values.get(i);
                // Members may be full node objects or bare values; bare ones become literals of
                // the list's own dataType.
                list.addMember(v instanceof JSONObject ? createExpressionObject((JSONObject) v, context, tz) : literal(String.valueOf(v), dataType, tz));
            }
            return list;
        }
        if (type.equals("range")) {
            return evaluator.getExpressionFactory().getRange(
                    json.isNull("start") ? null : literal(json.getString("start"), dataType, tz),
                    json.isNull("end") ? null : literal(json.getString("end"), dataType, tz));
        }
        String name = json.getString("name");
        boolean not = false;
        // The prefix is stripped only when the whole name is not a known operator, so "notEqual"
        // stays as it is, while "notin" becomes "in" with not set.
        if (name.startsWith("not") && evaluator.getExpressionFactory().getOperatorDefinition(name) == null) {
            not = true;
            name = name.substring(3);
            // This restores the lower-case first letter, so "notIn" also maps to "in".
            if (!name.isEmpty()) name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
        Operator op = evaluator.getOperator(name);
        JSONArray operands = json.getJSONArray("operands");
        for (int i = 0; i < operands.length(); i++) op.addOperand(createExpressionObject(operands.getJSONObject(i), context, tz));
        // The negation flag is set after all the operands have been read.
        op.setNot(not);
        return op;
    }

    private Expression literal(String value, String dataType, TimeZone tz) {
        if (value == null) return evaluator.getLiteral(null);
        ObjectType t = dataType == null ? ObjectType.STRING : ObjectType.valueOf(dataType);
        try {
            // Only timestamp and time text is parsed here, in the given zone; any other type,
            // dates included, goes to the evaluator as text along with its type.
            if (ObjectType.TIMESTAMP.equals(t)) return evaluator.getTimestamp(TimestampLiteral.parse(value, tz));
            if (ObjectType.TIME.equals(t)) return evaluator.getTime(TimeLiteral.parse(value, tz));
            return evaluator.getLiteral(value, t);
        } catch (java.text.ParseException e) {
            // A ParseException is rethrown unchecked, keeping its message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public MessageSource getMessages() {
        return messages;
    }

    public CalendarFormatProvider getCalendarFormatProvider() {
        return calendarFormatProvider;
    }
}
