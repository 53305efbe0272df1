/*
 * Resolves schema lookups: object types by name, resource objects by id, the expression evaluator,
 * a dataset's XML form and the default datasource resolver.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

public interface SchemaResourceResolver {

	public ObjectType getObjectType(String name);
	public ResourceObject getResourceObjectById(String id);
	public ExpressionEvaluator getEvaluator();
	public String toXML(AbstractSemanticLayerDataSet dataSet);
	public DataSourceResolver getDefaultDataSourceResolver();
}
