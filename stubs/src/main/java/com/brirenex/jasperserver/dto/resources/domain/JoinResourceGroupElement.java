/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.Objects;

/**
 * Join group: references to the joined tables, calculated fields and the join information.
 */
public class JoinResourceGroupElement extends AbstractResourceGroupElement<JoinResourceGroupElement> {
    private JoinInfo joinInfo;

    public JoinInfo getJoinInfo() {
        return joinInfo;
    }

    public JoinResourceGroupElement setJoinInfo(JoinInfo joinInfo) {
        this.joinInfo = joinInfo;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(joinInfo, ((JoinResourceGroupElement) o).joinInfo);
    }
}
