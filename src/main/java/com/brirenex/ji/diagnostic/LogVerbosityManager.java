/*
 * Raises and restores Log4j logger levels for diagnostic capture. Each Verbosity maps loggers to a
 * custom capture level and a default level read when the config is set. Switching a verbosity on
 * makes loggers more verbose, and switching it off resets them to their defaults. Whenever a
 * logger is made more verbose, its previous level is recorded in the server-settings verbosity
 * filter so ordinary appenders keep dropping the extra events. That filter must be set before
 * setLogConfig, which writes thresholds into it.
 */
package com.brirenex.ji.diagnostic;

import com.brirenex.jasperserver.api.common.util.diagnostic.Log4jVerbosityFilter;
import com.brirenex.jasperserver.api.common.util.diagnostic.LoggerLevelChangeInitiator;
import com.brirenex.jasperserver.api.common.util.diagnostic.LoggerLevelChanger;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogVerbosityManager implements LoggerLevelChanger {
	private static final Logger LOG = LoggerFactory.getLogger(LogVerbosityManager.class);

	// map verbosity -> logger -> custom and default level pairs
	private Map<Verbosity, Map<org.apache.logging.log4j.Logger, Pair<Level, Level>>> logConfig;
	private Log4jVerbosityFilter serverSettingsVerbosityFilter;
	
	@PostConstruct
	public void init() {
		// Resets every configured logger to its default at startup and shutdown, so logConfig must
		// already be set.
		switchOff();
	}

	@PreDestroy
	public void dispose() {
		switchOff();
	}

	@Override
	public void setLevel(org.apache.logging.log4j.Logger logger, Level newLevel, LoggerLevelChangeInitiator loggerLevelChangeInitiator) {
		Level oldLevel = logger.getLevel();
		if (LoggerLevelChangeInitiator.DIAGNOSTICS.equals(loggerLevelChangeInitiator)) {
			// Only ever lowers a level: a logger at INFO asked for DEBUG changes and records INFO
			// as its threshold, but asked for ERROR nothing happens, so a capture never silences a
			// logger.
			if (isMoreVerbose(logger, newLevel)) {
				// The threshold is set before the level drops, so the new, more verbose events are
				// already filtered when they first appear.
				serverSettingsVerbosityFilter.updateVerbosityThreshold(logger, oldLevel);
				Configurator.setLevel(logger.getName(), newLevel);
			}
		} else if (LoggerLevelChangeInitiator.SERVER_SETTINGS.equals(loggerLevelChangeInitiator)) {
			// always update verbosity filter
			if (isMoreVerbose(logger, newLevel)) {
				Configurator.setLevel(logger.getName(), newLevel);
			}
			// The threshold moves to the server setting even when the level stays: with a capture
			// at DEBUG and a server change to WARN, the logger stays at DEBUG and its threshold
			// becomes WARN.
			serverSettingsVerbosityFilter.updateVerbosityThreshold(logger, newLevel);
			// one logger can appear in several verbosity configs - update its default level
			updateDefaultLevel(logger, newLevel);

		} else {
			LOG.error(String.format("Log4j Logger Level change failed! Wrong enum constant: \"%s\"", loggerLevelChangeInitiator));
		}

	}

    /**
     * Keeps each custom level and replaces the default wherever the logger is listed, so a later
     * switchOff restores the server-chosen level instead of the one read at setup.
     */
    public void updateDefaultLevel(org.apache.logging.log4j.Logger logger, Level newDefaultLevel) {
        for (Map.Entry<Verbosity, Map<org.apache.logging.log4j.Logger, Pair<Level, Level>>> logConfigEntry : logConfig.entrySet()) {
            if (logConfigEntry.getValue().keySet().contains(logger)) {
                Pair<Level, Level> oldLevelsPair = logConfigEntry.getValue().get(logger);
                logConfigEntry.getValue().put(logger, Pair.of(oldLevelsPair.getLeft(), newDefaultLevel));
            }
        }
    }

    public synchronized void switchOn(Verbosity verbosity) {
		applyVerbosity(verbosity, true);
	}

	public synchronized void switchOff() {
		for (Verbosity verbosity : logConfig.keySet()) {
			applyVerbosity(verbosity, false);
		}
	}

	public synchronized void switchOff(Verbosity verbosity) {
		applyVerbosity(verbosity, false);
	}

	public Map<Verbosity, Map<org.apache.logging.log4j.Logger, Pair<Level, Level>>> getLogConfig() {
		return Collections.unmodifiableMap(logConfig);
	}

	public void setServerSettingsVerbosityFilter(Log4jVerbosityFilter serverSettingsVerbosityFilter) {
		this.serverSettingsVerbosityFilter = serverSettingsVerbosityFilter;
	}

	/**
	 * Logger names become loggers, with root in any case mapping to the root logger. Level strings
	 * go through Level.toLevel, which falls back to DEBUG for unknown names. Each logger's level
	 * at this moment becomes both its default and its server-settings threshold.
	 */
	public void setLogConfig(Map<Verbosity, Map<String, String>> logConfig) {
		this.logConfig = new EnumMap<Verbosity, Map<org.apache.logging.log4j.Logger, Pair<Level, Level>>>(Verbosity.class);
		for (Map.Entry<Verbosity, Map<String, String>> configEntry : logConfig.entrySet()) {
			Map<org.apache.logging.log4j.Logger, Pair<Level, Level>> loggerLevelPairMap = new HashMap<org.apache.logging.log4j.Logger, Pair<Level, Level>>();
			for (Map.Entry<String, String> loggerLevelEntry : configEntry.getValue().entrySet()) {
				String loggerName = loggerLevelEntry.getKey();
				org.apache.logging.log4j.Logger logger;
				if ("root".equalsIgnoreCase(loggerName)) {
					logger = LogManager.getRootLogger();
				} else {
					logger = LogManager.getLogger(loggerName);
				}
				Level defaultLevel = logger.getLevel();
				Level customLevel = Level.toLevel(loggerLevelEntry.getValue());
				loggerLevelPairMap.put(logger, Pair.of(customLevel, defaultLevel));
				serverSettingsVerbosityFilter.updateVerbosityThreshold(logger, defaultLevel);
			}
			this.logConfig.put(configEntry.getKey(), loggerLevelPairMap);
		}
	}

	/**
	 * Switching on goes through setLevel as DIAGNOSTICS so the threshold bookkeeping runs.
	 * Switching off sets the default directly and leaves thresholds as they are. A verbosity
	 * absent from logConfig throws NullPointerException.
	 */
	synchronized void applyVerbosity(Verbosity verbosity, boolean enabled) {
		Map<org.apache.logging.log4j.Logger, Pair<Level, Level>> settings = logConfig.get(verbosity);
		for (Map.Entry<org.apache.logging.log4j.Logger, Pair<Level, Level>> entry : settings.entrySet()) {
			org.apache.logging.log4j.Logger logger = entry.getKey();
			Pair<Level, Level> levelPair = entry.getValue();
			if (enabled) {
				setLevel(logger, levelPair.getLeft(), LoggerLevelChangeInitiator.DIAGNOSTICS);
			} else {
				Configurator.setLevel(logger.getName(), levelPair.getRight());
			}
		}
	}

	private boolean isMoreVerbose(org.apache.logging.log4j.Logger logger, Level newLevel) {
		Level oldLevel = logger.getLevel();
		// Equal levels do not count as more verbose, so asking for the current level changes
		// nothing.
		return !newLevel.isMoreSpecificThan(oldLevel);
	}
}
