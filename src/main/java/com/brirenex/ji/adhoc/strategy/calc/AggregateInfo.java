/*
 * Holds the description of one aggregated column: its name, source field, type, aggregate
 * function, and the aggregate, first-level and detail expressions used to compute it. Instances
 * are built either from explicit strings or from an AdhocColumn, and the first-level and detail
 * values can still be changed after construction. Equality and hashing look only at name, field
 * name, field type and aggregate function. Two instances that differ only in their expressions
 * therefore count as the same key in a HashMap or HashSet.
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
	private String aggregateFirstLevelFunction;
    private String detailExpression;
	private String aggregateFirstLevelExpression;

	public String getAggregateFirstLevelFunction() {
		return aggregateFirstLevelFunction;
	}

	public void setAggregateFirstLevelFunction( String aggregateFirstLevelFunction ) {
		this.aggregateFirstLevelFunction = aggregateFirstLevelFunction;
	}

	public String getAggregateFirstLevelExpression() {
		return aggregateFirstLevelExpression;
	}

	public void setAggregateFirstLevelExpression( String aggregateFirstLevelExpression ) {
		this.aggregateFirstLevelExpression = aggregateFirstLevelExpression;
	}

	/**
	 * Leaves both first-level values null; they can be filled in later through their setters.
	 */
	public AggregateInfo(String name, String fieldName, String fieldType, String aggregateFunction,
			String aggregateExpression, String detailExpression) {
		super();
		this.name = name;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.aggregateFunction = aggregateFunction;
		this.aggregateExpression = aggregateExpression;
		this.detailExpression = detailExpression;
	}
	
	public AggregateInfo( String name, String fieldName, String fieldType, String aggregateFunction, String aggregateExpression, String aggregateFirstLevelFunction, String aggregateFirstLevelExpression, String detailExpression ) {
		super();
		this.name = name;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.aggregateFunction = aggregateFunction;
		this.aggregateExpression = aggregateExpression;
		this.aggregateFirstLevelFunction = aggregateFirstLevelFunction;
		this.aggregateFirstLevelExpression = aggregateFirstLevelExpression;
		this.detailExpression = detailExpression;
	}
	
	/**
	 * The function comes from getFunctionOrDefault. The detail expression is the column field's
	 * own expression, or null when the column has no field.
	 */
	public AggregateInfo(AdhocColumn c) {
		this(c.getName(), c.getFieldName(), c.getType(), c.getFunctionOrDefault(), c.getAggregateExpression(), c.getField() != null ? c.getField().getExpression() : null);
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
		return this.aggregateExpression;
	}
	public String getDetailExpression() {
		return detailExpression;
	}
    public void setDetailExpression(String detailExpression) {
		this.detailExpression = detailExpression;
	}
    
	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so a null argument returns false; subclasses of
		// AggregateInfo are accepted.
		if (!(other instanceof AggregateInfo)) {
			return false;
		}
		AggregateInfo castOther = (AggregateInfo) other;
		return new EqualsBuilder().append(name, castOther.name).append(
				fieldName, castOther.fieldName).append(fieldType,
				castOther.fieldType).append(aggregateFunction,
				castOther.aggregateFunction).isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same four members as equals, so equal instances hash alike. Changing an
		// expression through a setter leaves the hash unchanged.
		return new HashCodeBuilder().append(name).append(fieldName).append(fieldType).append(aggregateFunction).toHashCode();
	}
}
