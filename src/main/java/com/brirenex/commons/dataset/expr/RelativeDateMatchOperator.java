package com.brirenex.commons.dataset.expr;

import java.util.Arrays;
import java.util.List;

/**
 * Date comparisons whose values may be relative date expressions (e.g. 'DAY-1', 'WEEK'):
 * equalsDate(field, value), isAfterDate, isBeforeDate, isOnOrAfterDate, isOnOrBeforeDate,
 * betweenDates(field, start, end).
 */
public class RelativeDateMatchOperator extends GenericFunction {
    public static final List<String> OPERATOR_NAMES = Arrays.asList("equalsDate", "isAfterDate", "isBeforeDate",
            "isOnOrAfterDate", "isOnOrBeforeDate", "betweenDates");

    public static boolean isValidOperatorName(String name) {
        return OPERATOR_NAMES.contains(name);
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }
}
