/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.ResourceCriterionUtils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class ResourceCriterionUtils {

    public static Criterion getTextCriterion(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return Restrictions.or(Restrictions.ilike("label", text.trim(), MatchMode.ANYWHERE),
                Restrictions.ilike("description", text.trim(), MatchMode.ANYWHERE));
    }
}
