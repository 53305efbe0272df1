/*
 * Orders crosstab bucket decorators by the key each one wraps. Null keys come before non-null
 * keys, and all other pairs go to a wrapped comparator. The shared instance uses natural ordering,
 * and instance(comparator) builds a new wrapper around a comparator the caller supplies.
 */
package com.brirenex.ji.adhoc.jr;

import java.util.Comparator;

import org.apache.commons.collections.comparators.ComparableComparator;

public class CrosstabValueComparator<T> implements Comparator<CrosstabValueDecorator<T>> {

	private static final CrosstabValueComparator<Comparable<?>> COMPARABLE_INSTANCE = 
		new CrosstabValueComparator<Comparable<?>>(new ComparableComparator());

	@SuppressWarnings("unchecked")
	public static CrosstabValueComparator<Comparable<?>> instance() {
		return COMPARABLE_INSTANCE;
	}
	
	public static <T> CrosstabValueComparator<T> instance(Comparator<T> comparator) {
		return new CrosstabValueComparator<T>(comparator);
	}
	
	private Comparator<T> comparator;
	
	protected CrosstabValueComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}
	
	/**
	 * Two null keys compare equal; a null key sorts before any non-null one.
	 */
	public int compare(CrosstabValueDecorator<T> o1, CrosstabValueDecorator<T> o2) {
		T key = o1.key();
		T otherKey = o2.key();
		int order;
		if (key == null) {
			if (otherKey == null) {
				order = 0;
			} else {
				order = -1;
			}
		} else if (otherKey == null) {
			order = 1;
		} else {
			order = comparator.compare(key, otherKey);
		}
		return order;
	}

	
}
