/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientQueryExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;

public abstract class ClientQueryExecution<Q extends ClientQuery> extends AbstractClientExecution {
    private Q query;

    public Q getQuery() {
        return query;
    }

    public ClientQueryExecution<Q> setQuery(Q query) {
        this.query = query;
        return this;
    }
}
