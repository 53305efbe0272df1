/*
 * An expression variable resolved against a semantic-layer data set's resources. getResource looks
 * a resource up by the variable's full name and falls back to its plain name; the object type and
 * Java type follow from what it finds. getProperty nests a child variable with this one as parent,
 * over the same data set.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.ResourceObject;

public class ResourceVariable extends Variable {
	private AbstractSemanticLayerDataSet dataSet;
	
	public ResourceVariable(AbstractSemanticLayerDataSet dataSet, String name, ResourceVariable parent){
		super(name);
		this.dataSet = dataSet;
		setParent(parent);
	}

	public ResourceVariable(AbstractSemanticLayerDataSet dataSet, String name){
		this(dataSet, name, null);
	}

	public ResourceObject getResource(){
		ResourceObject obj = dataSet.getResourceObjectById(getFullName());
		if (obj == null){
			obj = dataSet.getResourceObjectById(getName());
		}
		return obj;
	}
	
	/**
	 * Data sets give DATASET, fields map their type through the evaluator, and anything else,
	 * including no resource, uses the inherited rule.
	 */
	public ObjectType getObjectType(){
		ResourceObject r = getResource();
		if (r instanceof AbstractSemanticLayerDataSet){
			return ObjectType.DATASET;
		}else if (r instanceof SemanticLayerField){
			SemanticLayerField f = (SemanticLayerField)r;
			return getEvaluator().getObjectType(f.getType());
		}else{
			return super.getObjectType();
		}
	}

	public String getJavaType(){
		ResourceObject r = getResource();
		if (r instanceof SemanticLayerField){
			return ((SemanticLayerField)r).getType();
		}else{
			return null;
		}
	}
	
	/**
	 * Null when the resource is not a field or its type names no loadable class.
	 */
	public Class getJavaClass(){
		String type = getJavaType();
		if (type != null){
			try{
				return Class.forName(type);
			}catch(ClassNotFoundException e){
				return null;
			}
		}else{
			return null;
		}
	}
	
	public Expression.ExpressionType getExpressionType(){
		return super.getExpressionType();
	}

	public GenericDataSet getDataSet() {
		return dataSet;
	}
	
	public Expression getProperty(String name){
		return new ResourceVariable(dataSet, name, this);
	}

}
