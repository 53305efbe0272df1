/*
 * Holds data-strategy settings as typed fields alongside the raw string property map they came
 * from. The map and JRPropertiesMap constructors parse the known keys into the fields through
 * readFromMap. getProperty reads the raw map, and asMap writes the typed fields back over a copy
 * of it, so setter changes show up only in asMap output.
 */
package com.brirenex.commons.semantic.staging;

import com.brirenex.commons.xml.EasyXML;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRPropertiesMap;

@EasyXML.MapByDefault
public class DataStrategyControlImpl implements DataStrategyControl {

	private boolean loadAllData = false;
	private boolean staged = false;
	private int timeToLiveSeconds = 0;
	private int timeToIdleSeconds = 0;
	/**
	 * This default is kept only by the no-argument constructor; the map constructors go through
	 * tryParseInt, so a missing max-rows key gives 0.
	 */
	private int maxRows = Integer.MAX_VALUE;
	private String stagingUser;
	private String stagingTenant;
	
	private Map<String, String> properties;

	public DataStrategyControlImpl() {
		properties = new HashMap<String, String>();
	}

	/**
	 * Keeps the caller's map itself as the raw properties rather than a copy.
	 */
	public DataStrategyControlImpl(Map<String, String> properties) {
		readFromMap(properties);
	}

	/**
	 * Copies every property into a new HashMap, so this instance owns its raw map.
	 */
	public DataStrategyControlImpl(JRPropertiesMap propertiesMap) {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : propertiesMap.getPropertyNames()) {
			map.put(key, propertiesMap.getProperty(key));
		}
		readFromMap(map);
	}

	private void readFromMap(Map<String, String> properties) {
		this.properties = properties;
		
		// Boolean.valueOf gives true only for "true" in any letter case; a missing key or any
		// other text gives false.
		setLoadAllData(Boolean.valueOf(properties.get(DataStrategyProperties.LOAD_ALL_DATA)));
		setStaged(Boolean.valueOf(properties.get(DataStrategyProperties.STAGED)));
		setStagingUser(properties.get(DataStrategyProperties.STAGE_USER));
		setStagingTenant(properties.get(DataStrategyProperties.STAGE_TENANT));
		setMaxRows(tryParseInt(properties.get(DataStrategyProperties.MAX_ROWS)));
		setTimeToIdleSeconds(tryParseInt(properties.get(DataStrategyProperties.TIME_TO_IDLE_SECONDS)));
		setTimeToLiveSeconds(tryParseInt(properties.get(DataStrategyProperties.TIME_TO_LIVE_SECONDS)));
	}

	public Map<String, String> asMap() {
		// Unknown keys pass through from the copy, while the seven known keys are overwritten; a
		// null user or tenant is stored as a null value.
		Map<String, String> map = new HashMap<String, String>(properties);

		map.put(DataStrategyProperties.LOAD_ALL_DATA, String.valueOf(loadAllData));
		map.put(DataStrategyProperties.STAGED, String.valueOf(staged));
		map.put(DataStrategyProperties.STAGE_TENANT, stagingTenant);
		map.put(DataStrategyProperties.STAGE_USER, stagingUser);
		map.put(DataStrategyProperties.MAX_ROWS, String.valueOf(maxRows));
		map.put(DataStrategyProperties.TIME_TO_IDLE_SECONDS, String.valueOf(timeToIdleSeconds));
		map.put(DataStrategyProperties.TIME_TO_LIVE_SECONDS, String.valueOf(timeToLiveSeconds));

		return map;
	}

	/**
	 * For example "300" gives 300, while null, "abc" or "3000000000" (beyond int range) all throw
	 * NumberFormatException and give 0.
	 */
	public int tryParseInt(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	@Override
	public String getProperty(String key) {
		return properties.get(key);
	}

	public boolean isLoadAllData() {
		return loadAllData;
	}

	public void setLoadAllData(boolean loadAllData) {
		this.loadAllData = loadAllData;
	}

	public boolean isStaged() {
		return staged;
	}

	public void setStaged(boolean staged) {
		this.staged = staged;
	}

	public int getTimeToLiveSeconds() {
		return timeToLiveSeconds;
	}

	public void setTimeToLiveSeconds(int timeToLiveSeconds) {
		this.timeToLiveSeconds = timeToLiveSeconds;
	}

	public int getTimeToIdleSeconds() {
		return timeToIdleSeconds;
	}

	public void setTimeToIdleSeconds(int timeToIdleSeconds) {
		this.timeToIdleSeconds = timeToIdleSeconds;
	}

	public String getStagingUser() {
		return stagingUser;
	}

	public void setStagingUser(String stagingUser) {
		this.stagingUser = stagingUser;
	}

	public String getStagingTenant() {
		return stagingTenant;
	}

	public void setStagingTenant(String stagingTenant) {
		this.stagingTenant = stagingTenant;
	}


	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Replaces only the raw map; the typed fields keep their values until a setter or constructor
	 * changes them.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

}
