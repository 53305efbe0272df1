package com.brirenex.commons.dimengine;

import java.io.Serializable;

/**
 * The dimension the members of a crosstab level belong to: a column of the data set, or a
 * dimension of an OLAP cube.
 */
public interface Dimension extends Serializable {

    String getName();

    /**
     * @return the type of the dimension: the Java type of the column, or the OLAP dimension type
     */
    String getType();
}
