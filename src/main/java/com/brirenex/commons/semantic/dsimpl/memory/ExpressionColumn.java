/*
 * Read-only, Boolean-typed column whose value for each row is computed on demand by a Getter, with
 * no cached object versions of primitives.
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.datarator.BaseColumnAdapter;
import com.brirenex.commons.dataset.DataSetException;

public class ExpressionColumn extends BaseColumnAdapter
{
    private Getter getter;
    protected ExpressionColumn() { }
    public ExpressionColumn(Getter getter) {
        this.getter = getter;
    }

    public boolean cacheObjectVersionsOfPrimitives() {
        return false;
    }
    public Object get(int row) {
        return getter.get(row);
    }
    public Class getType() {
        return Boolean.class;
    }
    public boolean isType(int t) {
        // Accepts any type code that shares a bit with the mask.
        return (t & 0x102) != 0;
    }
    public void set(int index, Object value) throws DataSetException {
        throw new IllegalArgumentException("expression columns are read-only");
    }

    /**
     * Callback that computes the value at a row index.
     */
    public static interface Getter {
        Object get(int row);
    }
}
