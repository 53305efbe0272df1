package com.brirenex.commons.datarator;

/**
 * A column with the same value on every row.
 */
public class ConstantColumn extends BaseColumnAdapter {

    private final Object value;

    public ConstantColumn(Object value) {
        this.value = value;
    }

    public Object get(int row) {
        return value;
    }

    public Class getType() {
        return value == null ? Object.class : value.getClass();
    }

    public int cardinality() {
        return 1;
    }
}
