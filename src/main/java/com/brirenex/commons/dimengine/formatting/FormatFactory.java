package com.brirenex.commons.dimengine.formatting;

/**
 * Gives the formatter for a value or for a java type.
 */
public interface FormatFactory {

    Formatter create(Object value);

    Formatter createByType(String javaType);
}
