/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientFlatQueryResultData,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.adhoc.dataset.ClientFlatDataset;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "flatQueryResult")
public class ClientFlatQueryResultData extends ClientQueryResultData<ClientFlatQueryResultData, ClientFlatDataset, Integer> {

    public ClientFlatQueryResultData() {
    }

    public ClientFlatQueryResultData(ClientFlatDataset dataset) {
        super(dataset);
    }
}
