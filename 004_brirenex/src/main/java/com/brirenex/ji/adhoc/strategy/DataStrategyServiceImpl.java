/*
 * Picks an AdhocDataStrategy bean from the Spring BeanFactory by trying candidate bean names in
 * order: the state's preferred strategy, then the dataset's preferred strategy, then the
 * configured list. Each candidate is fetched and configured with name, metadata, state and report
 * parameters before it is asked whether it is valid, and the first one accepted is returned. The
 * public wrapped variant then passes it through the optional DataStrategyWrapper, while the
 * unwrapped variant returns it as is.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class DataStrategyServiceImpl implements DataStrategyService, BeanFactoryAware{

	private List<String> dataStrategyBeans;
	private DataStrategyWrapper wrapper;
	private BeanFactory beanFactory;


	public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, AdhocState state, Map reportParameters) throws Exception{
		return getDataStrategy(adhocData, state, reportParameters, true);
	}

	public AdhocDataStrategy getUnwrappedDataStrategy(AdhocMetadata adhocData, AdhocState state, Map reportParameters) throws Exception{
		return getDataStrategy(adhocData, state, reportParameters, false);
	}
	
	public AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, AdhocState state, Map reportParameters, boolean wrap) throws Exception{	
		//Get preferred data strategy, if any
		//Try the preferred strategy in the state
		//Then try the one in the report properties
		//Then try the listed data strategy beans, trying the first one that validates

		Set<String> dsbSet = new LinkedHashSet<String>();

		String dataStrategyFromAdhocState = state.getProperty(PREFERRED_DATA_STRATEGY_STATE_PROPERTY);
		
		if (dataStrategyFromAdhocState != null){
			dsbSet.add(dataStrategyFromAdhocState);
		}
		String dataStrategyFromJRXML = null;

		if (adhocData.getDataset() != null){
			dataStrategyFromJRXML = adhocData.getDataset().getPropertiesMap().getProperty(PREFERRED_DATA_STRATEGY_PROPERTY);
			 // A dataset asking for classicDataStrategy is switched to classicDomainDataStrategy
			 // when the topic's query language is "sl".
			 if ("classicDataStrategy".equals(dataStrategyFromJRXML) && adhocData instanceof AdhocTopicMetadata) {
				 String language = ((AdhocTopicMetadata)adhocData).getQueryLanguage();
				 if (language != null && language.equals("sl")) {				
					 dataStrategyFromJRXML = "classicDomainDataStrategy";
				 }
			}
			
		}

		if (dataStrategyFromJRXML != null){
			
			dsbSet.add(dataStrategyFromJRXML);
		
		}


		// The configured list must be set; addAll on a null list throws NullPointerException
		// before any candidate is tried.
		dsbSet.addAll(getDataStrategyBeans());

		AdhocDataStrategy validStrategy = null;
		for (String strategyBeanName : dsbSet) {
			// getBean throws for an unknown name, so a bad preferred name stops the search instead
			// of being skipped.
			AdhocDataStrategy strategy = (AdhocDataStrategy)beanFactory.getBean(strategyBeanName);
			
			strategy.setName(strategyBeanName);			
			strategy.setAdhocData(adhocData);
			
			// The cast requires the state to be an AdhocUnifiedState; any other AdhocState
			// implementation throws ClassCastException here.
			strategy.setState((AdhocUnifiedState) state);

			state.setFieldManager(adhocData);

			strategy.setReportParameters(reportParameters);

			// The dataset's preferred strategy is accepted even when isValid is false; for
			// example, with state preference "a" invalid and dataset preference "b" invalid, "b"
			// is still returned.
			if (strategy.isValid() || strategyBeanName.equals(dataStrategyFromJRXML)){
				validStrategy = strategy;
				break;
			}
		}

		// Reached only when every candidate reported invalid and none matched the dataset's
		// preference, including when the candidate set is empty.
		if (validStrategy == null){
			throw new RuntimeException("Can't find strategy to handle request");
		}
		// Without a configured wrapper, the wrapped variant returns the same object as the
		// unwrapped one.
		if (wrap && wrapper != null){
			validStrategy = wrapper.wrap(validStrategy);
		}
		return validStrategy;
	}


	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {		
		this.beanFactory = beanFactory;
	}

	
	public List<String> getDataStrategyBeans() {
		return dataStrategyBeans;
	}

	
	public void setDataStrategyBeans(List<String> dataStrategyBeans) {
		this.dataStrategyBeans = dataStrategyBeans;
	}
	
	
	public void setWrapper(DataStrategyWrapper wrapper) {
		this.wrapper = wrapper;
	}
	

	public DataStrategyWrapper getWrapper() {
		return wrapper;
	}

}
