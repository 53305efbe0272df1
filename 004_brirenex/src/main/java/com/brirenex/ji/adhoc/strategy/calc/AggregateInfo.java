/*
 * Immutable value describing one aggregate column: its name, source field, field type, aggregate
 * function and aggregate expression, set directly or copied from an AdhocColumn.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.ji.adhoc.AdhocColumn;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class AggregateInfo {
	private String name;
	private String fieldName;
	private String fieldType;
	private String aggregateFunction;
	private String aggregateExpression;
	
	public AggregateInfo(String name, String fieldName, String fieldType, String aggregateFunction, String aggregateExpression) {
		this.name = name;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.aggregateFunction = aggregateFunction;
		this.aggregateExpression = aggregateExpression;
	}
	
	public AggregateInfo(AdhocColumn column) {
		// Uses the column's own function or its default, via getFunctionOrDefault.
		this(column.getName(), column.getFieldName(), column.getType(), column.getFunctionOrDefault(), column.getAggregateExpression());
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getAggregateFunction() {
		return aggregateFunction;
	}

	public String getAggregateExpression() {
		return aggregateExpression;
	}
	
	/**
	 * Equality and hashCode use name, field name, field type and function only. Two instances that
	 * differ only in aggregate expression are therefore equal and hash alike, for example as map
	 * or set keys.
	 */
	@Override
	public boolean equals(Object other) {
		AggregateInfo castOther = (AggregateInfo)other;
		return new EqualsBuilder().append(this.name, castOther.name)
				.append(this.fieldName, castOther.fieldName)
				.append(this.fieldType, castOther.fieldType)
				.append(this.aggregateFunction, castOther.aggregateFunction)
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(name).append(fieldName).append(fieldType).append(aggregateFunction).toHashCode();		
	}
	
}
