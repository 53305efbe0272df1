package com.brirenex.ji.adhoc.strategy.staging;

/**
 * Staging either loads every staged dataset at once or a single one by resource URI.
 */
public interface StagingService {
	/**
	 * Load all the artifacts to the staging database 
	 */
	void loadStagedDatasets();

	int getPrefetchMinutes();	
	
	/**
	 * Loads the staged dataset for the given resource URI.
	 */
	void loadStagedDataset(String uri);
    
	boolean isEnabled();
	
}
