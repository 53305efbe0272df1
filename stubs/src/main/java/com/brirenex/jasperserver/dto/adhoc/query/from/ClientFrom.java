/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.from.ClientFrom,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.from;

import java.util.Objects;

public class ClientFrom {
    private String dataSource;

    public ClientFrom() {
    }

    public ClientFrom(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public ClientFrom setDataSource(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ClientFrom && Objects.equals(dataSource, ((ClientFrom) o).dataSource);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataSource);
    }
}
