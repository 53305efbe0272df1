/*
 * Shares one AdhocDataView per HTTP session under the key sharedAdHocView, which differs from the
 * unified-state key, so the two values never overwrite each other.
 */
package com.brirenex.ji.adhoc.action;

import com.google.common.base.Optional;
import com.brirenex.ji.adhoc.AdhocDataView;

import javax.servlet.http.HttpServletRequest;

public class SharedAdhocView
{
    protected static final String SHARED_ADHOC_VIEW = "sharedAdHocView";

    public static Optional<AdhocDataView> create(AdhocDataView view, HttpServletRequest request) throws Exception
    {
        // A second create in the same session replaces the earlier view, since the key is fixed.
        return defaultStrategy(request).share(SHARED_ADHOC_VIEW, view);
    }

    public static Optional<AdhocDataView> get(HttpServletRequest request) {
        return defaultStrategy(request).get(SHARED_ADHOC_VIEW);
    }

    public static void clear(HttpServletRequest request) {
        defaultStrategy(request).clear(SHARED_ADHOC_VIEW);
    }

    /**
     * Each call builds a new strategy, so the only shared state is the session attribute.
     */
    protected static SessionSharingStrategy<AdhocDataView> defaultStrategy(HttpServletRequest request)
    {
        return new SessionSharingStrategy<AdhocDataView>(request);
    }
}
