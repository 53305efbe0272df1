/*
 * Rewrites variable names in constants-island field expressions so that each one carries the
 * island id prefix. isToTransform decides whether a field needs this: it checks that the field
 * belongs to the island dataset, then walks the parsed expression looking for an unprefixed
 * variable. As a side effect it remembers that dataset, whose evaluator getEvaluator then prefers.
 * transform reparses the expression, sends each variable through getVariable via get, and writes
 * the result back as a string. cloneAndTransformIfNeeded combines the two on a copy, calling
 * isToTransform first so the island evaluator is in place.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.ji.adhoc.metadata.MetadataRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class ConstantCalcFieldTransformer extends ExpressionTransformerImpl {

	/**
	 * Matches a full name in which the island id (written ID here) stands at the start or after
	 * dotted word segments, and is followed by at least one dotted segment. For example, ID.price
	 * and a.ID.price match, but price does not.
	 */
	private static final Pattern CONSTANTS_ISLAND_IN_ID_PATTERN = Pattern.compile("(^|(\\w+\\.)+)"
			+ MetadataRetriever.CONSTANTS_ISLAND_ID + "(\\.\\w+)+");

	private DataSet constantsIslandDataSet;

	public ConstantCalcFieldTransformer(ExpressionEvaluator evaluator) {
		super(evaluator);
	}

	/**
	 * Check Constants Island prefix in variable.
	 */
	@Override
	protected Expression getVariable(Variable var) {
		if (variableHasNotFullId(var)) {
			// Clones before renaming so the variable in the source expression is left unchanged;
			// for example, price becomes ID.price on the clone only.
			var = (Variable) var.clone();
			var.setName(MetadataRetriever.CONSTANTS_ISLAND_ID + "." + var.getName());
		}
		return var;
	}

	private static boolean variableHasNotFullId(Variable var) {
		Matcher matcher = CONSTANTS_ISLAND_IN_ID_PATTERN.matcher(var.getFullName());
		return !matcher.matches();
	}

	/**
	 * Check Constants Island prefix in variables of SemanticLayerField dataSetExpression
	 */
	public boolean isToTransform(SemanticLayerField field) {
		if (field == null || field.getDataSet() == null || field.getDataSetExpression() == null
				|| !MetadataRetriever.CONSTANTS_ISLAND_ID.equals(field.getDataSet().getId())){
			return false;
		}
		constantsIslandDataSet = field.getDataSet();
		ExpressionEvaluator evaluator = getEvaluator();
		if (evaluator == null){
			return false;
		}
		Expression expression = evaluator.parseExpression(field.getDataSetExpression());
		// A mutable holder is used because the anonymous walker cannot assign a local variable. It
		// turns true at the first unprefixed variable and stays true.
		final MutableBoolean result = new MutableBoolean(false);
		new ExpressionWalker(){
			@Override
			protected void variable(Variable var) {
				if (variableHasNotFullId(var)){
					result.setValue(true);
				}
			}
		}.walk(expression);		
		return result.booleanValue();
	}

	/**
	 * Transform SemanticLayerField dataSetExpression the way that variables become fully qualified.
	 * 
	 * @param field
	 *            SemanticLayerField to transform
	 * @return result SemanticLayerField
	 */
	public SemanticLayerField transform(SemanticLayerField field) {
		if (field.getDataSetExpression() == null){
			return field;
		}
		ExpressionEvaluator evaluator = getEvaluator();
		if (evaluator == null){
			return field;
		}
		Expression expression = evaluator.parseExpression(field.getDataSetExpression());
		Expression transformed = get(expression);
		field.setDataSetExpression(transformed.toString());
		return field;
	}

	public SemanticLayerField cloneAndTransformIfNeeded(SemanticLayerField field) {
		// The field passed in is never modified; only the clone is transformed.
		SemanticLayerField copy = (SemanticLayerField) field.clone();
		if (isToTransform(field)) {
			transform(copy);
		}
		return copy;
	}

	private ExpressionEvaluator getEvaluator() {
		ExpressionEvaluator evaluator = null; 
		if (constantsIslandDataSet != null){
			evaluator = ((GenericDataSet) constantsIslandDataSet).getExpressionEvaluator();
		}
		if (evaluator == null) {
			evaluator = getExpressionEvaluator();
		}
		return evaluator;
	}

}
