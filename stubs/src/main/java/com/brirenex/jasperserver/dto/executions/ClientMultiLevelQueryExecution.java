/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiLevelQuery;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multiLevelQueryExecution")
public class ClientMultiLevelQueryExecution extends ClientQueryExecution<ClientMultiLevelQuery> {
}
