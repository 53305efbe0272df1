package com.brirenex.commons.dimengine;

import java.io.Serializable;

/**
 * Puts the values of a crosstab level into categories (buckets), e.g. dates into days or months.
 */
public interface Categorizer extends Serializable {

    /**
     * @return the name levels refer to, e.g. "month"
     */
    String getName();

    /**
     * @return the message key of the name shown to users
     */
    String getLabel();

    /**
     * @return true for the categorizer used when a level names none
     */
    boolean isDefault();

    /**
     * @return true when values are put into date or time buckets
     */
    boolean isDateTimeBucketCategorizer();

    /**
     * @return the category of a value (the first value of its bucket); null stays null
     */
    Object categorize(Object value);

}
