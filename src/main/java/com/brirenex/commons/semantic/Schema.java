/*
 * Describes a semantic-layer schema and what it holds: datasource references keyed by string, the
 * holder of presentation objects, the root of the resource objects, a security definition and
 * security resolver, and an expression evaluator. It also turns a list of items into a
 * semantic-layer dataset, translates filter expressions, creates a derived schema, accepts added
 * resources, and maps each table resource id to the key of its schema.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.List;
import java.util.Map;

public interface Schema {
	
	public Map<String,ResourceReference> getDatasources();
	public void setDatasources(Map<String,ResourceReference> datasources);
	public PresentationObjects getPresentationObjectsHolder();
	public ResourceObject getResourceObjectsHolder();
	public String getVersion();
	public AbstractSemanticLayerDataSet resolveDataSet(List<Item> items);
	public String translateFilter(String filterExpression);
	public SecurityDefinition getSecurityDefinition();
	public void setSecurityDefinition(SecurityDefinition def);
	public SemanticLayerSecurityResolver getSecurityResolver();
	public void setSecurityResolver(SemanticLayerSecurityResolver resolver);
	public ExpressionEvaluator getEvaluator();
	public Schema createDerivedSchema();
	public void addResource(ResourceObject object);
	/**
	 * Table resource id to the key of its schema.
	 */
	public Map<String, String> getResourcesToSchemaKeys();
	
}
