package com.brirenex.commons.semantic.util;

import com.brirenex.commons.datarator.AbstractGenericDataSet;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves expressions written inside a table of a domain (whose fields they name alone) to the
 * join group the table is part of, where the fields are named through the table's alias.
 */
public class SemanticLayerExpressionsUtility {

	/**
	 * The conditions of the table's filter (each operand of a top-level "and", or the whole
	 * filter), with the table's fields named through the alias, keyed by their text. Empty when
	 * the table has no filter.
	 */
	public static Map<String, Expression> getRelatedTableFilterExpressions(AbstractGenericDataSet table, String tableAlias) {
		Map<String, Expression> result = new LinkedHashMap<String, Expression>();
		Expression filter = table.getFilter();
		if (filter == null) {
			return result;
		}
		List<Expression> conditions = new ArrayList<Expression>();
		if (filter instanceof LogicalOperator && "and".equals(((LogicalOperator) filter).getName())) {
			conditions.addAll(((LogicalOperator) filter).getOperands());
		} else {
			conditions.add(filter);
		}
		for (Expression condition : conditions) {
			try {
				Expression qualified = qualify(condition.toString(), tableAlias);
				result.put(qualified.toString(), qualified);
			} catch (DomELParsingException e) {
				throw new IllegalArgumentException("cannot read filter of " + tableAlias + ": " + condition, e);
			}
		}
		return result;
	}

	/**
	 * The expression with every field named alone prefixed by the table's alias (its id when it
	 * has no alias). Null for a null expression.
	 */
	public static String updateExpressionWithTableAlias(String expression, AbstractSemanticLayerDataSet table)
			throws DomELParsingException {
		if (expression == null) {
			return null;
		}
		String alias = table.getAlias() != null ? table.getAlias() : table.getId();
		return qualify(expression, alias).toString();
	}

	private static Expression qualify(String expression, final String alias) throws DomELParsingException {
		Expression parsed = new ExpressionEvaluator().parseExpression(expression);
		new ExpressionWalker() {
			protected void variable(Variable var) {
				if (var.getParent() == null) {
					var.setParent(new Variable(alias));
				}
			}

			protected void substitution(SubstitutionVariable var) {
			}
		}.walk(parsed);
		return parsed;
	}
}
