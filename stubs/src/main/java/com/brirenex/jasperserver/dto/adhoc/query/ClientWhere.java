/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.ClientWhere,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import java.util.Map;
import java.util.Objects;

public class ClientWhere {
    private ClientExpressionContainer filterExpression;
    private Map<String, ClientExpressionContainer> parameters;

    public ClientWhere() {
    }

    public ClientWhere(ClientExpression filterExpression) {
        this.filterExpression = filterExpression == null ? null : new ClientExpressionContainer(filterExpression);
    }

    public ClientExpressionContainer getFilterExpression() {
        return filterExpression;
    }

    public ClientWhere setFilterExpression(ClientExpressionContainer filterExpression) {
        this.filterExpression = filterExpression;
        return this;
    }

    public Map<String, ClientExpressionContainer> getParameters() {
        return parameters;
    }

    public ClientWhere setParameters(Map<String, ClientExpressionContainer> parameters) {
        this.parameters = parameters;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClientWhere)) return false;
        ClientWhere that = (ClientWhere) o;
        return Objects.equals(filterExpression, that.filterExpression) && Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filterExpression, parameters);
    }
}
