/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.group.ClientMultiAxisGroupBy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.group;

import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientGroupAxisEnum;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientLevelAxis;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grouping of a multi-axis query: level axes by axis name (columns, rows).
 */
public class ClientMultiAxisGroupBy implements ClientGroupBy<ClientLevelAxis> {
    private final Map<String, ClientLevelAxis> axes = new LinkedHashMap<String, ClientLevelAxis>();

    public ClientMultiAxisGroupBy addAxis(ClientGroupAxisEnum axisName, ClientLevelAxis axis) {
        axes.put(axisName.toString(), axis);
        return this;
    }

    /**
     * In JSON each axis is a property named by the axis: {"rows": {...}, "columns": {...}}.
     */
    @JsonAnySetter
    public ClientMultiAxisGroupBy putAxis(String axisName, ClientLevelAxis axis) {
        axes.put(axisName, axis);
        return this;
    }

    public ClientLevelAxis get(String axisName) {
        return axes.get(axisName);
    }

    public Set<String> keySet() {
        return axes.keySet();
    }

    @Override
    public List<ClientLevelAxis> getAxes() {
        return new ArrayList<ClientLevelAxis>(axes.values());
    }
}
