/*
 * A Log4j filter that denies events more verbose than a per-logger threshold. For each event the
 * issuing logger is looked up by name, and if it has no threshold its dotted ancestors are tried
 * in turn until one does. Events with no matching threshold, or at or above the threshold's
 * severity, get NEUTRAL so later filters and the appender decide. Thresholds are added or replaced
 * at any time through updateVerbosityThreshold.
 */
package com.brirenex.ji.diagnostic;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.brirenex.jasperserver.api.common.util.diagnostic.Log4jVerbosityFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

public class Log4jVerbosityFilterImpl extends AbstractFilter implements Log4jVerbosityFilter {
    /**
     * Keyed by Logger object, so a threshold applies only when LogManager.getLogger returns that
     * same key for the event's name or an ancestor's name.
     */
    private Map<org.apache.logging.log4j.Logger, Level> loggerThreshold;

	public Log4jVerbosityFilterImpl() {
		loggerThreshold = new HashMap<Logger, Level>();
	}

	/**
	 * Keeps the given map itself, so later threshold updates write into the caller's map.
	 */
	public Log4jVerbosityFilterImpl(Map<Logger, Level> loggerThreshold) {
		this.loggerThreshold = loggerThreshold;
	}

	public Result filter(LogEvent event) {
		Result result = Result.NEUTRAL;
        if (isMoreVerboseThanThreshold(event)) {
            result = Result.DENY;
        }
        return result;
    }

    public void updateVerbosityThreshold(Logger logger, Level level) {
        loggerThreshold.put(logger, level);
    }

    Logger issuingLogger(LogEvent loggingEvent) {
		return LogManager.getLogger(loggingEvent.getLoggerName());
	}

    private boolean isMoreVerboseThanThreshold(LogEvent loggingEvent) {
		boolean result = false;
		Logger eventSourceLogger = findEventSourceLoggerInThresholdMap(loggingEvent);
		Level thresholdLevel = loggerThreshold.get(eventSourceLogger);
		// if there is no threshold we have no need to filter
		if (thresholdLevel != null && isLeftArgumentMoreVerbose(loggingEvent.getLevel(), thresholdLevel)) {
			result =  true;
		}
        return result;
    }

	/**
	 * Finds corresponding logger in {@link #loggerThreshold} (which might be another than log message issuer)
	 * e.g.:
	 * jr.j.j.security.login.impl.LoginEventListener -> search in next order:
	 * jr.j.j.security.login.impl.LoginEventListener,
	 * jr.j.j.security.login.impl,
	 * jr.j.j.security.login,
	 * jr.j.j.security,
	 * jr.j.j.
	 *
	 * @param loggingEvent log
	 * @return logger in threshold map
	 */
	private Logger findEventSourceLoggerInThresholdMap(LogEvent loggingEvent) {
		Logger eventSourceLogger = issuingLogger(loggingEvent);
		while (eventSourceLogger != null) {
			if (loggerThreshold.keySet().contains(eventSourceLogger)) {
				return eventSourceLogger;
			}
			// Walks up one dotted segment per step until a logger with a threshold is found or the
			// name runs out.
			eventSourceLogger = getParentLogger(eventSourceLogger);
		}
		return null;
	}

	private Logger getParentLogger(Logger logger) {
		Logger parentLogger = null;
		if (logger != null) {
			String parentLog = getParentLogger(logger.getName());
			if (parentLog != null) {
				parentLogger = LogManager.getLogger(parentLog);
			}
		}
		return parentLogger;
	}

	/**
	 * Splits on dots, dropping empty segments, and rejoins all but the last: a.b.c gives a.b, a
	 * gives an empty name, and a name with no segments gives null, which ends the walk.
	 */
	protected String getParentLogger(String logName) {
		Splitter splitter = Splitter.on('.').omitEmptyStrings();
		List<String> values = splitter.splitToList(logName);
		if (values.size() > 0) {
			List<String> newList = new ArrayList<String>(values.subList(0, values.size() - 1));
			Joiner joiner = Joiner.on(".");
			return joiner.join(newList);
		}
		return null;
	}

	/**
	 * isMoreSpecificThan counts equal levels as more specific, so a level equal to the threshold
	 * is not treated as more verbose.
	 */
	private boolean isLeftArgumentMoreVerbose(Level left, Level right) {
		return !left.isMoreSpecificThan(right);
    }

}
