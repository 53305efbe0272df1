/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.group.ClientGroupBy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.group;

import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientAxis;
import java.util.List;

public interface ClientGroupBy<T extends ClientAxis> {
    List<T> getAxes();
}
