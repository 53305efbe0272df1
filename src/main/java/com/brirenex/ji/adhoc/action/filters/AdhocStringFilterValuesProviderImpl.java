package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implementation of AdhocFilterValuesProvider.  The implementation execute additional server calls once there is a
 * change in the criteria.
 */
public class AdhocStringFilterValuesProviderImpl extends BaseAdhocFilterValuesProvider {

	private AdhocDataStrategy strategy;
    private AdhocState state;
    private AdhocEngineServiceImpl adhocEngineService;
    private TimeZone clientTimeZone;
    private InteractiveDataLayoutEngine engine;

	public AdhocStringFilterValuesProviderImpl(AdhocState state, AdhocEngineServiceImpl adhocEngineService, TimeZone clientTimeZone,
			InteractiveDataLayoutEngine engine) {
		this.state = state;
		this.adhocEngineService = adhocEngineService;
		this.clientTimeZone = clientTimeZone;
		this.engine = engine;
	}

	/**
	 * Get the fields value list from the server
	 */
	@Override
	protected List<? extends Object> getFieldValueObjectList(
			String filterColumn, int offset, int limit, String criteria, Boolean skipGetTotal) throws Exception {
		// The expression uses the unmapped column, while the fetch uses the mapped field name.
		Expression criteriaAsExpression = createFieldValuesExpression(filterColumn, criteria);
		int end = (int) Math.min((long) offset + limit, Integer.MAX_VALUE);
		List<Object> fieldValueObjList = getStrategy().getFieldValues(
				AdhocFilterUtils.mapFieldName(filterColumn, getStrategy()),
				end, criteriaAsExpression);

		// The getFieldValues executed with (offset + limit), check if limit offset available.
		if (fieldValueObjList != null && !fieldValueObjList.isEmpty()) {
			// Get the list from offset to (offset + limit)
			if (offset >= fieldValueObjList.size()) {
				// Offset greater than available, return empty list
				return Collections.emptyList();
			}
			// Get the subset based on offset
			int toIndex = Math.min(end, fieldValueObjList.size());
			fieldValueObjList = fieldValueObjList.subList(offset, toIndex);
		}
		return fieldValueObjList;
	}
	
	/**
	 * Get the field values size from the server
	 */
	@Override
	protected int getFieldValuesSize(String filterColumn, String criteria)
			throws Exception {
		Expression criteriaAsExpression = createFieldValuesExpression(filterColumn, criteria);
		// Takes the count of distinct values matching the criteria from the first summary entry.
		int cardinality =  ((Number)(getStrategy()).getSummaries(filterColumn, criteriaAsExpression, AggregateCreator.Function.DistinctCount).get(0)).intValue();

		// Check for null values
		if (!AdhocFilterUtils.isNumericField(filterColumn, state) &&
				((criteria == null) || "[Null]".toLowerCase().contains(criteria.toLowerCase()))) {
			// Fetches a single unfiltered value. Only a null in the first position is detected,
			// and it adds exactly one to the count.
			List<Object> nulls = getStrategy().getFieldValues(
					AdhocFilterUtils.mapFieldName(filterColumn,  getStrategy()),
					1, null);

			// Add 1 to the total size if the null value exist in the marked range
			if( nulls.size() > 0 && nulls.get(0) == null ) {
				cardinality += nulls.size();
			}
		}
		return cardinality;
	}

	/**
	 * get the data strategy from the adhoc engine service
	 */
	@Override
	protected AdhocDataStrategy getStrategy() throws Exception {
		if (strategy == null) {
			Map reportParameters = new HashMap(state.getReportParameterValues());
			strategy = adhocEngineService.getDataStrategy(state.getFieldManager(), state, reportParameters);
		}
		return strategy;
	}

	/**
	 * Format the filter field values so that it can be rendered correctly in the client
	 */
	@Override
	protected List<InputControlOption> formatFieldValues(String fieldName,
			List<? extends Object> fieldValueObjList) {
		if (fieldValueObjList == null || fieldValueObjList.isEmpty()) {
			return Collections.emptyList();
		}

		List<InputControlOption> fieldValues = new ArrayList<InputControlOption>();
		for (Object obj: fieldValueObjList) {
			Map.Entry<String, String> formattedValue = AdhocFilterUtils.formatFieldValue(obj, engine,clientTimeZone);
			fieldValues.add(new InputControlOption(formattedValue.getKey(), formattedValue.getValue(), false));
		}
		return fieldValues;
	}

	/**
	 * Create expression based on {@param fieldName} and {@param criteria}
	 * @param fieldName
	 * @param criteria
	 * @return
	 * @throws Exception
	 */
	private Expression createFieldValuesExpression(String fieldName,
			String criteria) throws Exception {
		// If there is no criteria we just get them the whole field
		if (criteria == null || criteria.length() == 0) {
			return null;
		}

		ExpressionEvaluator evaluator = getStrategy().getAdhocData().getFieldExpressionEvaluator();
		Operator containsOperator = evaluator.getOperator("contains",
				new Expression[] {
						evaluator.getVariable(fieldName),
						evaluator.getLiteral(criteria)
				}
				);

		// Expression's default
		Expression expression = containsOperator;

		// Check for null values
		if ("[Null]".toLowerCase().contains(criteria.toLowerCase())) {
			ExpressionFactory exprFactory = evaluator.getExpressionFactory();
			Operator or = exprFactory.getOperator("or",
					new Expression[] {
							containsOperator,
							createFieldEqualsNullExpression(fieldName)
					}
					);
			// Add parentheses around the OR'ed expression
			or.setParen(true);
			expression = or;
		}

		return expression;
	}

	private Expression createFieldEqualsNullExpression(String fieldName) throws Exception {
		// Create field
		ExpressionEvaluator evaluator = getStrategy().getAdhocData().getFieldExpressionEvaluator();
		Variable fieldVariable = evaluator.getVariable(fieldName);

		// Wrap field in an "equals" operator against a null literal, which acts as the "is NULL" check.
		ExpressionFactory exprFactory = evaluator.getExpressionFactory();

		// Literal for NULL.
		Expression nullExpr = evaluator.getLiteral(null);

		Operator isNull = exprFactory.getOperator("equals",
				new Expression[] {
						fieldVariable,
						nullExpr
				}
				);
		return isNull;
	}

}
