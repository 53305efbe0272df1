/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.domain.impl;

import java.io.Serializable;

public class PaginationParameters implements Serializable {

    private Boolean paginated;

    public Boolean getPaginated() {
        return paginated;
    }

    public void setPaginated(Boolean paginated) {
        this.paginated = paginated;
    }
}
