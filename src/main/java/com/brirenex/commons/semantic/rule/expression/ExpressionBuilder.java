/*
 * Turns presentation rules and simple search terms into expression trees, using an
 * ExpressionEvaluator to create operators, literals, lists and variables. buildRuleExpression maps
 * one rule's comparison to an operator, adds the field expression from a FieldResolver, then adds
 * literal values or named parameter variables, wrapping range comparisons in a Range;
 * buildRulesExpression joins those results under AND. The two buildFieldExpression methods reuse a
 * variable the evaluator already knows or create and register a new one. concatExpressions merges
 * two AND expressions into one.
 */
package com.brirenex.commons.semantic.rule.expression;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleType;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionBuilder {

	/**
	 * engine used to build expressions
	 */
	private ExpressionEvaluator expressionEvaluator;

	protected final Log log = LogFactory.getLog(getClass());

	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	/**
	 * helper to map item id to expression field, used for delegating field
	 * expression associated with it's fully qualified field name based on more
	 * extended context.
	 */
	public static interface FieldResolver {
		/**
		 * Lets the caller decide how an item id becomes a field expression. buildRuleExpression
		 * calls it for the rule's own field and, for FIELD rules, for the compared field; a null
		 * result for the compared field makes the rule produce no expression.
		 */
		Expression getFieldExpression(String usedItemId,
				ExpressionBuilder expressionBuilder);
	}

	/**
	 * definition for this expression builder.
	 */
	public ExpressionBuilder(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	/**
	 * Builds "field operator value" with the operator looked up by name. A null operator or value
	 * returns null before the evaluator is touched, and the value is always added as a string
	 * literal whatever the field type.
	 */
	public Expression buildSearchExpression(String itemId, String operator,
			String value) {
		if (operator == null || value == null)
			return null;

		ExpressionEvaluator eEvaluator = getExpressionEvaluator();

		Operator valueFilter = eEvaluator.getOperator(operator,
				new Expression[0]);
		Variable fieldVar = new ResourceVariable(null, itemId);
		eEvaluator.setVariable(fieldVar);
		valueFilter.addOperand(fieldVar);
		valueFilter.addOperand(eEvaluator.getString(value));

		return valueFilter;
	}

	public Expression buildRuleExpression(PresentationRule r, Map rule2paramMap,
			FieldResolver fieldResolver) {

		// convert comparison to operator
		String opName;
		// Every range comparison becomes the "in" operator with a Range operand. Other comparisons
		// use their mapped operator name, and a comparison with no mapping fails with
		// IllegalArgumentException.
		if (Comparison.isRange(r.getComparison())) {
			opName = "in";
		} else {
			opName = Comparison.toExpressionOperatorName(r.getComparison());
		}
		if (opName == null)
			throw new IllegalArgumentException(
					"can't map PresentationRule operator " + r.getComparison());

		// get the field expression
		Operator op = expressionEvaluator.getOperator(opName,
				new Expression[0]);
		String itemId = r.getFieldId();

		Expression fieldExpr = fieldResolver
				.getFieldExpression(itemId, this);
		op.addOperand(fieldExpr);

		// A rule that is a key in rule2paramMap takes its values from named variables (the mapped
		// String array) instead of from its own literal values.
		boolean isParameter = rule2paramMap.containsKey(r);
		String[] paramNames = (String[]) rule2paramMap.get(r);
		List literalsOrVariables = new ArrayList();
		if (isParameter) {
			// Date and time rules read at most the first two parameter names: two for a range and
			// one otherwise. Other types turn every listed name into a variable.
			if (r.getRuleType().equals(RuleType.DATE)
					|| r.getRuleType().equals(RuleType.TIME)) {
				if (Comparison.isRange(r.getComparison())) {
					literalsOrVariables.add(expressionEvaluator
							.getVariable(paramNames[0]));
					literalsOrVariables.add(expressionEvaluator
							.getVariable(paramNames[1]));
				} else {
					literalsOrVariables.add(expressionEvaluator
							.getVariable(paramNames[0]));
				}
			} else {
				for (int i = 0; i < paramNames.length; i++) {
					literalsOrVariables.add(expressionEvaluator
							.getVariable(paramNames[i]));
				}
			}
		} else {
			if (r.getRuleType().equals(RuleType.DATE)
					|| r.getRuleType().equals(RuleType.TIME)) {
				if (Comparison.isRange(r.getComparison())) {
					Date startValue;
					Date endValue;
					if (r.getComparison().equals("isDuring")) {
						// a single date value spans from its start to its end
						DateValue value = (DateValue) r.getValues().get(0);
						startValue = value.getDate(true);
						endValue = value.getDate(false);
					} else {
						// The other date ranges take the start from value 0 and the end from value
						// 1, so they need two values.
						startValue = getDate(r, 0,true);
						endValue = getDate(r, 1, false);
					}
					literalsOrVariables.add(expressionEvaluator
							.getLiteral(startValue));
					literalsOrVariables.add(expressionEvaluator
							.getLiteral(endValue));
				} else {
					// A single-value date comparison uses only the first value, with the flag
					// passed as true.
					Date value = getDate(r, 0,true);
					literalsOrVariables.add(expressionEvaluator
							.getLiteral(value));
				}
			} else if (r.getRuleType().equals(RuleType.FIELD)) {
				// For FIELD rules the first value is the id of a second field, resolved through
				// the same FieldResolver. With no values, or with a field that does not resolve,
				// the method returns null, and buildRulesExpression then skips the rule.
				if (!r.getValues().isEmpty()) {
					String valueFieldItemId = r.getValues().get(0).toString();
					Expression valueFieldExpr = 
						fieldResolver.getFieldExpression(valueFieldItemId, this);
					if (valueFieldExpr == null) return null;
					literalsOrVariables.add(valueFieldExpr);
				} else {
					return null;
				}
			} else {
				// All other types add one literal per value, in value order.
				Iterator vi = r.getValues().iterator();
				while (vi.hasNext()) {
					Object v =vi.next();
					literalsOrVariables.add(expressionEvaluator
							.getLiteral(v));
				}
			}
		}

		// done with rule value set the parsed expressions
		if (Comparison.isRange(r.getComparison())) {
			Range range = new Range();
			range
					.setStart((Expression) literalsOrVariables
							.get(0));
			range.setEnd((Expression) literalsOrVariables.get(1));
			op.addOperand(range);
		} else if (opName.equals("in")) {
			// Literal "in" values are gathered into one list operand, while a parameterised "in"
			// adds only the first variable.
			if (!isParameter) {
				ExpressionList set = expressionEvaluator.getList();
				for (Iterator li = literalsOrVariables.iterator(); li
						.hasNext();) {
					Expression l = (Expression) li.next();
					set.addMember(l);
				}
				op.addOperand(set);
			} else {
				op.addOperand((Expression) literalsOrVariables
						.get(0));
			}
		} else {
			// Every other operator takes only the first entry; any further values are ignored.
			op.addOperand((Expression) literalsOrVariables.get(0));
		}
		if (log.isDebugEnabled()) {
			log.debug("literalsOrVariables for rule: " + r.getFieldId());
			for (int i = 0; i < literalsOrVariables.size(); i++) {
				log.debug(literalsOrVariables.get(i).toString());
			}
		}
		// Negative comparisons are expressed by setting the operator's not flag.
		if (Comparison.isNegative(r.getComparison()))
			op.setNot(true);

		return op;
	}

	/**
	 * Picks the value type from the rule's data type string. TIMESTAMP and TIME wrap the
	 * millisecond value of getOtherDate in java.sql.Timestamp or java.sql.Time and ignore
	 * startOfDay; any other data type uses DateValue.getDate with that flag.
	 */
	private Date getDate(PresentationRule rule, int index, boolean startOfDay) {
		DateValue dateValue = (DateValue) rule.getValues().get(index);
		Date value;
		if (rule.getDataType().equals(ObjectType.TIMESTAMP.toString())) {
			value = new Timestamp(dateValue.getOtherDate().getTime());
		} else if (rule.getDataType().equals(ObjectType.TIME.toString())) {
			value = new Time(dateValue.getOtherDate().getTime());
		}
		else {
			// just  Date
			value = dateValue.getDate(startOfDay);
		}
		return value;
	}

	/**
	 * Combines every non-null rule expression under one "and" operator, which is created only when
	 * the first such expression appears. An empty list, or one where every rule yields null,
	 * therefore returns null rather than an empty AND.
	 */
	public Expression buildRulesExpression(List<PresentationRule> rules,
			Map rule2paramMap, FieldResolver fieldResolver) {

		Operator filter = null;

		for (PresentationRule rule : rules) {
			Operator operator = (Operator) buildRuleExpression(rule,
					rule2paramMap, fieldResolver);
			if (operator != null) {
				if (filter == null) {
					filter = expressionEvaluator.getOperator("and",
							new Expression[0]);
				}

				filter.addOperand(operator);
			}

		}

		return filter;
	}

	public Expression buildFieldExpression(String fieldFulllId, Schema schema) {

        // The item is looked up by the given id, but the variable is cached and registered under
        // the item's full id. If the lookup returns null, the next line throws
        // NullPointerException.
        Item item = (Item) schema.getPresentationObjectsHolder().getPresentationObjectById(fieldFulllId);
		Expression fieldExpr = expressionEvaluator.getVariable(item.getFullId());
		// Because a registered variable is reused, repeated calls for the same item return the
		// same expression object.
		if(fieldExpr == null) {
			fieldExpr = new SubstitutionVariable(item.getFullId(), item.getResourceId());
			expressionEvaluator.setVariable(item.getFullId(), fieldExpr);
		}
		
		return fieldExpr;
	}
	
	public Expression buildFieldExpression(String column, Map definition, 
			boolean isUsedInJoinedDataSet) {
	    Variable fieldVariable = null;
        // definition maps a column name to its MetaEntity, whose "itemId" property gives the
        // column path. A missing entity, or one without properties, leaves the path null and the
        // method returns null.
        MetaEntity level = (MetaEntity) definition.get(column);
        String columnPath = null;
        if (level != null && level.getProperties() != null) { 
            if (isUsedInJoinedDataSet) {
                // prefix the column with its parent table when joined
                level = (MetaEntity) level.getParentLevel();
                String tablePath = null;
                if ( level != null) { 
                    tablePath = (String) level.getProperties().get("itemId");
                }
                // definition is read again here because level now holds the parent entity.
                columnPath = (String) ((MetaEntity) definition.get(column)).getProperties().get("itemId");
                // For example, parent itemId "orders" and column itemId "amount" give
                // "orders.amount"; without a parent path, the column id is used alone.
                columnPath = tablePath == null ? columnPath : tablePath + "." + columnPath;
            } else {
                columnPath = (String) ((MetaEntity) definition.get(column)).getProperties().get("itemId");
            }
        }
        // An empty path also gives null. Otherwise a variable already registered for the path is
        // reused, or a new ResourceVariable is created and registered.
        if (columnPath != null && columnPath.length() > 0) {
            fieldVariable = getExpressionEvaluator().getVariable(columnPath);
            if(fieldVariable == null){
                fieldVariable = new ResourceVariable(null, columnPath);
                getExpressionEvaluator().setVariable(fieldVariable);
            }
        }
       
        return fieldVariable;
	}

	/**
	 * helper method for concat expressions using AND operator
	 * this method only concatenates expressions with AND
	 * 
	 */
	public Expression concatExpressions(Expression expression1, Expression expression2) {
		// When one expression is null, the other is returned. Two "and" operators are flattened
		// into one new AND holding operator1's operands and then operator2's. Any other pair, such
		// as an OR with an AND or a non-operator, returns null instead of nesting them.
		if(expression1 == null && expression2 == null) return null;
		else if(expression1 == null) return expression2;
		else if(expression2 == null) return expression1;
		else if(expression1 instanceof Operator && expression2 instanceof Operator) {
			Operator operator1 = (Operator)expression1;
			Operator operator2 = (Operator)expression2;
			
			if(!operator1.getName().equals("and") || !operator2.getName().equals("and")) return null;
			
			// we have two AND expressions, so concatenate them (all operator are joined by AND)
			Operator expression = expressionEvaluator.getOperator("and", new Expression[0]);
			for (Expression operand : operator1.getOperands())
				expression.addOperand(operand);
			for (Expression operand : operator2.getOperands())
				expression.addOperand(operand);
			
			return expression;
		}
		
		return null;
	}
	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

}
