package com.brirenex.commons.formula;

/**
 * An expression text that defines a field.
 */
public interface Formula {
    String getExpression();
}
