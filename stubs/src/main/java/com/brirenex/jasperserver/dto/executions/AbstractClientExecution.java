/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.AbstractClientExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientReferenceable;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A query execution request as seen by REST clients.
 */
public abstract class AbstractClientExecution {
    private String id;
    private ClientQueryParams params;
    // A request names its data source by repository URI.
    @JsonDeserialize(as = ClientReference.class)
    private ClientReferenceable dataSource;
    private ExecutionStatusObject status;

    public String getId() {
        return id;
    }

    public AbstractClientExecution setId(String id) {
        this.id = id;
        return this;
    }

    public ClientQueryParams getParams() {
        return params;
    }

    public AbstractClientExecution setParams(ClientQueryParams params) {
        this.params = params;
        return this;
    }

    public ClientReferenceable getDataSource() {
        return dataSource;
    }

    public AbstractClientExecution setDataSource(ClientReferenceable dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public ExecutionStatusObject getStatus() {
        return status;
    }

    public AbstractClientExecution setStatus(ExecutionStatusObject status) {
        this.status = status;
        return this;
    }
}
