/*
 * Rewrites date and time literals in a filter expression from one time zone to another. transform
 * walks the expression with an anonymous library transformer that shares one context. A variable
 * sets the context type from its field, and each operator clears it after its operands are
 * handled. Time and timestamp literals are shifted directly, while string literals are converted
 * according to the type of the last variable seen within the operator.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter.transformer;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.TimeLiteral;
import com.brirenex.commons.dataset.expr.TimeWithMillisecondLiteral;
import com.brirenex.commons.dataset.expr.TimestampLiteral;
import com.brirenex.commons.dataset.expr.TimestampWithMillisecondLiteral;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

public class FilterDateTimeTransformer extends BaseFilterDateTimeTransformer {

	FilterDateTimeTransformer() {}

	public FilterDateTimeTransformer(AppExpressionEvaluator evaluator, AdhocMetadata metadata, TimeZone from, TimeZone to, TimeZoneTransformer timeZoneTransformer) {
		super(evaluator, metadata, from, to, timeZoneTransformer);
	}

	public Expression transform(Expression expression) {

		if (expression == null) {
			return null;
		}
		// A new context on each call, so each walk keeps its own type tracking.
		final BaseTimeZoneTransformerContext context = new BaseTimeZoneTransformerContext();
		ExpressionTransformerImpl transformer = new ExpressionTransformerImpl(evaluator) {

			@Override
			protected Expression get(Operator expr) {
				Expression result = super.get(expr);
				// Cleared after the operands so that a type seen in one comparison does not leak
				// into the next.
				context.setType(null);
				return result;
			}

			@Override
			protected Expression getVariable(Variable var) {
				Field field = FilterDateTimeTransformer.this.getField(var);
				if (field != null) {
					context.setType(field.getType());
				}
				// The variable is kept unchanged; a variable with no field leaves the earlier type
				// in place.
				return var;
			}

			@Override
			protected Expression get(Literal literal) {

				Object result;
				if (literal instanceof TimeLiteral || literal instanceof TimeWithMillisecondLiteral) {
					result = FilterDateTimeTransformer.this.transform((Time) literal.getValue());
				} else if (literal instanceof TimestampLiteral || literal instanceof TimestampWithMillisecondLiteral) {
					result = FilterDateTimeTransformer.this.transform((Timestamp) literal.getValue());
				} else {
					return FilterDateTimeTransformer.this.transform(literal, context);
				}
				// The literal is changed in place, so the input expression is modified as well as
				// returned.
				literal.setValue(result);
				return literal;
			}
		};

		return transformer.get(expression);
	}

	private Literal transform(Literal literal, BaseTimeZoneTransformerContext context) {
		if (literal.getValue() instanceof String) {
			if (TypeUtil.isDateType(context.getType())) {
				if (isRelativeDate((String) literal.getValue())) {
					return literal;
				}
				// Absolute date strings become date literals with no zone shift, and relative ones
				// pass through untouched.
				return new DateLiteral((String) literal.getValue());
			} else {
				String result = transformTimeAndTimestampString((String) literal.getValue(), context.getType());
				literal.setValue(result);
			}
		}
		return literal;
	}

	protected Time transform(Time literal) {
		return new Time(timeZoneTransformer.toTimeZone(literal, from, to).getTime());
	}

	protected Timestamp transform(Timestamp literal) {
		return new Timestamp(timeZoneTransformer.toTimeZone(literal, from, to).getTime());
	}
}
