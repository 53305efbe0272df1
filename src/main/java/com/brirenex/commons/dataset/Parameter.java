package com.brirenex.commons.dataset;

/**
 * A named, typed parameter of a data set.
 */
public interface Parameter {

    String getName();

    String getType();

    Object getValue();
}
