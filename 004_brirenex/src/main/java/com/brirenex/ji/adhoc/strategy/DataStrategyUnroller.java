/*
 * Wraps an ad hoc data strategy in a strategy bean fetched by name from the Spring bean factory
 * when its state calls for it, and otherwise returns the strategy unchanged. Crosstab and OLAP
 * crosstab states get the UDDS bean, and table states get the flatten bean; the new wrapper is
 * then logged to the UDDS_result log. The factory and bean names are set through setters before
 * wrap runs.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class DataStrategyUnroller implements DataStrategyWrapper, BeanFactoryAware {

	protected static final Log uddsLog = LogFactory.getLog("UDDS_result");

	/**
	 * The unroll check runs first, so a crosstab state gets the UDDS bean whatever flatten name is
	 * set; the cast assumes both configured beans are BaseWrappingDataStrategy.
	 */
	public AdhocDataStrategy wrap(AdhocDataStrategy  dataStrategy) throws Exception {
		boolean useUnrolledDDS = unrollDDS(dataStrategy);
		if(useUnrolledDDS) {
			BaseWrappingDataStrategy newDataStrategy = (BaseWrappingDataStrategy)beanFactory.getBean(uddsStrategyBeanName);
			// The original must be set before logging, since the field list and data set are read
			// through the wrapper.
			newDataStrategy.setWrappedStrategy(dataStrategy);
			logUnrolledDDSInfo(newDataStrategy);
			return newDataStrategy;
		} else if (flattenWDS(dataStrategy)) {
			BaseWrappingDataStrategy newDataStrategy = (BaseWrappingDataStrategy)beanFactory.getBean(flattenStrategyBeanName);
			newDataStrategy.setWrappedStrategy(dataStrategy);
			logFlattenedWDSInfo(newDataStrategy);
			return newDataStrategy;
		}
		return dataStrategy;
	}

	protected boolean unrollDDS(AdhocDataStrategy  strategy) {
		AdhocUnifiedState state = strategy.getState();
		return state.forCrosstab() || state.forOLAPCrosstab();
	}

	private void logUnrolledDDSInfo(AdhocDataStrategy  newDataStrategy) throws Exception,
			DataSetException {
		if(uddsLog.isInfoEnabled()) {
			List<AdhocField> adhocFieldList = newDataStrategy.getFieldList();
			uddsLog.info("UDDS strategy field list:");
			for( AdhocField f : adhocFieldList ) {
				uddsLog.info(f + " " + f.getPropertyMap());
			}
		}
		// Debug level also walks the whole runtime data set, which info level never touches.
		if(uddsLog.isDebugEnabled()) {
			(new DataSetLogger(uddsLog)).logDataSet(newDataStrategy.getRuntimeDataSet().getIterator());
		}
	}

	protected boolean flattenWDS(AdhocDataStrategy  strategy) {
		// A null flatten bean name turns flattening off, so tables fall through to returning the
		// input.
		if(flattenStrategyBeanName == null)
			return false;
		AdhocUnifiedState state = strategy.getState();
		return state.forTable();
	}

	private void logFlattenedWDSInfo(BaseWrappingDataStrategy newDataStrategy) throws Exception {
		if(uddsLog.isInfoEnabled()) {
			List<AdhocField> adhocFieldList = newDataStrategy.getFieldList();
			uddsLog.info("FWDS strategy field list:");
			for( AdhocField f : adhocFieldList ) {
				uddsLog.info(f + " " + f.getPropertyMap());
			}
		}
		if(uddsLog.isDebugEnabled()) {
			(new DataSetLogger(uddsLog)).logDataSet(newDataStrategy.getRuntimeDataSet().getIterator());
		}
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * Supplied through BeanFactoryAware; must be set before wrap needs a wrapper bean.
	 */
	private BeanFactory beanFactory;

	private String uddsStrategyBeanName;
	private String flattenStrategyBeanName;
	

	public void setUddsStrategyBeanName(String uddsStrategyBeanName) {
		this.uddsStrategyBeanName = uddsStrategyBeanName;
	}
	
	public String getUddsStrategyBeanName() {
		return uddsStrategyBeanName;
	}

	public String getFlattenStrategyBeanName() {
		return flattenStrategyBeanName;
	}

	public void setFlattenStrategyBeanName(String flattenStrategyBeanName) {
		this.flattenStrategyBeanName = flattenStrategyBeanName;
	}
}
