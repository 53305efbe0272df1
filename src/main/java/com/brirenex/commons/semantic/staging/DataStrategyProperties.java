/*
 * Key names under which data-strategy settings travel in a string property map, such as the one
 * DataStrategyControlImpl parses in readFromMap and writes in asMap.
 */
package com.brirenex.commons.semantic.staging;

public interface DataStrategyProperties {
	static final String LOAD_ALL_DATA = "dataStrategy_loadAllData";
	static final String STAGED = "dataStrategy_staged";
	static final String STAGE_USER = "dataStrategy_stageUser";
	static final String STAGE_TENANT = "dataStrategy_stageTenant";
	static final String TIME_TO_IDLE_SECONDS = "dataStrategy_timeToIdleSeconds";
	static final String TIME_TO_LIVE_SECONDS = "dataStrategy_timeToLiveSeconds";
	static final String MAX_ROWS = "dataStrategy_maxRows";
	static final String DATA_LIFETIME_MINUTES = "dataStrategy_dataLifetimeMinutes";
}
