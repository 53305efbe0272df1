/*
 * Stand-in for com.brirenex.jasperserver.search.filter.BaseSearchFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.search.SearchFilter;

import java.io.Serializable;

/**
 * Base of the repository search filters: reads the search settings (such as the criteria) from the execution
 * context.
 */
public abstract class BaseSearchFilter implements SearchFilter, Serializable {
    private static final long serialVersionUID = 1L;

    /** The first attribute of the context that is an instance of the type, or null. */
    public static Object getTypedAttribute(ExecutionContext context, Class<?> type) {
        if (context != null && context.getAttributes() != null) {
            for (Object attribute : context.getAttributes()) {
                if (type.isInstance(attribute)) {
                    return attribute;
                }
            }
        }
        return null;
    }
}
