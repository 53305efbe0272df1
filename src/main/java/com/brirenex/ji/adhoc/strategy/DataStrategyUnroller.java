/*
 * Decides whether a chosen data strategy gets wrapped in a flattening strategy. Wrapping happens
 * when a flattening bean name is set and the compiled query executes as a flat or multi-level
 * query; otherwise the input comes back unchanged. After wrapping, the new strategy's field list
 * is logged at info level and its runtime data set at debug level to the "UDDS_result" log. Any
 * exception from logging is discarded.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.query.FlatQuery;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class DataStrategyUnroller implements DataStrategyWrapper, BeanFactoryAware{
	protected static final Log uddsLog = LogFactory.getLog("UDDS_result");
	
	private String uddsStrategyBeanName;
	/**
	 * When null, flattening is disabled and wrap returns its input.
	 */
	private String flattenStrategyBeanName;
	private BeanFactory beanFactory;
	

	public AdhocDataStrategy wrap(CompiledQuery cq, AdhocDataStrategy dataStrategy) throws Exception {
		
		/**
		 * Check if the user wants a plain resultset, then use a wds
		 */
		if(flattenWDS(cq, dataStrategy)){
			// A new bean is fetched for each call; it must be a BaseWrappingDataStrategy and takes
			// the input as its wrapped strategy.
			BaseWrappingDataStrategy newDataStrategy = (BaseWrappingDataStrategy)beanFactory.getBean(flattenStrategyBeanName);
			newDataStrategy.setWrappedStrategy(dataStrategy);
			
			// Logged after wrapping, so the output shows the wrapper's fields.
			logFlattenedWDSInfo(cq, newDataStrategy);
			
			return newDataStrategy;
		}
		
		//return the DDS as it is
		return dataStrategy;
	}

	protected boolean unrollDDS(Query queryInput, AdhocDataStrategy strategy) {
		// Decides only by query type; the strategy argument is ignored.
		return (queryInput instanceof MultiAxisQuery);
	}

	private void logUnrolledDDSInfo(CompiledQuery cq, AdhocDataStrategy newDataStrategy) throws Exception,
			DataSetException {
		// Any exception here is swallowed, so logging can never fail the caller.
		try{
			if(uddsLog.isInfoEnabled()){
				// The strategy must be an InternalDataStrategy; otherwise the cast fails and is
				// swallowed.
				List<AdhocField> adhocFieldList = ((InternalDataStrategy)newDataStrategy).getFieldList(cq);
				
				uddsLog.info("UDDS strategy field list:");
				for(AdhocField f : adhocFieldList){
					uddsLog.info(f + " " + f.getPropertyMap());
				}
			}
			if(uddsLog.isDebugEnabled()){
				DataSetLogger logger = new DataSetLogger(uddsLog);
				logger.logDataSet(((InternalDataStrategy)newDataStrategy).getRuntimeDataSet(cq).getIterator());
			}
		}catch(Exception e){
			
		}
	}

	protected boolean flattenWDS(CompiledQuery cq, AdhocDataStrategy strategy) {
		// For example, a FlatQuery gives true once a name is set, while a MultiAxisQuery gives
		// false.
		if(flattenStrategyBeanName == null) return false;
		return (cq.getExecutionQuery() instanceof FlatQuery || cq.getExecutionQuery() instanceof MultiLevelQuery);
	}

	private void logFlattenedWDSInfo(CompiledQuery cq, BaseWrappingDataStrategy newDataStrategy) throws Exception {
		try{
			if(uddsLog.isInfoEnabled()){
				List<AdhocField> adhocFieldList = newDataStrategy.getFieldList(cq);
				
				uddsLog.info("FWDS strategy field list:");
				for(AdhocField f : adhocFieldList){
					uddsLog.info(f + " " + f.getPropertyMap());
				}
			}
			if(uddsLog.isDebugEnabled()){
				DataSetLogger logger = new DataSetLogger(uddsLog);
				// The runtime data set is fetched only when debug is on.
				logger.logDataSet(newDataStrategy.getRuntimeDataSet(cq).getIterator());
			}
		}catch(Exception e){
			
		}
	}
	
	@Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
	    this.beanFactory = beanFactory;
    }

	public void setUddsStrategyBeanName(String uddsStrategyBeanName) {
    	this.uddsStrategyBeanName = uddsStrategyBeanName;
    }
	public String getUddsStrategyBeanName() {
    	return uddsStrategyBeanName;
    }


	public String getFlattenStrategyBeanName() {
    	return flattenStrategyBeanName;
    }


	public void setFlattenStrategyBeanName(String flattenTablesStrategy) {
    	this.flattenStrategyBeanName = flattenTablesStrategy;
    }
	

}
