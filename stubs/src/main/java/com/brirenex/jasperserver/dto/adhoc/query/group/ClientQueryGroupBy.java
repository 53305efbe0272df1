/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.group.ClientQueryGroupBy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.group;

import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryGroup;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientAxis;
import com.fasterxml.jackson.annotation.JsonSetter;
import java.util.Collections;
import java.util.List;

/**
 * Grouping of a multi-level query: one axis of groups.
 */
public class ClientQueryGroupBy implements ClientGroupBy<ClientAxis<ClientQueryGroup>> {
    private List<ClientQueryGroup> groups;

    public List<ClientQueryGroup> getGroups() {
        return groups;
    }

    public ClientQueryGroupBy setGroups(List<ClientQueryGroup> groups) {
        this.groups = groups;
        return this;
    }

    /**
     * In JSON the all group is the group of id "__allGroup__".
     */
    @JsonSetter("groups")
    private void setJsonGroups(List<ClientQueryGroup> groups) {
        for (int i = 0; groups != null && i < groups.size(); i++) {
            if ("__allGroup__".equals(groups.get(i).getId())) {
                groups.set(i, new ClientQueryGroup.ClientAllGroup());
            }
        }
        setGroups(groups);
    }

    @Override
    public List<ClientAxis<ClientQueryGroup>> getAxes() {
        return Collections.singletonList(new ClientAxis<ClientQueryGroup>(groups == null ? Collections.<ClientQueryGroup>emptyList() : groups));
    }
}
