package com.brirenex.commons.dimengine.formatting;

import com.brirenex.commons.dimengine.Categorizer;

/**
 * Turns values into text.
 */
public interface Formatter {

    /**
     * @return the text of the value; null for null
     */
    String format(Object value);

    /**
     * @return the text of a category made by the categorizer
     */
    default String formatByCategorizer(Object value, Categorizer categorizer) {
        return format(value);
    }
}
