package com.brirenex.commons.formula;

/**
 * A named, typed field of a data source or view; its kind tells how it is used.
 */
public interface Field {

    enum Kind { ANY, DIMENSION, MEASURE, LEVEL, MEMBER, UNKNOWN }

    String getName();

    /**
     * Java class name of the values.
     */
    String getType();

    Kind getKind();

    /**
     * The id the field is known by in queries (for most fields, its name).
     */
    String getId();

    /**
     * The label shown to users.
     */
    String getDisplay();

    /**
     * Expression text of a calculated field, or null.
     */
    String getExpression();

    boolean isCalculated();
}
