/*
 * A Log4j filter that passes an event as NEUTRAL only when the context data entry named after its
 * FilterBy matches the filter string; it denies every other event, including those with no such
 * entry.
 */
package com.brirenex.ji.diagnostic;

import com.brirenex.jasperserver.api.common.util.diagnostic.FilterBy;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

public class MdcFilter extends AbstractFilter {
	private String filterString;
	private FilterBy filterBy;

	public MdcFilter(FilterBy filterBy) {
		this.filterBy = filterBy;
	}

	public Result filter(LogEvent event) {
		Result decision = Result.DENY;

		Object mdc = event.getContextData().getValue(filterBy.name());
		if (mdc != null) {
			// final result flag
            boolean doHold = false;

			if (!filterBy.isResourceUri()) {
				// compare the filter string with the value taken from the context data
				doHold = mdc.toString().equals(filterString);
			} else {
				// Resource URIs match by suffix: the filter string /public/reports/Sales passes an
				// event whose context value is reports/Sales.
				doHold = filterString.endsWith(mdc.toString());
			}

			if (doHold) {
				decision = Result.NEUTRAL;
			}
		}
		return decision;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

    public String getFilterString() {
        return filterString;
    }
}
