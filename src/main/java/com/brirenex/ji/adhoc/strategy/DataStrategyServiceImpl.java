/*
 * Picks and prepares the data strategy bean that will serve a given set of ad hoc metadata. Every
 * public overload funnels into the private selector. The selector builds an ordered list of bean
 * names: the caller's or state's preferred name first, then a name taken from the dataset
 * properties, then a diagnostic bean name, then the configured full list. It returns the first
 * enabled bean that reports itself valid, or that was named by the dataset property or by
 * diagnostic mode. The chosen bean is given its name, metadata, diagnostic flag and wrap flag, and
 * then initialized.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class DataStrategyServiceImpl implements DataStrategyService, BeanFactoryAware{
	
	/**
	 * Beans allowed to be chosen; a name outside this list is skipped unless it was added as an
	 * explicit preference. It must be set before any lookup, because the selector copies it.
	 */
	private List<String> dataStrategyBeans;
	/**
	 * Full candidate order; it must be non-null. After the explicit preferences, it decides which
	 * enabled valid strategy wins.
	 */
	private List<String> allDataStrategyBeans;
	private DataStrategyWrapper wrapper;
	
	private BeanFactory beanFactory;

	public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, AdhocState state) throws Exception {
		return getDataStrategy(adhocData, state, true);
	}
	
	public AdhocDataStrategy getUnwrappedDataStrategy(AdhocMetadata adhocData, AdhocState state) throws Exception{
		return getDataStrategy(adhocData, state, false);
	}
	
	
	/**
	 * No state is involved here, so parameters are null and diagnostic mode stays off.
	 */
	public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, String preferredDataStrategy) throws Exception{
		return getDataStrategy(adhocData, preferredDataStrategy, true, null);
	}
	
	public AdhocDataStrategy getUnwrappedDataStrategy(AdhocMetadata adhocData, String preferredDataStrategy) throws Exception{
		return getDataStrategy(adhocData, preferredDataStrategy, false, null);
	}

	/**
	 * The state is given the metadata as its field manager before its diagnostic values are read
	 * into the parameter map.
	 */
	public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, AdhocState state, boolean wrap) throws Exception{
		String dataStrategyFromAdhocState = state.getProperty("preferredDataStrategy");
		
		state.setFieldManager(adhocData);
		return getDataStrategy(adhocData, dataStrategyFromAdhocState, wrap, getParameters(state));
	}

	private AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, String preferredDataStrategy, boolean wrap, Map<String, String> parameters) {
		// Insertion order sets the priority, and a later duplicate does not move a name. For
		// example, preferred "b" with full list [a,b,c] gives [b,a,c].
		Set<String> allSet = new LinkedHashSet<String>();
		// This copy is extended with the explicit names, so the configured list itself is never
		// changed.
		Set<String> enabledSet = new LinkedHashSet<String>(dataStrategyBeans);
		
		if(preferredDataStrategy!=null){
			allSet.add(preferredDataStrategy);
			enabledSet.add(preferredDataStrategy);
		}
		
		String dataStrategyFromJRXML = null;
		if (adhocData.getDataset() != null){
			dataStrategyFromJRXML = adhocData.getDataset().getPropertiesMap().getProperty("com.brirenex.ji.adhoc.preferredDataStrategy");
		}
		
		if(dataStrategyFromJRXML!=null){
			allSet.add(dataStrategyFromJRXML);
			enabledSet.add(dataStrategyFromJRXML);
		}
		
		String diagnosticDataStrategy = null;
		Boolean isDiagnostic = false;
		String diagnosticMode = null;
		if(parameters!=null){
			if(parameters.containsKey("isDiagnostic")){
				isDiagnostic = Boolean.parseBoolean(parameters.get("isDiagnostic"));
			}
			if(parameters.containsKey("diagnosticMode")){
				diagnosticMode = parameters.get("diagnosticMode");
			}
		}
	
		// The diagnostic name counts only when the flag is true, a mode is given, and the factory
		// has a bean by that name.
		if(isDiagnostic && diagnosticMode != null && beanFactory.containsBean(diagnosticMode)){
			diagnosticDataStrategy = parameters.get("diagnosticMode");
			allSet.add(diagnosticDataStrategy);
			enabledSet.add(diagnosticDataStrategy);
		}	
		
		allSet.addAll(this.getAllDataStrategyBeans());
		
		AdhocDataStrategy validStrategy = null;
		for(String strategyBeanName :  allSet){
			if(!enabledSet.contains(strategyBeanName))
				continue;
			AdhocDataStrategy strategy = (AdhocDataStrategy)beanFactory.getBean(strategyBeanName);
			strategy.setName(strategyBeanName);
			strategy.setAdhocData(adhocData);
			// Names from the dataset property or from diagnostic mode win even if isValid is
			// false. A preferred name from the state must still pass isValid.
			if(strategy.isValid() || strategyBeanName.equals(dataStrategyFromJRXML) || strategyBeanName.equals(diagnosticDataStrategy)){
				validStrategy = strategy;
				break;
			}
		}
		
		// No enabled candidate qualified, including when every list is empty.
		if(validStrategy == null)
			throw new RuntimeException("Can't find strategy to handle request");
		
		// Stored as "true" or "false" on the chosen bean's properties.
		validStrategy.getProperties().put("isDiagnostic",isDiagnostic.toString());
		
		validStrategy.setWrap(wrap);
		// Runs only after name, metadata and wrap are set.
		validStrategy.init();
		return validStrategy;
	}

	private Map<String, String> getParameters(final AdhocState state) {
		// diagnosticMode may be stored as a null value. The selector's null check then skips it.
		return new HashMap<String, String>(){{
			put("diagnosticMode",state.getDiagnosticMode());
			put("isDiagnostic",Boolean.toString(state.isDiagnostic()));
		}};
	}
	
	

	@Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
	    this.beanFactory = beanFactory;
    }

	@Override
	public List<String> getDataStrategyBeans() {
		return dataStrategyBeans;
	}

	@Override
	public void setDataStrategyBeans(List<String> dataStrategyBeans) {
		this.dataStrategyBeans = dataStrategyBeans;
	}

	public void setWrapper(DataStrategyWrapper wrapper) {
		this.wrapper = wrapper;
	}
	public DataStrategyWrapper getWrapper() {
		return wrapper;
	}

	public List<String> getAllDataStrategyBeans() {
    	return allDataStrategyBeans;
    }

	public void setAllDataStrategyBeans(List<String> allDataStrategyBeans) {
    	this.allDataStrategyBeans = allDataStrategyBeans;
    }

}
