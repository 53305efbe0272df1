package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;

import java.util.Collections;
import java.util.List;

/**
 * Fetches values, filters them in memory by criteria and pages them. The total is recorded during
 * the fetch and returned later by getFieldValuesSize.
 */
public abstract class BaseAdhocManualFilterValuesProvider extends BaseAdhocFilterValuesProvider {

	/**
	 * Per-instance state carried from the fetch to getFieldValuesSize within the same
	 * getFilterValues call.
	 */
	private Integer size;

	@SuppressWarnings("rawtypes")
	@Override
	protected List<? extends Object> getFieldValueObjectList(
			String filterColumn, int offset, int limit, String criteria, Boolean skipGetTotal)
					throws Exception {
		Expression criteriaAsExpression = createFieldValuesExpression(filterColumn);

		// Fetch all values when filtering by criteria or when the total is needed
		int end = (int) Math.min((long) offset + limit, Integer.MAX_VALUE);
		int maxValue = ((criteria == null || criteria.isEmpty()) && skipGetTotal) ?
				end : Integer.MAX_VALUE;

				List<? extends Object> fieldValueObjList = getStrategy().getFieldValues(
						mapFieldName(filterColumn), maxValue, criteriaAsExpression);

				List<InputControlOption> options = filterListByCriteria(filterColumn, fieldValueObjList, criteria);

				// If the skipGetTotal flag was not set, store the size so it can be returned later.
				size = skipGetTotal ? null : options.size();

				// Get the list from offset to (offset + limit)
				if (offset >= options.size()) {
					// Offset greater than available, return empty list
					return Collections.emptyList();
				}
				// Get the subset based on offset
				int toIndex = Math.min(end, options.size());

				return options.subList(offset, toIndex);
	}

	@Override
	protected int getFieldValuesSize(String filterColumn, String criteria) throws Exception {
		// Unboxed, so it is only valid after a fetch made with skipGetTotal false. The base class
		// calls it only in that case.
		return size;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected List<InputControlOption> formatFieldValues(String fieldName,
			List<? extends Object> fieldValueObjList) throws Exception {
		// The fetched list already holds the InputControlOption items produced by
		// filterListByCriteria.
		return (List<InputControlOption>) fieldValueObjList;
	}

	protected abstract List<InputControlOption> filterListByCriteria(String filterColumn,
			List<? extends Object> fieldValueObjList, String criteria) throws Exception;

	protected abstract Expression createFieldValuesExpression(String fieldName) throws Exception;

	protected abstract String mapFieldName(String fieldName) throws Exception;

}
