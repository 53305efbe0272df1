/*
 * Looks up ad hoc data strategies for given metadata, from either an ad hoc state or a strategy
 * name, in wrapped or unwrapped form, and holds the configured list of strategy bean names.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.List;

public interface DataStrategyService {

    /**
     * Key names for a preferred strategy setting, one fully qualified and one short.
     */
    public static final String PREFERRED_DATA_STRATEGY_PROPERTY = "com.brirenex.ji.adhoc.preferredDataStrategy";
    public static final String PREFERRED_DATA_STRATEGY_STATE_PROPERTY = "preferredDataStrategy";

     public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocMetadata, AdhocState state) throws Exception;

     public AdhocDataStrategy getUnwrappedDataStrategy(AdhocMetadata adhocMetadata, AdhocState state) throws Exception;

     public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocMetadata, String strategyName) throws Exception ;

     public AdhocDataStrategy getUnwrappedDataStrategy(AdhocMetadata adhocMetadata, String strategyName) throws Exception;

     public List<String> getDataStrategyBeans();

     public void setDataStrategyBeans(List<String> dataStrategyBeans);

}
