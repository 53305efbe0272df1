/*
 * Shares one AdhocUnifiedState per HTTP session under the fixed key drillThroughState, through
 * static calls that each build a new session strategy.
 */
package com.brirenex.ji.adhoc.action;

import com.google.common.base.Optional;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import javax.servlet.http.HttpServletRequest;

public class SharedAdhocUnifiedState
{
    protected static final String STATE_PARAM = "drillThroughState";

    /**
     * get finds a value only after create ran in the same session, and it returns absent again
     * after clear.
     */
    public static Optional<AdhocUnifiedState> create(AdhocUnifiedState state, HttpServletRequest request) throws Exception {
        return defaultStrategy(request).share(STATE_PARAM, state);
    }

    public static Optional<AdhocUnifiedState> get(HttpServletRequest request) {
        return defaultStrategy(request).get(STATE_PARAM);
    }

    public static void clear(HttpServletRequest request) {
        defaultStrategy(request).clear(STATE_PARAM);
    }

    /**
     * A fresh strategy per call holds nothing itself, since all shared state lives in the session.
     */
    protected static SessionSharingStrategy<AdhocUnifiedState> defaultStrategy(HttpServletRequest request)
    {
        return new SessionSharingStrategy<AdhocUnifiedState>(request);
    }
}
