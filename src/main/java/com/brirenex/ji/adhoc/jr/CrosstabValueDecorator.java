/*
 * Wraps a crosstab bucket value with its display label and an optional order position that marks
 * it as a total. A null position means an ordinary value: getOrderPosition reports NORMAL and
 * isTotal is false. getValue returns the decorator itself, so bucket ordering compares decorators,
 * and CrosstabValueComparator handles those. equals and hashCode add the position to the parent's
 * checks, so a total and a normal value with the same key and label are distinct.
 */
package com.brirenex.ji.adhoc.jr;

import java.io.Serializable;

import net.sf.jasperreports.crosstabs.fill.calculation.BucketValueOrderDecorator;
import net.sf.jasperreports.engine.util.DisplayValue;

public class CrosstabValueDecorator<T> extends DisplayValue<T> 
	implements BucketValueOrderDecorator<CrosstabValueDecorator<T>>,
		Serializable
{

	private static final long serialVersionUID = 1L;
	
	public static <T extends Comparable<T>> CrosstabValueDecorator<T> wrap(T value, 
			OrderPosition totalPosition)
	{
		// A null value yields null instead of a decorator; otherwise the label is the value's
		// string form.
		return value == null ? null : wrap(value, String.valueOf(value), totalPosition);
	}
	
	public static <T extends Comparable<T>> CrosstabValueDecorator<T> wrap(T value, 
			String label) {
		// With no position the result is an ordinary, non-total value.
		return wrap(value, label, null);
	}

	public static <T extends Comparable<T>> CrosstabValueDecorator<T> wrap(T value, 
			String label, OrderPosition totalPosition) {
		return new CrosstabValueDecorator<T>(value, label, totalPosition);
	}
	
	private OrderPosition totalPosition;

	protected CrosstabValueDecorator(T value, String label, OrderPosition totalPosition) {
		super(value, label);
		this.totalPosition = totalPosition;
	}
	
	public OrderPosition getOrderPosition() {
		return totalPosition == null ? OrderPosition.NORMAL : totalPosition;
	}
	
	public CrosstabValueDecorator<T> getValue() {
		return this;
	}
	
	public boolean isTotal()
	{
		return totalPosition != null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((totalPosition == null) ? 0 : totalPosition.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof CrosstabValueDecorator)) {
			return false;
		}
		CrosstabValueDecorator<?> other = (CrosstabValueDecorator<?>) obj;
		// Null positions match only null; set positions must be equal.
		return 
			totalPosition == null ? 
					other.totalPosition == null :
					other.totalPosition != null && totalPosition.equals(other.totalPosition);
	}
	
}
