package com.brirenex.ji.semantic.domaindesigner;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilderFactory;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.ji.semantic.action.DomainDesignerData;

import java.util.Map;

/**
 * This class interconnects Domain Designer and domain schema
 * implementation classes and methods.
 *
 */
public class DomainSchema {
	
	private SemanticLayerFactory semanticLayerFactory;
	
	private ExpressionBuilderFactory expressionBuilderFactory;
	
	private ConfigurationObject slConfig;
	
	public void setSemanticLayerFactory(SemanticLayerFactory factory){
		semanticLayerFactory = factory;
	}
	
	public void setExpressionBuilderFactory(ExpressionBuilderFactory factory){
		expressionBuilderFactory = factory;
	}
	
	public void setSlConfig(ConfigurationObject slConfig) {
		this.slConfig = slConfig;
	}
 
	/**
	 * Creates a parser for the given schema XML.
	 */
	public DomainSchemaParser getParser(ExecutionContext context, String schemaXml, Map metaDataMap, Map selectedDatasources){
		// A new parser is built on every call from the factory and config set so far, so the
		// setters must run first.
		return new DomainSchemaParser(semanticLayerFactory, slConfig, schemaXml, metaDataMap, selectedDatasources, context);
	}
	
	/**
	 * Creates a builder involved in construction of Domain Designer schema 
	 */
	public DomainSchemaBuilder getBuilder(SchemaHolder holder, DomainDesignerData dd){
		// A new builder is built per call, so builder state is not shared between schemas.
		return new DomainSchemaBuilder(semanticLayerFactory, expressionBuilderFactory, holder, dd);
	}

	/**
	 * Returns the expression evaluator of the expression builder factory
	 */
	public ExpressionEvaluator getExpressionEvaluator() {
		// Fails if setExpressionBuilderFactory was never called.
		return expressionBuilderFactory.getExpressionEvaluator();
	}
}
