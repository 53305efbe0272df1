/*
 * Copies a report options value map and drops the values of input controls that are read-only or
 * hidden, each case governed by its own flag set through a setter.
 */
package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportOptionsValuesFilterImpl implements ReportOptionsValuesFilter {

	private Boolean saveReadOnlyControlValues;
	private Boolean saveHiddenControlValues;

	public void setSaveReadOnlyControlValues(Boolean saveReadOnlyControlValues) {
		this.saveReadOnlyControlValues = saveReadOnlyControlValues;
	}

	public void setSaveHiddenControlValues(Boolean saveHiddenControlValues) {
		this.saveHiddenControlValues = saveHiddenControlValues;
	}

	@Override
	public Map<String, Object> getFilteredValues(Map<String, Object> reportOptionsValues, List<InputControl> inputControls) {
		if (reportOptionsValues == null) {
			return null;
		}
		// Works on a copy, so the caller's map is left unchanged; values whose names match no
		// control stay.
		Map<String, Object> filteredInputValues = new HashMap<String, Object>(reportOptionsValues);
		for (InputControl control : inputControls) {
			// Both flags are Boolean objects unboxed here, so each must be set before the first
			// call or a NullPointerException is thrown. A read-only control is removed and its
			// hidden check skipped.
			if (!saveReadOnlyControlValues && control.isReadOnly()) { // remove read only controls values
				filteredInputValues.remove(control.getName());
				continue;
			}
			if (!saveHiddenControlValues && !control.isVisible()) {
				filteredInputValues.remove(control.getName());
			}
		}
		return filteredInputValues;
	}
}
