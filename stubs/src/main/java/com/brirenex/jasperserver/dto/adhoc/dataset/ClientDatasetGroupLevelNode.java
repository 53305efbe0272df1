/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetGroupLevelNode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

public class ClientDatasetGroupLevelNode extends ClientDatasetAllLevelNode {
    private Integer memberIdx;

    public Integer getMemberIdx() {
        return memberIdx;
    }

    public ClientDatasetGroupLevelNode setMemberIdx(Integer memberIdx) {
        this.memberIdx = memberIdx;
        return this;
    }
}
