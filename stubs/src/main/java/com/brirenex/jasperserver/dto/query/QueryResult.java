/*
 * Stand-in for com.brirenex.jasperserver.dto.query.QueryResult,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.query;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A query result as column names and rows of values.
 */
@XmlRootElement(name = "queryResult")
public class QueryResult {
    private List<String> names = new ArrayList<String>();
    private List<QueryResultRow> rows = new ArrayList<QueryResultRow>();

    @XmlElement
    public List<String> getNames() {
        return names;
    }

    @XmlElement
    public List<QueryResultRow> getRows() {
        return rows;
    }
}
