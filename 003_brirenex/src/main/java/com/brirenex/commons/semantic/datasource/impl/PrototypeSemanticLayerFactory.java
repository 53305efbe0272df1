package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

/**
 * The semantic layer factory whose new schemas are new instances of a (prototype) schema bean, named by
 * schemaBeanName.
 */
public class PrototypeSemanticLayerFactory extends SemanticLayerFactory {

	private BeanFactory beanFactory;
	private String schemaBeanName;

	protected SchemaImpl createSchema() {
		return (SchemaImpl) beanFactory.getBean(schemaBeanName);
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		super.setBeanFactory(beanFactory);
		this.beanFactory = beanFactory;
	}

	public String getSchemaBeanName() {
		return schemaBeanName;
	}

	public void setSchemaBeanName(String schemaBeanName) {
		this.schemaBeanName = schemaBeanName;
	}
}
