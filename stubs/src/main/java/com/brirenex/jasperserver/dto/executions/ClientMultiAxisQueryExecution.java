/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientMultiAxisQueryExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiAxisQuery;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multiAxisQueryExecution")
public class ClientMultiAxisQueryExecution extends ClientQueryExecution<ClientMultiAxisQuery> {
}
