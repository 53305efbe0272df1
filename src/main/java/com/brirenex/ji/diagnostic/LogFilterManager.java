/*
 * Manages which Log4j filters sit on which appenders during diagnostic log collection. At startup
 * it copies each verbosity's custom levels from LogVerbosityManager into that verbosity's filter.
 * It then attaches the shared server-settings verbosity filter to every root appender that is not
 * registered as a diagnostic appender. Diagnostic appenders get MDC filters built from collector
 * settings, plus a verbosity filter chosen by name. Most methods cast appenders to
 * AbstractFilterable.
 */
package com.brirenex.ji.diagnostic;

import com.brirenex.jasperserver.api.common.util.diagnostic.FilterBy;
import com.brirenex.jasperserver.api.common.util.diagnostic.Log4jVerbosityFilter;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.LogFilterParameters;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilterable;
import org.apache.logging.log4j.core.filter.CompositeFilter;

public class LogFilterManager {
	private LogVerbosityManager logVerbosityManager;
	private Filter serverSettingsVerbosityFilter;
	private Map<Verbosity, Filter> diagnosticFilters;

	// this appenders are excluded from filtering configuration done due logging settings update on server
	private List<Appender> diagnosticAppenders = new ArrayList<Appender>();

	@PostConstruct
	public void initCollectorFilters() {
		// A Verbosity missing from logConfig throws here, and a missing filter throws once its map
		// has any logger; filters must implement Log4jVerbosityFilter.
		Map<Verbosity, Map<Logger, Pair<Level, Level>>> logConfig = logVerbosityManager.getLogConfig();
		for (Verbosity verbosity : Verbosity.values()) {
			Log4jVerbosityFilter filter = (Log4jVerbosityFilter) diagnosticFilters.get(verbosity);
			Map<Logger, Pair<Level, Level>> loggerLevelMap = logConfig.get(verbosity);
			for (Map.Entry<Logger, Pair<Level, Level>> loggerLevelEntry : loggerLevelMap.entrySet()) {
				// Only the left, custom level of each pair becomes the threshold; the default
				// level on the right is not used here.
				filter.updateVerbosityThreshold(loggerLevelEntry.getKey(), loggerLevelEntry.getValue().getLeft());
			}
		}
		applyServerSettingsVerbosityFilter();
	}

    public void applyFilters(CollectorSettings collectorSettings, Appender appender) {
        // Drops the previous head filter first so filters from an earlier capture do not pile up.
        // Each MdcFilter denies unless its value matches, so an event is kept only if it matches
        // all of them, e.g. user and session filters together keep only that user's events in that
        // session.
        clearFilters(appender);
        for (FilterBy filterBy : FilterBy.values()) {
            String filterString = filterString(collectorSettings, filterBy);
            if (StringUtils.isNotBlank(filterString)) {
                MdcFilter filter = createFilter(filterBy);
				filter.setFilterString(filterString);
                if (appender instanceof AbstractFilterable) {
                    ((AbstractFilterable) appender).addFilter(filter);
                }
            }
        }

    }

	public void applyServerSettingsVerbosityFilter() {
		List<Appender> rootAppenders = getRootLoggerAppenders();
		for (Appender rootAppender : rootAppenders) {
			if (!diagnosticAppenders.contains(rootAppender)) {
				// avoid multiple adding of same filter
				if (!containsFilter(rootAppender, serverSettingsVerbosityFilter)) {
					((AbstractFilterable) rootAppender).addFilter(serverSettingsVerbosityFilter);
				}
			}
		}
	}

	/**
	 * Resolves the appender refs of the LoggerConfig returned for the name root into Appender
	 * objects; with no refs the list is empty.
	 */
	protected List<Appender> getRootLoggerAppenders() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		Map<String,Appender> allAppenders = config.getAppenders();
		List<AppenderRef> rootAppenders = null;
		LoggerConfig rootLoggerConfig = config.getLoggerConfig("root");
		if (rootLoggerConfig != null) {
			rootAppenders = rootLoggerConfig.getAppenderRefs();
		}
		ArrayList<Appender> result = new ArrayList<Appender>();
		if (rootAppenders != null) {
			for (AppenderRef appenderRef : rootAppenders) {
				result.add(allAppenders.get(appenderRef.getRef()));
			}
			return result;
		}
		return result;
	}

	public void clearServerSettingsVerbosityFilter() {
		// Removes the shared filter from every root appender, including ones it was never added
		// to.
		Enumeration<Appender> rootAppenders = java.util.Collections.enumeration(getRootLoggerAppenders());
		while (rootAppenders.hasMoreElements()) {
			Appender rootAppender = rootAppenders.nextElement();
			((AbstractFilterable) rootAppender).removeFilter(serverSettingsVerbosityFilter);
		}
	}

	public void applyDiagnosticFilter(Appender appender, String verbosityName) {
		// The name is upper-cased, so low selects LOW; an unknown name makes valueOf throw
		// IllegalArgumentException and a null name throws NullPointerException.
		Verbosity verbosity = Verbosity.valueOf(verbosityName.toUpperCase());
		Filter filter = diagnosticFilters.get(verbosity);
		// Checked so repeated calls do not stack the same filter twice.
		if (!containsFilter(appender, filter)) {
			((AbstractFilterable) appender).addFilter(filter);
		}
	}

    public void clearFilters(Appender appender) {
        // After several addFilter calls the head filter is a CompositeFilter, so removing it drops
        // every filter on the appender at once.
        if (((AbstractFilterable) appender).hasFilter()) {
            ((AbstractFilterable) appender).removeFilter(((AbstractFilterable) appender).getFilter());
        }
    }

	public void addDiagnosticAppender(Appender appender) {
		diagnosticAppenders.add(appender);
	}

	public void removeDiagnosticAppender(Appender appender) {
		diagnosticAppenders.remove(appender);
	}

	public void setServerSettingsVerbosityFilter(Filter serverSettingsVerbosityFilter) {
		this.serverSettingsVerbosityFilter = serverSettingsVerbosityFilter;
	}

	public void setDiagnosticFilters(Map<Verbosity, Filter> diagnosticFilters) {
		this.diagnosticFilters = diagnosticFilters;
	}

	public void setLogVerbosityManager(LogVerbosityManager logVerbosityManager) {
		this.logVerbosityManager = logVerbosityManager;
	}

    /**
     * Yields null when there are no LogFilterParameters, when the resource filter is absent for
     * RESOURCE_URI, or for any FilterBy without a case; applyFilters then adds no filter for it.
     */
    String filterString(CollectorSettings collectorSettings, FilterBy filterBy) {
		LogFilterParameters logFilterParameters = collectorSettings.getLogFilterParameters();
		if (logFilterParameters == null) {
			return null;
		}
		String filterString;
		switch (filterBy) {
			case USER_ID:
				filterString = logFilterParameters.getUserId();
				break;
			case SESSION_ID:
				filterString = logFilterParameters.getSessionId();
				break;
			case RESOURCE_URI:
				ResourceAndSnapshotFilter resourceAndSnapshotFilter = logFilterParameters.getResourceAndSnapshotFilter();
                filterString = (resourceAndSnapshotFilter != null) ? resourceAndSnapshotFilter.getResourceUri() : null;
				break;
			default:
                filterString = null;
		}
		return filterString;
	}

    MdcFilter createFilter(FilterBy filterBy) {
        return new MdcFilter(filterBy);
    }

	/**
	 * Checks the head filter and, if it is a CompositeFilter, only its direct members; filters
	 * nested deeper are not found.
	 */
	private boolean containsFilter(Appender appender, Filter filter) {
		boolean result = false;
		Filter headFilter = ((AbstractFilterable) appender).getFilter();
		if (headFilter != null) {
			if (headFilter.equals(filter)) {
				return true;
			} else if (headFilter instanceof CompositeFilter) {
				Iterator iterator = ((CompositeFilter) headFilter).iterator();
				while (iterator.hasNext()) {
					if (filter.equals(iterator.next())) { return true; }
				}

			}
		}
		return result;
	}


}
