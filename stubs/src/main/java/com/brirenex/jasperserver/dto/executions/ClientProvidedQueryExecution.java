/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientProvidedQueryExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "providedQueryExecution")
public class ClientProvidedQueryExecution extends AbstractClientExecution {
}
