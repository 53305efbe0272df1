/*
 * Creates the services for semantic layer data sources. createService accepts only
 * SemanticLayerDataSource instances and pairs each one with a SemanticLayerFactory in a new
 * SemanticLayerDataSourceService. The factory is fetched from the Spring BeanFactory by bean name
 * on every call. Both the bean factory, which the container supplies through BeanFactoryAware, and
 * the bean name must therefore be set before createService is used.
 */
package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class SemanticLayerDataSourceServiceFactory 
		implements ReportDataSourceServiceFactory, BeanFactoryAware {
	
	private BeanFactory bf;
	private String semanticLayerFactoryBeanName;
	private SemanticLayerFactory semanticLayerFactory;
	

	/* (non-Javadoc)
	 * @see com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory#createService(com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource)
	 */
	public ReportDataSourceService createService(
			ReportDataSource reportDataSource) {
		// Any other type is refused with a JSException that names its class.
		if(! (reportDataSource instanceof SemanticLayerDataSource)) {
			throw new JSException("jsexception.invalid.custom.datasource", new Object[]{reportDataSource.getClass()});
		}

		
		SemanticLayerDataSource slDataSource = (SemanticLayerDataSource)reportDataSource;
		// The factory is looked up again for each new service, so each service gets whatever bean
		// the container returns for the configured name at that moment.
		return new SemanticLayerDataSourceService(slDataSource, getSemanticLayerFactory());
	}

	/**
	 * @return the semanticLayerFactory bean looked up by its bean name
	 */
	public SemanticLayerFactory getSemanticLayerFactory() {
		// This throws a NullPointerException if setBeanFactory has not run. The cast fails if the
		// named bean is not a SemanticLayerFactory.
		return (SemanticLayerFactory) bf.getBean(semanticLayerFactoryBeanName);
	}

	/**
	 * @param semanticLayerFactory the semanticLayerFactory to set
	 */
	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}

	/**
	 * @return the semanticLayerFactoryBeanName
	 */
	public String getSemanticLayerFactoryBeanName() {
		return semanticLayerFactoryBeanName;
	}

	/**
	 * @param semanticLayerFactoryBeanName the semanticLayerFactoryBeanName to set
	 */
	public void setSemanticLayerFactoryBeanName(String semanticLayerFactoryBeanName) {
		this.semanticLayerFactoryBeanName = semanticLayerFactoryBeanName;
	}

	/**
	 * The Spring container calls this when it creates the bean, because the class implements
	 * BeanFactoryAware.
	 */
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.bf = beanFactory;
	}

}
