/*
 * Orders ad hoc columns by a value that subclasses extract. Nulls sort first whatever the
 * direction and two nulls are equal; otherwise the natural order is multiplied by
 * sortDirectionFactor, so 1 keeps it and -1 reverses it.
 */
package com.brirenex.ji.adhoc;

import java.util.Comparator;

abstract class MeasureComparator<T extends Comparable<T>> implements Comparator<AdhocColumn> {
    private int sortDirectionFactor;

    MeasureComparator(int sortDirectionFactor) {
        this.sortDirectionFactor = sortDirectionFactor;
    }

    @Override
    public int compare(AdhocColumn m1, AdhocColumn m2) {
        T v1 = valueToCompare(m1);
        if (v1 == null) {
            return valueToCompare(m2) == null ? 0 : -1;
        }
        T v2 = valueToCompare(m2);
        if (v2 == null) {
            return 1;
        }
        return valueToCompare(m1).compareTo(valueToCompare(m2)) * sortDirectionFactor;
    }

    public abstract T valueToCompare(AdhocColumn m);
}
