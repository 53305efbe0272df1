/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientDomainQueryExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "domainQueryExecution")
public class ClientDomainQueryExecution extends AbstractClientExecution {
    private String query;

    public String getQuery() {
        return query;
    }

    public ClientDomainQueryExecution setQuery(String query) {
        this.query = query;
        return this;
    }
}
