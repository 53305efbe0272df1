package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.jasperserver.dto.adhoc.filters.AdhocFilterAvailableValues;

/**
 * Supplies one page of available values for a filter column, with an optional total count.
 */
public interface AdhocFilterValuesProvider {

	/**
	 * sub-classes should implement the logic for getting the filter values
	 * @param filterColumn
	 * @param offset
	 * @param limit
	 * @param criteria
	 * @param skipGetTotal
	 * @return
	 * @throws Exception
	 */
	AdhocFilterAvailableValues getFilterValues(String filterColumn, Integer offset, Integer limit, String criteria, boolean skipGetTotal) throws Exception;

}
