/*
 * Stand-in for com.brirenex.jasperserver.dto.query.QueryResultRow,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.query;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

public class QueryResultRow {
    private List<Object> values = new ArrayList<Object>();

    @XmlElement
    public List<Object> getValues() {
        return values;
    }
}
