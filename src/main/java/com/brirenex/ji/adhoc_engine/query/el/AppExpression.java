package com.brirenex.ji.adhoc_engine.query.el;

/**
 * Marker interface.
 */
@Deprecated
public interface AppExpression {
}
