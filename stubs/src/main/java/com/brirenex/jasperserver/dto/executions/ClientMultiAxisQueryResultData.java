/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientMultiAxisQueryResultData,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisDataset;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multiAxisQueryResult")
public class ClientMultiAxisQueryResultData extends ClientQueryResultData<ClientMultiAxisQueryResultData, ClientMultiAxisDataset, List<Integer>> {

    public ClientMultiAxisQueryResultData() {
    }

    public ClientMultiAxisQueryResultData(ClientMultiAxisDataset dataset) {
        super(dataset);
    }
}
