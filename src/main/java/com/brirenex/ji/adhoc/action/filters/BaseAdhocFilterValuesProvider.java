package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.jasperserver.dto.adhoc.filters.AdhocFilterAvailableValues;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.Collections;
import java.util.List;

/**
 * Main implementation of {@link AdhocFilterValuesProvider}.  The public method getFilterValues contains the
 * algorithm of getting the values from the server and then prepare them for the client to process (updating
 * the filter item list).
 */
public abstract class BaseAdhocFilterValuesProvider implements AdhocFilterValuesProvider {

	/**
	 * The default implementation of getFilterValues(..)
	 */
	@SuppressWarnings("rawtypes")
	public AdhocFilterAvailableValues getFilterValues(String filterColumn, Integer offset,
			Integer limit, String criteria, boolean skipGetTotal) throws Exception {
		// A missing limit means no limit, and a missing offset starts at 0.
		final int safeLimit = limit != null ? limit : Integer.MAX_VALUE;
		final int safeOffset = offset != null ? offset : 0;

		List<InputControlOption> allFieldValues = getFieldValues(filterColumn, safeOffset, safeLimit, criteria, skipGetTotal);
		Integer size = null;
		// When skipGetTotal is set, the returned size is null.
		if (!skipGetTotal) {
			size = getFieldValuesSize(filterColumn, criteria);
		}

		return new AdhocFilterAvailableValues(size, allFieldValues);
	}

	/**
	 * get the field values from the server
	 * @param filterColumn
	 * @param offset
	 * @param limit
	 * @param criteria
	 * @param skipGetTotal
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	private List<InputControlOption> getFieldValues(String filterColumn, int offset,
			int limit, String criteria, boolean skipGetTotal) throws Exception {
		// An empty or null column returns no values and makes no server call.
		if (filterColumn == null || filterColumn.length() < 1) {
			return Collections.emptyList();
		}

		List<? extends Object> fieldValueObjList = getFieldValueObjectList(filterColumn, offset, limit, criteria, skipGetTotal);
		if (fieldValueObjList == null || fieldValueObjList.isEmpty()) {
			return Collections.emptyList();
		}

		return formatFieldValues(filterColumn, fieldValueObjList);
	}

	/**
	 * get field values size from the server
	 * @param filterColumn
	 * @param criteria
	 * @return
	 * @throws Exception
	 */
	protected abstract int getFieldValuesSize(String filterColumn, String criteria)
			throws Exception;

	/**
	 * get the field values list from the server
	 * @param filterColumn
	 * @param offset
	 * @param limit
	 * @param criteria
	 * @param skipGetTotal
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	protected abstract List<? extends Object> getFieldValueObjectList(
			String filterColumn, int offset, int limit, String criteria, Boolean skipGetTotal)
			throws Exception;

	/**
	 * get the adhoc strategy
	 * @return
	 * @throws Exception
	 */
	protected abstract AdhocDataStrategy getStrategy() throws Exception;

	/**
	 * format the field values from the server
	 * @param fieldName
	 * @param fieldValueObjList
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	protected abstract List<InputControlOption> formatFieldValues(String fieldName, List<? extends Object> fieldValueObjList) throws Exception;

}
