/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientAxisNode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

/**
 * A node of an axis tree: the member index on its level, the data index, and the children.
 */
public class ClientAxisNode {
    private boolean all;
    private Integer dataIdx;
    private Integer memberIdx;
    private List<ClientAxisNode> children;

    public boolean isAll() {
        return all;
    }

    public ClientAxisNode setAll(boolean all) {
        this.all = all;
        return this;
    }

    public Integer getDataIdx() {
        return dataIdx;
    }

    public ClientAxisNode setDataIdx(Integer dataIdx) {
        this.dataIdx = dataIdx;
        return this;
    }

    public Integer getMemberIdx() {
        return memberIdx;
    }

    public ClientAxisNode setMemberIdx(Integer memberIdx) {
        this.memberIdx = memberIdx;
        return this;
    }

    public List<ClientAxisNode> getChildren() {
        return children;
    }

    public ClientAxisNode setChildren(List<ClientAxisNode> children) {
        this.children = children;
        return this;
    }
}
