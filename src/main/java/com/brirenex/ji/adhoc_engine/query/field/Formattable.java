/*
 * Exposes the format string of a field, for types that carry one.
 */
package com.brirenex.ji.adhoc_engine.query.field;

public interface Formattable {
    String getFormat();
}
