/*
 * Defines how an AdhocDataStrategy is chosen for given metadata, state and report parameters,
 * either wrapped or unwrapped, and which ordered bean names act as the candidates.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.List;
import java.util.Map;

public interface DataStrategyService {

	/**
	 * The first key is read from the dataset's properties and the second from the ad hoc state's
	 * properties when a preferred strategy is chosen.
	 */
	public static final String
		PREFERRED_DATA_STRATEGY_PROPERTY = "com.brirenex.ji.adhoc.preferredDataStrategy",
		PREFERRED_DATA_STRATEGY_STATE_PROPERTY = "preferredDataStrategy";

	public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, AdhocState state, Map reportParameters) throws Exception;
	public AdhocDataStrategy getUnwrappedDataStrategy(AdhocMetadata adhocData, AdhocState state, Map reportParameters) throws Exception;
	public List<String> getDataStrategyBeans();
	public void setDataStrategyBeans(List<String> dataStrategyBeans);
	
}
