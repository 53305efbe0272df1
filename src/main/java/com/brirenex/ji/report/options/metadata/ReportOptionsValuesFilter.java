package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;

import java.util.List;
import java.util.Map;

/**
 * Prunes saved input values against a report's input controls.
 */
public interface ReportOptionsValuesFilter {

	/**
	 * Returns filtered report options input values.
	 *
	 * @param reportOptionsValues input values
	 * @param inputControls input controls
	 * @return filtered input values
	 */
	Map<String, Object> getFilteredValues(Map<String, Object> reportOptionsValues, List<InputControl> inputControls);

}
