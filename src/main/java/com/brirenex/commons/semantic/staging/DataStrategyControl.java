package com.brirenex.commons.semantic.staging;

import java.util.Map;

/**
 * Read-only view of the data strategy settings; DataStrategyControlImpl fills it from a string
 * property map keyed by DataStrategyProperties.
 */
public interface DataStrategyControl {
	boolean isLoadAllData();
	boolean isStaged();
	int getTimeToLiveSeconds();
	int getTimeToIdleSeconds();
	int getMaxRows();
	String getStagingUser();
	String getStagingTenant();
	String getProperty(String key);
	/** The raw properties, which getProperty reads; changes to the map show through. */
	Map<String, String> getProperties();
}
