/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryResultData,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiLevelDataset;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multiLevelQueryResult")
public class ClientMultiLevelQueryResultData extends ClientQueryResultData<ClientMultiLevelQueryResultData, ClientMultiLevelDataset, Integer> {

    public ClientMultiLevelQueryResultData() {
    }

    public ClientMultiLevelQueryResultData(ClientMultiLevelDataset dataset) {
        super(dataset);
    }
}
