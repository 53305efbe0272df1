/*
 * Stand-in for com.brirenex.jasperserver.core.util.DBUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util;

import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

public class DBUtil {

    private static final int MAX_IN_SIZE = 1000;

    /**
     * "property in (values)", split into several IN clauses of at most 1000 values each.
     */
    public static Criterion getBoundedInCriterion(String propertyName, List<?> values) {
        if (values.size() <= MAX_IN_SIZE) {
            return Restrictions.in(propertyName, values);
        }
        Disjunction disjunction = Restrictions.disjunction();
        for (int i = 0; i < values.size(); i += MAX_IN_SIZE) {
            disjunction.add(Restrictions.in(propertyName, values.subList(i, Math.min(i + MAX_IN_SIZE, values.size()))));
        }
        return disjunction;
    }
}
