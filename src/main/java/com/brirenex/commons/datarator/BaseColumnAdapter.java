/*
 * Default DataColumn behaviour, so a subclass need supply only get and size: writes throw, and
 * cardinality, min and max scan rows 0 to size()-1 through get.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Defaults for columns: read-only, statistics computed from the values, type flags from the Java
 * type.
 */
public abstract class BaseColumnAdapter implements DataColumn {

    public void set(int row, Object value) throws DataSetException {
        throw new DataSetException("column is read-only");
    }

    public Class getType() {
        return Object.class;
    }

    public boolean isType(int typeFlags) {
        Class t = getType();
        // TYPE_OBJECT is always set, so every column matches it; e.g. an Integer column carries
        // OBJECT and NUMBER but not STRING.
        int flags = TYPE_OBJECT;
        if (Boolean.class.isAssignableFrom(t)) flags |= TYPE_BOOLEAN;
        if (Number.class.isAssignableFrom(t)) flags |= TYPE_NUMBER;
        if (String.class.isAssignableFrom(t)) flags |= TYPE_STRING;
        if (Date.class.isAssignableFrom(t)) flags |= TYPE_DATE;
        return (flags & typeFlags) != 0;
    }

    public int size() {
        // With size 0 the scans visit no row: cardinality is 0, min and max null.
        return 0;
    }

    public boolean cacheObjectVersionsOfPrimitives() {
        return true;
    }

    public int cardinality() {
        Set<Object> values = new HashSet<Object>();
        // HashSet accepts null, so nulls count as one distinct value.
        for (int i = 0; i < size(); i++) values.add(get(i));
        return values.size();
    }

    public Object min() {
        Object best = null;
        for (int i = 0; i < size(); i++) {
            Object v = get(i);
            // Nulls are skipped, and a strict win keeps the first of equal values.
            if (v != null && (best == null || AbstractDataSet.compareValues(v, best) < 0)) best = v;
        }
        return best;
    }

    public Object max() {
        Object best = null;
        for (int i = 0; i < size(); i++) {
            Object v = get(i);
            if (v != null && (best == null || AbstractDataSet.compareValues(v, best) > 0)) best = v;
        }
        return best;
    }
}
