/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientExecutionListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "executions")
public class ClientExecutionListWrapper {
    private List<AbstractClientExecution> executions;

    public List<AbstractClientExecution> getExecutions() {
        return executions;
    }

    public ClientExecutionListWrapper setExecutions(List<AbstractClientExecution> executions) {
        this.executions = executions;
        return this;
    }
}
